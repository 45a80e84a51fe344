/*
 * Turns touches on a round joystick into one of four direction events, and draws a moving thumb
 * plus a highlight for the active direction. onMeasure takes the measured width as the side of a
 * square control and derives the radius and centre from it. onTouchEvent moves the thumb, clamped
 * inside the circle, and passes the finger point to updateDirection. updateDirection picks left,
 * right, top or bottom and reports each change to the DirectionListener. onDraw only reads the
 * thumb position and direction fields that those two methods leave behind. setDirectionListener
 * must be called before the first touch that reaches an outer zone, because each report calls the
 * listener directly.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

public class DirectionCtrlView extends FrameLayout {
    private static final String TAG = "DirectionCtrlView";
    /**
     * Side of the square in pixels, taken from the width spec only; the height spec is not
     * consulted.
     */
    private int viewSize;
    private int radius;
    private int centerX, centerY;
    /**
     * Current thumb centre in view coordinates; it is reset to the centre whenever no touch is
     * active.
     */
    private int thumbX, thumbY;
    private Drawable topDrawable,bottomDrawable,leftDrawable,rightDrawable,centerDrawable;
    /**
     * -1 while nothing is active, otherwise 0 left, 1 right, 2 top, 3 bottom, matching the log
     * lines in updateDirection.
     */
    private int direction = -1;
    private boolean touching;
    /**
     * Half the centre drawable's minimum width; it sizes the thumb and also shrinks the circle the
     * thumb may travel in.
     */
    private int thumbHalfSize;
    private DirectionListener listener;
    /**
     * Chooses between the two drawable families; the "h" resources are used when this is true.
     */
    private boolean crossScreen;

    public DirectionCtrlView(Context context) {
        super(context);
        initView();
    }

    public DirectionCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DirectionCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewSize = MeasureSpec.getSize(widthMeasureSpec);
        radius = viewSize / 2;
        centerX = centerY = viewSize / 2;
        // The thumb is reset only when idle, so a relayout during a drag does not snap it back to
        // the middle.
        if (!touching) {
            thumbX = centerX;
            thumbY = centerY;
        }
    }
    
    private void initView() {
        if (crossScreen) {
            centerDrawable = getResources().getDrawable(R.drawable.controller_h_center);
        } else {
            centerDrawable = getResources().getDrawable(R.drawable.controller_center);
        }
        thumbHalfSize = centerDrawable.getMinimumWidth() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        double distance;
        // The integer division runs before the float conversion: a 300 px view gives 100, so the
        // outer zones start below 100 and above 200 on each axis.
        float validArea = viewSize / 3; //控制键分布在吃屏幕的1/3区域
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                distance = distance(x, y, centerX, centerY);
                // A touch outside the circle is ignored entirely: the thumb and direction keep
                // their last values and nothing is redrawn, although touching stays true.
                if (distance > radius) {
                    break;
                }
                // Inside radius - thumbHalfSize the thumb follows the finger; beyond that, the
                // point is projected back onto that inner circle. Example: with radius 150 and
                // thumbHalfSize 30, a touch at (290,150) is 140 away, which is over 120, so thumbX
                // = 150 + 120*140/140 = 270 and thumbY = 150.
                if (distance <= radius - thumbHalfSize) {
                    thumbX = (int) x;
                    thumbY = (int) y;
                } else {
                    // radius stands in for the centre coordinate here, which works because
                    // onMeasure sets radius, centerX and centerY all to viewSize / 2.
                    thumbX = (int) (radius + ((radius - thumbHalfSize) * (x - centerX)) / distance);
                    thumbY = (int) (radius + ((radius - thumbHalfSize) * (y - centerY)) / distance);
                }

                // The direction is taken from the raw finger point, not from the clamped thumb
                // position.
                updateDirection(x, y, validArea);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                thumbX = centerX;
                thumbY = centerY;
                // A release is reported only if a direction was active; clearing it afterwards
                // makes onDraw drop the highlight.
                if (direction != -1) {
                    listener.onDirectionReleased();
                    direction = -1;
                }
                invalidate();
                break;
            default:
                break;
        }
        // Every event is consumed, so this view keeps receiving the whole gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * A direction needs the point to lie in an outer third of an axis and that axis to dominate
     * the offset from the centre. With viewSize 300, a touch at (40,160) gives ox -110 and oy 10:
     * x < 100, ox is negative and |ox| >= |oy|, so the result is left. A touch at (150,150)
     * matches no branch.
     */
    private void updateDirection(float x, float y, float validArea) {
        int newDirection = -1;
        float ox = x - centerX;
        float oy = y - centerY;
        // When |ox| equals |oy|, the first branch tested wins, so left and right take priority
        // over top and bottom.
        if (x < validArea && ox < 0 && Math.abs(ox) >= Math.abs(oy)) {
            newDirection = 0;
        } else if (x > validArea * 2 && ox > 0 && ox >= Math.abs(oy)) {
            newDirection = 1;
        } else if (y < validArea && oy < 0 && Math.abs(ox) <= Math.abs(oy)) {
            newDirection = 2;
        } else if (y > validArea * 2 && oy > 0 && Math.abs(ox) <= oy) {
            newDirection = 3;
        } else {
            // Leaving every outer zone counts as a release, so sliding back to the middle sends
            // onDirectionReleased without lifting the finger.
            if (direction != -1) {
                listener.onDirectionReleased();
                direction = -1;
            }
            return;
        }
        // The drawable load and the listener call run only on a change, so repeated MOVE events
        // inside one zone report nothing.
        if (newDirection != direction) {
            switch (newDirection) {
                case 0:
                    AntsLog.d(TAG, "DirectionCtrlView : left");
                    // The highlight drawable for the new direction is loaded each time that
                    // direction becomes active, and onDraw uses it until the direction changes
                    // again.
                    if(crossScreen){
                        leftDrawable = getResources().getDrawable(R.drawable.controller_h_left);
                    }else {
                        leftDrawable = getResources().getDrawable(R.drawable.controller_left);
                    }
                    listener.onDirectionChanged(0);
                    break;
                case 1:
                    AntsLog.d(TAG, "DirectionCtrlView : right");
                    if (crossScreen){
                        rightDrawable = getResources().getDrawable(R.drawable.controller_h_right);
                    }else {
                        rightDrawable = getResources().getDrawable(R.drawable.controller_right);
                    }
                    listener.onDirectionChanged(1);
                    break;
                case 2:
                    AntsLog.d(TAG, "DirectionCtrlView : top");
                    if (crossScreen){
                        topDrawable = getResources().getDrawable(R.drawable.controller_h_top);
                    }else {
                        topDrawable = getResources().getDrawable(R.drawable.controller_top);
                    }
                    listener.onDirectionChanged(2);
                    break;
                case 3:
                    AntsLog.d(TAG, "DirectionCtrlView : bottom");
                    if (crossScreen){
                        bottomDrawable = getResources().getDrawable(R.drawable.controller_h_bottom);
                    }else {
                        bottomDrawable = getResources().getDrawable(R.drawable.controller_bottom);
                    }
                    listener.onDirectionChanged(3);
                    break;
                default:
                    break;
            }
            direction = newDirection;
        }
    }

    private double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thumb is drawn as a square with side 2 * thumbHalfSize, centred on the thumb point.
        centerDrawable.setBounds(thumbX - thumbHalfSize, thumbY - thumbHalfSize, thumbX + thumbHalfSize, thumbY + thumbHalfSize);
        centerDrawable.draw(canvas);
        if (direction > -1) {
            // The highlight drawable is stretched over the whole square view.
            Rect rect = new Rect(0, 0, viewSize, viewSize);
            switch (direction) {
                case 0:
                    leftDrawable.setBounds(rect);
                    leftDrawable.draw(canvas);
                    break;
                case 1:
                    rightDrawable.setBounds(rect);
                    rightDrawable.draw(canvas);
                    break;
                case 2:
                    topDrawable.setBounds(rect);
                    topDrawable.draw(canvas);
                    break;
                case 3:
                    bottomDrawable.setBounds(rect);
                    bottomDrawable.draw(canvas);
                    break;
                default:
                    break;
            }
        }
    }

    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }

    /**
     * Highlight drawables are chosen at each direction change, so this flag takes effect from the
     * next change; the centre drawable was already picked by initView during construction.
     */
    public void setCrossScreen(boolean crossScreen) {
        this.crossScreen = crossScreen;
    }

    public interface DirectionListener {
        void onDirectionReleased();

        void onDirectionChanged(int direction);
    }
}
