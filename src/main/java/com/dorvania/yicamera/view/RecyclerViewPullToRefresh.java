/*
 * Wraps a RecyclerView declared as a child in layout XML with pull-down-to-refresh and
 * pull-up-to-load behaviour. Both gestures work by changing the top margin of one header view. At
 * -headerHeight the header is hidden; a less negative margin reveals it, and a more negative
 * margin shifts the whole content up to expose the footer added after the list.
 * onInterceptTouchEvent uses shouldIntercept to claim vertical drags that start at the list's top
 * or bottom. onTouchEvent then tracks the margin and, on release, either starts a refresh or load,
 * firing the matching listener, or snaps back. Callers must call finishRefresh when their work
 * ends, because the refreshing flag and the DISABLE_STATUS states block every later pull until
 * then.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;

public class RecyclerViewPullToRefresh extends LinearLayout {

    /**
     * Caps the distance needed to trigger a header refresh; headerTriggerHeight is the smaller of
     * this and the header's measured height.
     */
    private static final int refreshDistance = DensityUtil.dp2px(90);

    /**
     * Before any pull, both state fields hold 0, which matches none of these constants, so they
     * act like PULL_TO_REFRESH in every check.
     */
    private final static int PULL_TO_REFRESH = 2;
    private final static int READY_STATUS = 3;
    // set while a header refresh or footer load is running; blocks further pulls
    private final static int DISABLE_STATUS = 4;

    private int headerState;
    private int footerState;

    private final static int UP = 0;
    private final static int DOWN = 1;
    /**
     * Defaults to 0, which equals UP, until shouldIntercept sets a direction.
     */
    private int pullDirection;

    private View headerView;
    private TextView footerText;
    private View footerView;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private Context context;


    /**
     * Raw screen Y of the last handled event. Intercept sets it on DOWN and onTouchEvent updates
     * it after each MOVE, so each move delta is incremental.
     */
    private int lastY;

    /**
     * Height of the animated image, used by getAnimShowHeight to place the image inside the
     * header.
     */
    private int animHeight;

    private int headerHeight;
    private int footerHeight;

    private int headerTriggerHeight;

    /**
     * True from triggerHeaderRefresh until finishRefresh; while set, onInterceptTouchEvent
     * swallows every touch so the list cannot scroll.
     */
    private boolean refreshing;

    private ImageView headerBgImage;
    private ImageView headerAnimImage;
    private RefreshAnimationDrawable readyAnim;
    private RefreshAnimationDrawable refreshAnim;

    private boolean headerLoadEnabled;
    private boolean footerLoadEnabled;
    private int footerTextId;

    public RecyclerViewPullToRefresh(Context context) {
        super(context);
        init(context);
    }

    public RecyclerViewPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The header is added here, in the constructor, so it becomes child 0 ahead of any children
     * inflated from XML.
     */
    private void init(Context context) {
        this.context = context;
        headerLoadEnabled = true;
        footerLoadEnabled = false;
        footerTextId = R.string.live_pgc_refresh_footer_text;
        inflater = LayoutInflater.from(getContext());
        initHeaderView();
    }

    public void setIsHeaderLoad(boolean isHeaderLoad) {
        this.headerLoadEnabled = isHeaderLoad;
    }

    /**
     * Glide decodes the URL as a bitmap straight into the header background image.
     */
    public void setHeaderImageBackground(String bgUrl) {
        com.bumptech.glide.Glide.with(context).load(bgUrl).asBitmap().into(headerBgImage);
    }

    /**
     * Example: a 200px header with a 270px refreshDistance gives a trigger height of 200, while a
     * 300px header gives 270.
     */
    private void initHeaderView() {
        headerView = inflater.inflate(R.layout.refresh_camera_list_header, this, false);
        headerBgImage = (ImageView) headerView.findViewById(R.id.refresh_camera_header_bg);
        headerAnimImage = (ImageView) headerView.findViewById(R.id.refresh_camera_header_anim);
        // Measured before it is attached or laid out, so its height is known during construction.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        animHeight = headerAnimImage.getMeasuredHeight();

        if (headerHeight >= refreshDistance) {
            headerTriggerHeight = refreshDistance;
        } else {
            headerTriggerHeight = headerHeight;
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // A negative margin equal to the height pushes the header fully above the visible area;
        // every pull later edits this same margin.
        layoutParams.topMargin = -headerHeight;
        addView(headerView, layoutParams);

        readyAnim = new RefreshAnimationDrawable((AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.ic_refresh_camera_header_anim_ready));
        refreshAnim = new RefreshAnimationDrawable((AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.ic_refresh_camera_header_anim));
    }

    /**
     * A positive layout height is measured EXACTLY; MATCH_PARENT or WRAP_CONTENT heights are
     * measured UNSPECIFIED, so the content decides the height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(
                    lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * If several children are RecyclerViews, the last one wins. If there are none, recyclerView
     * stays null and shouldIntercept always returns false.
     */
    private void findRecyclerView() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView instanceof RecyclerView) {
                recyclerView = (RecyclerView) childView;
            }
        }
    }

    private float downX;
    private float downY;
    private float moveX;
    private float moveY;

    /**
     * Returns true only for a vertical pull starting at a list edge, and records the direction as
     * a side effect. Positive deltaY means the finger moved down.
     */
    private boolean shouldIntercept(int deltaY) {
        if (headerState == DISABLE_STATUS || footerState == DISABLE_STATUS) {
            return false;
        }

        if (recyclerView != null) {
            if (deltaY > 0) {
                // Attached child 0 is the topmost visible view; null means nothing is shown, so a
                // downward pull on an empty list counts as being at the top.
                View child = recyclerView.getChildAt(0);
                if (child == null) {
                    if (headerLoadEnabled) {
                        pullDirection = DOWN;
                        return true;
                    }
                    return false;
                }
                // Stays -1 for other layout managers, so the top checks below never pass for them.
                int first = -1;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    first = linearLayoutManager.findFirstVisibleItemPosition();
                } else if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    first = gridLayoutManager.findFirstVisibleItemPosition();
                }

                if (first == 0 && headerLoadEnabled && child.getTop() == 0 ) {
                    pullDirection = DOWN;
                    return true;
                }
                int top = child.getTop();
                int paddingTop = recyclerView.getPaddingTop();
                // Accepts the first item lying within 8px of the list's top padding, so lists with
                // top padding can still be pulled.
                if (first == 0 && headerLoadEnabled && Math.abs(top - paddingTop) <= 8) {
                    pullDirection = DOWN;
                    return true;
                }
            } else if (deltaY < 0) {
                // The last attached child is the bottom-most visible view. An empty list can start
                // an upward pull only if footer loading is enabled.
                View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                if (lastChild == null) {
                    if (footerLoadEnabled) {
                        pullDirection = UP;
                        return true;
                    }
                    return false;
                }

                // Stays 0 for other layout managers, which matches the last-item check only when
                // the adapter holds exactly one item.
                int last = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    last = linearLayoutManager.findLastVisibleItemPosition();
                } else if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    last = gridLayoutManager.findLastVisibleItemPosition();
                }

                // Requires the last adapter item to be visible and its bottom edge within this
                // layout's height.
                if (lastChild.getBottom() <= getHeight() && footerLoadEnabled
                        && last == recyclerView.getAdapter().getItemCount() - 1) {
                    pullDirection = UP;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer is added after XML children are inflated, so it sits after the RecyclerView;
        // the list is looked up at the same time.
        initFooterView();
        findRecyclerView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, every event is claimed so the list underneath cannot scroll.
        if (refreshing) {
            return true;
        }

        boolean consumed;
        int currentY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = currentY;
                downX = ev.getRawX();
                downY = ev.getRawY();
                consumed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = ev.getRawX();
                moveY = ev.getRawY();
                // Measured from the DOWN position until interception: a down at 500 and a move to
                // 520 give deltaY 20, a candidate for a header pull.
                int deltaY = currentY - lastY;
                // Drags that have moved further horizontally than vertically since DOWN are left
                // to the children.
                if(Math.abs(moveX - downX) > Math.abs(moveY - downY)) {
                    consumed = false;
                }else {
                    consumed = shouldIntercept(deltaY);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int currentY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, the header margin alone tells how far either pull got.
                int marginTop = getHeaderTopMargin();
                if (pullDirection == DOWN) {
                    // Example with header 200 and trigger 180: a margin of -20 or higher starts a
                    // refresh, while -50 snaps back to -200 and hides the image.
                    if (marginTop >= headerTriggerHeight - headerHeight) {
                        triggerHeaderRefresh();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                        headerAnimImage.setTranslationY(0);
                        headerAnimImage.setVisibility(GONE);
                    }
                } else if (pullDirection == UP) {
                    // Example with header 200 and footer 60: a margin of -260 or lower means the
                    // footer is fully shown, so loading starts; otherwise the content snaps back.
                    if (Math.abs(marginTop) >= headerHeight + footerHeight) {
                        startFooterLoad();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = currentY - lastY;
                if (pullDirection == DOWN) {
                    moveHeader(deltaY);
                } else if (pullDirection == UP) {
                    moveFooter(deltaY);
                }
                lastY = currentY;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A TranslateAnimation does not change view properties, so the end listener clears it and sets
     * translationY to where it finished; otherwise the image would jump back. The image is shrunk
     * to 60% and overshoots past toYDelta before settling.
     */
    private void animateView(float fromYDelta, final float toYDelta, final View view) {
        if (readyAnim != null) {
            headerAnimImage.setImageDrawable(readyAnim);
        }
        headerAnimImage.setVisibility(VISIBLE);

        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        final TranslateAnimation animation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setTranslationY(toYDelta);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Restores full scale after the 60% shrink from animateView, then plays the one-shot ready
     * animation. Its end listener either hands over to refreshAnim, or resets the header if
     * finishRefresh already ran.
     */
    private void startRefreshAnimation() {
        headerAnimImage.setVisibility(VISIBLE);
        headerAnimImage.setScaleX(1.0f);
        headerAnimImage.setScaleY(1.0f);
        headerAnimImage.requestFocus();

        readyAnim.addAnimationEndListener(new RefreshAnimationDrawable.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                readyAnim.setVisible(false, true);
                if (refreshing) {
                    headerAnimImage.setImageDrawable(refreshAnim);
                    refreshAnim.start();
                } else {
                    setHeaderTopMargin(-headerHeight);
                    headerAnimImage.setTranslationY(0);
                    headerAnimImage.setImageDrawable(null);
                    headerAnimImage.setImageDrawable(readyAnim);
                    headerAnimImage.setVisibility(GONE);
                }
            }
        });

        refreshAnim.addAnimationEndListener(new RefreshAnimationDrawable.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // Runs when refreshAnim ends. The header is reset only once refreshing is false,
                // so the hide follows finishRefresh's stop call.
                if (!refreshing) {
                    setHeaderTopMargin(-headerHeight);
                    headerAnimImage.setTranslationY(0);
                    refreshAnim.setVisible(false, true);
                    headerAnimImage.setImageDrawable(null);
                    headerAnimImage.setImageDrawable(readyAnim);
                    headerAnimImage.setVisibility(GONE);
                }
            }
        });

        headerAnimImage.setImageDrawable(readyAnim);
        readyAnim.start();
    }

    private void stopRefreshAnimation() {
        if (refreshAnim != null) {
            refreshAnim.stop();
        }
    }

    /**
     * Starts a refresh from code exactly as a completed pull does; does nothing if a refresh is
     * already running.
     */
    public void refresh() {
        triggerHeaderRefresh();
    }

    /**
     * Call when header or footer loading is done. The header hides only when the refresh animation's end
     * listener fires after stop, not here directly.
     */
    public void finishRefresh() {
        refreshing = false;
        stopRefreshAnimation();
        headerState = PULL_TO_REFRESH;
        // Only a running footer load restores the footer text and scrolls the content back; a
        // header refresh is hidden by the animation end listener instead.
        if (footerState == DISABLE_STATUS) {
            footerState = PULL_TO_REFRESH;
            footerText.setText(footerTextId);
            setHeaderTopMargin(-headerHeight);
        }
    }

    /**
     * top is at least 0 once the header is revealed by at least the trigger height. Example with
     * header 200 and trigger 180: margin -20 gives top 0, so the pop-in animation plays once and
     * the state becomes READY_STATUS.
     */
    private void moveHeader(int deltaY) {
        int top = updateHeaderMargin(deltaY) + headerHeight - headerTriggerHeight;
        if (top >= 0 && headerState != READY_STATUS) {
            animateView(0, getAnimShowHeight(), headerAnimImage);
            headerState = READY_STATUS;
        } else if (top < 0) {
            // Uses the same example values: trigger minus header is -20, so a top between -20 and
            // 0 resets the state to PULL_TO_REFRESH.
            if (top > headerTriggerHeight - headerHeight) {
                headerState = PULL_TO_REFRESH;
            }
        }
    }

    private int getAnimShowHeight() {
        // This is the translationY where the image rests: the header height minus the image height
        // minus a 24dp gap.
        return headerHeight - animHeight - DensityUtil.dp2px(24);
    }

    /**
     * The argument is a move delta, not a margin. Example: margin -200 and delta 50 give -200 + 15
     * = -185, truncated toward zero by the int cast.
     */
    private int updateHeaderMargin(int topMargin) {
        LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();

        // the header follows the finger at 30% of the pulled distance
        float valueTopMargin = layoutParams.topMargin + topMargin * 0.3f;

        int result;
        // During an upward pull, downward moves are ignored until the margin passes -headerHeight;
        // during a downward pull, upward moves are ignored once the margin is at or past it. The
        // check happens before the step is applied, so one step can overshoot the bound.
        if (topMargin > 0 && pullDirection == UP && Math.abs(layoutParams.topMargin) <= headerHeight) {
            result = layoutParams.topMargin;
        } else if (topMargin < 0 && pullDirection == DOWN && Math.abs(layoutParams.topMargin) >= headerHeight) {
            result = layoutParams.topMargin;
        } else {
            layoutParams.topMargin = (int) valueTopMargin;
            headerView.setLayoutParams(layoutParams);
            invalidate();
            result = layoutParams.topMargin;
        }
        return result;
    }

    private int getHeaderTopMargin() {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        return params.topMargin;
    }

    private void setHeaderTopMargin(int top) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = top;
        headerView.setLayoutParams(params);
    }

    /**
     * Sets the state before firing the listener, so the listener sees refreshing true and a pinned
     * header. The header is held at the trigger position and the image at its resting offset.
     */
    private void triggerHeaderRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        headerState = DISABLE_STATUS;
        setHeaderTopMargin(headerTriggerHeight - headerHeight);
        headerAnimImage.setTranslationY(getAnimShowHeight());
        if (readyAnim != null && refreshAnim != null) {
            startRefreshAnimation();
        }
        if (headerRefreshListener != null) {
            headerRefreshListener.onRefresh(this);
        }
    }

    private FooterRefreshListener footerRefreshListener;
    private HeaderRefreshListener headerRefreshListener;

    public interface HeaderRefreshListener {
        void onRefresh(RecyclerViewPullToRefresh refreshView);
    }

    public interface FooterRefreshListener {
        void onRefresh(RecyclerViewPullToRefresh refreshView);
    }

    public void setOnHeaderRefreshListener(HeaderRefreshListener l) {
        headerRefreshListener = l;
    }

    public void setOnFooterRefreshListener(FooterRefreshListener l) {
        footerRefreshListener = l;
    }

    /**
     * Keeps the footer fully shown and blocks further pulls; footerState stays DISABLE_STATUS until
     * finishRefresh clears it.
     */
    private void startFooterLoad() {
        footerState = DISABLE_STATUS;
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerText.setText(R.string.alert_refresh_loading);
        if (footerRefreshListener != null) {
            footerRefreshListener.onRefresh(this);
        }
    }

    /**
     * Reuses the header margin, because an upward pull shifts all content up through that same
     * margin.
     */
    private void moveFooter(int deltaY) {
        int absOffset = updateHeaderMargin(deltaY);

        // footerState is never set to READY_STATUS here, so while fully revealed the load prompt
        // is set on every move.
        if (Math.abs(absOffset) >= headerHeight + footerHeight && footerState != READY_STATUS) {
            footerText.setText(R.string.alert_refresh_load);
        } else if (Math.abs(absOffset) < headerHeight + footerHeight) {
            footerText.setText(footerTextId);
            footerState = PULL_TO_REFRESH;
        }
    }

    /**
     * The footer layout height is fixed to its measured height, which startFooterLoad and the
     * release threshold also rely on.
     */
    private void initFooterView() {
        footerView = inflater.inflate(R.layout.refresh_camera_list_footer, this, false);
        footerText = (TextView) footerView.findViewById(R.id.refresh_camera_list_footer_text);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
        addView(footerView, layoutParams);
    }

    public void setIsFooterLoad(boolean isFooterLoad) {
        footerLoadEnabled = isFooterLoad;
    }

    /**
     * The resource is shown whenever the footer is idle or the pull falls short; init sets a
     * default.
     */
    public void setFooterTextId(int res) {
        footerTextId = res;
    }
}
