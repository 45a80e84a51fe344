// Stand-in for android-wheel (kankan): kankan.wheel.widget.WheelView, a vertical wheel picker. It
// shows a few items of its adapter around the current one, which sits between two lines in the
// middle; dragging moves the current item by whole items (wrapping round when cyclic) and
// scroll() moves it by a number of items. Listeners hear of each change and of scrolling.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final float density;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean cyclic;
    private boolean drawShadows = true;
    private float lastTouchY;
    private float dragOffset;
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16f * density);
        textPaint.setColor(Color.GRAY);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(18f * density);
        currentPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
        shadowPaint.setColor(Color.argb(60, 255, 255, 255));
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item. On a cyclic wheel an index out of range wraps round; on
     * another it is ignored.
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    /** Moves the current item by itemsToScroll (clamped to the ends when not cyclic). */
    public void scroll(int itemsToScroll, int time) {
        int target = currentItem + itemsToScroll;
        if (!cyclic) {
            target = Math.max(0, Math.min(itemsCount() - 1, target));
        }
        notifyScrollingStarted();
        setCurrentItem(target);
        notifyScrollingFinished();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    protected float getItemHeight() {
        return currentPaint.getTextSize() * 2.2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getItemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    /** The item at offset places from the current one, or -1 where there is none. */
    private int itemAt(int offset) {
        int count = itemsCount();
        int index = currentItem + offset;
        if (cyclic && count > 0) {
            return ((index % count) + count) % count;
        }
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getWidth() / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int offset = -half; offset <= half; offset++) {
            int index = itemAt(offset);
            if (index < 0) {
                continue;
            }
            // Items are drawn as text from getItemText, not as the item views android-wheel's
            // WheelView takes from its adapter.
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            Paint paint = offset == 0 ? currentPaint : textPaint;
            float y = centerY + offset * itemHeight + dragOffset + paint.getTextSize() / 3f;
            canvas.drawText(text.toString(), centerX, y, paint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        // Plain translucent bands, where android-wheel draws gradient shadows that fade towards
        // the middle.
        if (drawShadows) {
            canvas.drawRect(0, 0, getWidth(), centerY - itemHeight / 2f, shadowPaint);
            canvas.drawRect(0, centerY + itemHeight / 2f, getWidth(), getHeight(), shadowPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        float itemHeight = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragOffset = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // Dragging down brings earlier items to the middle.
                int steps = (int) (dragOffset / itemHeight);
                if (steps != 0) {
                    int target = currentItem - steps;
                    if (!cyclic) {
                        target = Math.max(0, Math.min(itemsCount() - 1, target));
                    }
                    setCurrentItem(target);
                    dragOffset -= steps * itemHeight;
                }
                invalidate();
                return true;
            // No fling here: release snaps at most one more item, while android-wheel flings with
            // its scroller and then settles on an item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(dragOffset) > itemHeight / 2f) {
                    int target = currentItem + (dragOffset > 0 ? -1 : 1);
                    if (cyclic || (target >= 0 && target < itemsCount())) {
                        setCurrentItem(target);
                    }
                }
                dragOffset = 0;
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
