/*
 * Draws a row of dot images for a ViewPager plus a connector shape that slides between dots while
 * pages scroll. setViewPager is the entry point and needs the pager's adapter already set, since
 * addDots reads the page count. It adds the connector, a centred horizontal container and one
 * ImageView per page, then registers a page listener. On scroll the listener moves and resizes the
 * two CirclePoint objects owned by the inner ConnectorView, using dot positions read from the
 * container, and ConnectorView redraws a bridge between them.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;

/**
 * 指示器
 */
public class IndicatorLayout extends FrameLayout {

    private ViewPager viewPager;
    private ConnectorView connectorView;
    private LinearLayout dotContainer;

    /**
     * Steepness of the arctan easing in onPageScrolled; a larger value gives a sharper S-curve.
     */
    private float curveFactor = 0.5f;
    /**
     * The start circle finishes its move once the offset reaches 0.6, and the end circle starts
     * moving only after offset 1 - 0.6 = 0.4.
     */
    private float curveStart = 0.6f;
    private float curveEnd = 1 - curveStart;
    /**
     * Set in initSizes to 4dp and 2dp in pixels; radiusDelta is their difference, the range over
     * which each circle's radius grows or shrinks.
     */
    private float maxRadius;
    private float minRadius;

    private float radiusDelta;

    private int indicatorColor = Color.WHITE;
    /**
     * Drawn on the selected dot; unselected dots use dian_xuanzhong, so with the default value
     * every dot shows the same image until setImageResourceID is called.
     */
    private int imageResourceId = R.drawable.dian_xuanzhong;

    public void setImageResourceID(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    /**
     * Only read in addConnector, so it takes effect only when called before setViewPager.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    /**
     * y has no setter and is never assigned here, so both circles sit at y 0 inside ConnectorView.
     */
    private class CirclePoint {
        private float x;
        private float y;
        private float radius;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }
    }

    public IndicatorLayout(Context context) {
        this(context, null);
    }

    public IndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes(context, attrs);
    }

    private void initSizes(Context context, AttributeSet attrs) {
        float density = getResources().getDisplayMetrics().density;
        maxRadius = 4 * density;
        minRadius = 2 * density;
        radiusDelta = maxRadius - minRadius;
    }

    public void setViewPager(ViewPager vp) {
        this.viewPager = vp;
        setupViews();
        bindPageListener();
    }

    private void setupViews() {
        // In a FrameLayout later children draw on top, so adding the connector first places it
        // beneath the dots.
        addConnector();
        addContainer();
        addDots();
    }

    private void addConnector() {
        connectorView = new ConnectorView(getContext());
        connectorView.setPaintColor(indicatorColor);
        addView(connectorView);
    }

    private void addContainer() {
        dotContainer = new LinearLayout(getContext());
        dotContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.f));
        dotContainer.setOrientation(LinearLayout.HORIZONTAL);
        dotContainer.setGravity(Gravity.CENTER);
        addView(dotContainer);
    }

    private void addDots() {
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
        // One dot per page, all sharing one params object; getAdapter must already return an
        // adapter.
        int count = viewPager.getAdapter().getCount();
        for (int x = 0; x < count; x++) {
            ImageView tv = new ImageView(getContext());
            tv.setScaleType(ImageView.ScaleType.CENTER);
            tv.setLayoutParams(dotParams);
            tv.setImageResource(imageResourceId);
            dotContainer.addView(tv);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout can run before setViewPager, when there are no dots to mark yet.
        if (viewPager == null) {
            return;
        }
        int index = viewPager.getCurrentItem();
        setSelectedTextColor(index);
    }

    private void bindPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setSelectedTextColor(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Every page except the last has a next dot to move toward; on the last page both
                // circles rest full size on its centre.
                if (position < dotContainer.getChildCount() - 1) {
                    // The start circle stays at minRadius for the first half, then grows back;
                    // offset 0.75 gives ratio 0.5 and radius minRadius + radiusDelta / 2, which is
                    // 3dp.
                    if (positionOffset < 0.5f) {
                        connectorView.getStartCircle().setRadius(minRadius);
                    } else {
                        float ratio = (positionOffset - 0.5f) / (1 - 0.5f);
                        connectorView.getStartCircle().setRadius(ratio * radiusDelta + minRadius);
                    }

                    // The end circle shrinks from maxRadius at offset 0 to minRadius at 0.5 and
                    // then stays small; offset 0.25 gives 3dp.
                    if (positionOffset < 0.5f) {
                        float ratio = positionOffset / 0.5f;
                        connectorView.getEndCircle().setRadius((1 - ratio) * radiusDelta + minRadius);
                    } else {
                        connectorView.getEndCircle().setRadius(minRadius);
                    }

                    // An arctan S-curve runs from 0 at offset 0 to 1 at curveStart and then holds
                    // at 1; offset 0.3 gives (atan(0) + atan(0.5)) / (2 atan(0.5)) = 0.5.
                    // getSpacing is negative when the next dot lies to the right, so subtracting
                    // it moves the start circle toward that dot.
                    float reverse = positionOffset < curveStart ? (float) ((Math.atan(positionOffset / curveStart * curveFactor * 2 - curveFactor) + Math.atan(curveFactor)) / (2 * Math.atan(curveFactor))) : 1.f;
                    connectorView.getStartCircle().setX(getDotCenterX(position) - (getSpacing(position) * reverse));

                    // The same curve over the range curveEnd to 1, and 0 before it, so the end
                    // circle trails; offset 0.7 maps to (0.7 - 0.4) / 0.6 = 0.5, giving 0.5.
                    reverse = positionOffset > curveEnd ? (float) ((Math.atan(((positionOffset - curveEnd) / (1 - curveEnd)) * curveFactor * 2 - curveFactor) + Math.atan(curveFactor)) / (2 * Math.atan(curveFactor))) : 0;
                    connectorView.getEndCircle().setX(getDotCenterX(position) - getSpacing(position) * reverse);

                    // At rest on a page both circles are drawn full size, overriding the radii set
                    // above.
                    if (positionOffset == 0.f) {
                        connectorView.getStartCircle().setRadius(maxRadius);
                        connectorView.getEndCircle().setRadius(maxRadius);
                    }
                } else {
                    connectorView.getStartCircle().setX(getDotCenterX(position));
                    connectorView.getEndCircle().setX(getDotCenterX(position));
                    connectorView.getStartCircle().setRadius(maxRadius);
                    connectorView.getEndCircle().setRadius(maxRadius);
                }

                // postInvalidate schedules a redraw and may be called off the UI thread.
                connectorView.postInvalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    private float getSpacing(int position) {
        // Child position + 1 exists because the caller only reaches here when position is below
        // the last index.
        View current = dotContainer.getChildAt(position + 1);
        View last = dotContainer.getChildAt(position);
        return last.getX() - current.getX();
    }

    private float getDotCenterX(int position) {
        View current = dotContainer.getChildAt(position);
        // getWidth is halved with integer division before it is added to the float x.
        return current.getX() + current.getWidth() / 2;
    }

    /**
     * Changes dot images, not text colour: index selectedIndex gets imageResourceId and every
     * other dot the default image; an index past the end leaves no dot selected.
     */
    private void setSelectedTextColor(int selectedIndex) {
        for (int x = 0; x < dotContainer.getChildCount(); x++) {
            ImageView current = (ImageView) dotContainer.getChildAt(x);
            if (x == selectedIndex) {
                current.setImageResource(imageResourceId);
            } else {
                current.setImageResource(R.drawable.dian_xuanzhong);
            }
        }
    }


    private class ConnectorView extends View {
        private Paint paint;
        private Path path;

        private CirclePoint startCircle;
        private CirclePoint endCircle;

        public ConnectorView(Context context) {
            this(context, null);
        }

        public ConnectorView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ConnectorView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            // Starts with alpha 0, so everything it draws is invisible while that alpha holds.
            setAlpha(0.f);
            startCircle = new CirclePoint();
            endCircle = new CirclePoint();
            path = new Path();
            paint = new Paint();
            paint.setAntiAlias(true);
            // FILL_AND_STROKE with a 1px stroke fills the bridge and circles and thickens their
            // edges slightly.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1.f);
        }

        private void buildPath() {
            // The angle of the line between the centres; with equal y values it is 0, so xa and xb
            // are 0 and ya and yb equal the radii, which places the four tangent points straight
            // above and below each centre.
            float xa = (float) (startCircle.getRadius() * Math.sin(Math.atan((endCircle.getY() - startCircle.getY()) / (endCircle.getX() - startCircle.getX()))));
            float ya = (float) (startCircle.getRadius() * Math.cos(Math.atan((endCircle.getY() - startCircle.getY()) / (endCircle.getX() - startCircle.getX()))));
            float xb = (float) (endCircle.getRadius() * Math.sin(Math.atan((endCircle.getY() - startCircle.getY()) / (endCircle.getX() - startCircle.getX()))));
            float yb = (float) (endCircle.getRadius() * Math.cos(Math.atan((endCircle.getY() - startCircle.getY()) / (endCircle.getX() - startCircle.getX()))));
            float x1 = startCircle.getX() - xa;
            float y1 = startCircle.getY() + ya;
            float x2 = startCircle.getX() + xa;
            float y2 = startCircle.getY() - ya;
            float x3 = endCircle.getX() - xb;
            float y3 = endCircle.getY() + yb;
            float x4 = endCircle.getX() + xb;
            float y4 = endCircle.getY() - yb;
            // Both curves bend toward the midpoint between the centres, which pinches the bridge
            // into a waist.
            float x0 = (endCircle.getX() + startCircle.getX()) / 2;
            float y0 = (endCircle.getY() + startCircle.getY()) / 2;

            // Outline: below the start centre, curve to below the end centre, straight up past the
            // end centre, curve back to above the start centre, then close.
            path.reset();
            path.moveTo(x1, y1);
            path.quadTo(x0, y0, x3, y3);
            path.lineTo(x4, y4);
            path.quadTo(x0, y0, x2, y2);
            path.lineTo(x1, y1);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The path is rebuilt every frame from the circle state last set by onPageScrolled.
            buildPath();
            canvas.drawPath(path, paint);
            canvas.drawCircle(startCircle.getX(), startCircle.getY(), startCircle.getRadius(), paint);
            canvas.drawCircle(endCircle.getX(), endCircle.getY(), endCircle.getRadius(), paint);
            super.onDraw(canvas);
        }

        public CirclePoint getStartCircle() {
            return startCircle;
        }

        public CirclePoint getEndCircle() {
            return endCircle;
        }

        public void setPaintColor(int color) {
            paint.setColor(color);
        }
    }
}
