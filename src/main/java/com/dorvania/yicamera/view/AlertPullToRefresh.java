/*
 * Both bars are revealed by moving one top margin. Pulling down raises the header's margin from
 * -headerHeight toward 0. Pulling up lowers it below -headerHeight, which shifts the whole column
 * up until the footer shows. onInterceptTouchEvent and onTouchEvent both go through
 * checkPullStart, which sets state to PULL_DOWN or PULL_UP. onTouchEvent then tracks the finger,
 * and on release it either starts a refresh (REFRESHING or LOADING, listener called) or springs
 * back. No new pull can start until the screen calls a completion method that returns the state to
 * IDLE.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;

/**
 * Vertical LinearLayout around one list (RecyclerView, ListView, GridView or ScrollView) that
 * refreshes when its header is pulled down and loads more when its footer is pulled up, built like
 * its sibling RecyclerViewPullToRefresh: both are shown by changing the header's top margin, which
 * is -headerHeight at rest. The screen ends a refresh with onHeaderRefreshComplete,
 * onFooterRefreshComplete or onRefreshComplete.
 */
public class AlertPullToRefresh extends LinearLayout {

    /**
     * The touch states: IDLE allows a new pull, PULL_DOWN and PULL_UP follow the finger, and
     * REFRESHING and LOADING wait for onHeaderRefreshComplete or onFooterRefreshComplete.
     */
    private static final int IDLE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    private int state = IDLE;
    private View headerView;
    private TextView headerText;
    private ProgressBar headerProgress;
    private View footerView;
    private TextView footerText;
    private ProgressBar footerProgress;
    private View contentView;
    /**
     * Bar heights in pixels, converted from 60 and 50 dp; the margin -(headerHeight +
     * footerHeight) is the point where the footer is fully shown.
     */
    private int headerHeight;
    private int footerHeight;
    private final int touchSlop;

    private boolean headerLoadEnabled = true;
    /**
     * Pulling up stays off until setIsFooterLoad(true), while pulling down is allowed from the
     * start.
     */
    private boolean footerLoadEnabled = false;
    private boolean permitToRefreshNoChildView;
    private int headerTextId = R.string.alert_refresh_header;
    private int footerTextId = R.string.live_pgc_refresh_footer_text;

    private float downX;
    private float downY;
    /**
     * Raw screen Y of the last handled move; each later move adds half the difference from it to
     * the margin.
     */
    private float lastY;

    private OnHeaderRefreshListener headerRefreshListener;
    private OnFooterRefreshListener footerRefreshListener;
    private OnHeaderUpdateTextListener headerUpdateTextListener;

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(AlertPullToRefresh view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(AlertPullToRefresh view);
    }

    /** The same listener as OnHeaderRefreshListener under the other name callers use. */
    public interface HeaderRefreshListener extends OnHeaderRefreshListener {
    }

    /** The same listener as OnFooterRefreshListener under the other name callers use. */
    public interface FooterRefreshListener extends OnFooterRefreshListener {
    }

    /**
     * Asked each time a header pull starts, so the screen can choose the header text with
     * setmHeaderTextId. Screens implement it under three names, joined here: a listener that
     * overrides any one of them is called.
     */
    public interface OnHeaderUpdateTextListener {
        default void onUpdateHeaderText() {
            onHeaderUpdateText();
        }

        default void onHeaderUpdateText() {
            onUpdateText();
        }

        default void onUpdateText() {
        }
    }

    public AlertPullToRefresh(Context context) {
        this(context, null);
    }

    public AlertPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = dp(60);
        footerHeight = dp(50);
        headerProgress = new ProgressBar(context);
        headerText = new TextView(context);
        headerView = createBar(headerProgress, headerText);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // The negative margin hides the header above the top edge at rest; every pull, release and
        // reset is measured against this -headerHeight.
        params.topMargin = -headerHeight;
        addView(headerView, 0, params);
    }

    /**
     * Builds a centred row with a hidden 24 dp spinner and a grey 14 sp label, used for both the
     * header and the footer.
     */
    private View createBar(ProgressBar progress, TextView text) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER);
        progress.setVisibility(GONE);
        bar.addView(progress, new LayoutParams(dp(24), dp(24)));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setTextColor(0xFF999999);
        text.setPadding(dp(8), 0, 0, 0);
        bar.addView(text);
        return bar;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer is made here rather than in the constructor so it is added after the children
        // from the layout file and ends up last. This method runs only for inflated views, so for
        // a view built in code footerProgress and contentView stay null and canPull refuses every
        // pull. Otherwise the children are header, inflated children, footer, so with more than
        // the two bars index 1 is the first inflated child.
        footerProgress = new ProgressBar(getContext());
        footerText = new TextView(getContext());
        footerView = createBar(footerProgress, footerText);
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
        // The list is the first child that the layout file gave.
        contentView = getChildCount() > 2 ? getChildAt(1) : null;
    }

    /**
     * A pull starts only from IDLE, with a list, with that direction enabled, and with the list
     * unable to scroll further that way. canScrollVertically(-1) being false means it is at the
     * top (pull down), and (1) being false means it is at the bottom (pull up). A ViewGroup list
     * with no child views is decided by permitToRefreshNoChildView alone.
     */
    private boolean canPull(boolean down) {
        if (state != IDLE || contentView == null) {
            return false;
        }
        if (!(down ? headerLoadEnabled : footerLoadEnabled)) {
            return false;
        }
        if (contentView instanceof ViewGroup && ((ViewGroup) contentView).getChildCount() == 0) {
            return permitToRefreshNoChildView;
        }
        return !contentView.canScrollVertically(down ? -1 : 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkPullStart(ev);
    }

    /** Records the down point, and on a vertical move decides if a header or footer pull starts. */
    private boolean checkPullStart(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // The move must pass the system touch slop and be more vertical than horizontal,
                // so taps and side swipes still reach the list. E.g. with slop 16, a move of dx 5,
                // dy 20 starts a pull, but dx 30, dy 20 does not.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (dy > 0 && canPull(true)) {
                        state = PULL_DOWN;
                        if (headerUpdateTextListener != null) {
                            // Called before setText so the listener can change headerTextId for
                            // this pull.
                            headerUpdateTextListener.onUpdateHeaderText();
                        }
                        headerText.setText(headerTextId);
                        // lastY restarts here so the margin follows only the movement after the
                        // pull started, not the slop already travelled.
                        lastY = ev.getRawY();
                        // Returning true from onInterceptTouchEvent takes the rest of the gesture
                        // away from the list, so later moves arrive in onTouchEvent.
                        return true;
                    } else if (dy < 0 && canPull(false)) {
                        state = PULL_UP;
                        footerText.setText(footerTextId);
                        lastY = ev.getRawY();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != PULL_DOWN && state != PULL_UP) {
            // Touches that no child takes, e.g. on an empty list, can start a pull too.
            checkPullStart(event);
            // True keeps the gesture coming while IDLE or pulling; during REFRESHING or LOADING
            // the event is declined.
            return state == IDLE || state == PULL_DOWN || state == PULL_UP;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY();
                // The header follows the finger at half the pulled distance.
                int margin = getHeaderTopMargin() + (int) ((y - lastY) * 0.5f);
                lastY = y;
                if (state == PULL_DOWN) {
                    // A pull down never hides the header further than its rest position. E.g. with
                    // a 120 px header, a finger moving 100 px down takes the margin from -120 to
                    // -70, and after 240 px it reaches 0. At 0 the header is fully shown and the
                    // text switches to R.string.alert_refresh_load, going back to headerTextId if
                    // the finger returns.
                    margin = Math.max(-headerHeight, margin);
                    headerText.setText(margin >= 0 ? R.string.alert_refresh_load : headerTextId);
                } else {
                    // A pull up never brings the header below its hidden position; the footer is
                    // fully out at -(headerHeight + footerHeight), e.g. -220 with bars of 120 and
                    // 100 px.
                    margin = Math.min(-headerHeight, margin);
                    footerText.setText(margin <= -(headerHeight + footerHeight) ? R.string.alert_refresh_load : footerTextId);
                }
                setHeaderTopMargin(margin);
                break;
            case MotionEvent.ACTION_UP:
            // A cancel is handled like a release, so a gesture taken over by a parent still ends
            // in a refresh or springs back instead of staying half open.
            case MotionEvent.ACTION_CANCEL:
                if (state == PULL_DOWN && getHeaderTopMargin() >= 0) {
                    startHeaderRefresh();
                } else if (state == PULL_UP && getHeaderTopMargin() <= -(headerHeight + footerHeight)) {
                    startFooterRefresh();
                } else {
                    state = IDLE;
                    setHeaderTopMargin(-headerHeight);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private int getHeaderTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int top) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = top;
        headerView.setLayoutParams(params);
    }

    /** Shows the header as refreshing and calls the header listener, as a full pull would. */
    public void startHeaderRefresh() {
        // Setting REFRESHING first makes canPull refuse new pulls until onHeaderRefreshComplete;
        // the listener is called synchronously, after the header is shown.
        state = REFRESHING;
        setHeaderTopMargin(0);
        headerText.setText(R.string.alert_refresh_loading);
        headerProgress.setVisibility(VISIBLE);
        if (headerRefreshListener != null) {
            headerRefreshListener.onHeaderRefresh(this);
        }
    }

    /**
     * Another name for startHeaderRefresh, like refresh below.
     */
    public void headerRefreshing() {
        startHeaderRefresh();
    }

    public void refresh() {
        startHeaderRefresh();
    }

    private void startFooterRefresh() {
        state = LOADING;
        // Keeps the column shifted up by both bar heights so the footer stays fully visible while
        // loading.
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerText.setText(R.string.alert_refresh_loading);
        footerProgress.setVisibility(VISIBLE);
        if (footerRefreshListener != null) {
            footerRefreshListener.onFooterRefresh(this);
        }
    }

    public void onHeaderRefreshComplete() {
        // The spinner is hidden whatever the state, but only REFRESHING resets the margin, so
        // completing the header does not close a footer load.
        headerProgress.setVisibility(GONE);
        if (state == REFRESHING) {
            reset();
        }
    }

    public void onFooterRefreshComplete() {
        // Null-checked because footerProgress exists only after onFinishInflate.
        if (footerProgress != null) {
            footerProgress.setVisibility(GONE);
        }
        if (state == LOADING) {
            reset();
        }
    }

    /** Ends a header refresh or a footer load, whichever runs. */
    public void onRefreshComplete() {
        onHeaderRefreshComplete();
        onFooterRefreshComplete();
    }

    /**
     * Returns to IDLE with the header hidden; this hides the footer too, since both depend on the
     * same margin.
     */
    private void reset() {
        state = IDLE;
        setHeaderTopMargin(-headerHeight);
    }

    public void setIsHeaderLoad(boolean isHeaderLoad) {
        headerLoadEnabled = isHeaderLoad;
    }

    public void setIsFooterLoad(boolean isFooterLoad) {
        footerLoadEnabled = isFooterLoad;
    }

    /** Lets a pull start while the list has no child views, e.g. when it is empty. */
    public void setPermitToRefreshNoChildView(boolean permit) {
        permitToRefreshNoChildView = permit;
    }

    /** The header text shown while pulling down. */
    public void setmHeaderTextId(int resId) {
        headerTextId = resId;
    }

    /** The footer text shown while pulling up. */
    public void setmFooterTextId(int resId) {
        footerTextId = resId;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    public void setonHeaderUpdateTextListener(OnHeaderUpdateTextListener listener) {
        headerUpdateTextListener = listener;
    }
}
