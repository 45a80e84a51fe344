// Stand-in for the app's customised android-wheel view, kankan.wheel.widget.CustomWheelView: a
// WheelView whose foreground (the band behind the current item) has left and right padding.
// a(adapter) is the shrunk setViewAdapter.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class CustomWheelView extends WheelView {
    private final Paint foregroundPaint = new Paint();
    private int foregroundLeftPadding;
    private int foregroundRightPadding;

    public CustomWheelView(Context context) {
        this(context, null);
    }

    public CustomWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        foregroundPaint.setColor(Color.argb(30, 0, 0, 0));
    }

    /** setViewAdapter */
    public void a(WheelViewAdapter adapter) {
        setViewAdapter(adapter);
    }

    public void setForegroudDrawableLeftPadding(int padding) {
        foregroundLeftPadding = padding;
        invalidate();
    }

    public void setForegroudDrawableRightPadding(int padding) {
        foregroundRightPadding = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getItemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawRect(foregroundLeftPadding, centerY - itemHeight / 2f,
                getWidth() - foregroundRightPadding, centerY + itemHeight / 2f, foregroundPaint);
        super.onDraw(canvas);
    }
}
