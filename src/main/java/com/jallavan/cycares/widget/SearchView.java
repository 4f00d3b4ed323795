/*
 * Builds a search box in code: a LinearLayout holding a weighted EditText with a search icon,
 * followed by a clear button. Each text change toggles the clear button and reports the raw text
 * through onKeywordChanged. An editor action hides the soft keyboard and reports the trimmed text
 * through onSearch. The hint, whether the input takes focus and whether the box swallows all
 * touches come from XML attributes read in initView; setFocusable can change focus later.
 * Listeners are optional; with none set, edits and actions still update the view.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallavan.cycares.R;

public class SearchView extends LinearLayout {
    private String keyword;

    private EditText searchInput;
    private ImageView clearButton;
    private OnSearchListener searchListener;
    private InputMethodManager inputMethodManager;
    /**
     * When true, every touch stops at this layout before the input or clear button sees it.
     */
    private boolean interceptTouches;

    public SearchView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        Resources resources = getResources();
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SearchView, defStyleAttr, 0);
        // Focusable defaults to true and touch interception to false.
        String hint = typedArray.getString(R.styleable.SearchView_android_hint);
        boolean focusable = typedArray.getBoolean(R.styleable.SearchView_android_focusable, true);
        interceptTouches = typedArray.getBoolean(R.styleable.SearchView_interceptTouch, false);
        typedArray.recycle();

        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.search_box_bg_selector);

        searchInput = new EditText(context);
        // Zero width with weight 1 gives the input all the width the clear button leaves.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        searchInput.setLayoutParams(layoutParams);
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // 5 dp in pixels, e.g. 10 px at density 2.0; the right side gets none, as the clear
        // button's margin follows.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        searchInput.setPadding(padding, padding, 0, padding);
        searchInput.setSingleLine(true);
        searchInput.setFocusable(focusable);
        searchInput.setFocusableInTouchMode(focusable);
        // One flag drives all three, so a non-focusable box neither opens the keyboard nor takes
        // taps in the input.
        searchInput.setClickable(focusable);
        searchInput.setCompoundDrawablePadding((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics())));
        searchInput.setHint(hint);
        // A transparent background lets the container's selector show behind the text.
        searchInput.setBackgroundColor(resources.getColor(android.R.color.transparent));
        if (Build.VERSION.SDK_INT > 21) {
            searchInput.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.mipmap.ic_editbox_search, null), null, null, null);
        } else {
            searchInput.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.mipmap.ic_editbox_search), null, null, null);
        }

        // The watcher reads clearButton, which is created further down; nothing in initView
        // changes the text before then, so the field is set before the watcher first runs.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text makes the button INVISIBLE, which keeps its space, while the initial
                // state and the click handler use GONE.
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(INVISIBLE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
                if (searchListener != null) {
                    // Reports the untrimmed text, so "  tea " arrives here as is while getKeyword
                    // returns "tea".
                    searchListener.onKeywordChanged(SearchView.this, s.toString());
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // UNSPECIFIED is accepted with the named actions, so an action id of 0 also
                // submits.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    // The keyboard is hidden before the listener runs; returning true consumes the
                    // action so no default handling follows.
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    if (searchListener != null) {
                        searchListener.onSearch(SearchView.this, getKeyword());
                    }
                    return true;
                }
                return false;
            }
        });
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        addView(searchInput);

        clearButton = new ImageView(context);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Equal 5 dp margins on both sides of the button.
        layoutParams.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
        layoutParams.leftMargin = layoutParams.rightMargin;
        clearButton.setLayoutParams(layoutParams);
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setImageResource(R.drawable.common_editor_del_selector);
        clearButton.setClickable(true);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() runs afterTextChanged at once, which sets the button INVISIBLE and
                // reports an empty keyword; the next line then makes it GONE.
                searchInput.getText().clear();
                clearButton.setVisibility(GONE);
            }
        });
        clearButton.setVisibility(GONE);
        addView(clearButton);

        // Fetched last; only the editor-action callback uses it, and that cannot run during
        // initView.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // setText goes through the TextWatcher, so the listener gets onKeywordChanged and the
        // clear button updates.
        searchInput.setText(this.keyword);
    }

    public String getKeyword() {
        // Read from the input rather than the keyword field, so typed text counts and outer spaces
        // are dropped; e.g. " rice " returns "rice".
        return searchInput.getText().toString().trim();
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.searchListener = onSearchListener;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // As in initView, focus in touch mode and clickability follow the same flag.
        super.setFocusable(focusable);
        searchInput.setFocusable(focusable);
        searchInput.setFocusableInTouchMode(focusable);
        searchInput.setClickable(focusable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the whole gesture to this view's own touch handling, so the
        // EditText and clear button get no events.
        if (interceptTouches) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * onSearch gets the trimmed keyword after an editor action; onKeywordChanged gets the raw text
     * after every change, including setKeyword and the clear button.
     */
    public interface OnSearchListener {
        void onSearch(SearchView view, String keyword);

        void onKeywordChanged(SearchView view, String keyword);
    }
}
