/*
 * Shows a bar with three children stacked in a FrameLayout: a load prompt, a small spinner and a
 * no-more message. initView reads the two optional texts, builds the children in that order and
 * starts in STATUS_NORMAL. setStatus is the only way the state changes: it picks which child is
 * visible, whether the bar takes clicks and whether the bar itself is shown. getStatus reports the
 * last value setStatus stored.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallavan.cycares.R;

public class LoadMoreView extends FrameLayout {
    /**
     * setStatus acts only on NORMAL, LOADING and NO_MORE; any other value, STATUS_NONE included,
     * is stored as STATUS_NONE with children, enabled state and visibility left as they were.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_NO_MORE = 3;

    private int status;

    private TextView loadTextView;
    private ProgressBar progressBar;
    private TextView noMoreTextView;

    public LoadMoreView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        Resources resources = getResources();
        // An unset text falls back to the string resource.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LoadMoreView, defStyleAttr, 0);

        String loadText = typedArray.getString(R.styleable.LoadMoreView_loadText);
        if (loadText == null) {
            loadText = resources.getString(R.string.loadmore_bar_text);
        }

        String noMoreText = typedArray.getString(R.styleable.LoadMoreView_noMoreText);
        if (noMoreText == null) {
            noMoreText = resources.getString(R.string.loadmore_bar_text_nomore);
        }
        // Both strings are already read, so the TypedArray is released here and must not be used
        // after.
        typedArray.recycle();

        setBackgroundResource(R.drawable.loadmore_bar_bg_selector);

        // 加载更多
        loadTextView = new TextView(context);
        // Fills the bar with centered text, so it lines up with the spinner and no-more text
        // stacked in the same frame.
        loadTextView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadTextView.setGravity(Gravity.CENTER);
        loadTextView.setText(loadText);
        // Above API 22 the overload that takes a theme is used, with a null theme; older levels
        // use the one-argument form.
        if (Build.VERSION.SDK_INT > 22) {
            loadTextView.setTextColor(resources.getColorStateList(R.color.loadmore_bar_text_selector, null));
        } else {
            loadTextView.setTextColor(resources.getColorStateList(R.color.loadmore_bar_text_selector));
        }

        addView(loadTextView);

        // 加载中
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // FrameLayout places children by their LayoutParams gravity, so centering is set here
        // rather than on the bar.
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        // Indeterminate, so it animates without any progress value.
        progressBar.setIndeterminate(true);
        // The theme-taking getDrawable is used only above API 21.
        if (Build.VERSION.SDK_INT > 21) {
            progressBar.setProgressDrawable(resources.getDrawable(R.drawable.common_progressbar, null));
        } else {
            progressBar.setProgressDrawable(resources.getDrawable(R.drawable.common_progressbar));
        }
        addView(progressBar);

        // 没有其他内容了
        noMoreTextView = new TextView(context);
        noMoreTextView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        noMoreTextView.setGravity(Gravity.CENTER);
        noMoreTextView.setText(noMoreText);
        if (Build.VERSION.SDK_INT > 22) {
            noMoreTextView.setTextColor(resources.getColor(R.color.loadmore_bar_nomore_textcolor, null));
        } else {
            noMoreTextView.setTextColor(resources.getColor(R.color.loadmore_bar_nomore_textcolor));
        }
        addView(noMoreTextView);

        // Every constructor ends here, so a new bar shows the load text and is enabled and
        // clickable.
        setStatus(STATUS_NORMAL);
    }

    public void setStatus(int status) {
        switch (status) {
            case STATUS_NORMAL:
                this.status = STATUS_NORMAL;
                loadTextView.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                noMoreTextView.setVisibility(GONE);
                // Only this state accepts clicks; LOADING and NO_MORE turn them off.
                setEnabled(true);
                setClickable(true);
                // Shows the bar again if an earlier NO_MORE hid it.
                if(getVisibility()!=VISIBLE){
                	  setVisibility(VISIBLE);
                }
                break;
            case STATUS_LOADING:
                this.status = STATUS_LOADING;
                loadTextView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                noMoreTextView.setVisibility(GONE);
                setEnabled(false);
                setClickable(false);
                if(getVisibility()!=VISIBLE){
              	  setVisibility(VISIBLE);
                }
                break;
            case STATUS_NO_MORE:
                this.status = STATUS_NO_MORE;
                loadTextView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                noMoreTextView.setVisibility(VISIBLE);
                setEnabled(false);
                setClickable(false);
                // Hides the whole bar; it comes back only when NORMAL or LOADING is set.
                setVisibility(GONE);
                break;
            default:
                this.status = STATUS_NONE;
                break;
        }
    }

    public int getStatus() {
        return status;
    }
}
