/*
 * TextView that draws its text rotated about its center, 45 degrees unless setmDegress changes it
 * for the next draw.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 
 * 顾名思义，旋转TextView
 */
public class RotateTextView extends TextView {
	private int degrees = 45;

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// The height is derived from the measured width, not the text height, with extra pixels to
		// make room for the rotated text.
		setMeasuredDimension(width + 35, width + 60);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
	}

	public void setmDegress(int mDegress) {
		this.degrees = mDegress;
	}
}
