/*
 * Draws three text runs side by side in one row, with a full-width line below and a second line
 * spanning only the major run's width. The major run is fake bold, the minor run follows it
 * directly, and the en run comes after a gap of minorMarginLeft. Colors, sizes and spacing come
 * from the SegmentView styled attributes, falling back to resource defaults. initAttributes reads
 * them once, and measureTexts caches the widths and heights that onMeasure and onDraw both work
 * from, so texts and sizes stay fixed after construction.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.jallavan.cycares.R;

public class SegmentView extends View {

	private TextPaint majorPaint;
	private TextPaint minorPaint;
	private TextPaint enPaint;
	
	private String majorText;
	private String minorText;
	private String enText;
	
	private int majorColor;
	private int minorColor;
	private int enColor;
	
	private int majorSize;
	private int minorSize;
	private int enSize;
	
	private int majorWidth;
	private int minorWidth;
	private int enWidth;
	
	private int majorHeight;
	private int minorHeight;
	private int enHeight;
	
	private int lineHeight;
	private int lineMajorHeight;
	private int minorMarginLeft;
	private int lineMarginTop;
	
	private int lineColor;
	private int lineMajorColor;

	private Paint lineMajorPaint;
	private Paint linePaint;
	
	public SegmentView(Context context) {
		super(context);
		
		initAttributes(null, 0);
	}

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(attrs, 0);
	}

	public SegmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(attrs, defStyle);
	}

	private void initAttributes(AttributeSet attrs, int defStyle) {
		Resources res = getResources();
		// Any attribute not set in XML falls back to the segment_ color and dimen resources passed
		// as defaults below.
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentView, defStyle, 0);
		majorText = styledAttrs.getString(R.styleable.SegmentView_majorText);
		minorText = styledAttrs.getString(R.styleable.SegmentView_minorText);
		enText = styledAttrs.getString(R.styleable.SegmentView_enText);
		majorColor = styledAttrs.getColor(R.styleable.SegmentView_majorColor, res.getColor(R.color.segment_major_color));
		minorColor = styledAttrs.getColor(R.styleable.SegmentView_minorColor, res.getColor(R.color.segment_minor_color));
		enColor = styledAttrs.getColor(R.styleable.SegmentView_enColor, res.getColor(R.color.segment_en_color));
							
		majorSize = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_majorSize, res.getDimensionPixelSize(R.dimen.segment_major_size));
		minorSize = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_minorSize, res.getDimensionPixelSize(R.dimen.segment_minor_size));
		enSize = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_enSize, res.getDimensionPixelSize(R.dimen.segment_en_size));
		
		minorMarginLeft = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_minorMarginLeft, res.getDimensionPixelSize(R.dimen.segment_minor_margin_left));
		
		lineColor = styledAttrs.getColor(R.styleable.SegmentView_lineColor, res.getColor(R.color.segment_line_color));
		lineMajorColor = styledAttrs.getColor(R.styleable.SegmentView_lineMajorColor, res.getColor(R.color.segment_line_major_color));
		lineHeight = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_lineHeight, res.getDimensionPixelSize(R.dimen.segment_line_height));
		lineMajorHeight = styledAttrs.getDimensionPixelSize(R.styleable.SegmentView_lineMajorHeight, res.getDimensionPixelSize(R.dimen.segment_line_major_height));
		lineMarginTop = styledAttrs.getDimensionPixelOffset(R.styleable.SegmentView_lineMarginTop, res.getDimensionPixelSize(R.dimen.segment_line_margin_top));
		
		// The typed array is recycled only after every value has been copied into fields, as
		// TypedArray requires.
		styledAttrs.recycle();
		
		majorPaint = new TextPaint();
		majorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		majorPaint.setTextAlign(Paint.Align.LEFT);
		majorPaint.setFakeBoldText(true);
		
		minorPaint = new TextPaint();
		minorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		minorPaint.setTextAlign(Paint.Align.LEFT);

		enPaint = new TextPaint();
		enPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		enPaint.setTextAlign(Paint.Align.LEFT);
		
		linePaint = new Paint();
		linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		lineMajorPaint = new Paint();
		lineMajorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// Measuring here caches widths and heights before the first onMeasure, which reads them.
		measureTexts();
	}
	
	private void measureTexts() {
		majorPaint.setTextSize(majorSize);
		majorPaint.setColor(majorColor);
		// Widths are truncated to int, so a run measuring 59.7px takes 59px when later runs are
		// positioned.
		majorWidth = (int) majorPaint.measureText(majorText);
		
		Paint.FontMetrics fontMetrics = majorPaint.getFontMetrics();
        // Height is the ascent-to-descent span rounded up. For example, ascent -30.2 and descent
        // 7.9 give ceil(38.1) = 39. These heights set the row height and the vertical centering.
        majorHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		
		minorPaint.setTextSize(minorSize);
		minorPaint.setColor(minorColor);
		minorWidth = (int) minorPaint.measureText(minorText);
		
		Paint.FontMetrics minorFontMetrics = minorPaint.getFontMetrics();
        minorHeight = (int) Math.ceil(minorFontMetrics.descent - minorFontMetrics.ascent);

		// 测量英文部分
		enPaint.setTextSize(enSize);
		enPaint.setColor(enColor);
		enWidth = (int) enPaint.measureText(enText);
		
		Paint.FontMetrics enFontMetrics = enPaint.getFontMetrics();
        enHeight = (int) Math.ceil(enFontMetrics.descent - enFontMetrics.ascent);
		
		lineMajorPaint.setColor(lineMajorColor);
		linePaint.setColor(lineColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int l = getPaddingLeft();
		int t = getPaddingTop();
		int r = getPaddingRight();
		int b = getPaddingBottom();

		int width = getWidth() - l - r;
		
		// The row is as tall as the tallest run, and shorter runs are centered within it.
		int maxTextHeight = Math.max(Math.max(majorHeight, minorHeight), enHeight);
		
		// Each baseline sits at padding top minus the font's top metric, pushed down by half the
		// gap to the tallest run. With heights 40 and 30, the minor run drops by 5px.
		canvas.drawText(majorText, l, t - majorPaint.getFontMetrics().top + (maxTextHeight - majorHeight) / 2, majorPaint);
		canvas.drawText(minorText, l + majorWidth, t - minorPaint.getFontMetrics().top + (maxTextHeight - minorHeight) / 2, minorPaint);
		// The en run starts after both earlier widths plus minorMarginLeft. No gap is added
		// between the major and minor runs.
		canvas.drawText(enText, l + majorWidth + minorWidth + minorMarginLeft, t - enPaint.getFontMetrics().top + (maxTextHeight - enHeight) / 2, enPaint);
		
		int maxLineHeight = Math.max(lineHeight, lineMajorHeight);
		canvas.drawRect(l, t + maxTextHeight + lineMarginTop + (maxLineHeight - lineHeight) / 2, l + width, t + maxTextHeight + lineMarginTop + lineHeight + (maxLineHeight - lineHeight) / 2, linePaint);
		canvas.drawRect(l, t + maxTextHeight + lineMarginTop + (maxLineHeight - lineMajorHeight) / 2, l + majorWidth, t + maxTextHeight + lineMarginTop + lineMajorHeight + (maxLineHeight - lineMajorHeight) / 2, lineMajorPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// EXACTLY takes the given size as is. Otherwise the width is padding plus the three run
		// widths and the margin, clamped under AT_MOST; for example, 8+60+40+10+50+8 = 176 becomes
		// 150 under AT_MOST 150.
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		} else {
			int result = getPaddingLeft() + majorWidth + minorWidth + minorMarginLeft + enWidth + getPaddingRight();
			
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
			
			return result;
		}
	}
	
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		} else {
			// Unless EXACTLY, the height stacks the tallest text run, lineMarginTop, the thicker
			// line and vertical padding, matching where onDraw places the lines.
			int result = Math.max(Math.max(majorHeight, minorHeight), enHeight) + Math.max(lineHeight, lineMajorHeight);
			int paddingY = getPaddingTop() + getPaddingBottom();
			result += paddingY;
			result += lineMarginTop;
			
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
			
			return result;
		}
	}
}
