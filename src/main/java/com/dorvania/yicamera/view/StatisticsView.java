/*
 * Bar chart drawn straight onto the canvas. setData only stores the references, and the chart is
 * laid out in pixels on each onDraw. The baseline is 50 px above the bottom, the x labels 10 px
 * above the bottom, and the plot top at y = 40. Grid lines are spaced by the number of y labels,
 * and bar heights are scaled against maxValue.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvania.yicamera.util.DensityUtil;

import java.util.List;

public class StatisticsView extends View {
    private float maxValue;
    private List<Double> values;
    private List<String> xLabels;
    private List<String> yLabels;
    private Paint barPaint;
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint labelPaint;

    private int rectCount = 15;
    private int labelY;
    private int axisY;

    public StatisticsView(Context context) {
        super(context);

        initPaints();
    }

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private void initPaints() {
        axisPaint = new Paint();
        gridPaint = new Paint();
        labelPaint = new Paint();
        barPaint = new Paint();

        axisPaint.setColor(0x80000000);
        gridPaint.setColor(0x19000000);
        labelPaint.setColor(0x99000000);
    }

    public void setData(final float maxValue,
                        List<Double> values,
                        List<String> xLabels,
                        List<String> yLabels) {
        this.maxValue = maxValue;
        this.values = values;
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public void setRectNum(int num) {
        rectCount = num;
        postInvalidate();
    }

    public void clearData() {
        // Clears the list passed to setData itself, and needs setData to have been called first.
        values.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();

        labelY = height - 10;
        axisY = height - 50;

        canvas.drawLine(0, axisY, width, axisY, axisPaint);

        if (yLabels == null) {
            return;
        }

        // draw grid line
        int totalGridHeight = axisY - 40;
        int gridLineCount = yLabels.size() - 1;
        // yLabels must hold at least two entries, or this divides by zero. For example, a height
        // of 500 gives axisY 450 and a grid height of 410, and 5 labels give 4 gaps of 102 px.
        int interval = totalGridHeight / gridLineCount;

        gridPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < gridLineCount; i++) {
            // Lines start at the plot top. The last gap ends near axisY, where the axis line
            // already serves as the bottom line.
            canvas.drawLine(0, 40 + interval * i, width, 40 + interval * i, gridPaint);
        }

        // draw y label
        int offset = (int) labelPaint.getFontMetrics().descent + 5;
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(DensityUtil.sp2px(11));
        for (int i = 0; i < yLabels.size(); i++) {
            // Each label is right-aligned at the view's right edge and raised by descent + 5 px
            // above its grid line.
            canvas.drawText(yLabels.get(i), width, 40 + interval * i - offset, labelPaint);
        }

        // compute bar spacing
        int barSpacing = (width - 130) / rectCount;

        // draw x correspond label
        for (int i = 0; i < xLabels.size(); i++) {
            String text = xLabels.get(i);
            float xOffset = labelPaint.measureText(text);
            // Ticks fall every fifth bar, at the left edge of bar 5·i. Because labelPaint is still
            // right-aligned, adding the text width places each label's left edge on its tick.
            float markerLabel = barSpacing * 5 * i + 10;
            canvas.drawText(text, xOffset + markerLabel, labelY, labelPaint);
            canvas.drawLine(markerLabel, axisY, markerLabel, axisY + 10, axisPaint);
        }

        // draw bar rect
        if (this.values != null) {
            for (int i = 0; i < this.values.size(); i++) {
                double value = this.values.get(i);
                barPaint.setColor(0x80179D92);

                Rect rect = new Rect();
                rect.left = barSpacing * i + 10;
                // Each bar is 20 px wide and starts 10 px into its slot.
                rect.right = barSpacing * i + 30;

                // The bar rises by value / maxValue of the grid height, so value == maxValue
                // reaches y = 40. Taller values are clamped at the top edge.
                double top = axisY - value * totalGridHeight / maxValue;
                if (top < 0) {
                    top = 0;
                }
                rect.top = (int) top;
                rect.bottom = axisY;

                canvas.drawRect(rect, barPaint);
            }
        }
    }
}
