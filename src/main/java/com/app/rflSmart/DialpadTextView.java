/*
 * Sizes and draws a TextView tightly around the ink bounds of its text. onMeasure stores the text
 * and its glyph bounds and sets the measured size from them. draw then paints only that text,
 * offset so the top-left corner of the bounds lands at the view's origin.
 */
package com.app.rflSmart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DialpadTextView extends TextView{
	
	private String mTextStr;
	private Rect mTextBounds = new Rect();
	
	public DialpadTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void draw(Canvas canvas) {
		final Paint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		// The bounds are relative to the baseline, so a top of -30 puts the baseline at y=30 and
		// the ink starts at y=0.
		canvas.drawText(mTextStr, -mTextBounds.left, -mTextBounds.top, textPaint);
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// draw uses mTextStr and mTextBounds, so it depends on onMeasure having run first.
		mTextStr = this.getText().toString();
		final TextPaint paint = getPaint();
		paint.getTextBounds(mTextStr, 0, mTextStr.length(), mTextBounds); 
		int width = resolveSize(mTextBounds.width(),widthMeasureSpec);
		int height = resolveSize(mTextBounds.height(),heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
