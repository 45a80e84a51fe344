// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.charts.BarLineChartBase, the
// base of the bar and line charts. It keeps the data it is given and draws it plainly: a value
// grid with the left axis labels, bar series as bars and line series as lines (filled, dashed and
// with circles as their data sets say), values where a set draws them, and the x labels along the
// bottom or top. Without data it shows the no-data text. It offers no zoom, drag or highlight,
// and draws neither legend nor right axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BarLineChartBase extends View {
    /** getPaint key of the paint that draws the no-data text. */
    public static final int PAINT_INFO = 7;

    private static final int GRID_STEPS = 5;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private ChartData<?> data;
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = true;
    private boolean dragEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private boolean touchEnabled = true;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12f * density);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(10f * density);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        valuePaint.setColor(Color.rgb(63, 63, 63));
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ChartData<?> data) {
        this.data = data;
        invalidate();
    }

    public ChartData<?> getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is never drawn in this stub, whatever its settings; the library draws it by
     * default.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * The legend is kept but never drawn here, even when enabled, whereas the library draws it
     * when it is enabled.
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Keys other than PAINT_INFO give null in this stub, whereas the library also returns its
     * description and grid background paints for their keys.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * This and the next three setters only store their flags, which nothing reads, since this stub
     * handles no touch; in the library they turn dragging, pinch zoom, double-tap zoom and all
     * touch handling on or off.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (IDataSet set : data.getDataSets()) {
            if (!set.getEntries().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            if (!TextUtils.isEmpty(noDataText)) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            }
            return;
        }
        float min = axisLeft.getAxisMinimum();
        float max = axisLeft.getAxisMaximum(data.getYMax());
        int xCount = data.getXVals().size();
        for (IDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xCount = Math.max(xCount, e.getXIndex() + 1);
            }
        }

        float labelHeight = labelPaint.getTextSize() * 1.5f;
        float axisLabelWidth = 0f;
        if (axisLeft.isEnabled()) {
            for (int i = 0; i <= GRID_STEPS; i++) {
                axisLabelWidth = Math.max(axisLabelWidth, labelPaint.measureText(formatAxis(min + (max - min) * i / GRID_STEPS)));
            }
            axisLabelWidth += 6f * density;
        }
        boolean labelsBelow = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + axisLabelWidth,
                getPaddingTop() + (labelsBelow ? labelHeight / 2f : labelHeight) + 12f * density,
                getWidth() - getPaddingRight() - 8f * density,
                getHeight() - getPaddingBottom() - (labelsBelow ? labelHeight : labelHeight / 2f));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }
        drawYGrid(canvas, content, min, max);
        drawXLabels(canvas, content, xCount, labelsBelow);

        List<? extends IDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet set = sets.get(i);
            if (set instanceof BarDataSet) {
                drawBars(canvas, content, (BarDataSet) set, i, xCount, min, max);
            } else if (set instanceof LineDataSet) {
                drawLine(canvas, content, (LineDataSet) set, i, xCount, min, max);
            }
        }
        if (!TextUtils.isEmpty(description)) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - 4f * density,
                    getHeight() - getPaddingBottom() - 4f * density, labelPaint);
        }
    }

    private static String formatAxis(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    private float yFor(RectF content, float value, float min, float max) {
        return content.bottom - (value - min) / (max - min) * content.height();
    }

    private void drawYGrid(Canvas canvas, RectF content, float min, float max) {
        float[] dash = axisLeft.getGridDash();
        gridPaint.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]));
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= GRID_STEPS; i++) {
            float value = min + (max - min) * i / GRID_STEPS;
            float y = yFor(content, value, min, max);
            // The line at i == 0 lies at the axis minimum, so the zero-line flag shows or hides
            // that bottom line here; the library draws its zero line at the value 0 instead.
            if (i > 0 || axisLeft.isDrawZeroLineEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
            if (axisLeft.isEnabled()) {
                canvas.drawText(formatAxis(value), content.left - 3f * density,
                        y + labelPaint.getTextSize() / 3f, labelPaint);
            }
        }
        gridPaint.setPathEffect(null);
    }

    /** The x of slot index for bars (slot centres) or lines (first to last across the width). */
    private float xFor(RectF content, int index, int xCount, boolean bars) {
        if (bars) {
            return content.left + content.width() * (index + 0.5f) / xCount;
        }
        return xCount <= 1 ? content.centerX() : content.left + content.width() * index / (xCount - 1);
    }

    private void drawXLabels(Canvas canvas, RectF content, int xCount, boolean below) {
        List<String> labels = data.getXVals();
        boolean bars = !data.getDataSets().isEmpty() && data.getDataSets().get(0) instanceof BarDataSet;
        float widest = 1f;
        for (String label : labels) {
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        int step = Math.max(1, (int) Math.ceil(widest * 1.2f * xCount / content.width()));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float y = below ? content.bottom + labelPaint.getTextSize() * 1.2f : content.top - labelPaint.getTextSize() * 0.4f;
        for (int i = 0; i < labels.size(); i += step) {
            float x = xFor(content, i, xCount, bars);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
            canvas.drawText(labels.get(i), x, y, labelPaint);
        }
    }

    private void drawValue(Canvas canvas, DataSet<?> set, Entry e, int setIndex, float x, float y) {
        ValueFormatter formatter = set.getValueFormatter();
        String text = formatter != null
                ? formatter.getFormattedValue(e.getVal(), e, setIndex, viewPortHandler)
                : formatAxis(e.getVal());
        valuePaint.setTextSize(set.getValueTextSize() * density);
        canvas.drawText(text, x, y - 4f * density, valuePaint);
    }

    private void drawBars(Canvas canvas, RectF content, BarDataSet set, int setIndex, int xCount, float min, float max) {
        float slot = content.width() / xCount;
        float half = slot * (1f - set.getBarSpacePercent() / 100f) / 2f;
        renderPaint.setStyle(Paint.Style.FILL);
        renderPaint.setPathEffect(null);
        renderPaint.setColor(set.getColor());
        for (Entry e : set.getEntries()) {
            float x = xFor(content, e.getXIndex(), xCount, true);
            float top = yFor(content, Math.min(e.getVal(), max), min, max);
            canvas.drawRect(x - half, top, x + half, content.bottom, renderPaint);
            if (set.isDrawValuesEnabled()) {
                drawValue(canvas, set, e, setIndex, x, top);
            }
        }
    }

    private void drawLine(Canvas canvas, RectF content, LineDataSet set, int setIndex, int xCount, float min, float max) {
        List<Entry> entries = new ArrayList<>(set.getEntries());
        if (entries.isEmpty()) {
            return;
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.getXIndex() - b.getXIndex();
            }
        });
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = xFor(content, e.getXIndex(), xCount, false);
            float y = yFor(content, Math.min(e.getVal(), max), min, max);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled() && entries.size() > 1) {
            Path fill = new Path(line);
            fill.lineTo(xFor(content, entries.get(entries.size() - 1).getXIndex(), xCount, false), content.bottom);
            fill.lineTo(xFor(content, entries.get(0).getXIndex(), xCount, false), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                renderPaint.setStyle(Paint.Style.FILL);
                renderPaint.setPathEffect(null);
                renderPaint.setColor(set.getFillColor());
                renderPaint.setAlpha(85);
                canvas.drawPath(fill, renderPaint);
            }
        }
        float[] dash = set.getLineDash();
        renderPaint.setStyle(Paint.Style.STROKE);
        renderPaint.setStrokeWidth(density);
        renderPaint.setColor(set.getColor());
        renderPaint.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]));
        canvas.drawPath(line, renderPaint);
        renderPaint.setPathEffect(null);
        renderPaint.setStyle(Paint.Style.FILL);
        for (Entry e : entries) {
            float x = xFor(content, e.getXIndex(), xCount, false);
            float y = yFor(content, Math.min(e.getVal(), max), min, max);
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(x, y, 3f * density, renderPaint);
            }
            if (set.isDrawValuesEnabled()) {
                drawValue(canvas, set, e, setIndex, x, y);
            }
        }
    }
}
