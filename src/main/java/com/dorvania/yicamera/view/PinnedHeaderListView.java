/*
 * Paints the pinned header itself, on top of the rows, instead of adding it as a child. Each
 * dispatchDraw asks the adapter for the first visible section's header, reuses one view for it,
 * measures and lays it out by hand, and draws it shifted by pinnedOffset. dispatchTouchEvent
 * decides whether a touch hits the header from the pinnedSection, pinnedHeader and pinnedOffset
 * left by the last draw. It also records the raw x that ItemClickListener passes on. ListView
 * positions count its header views, so both paths subtract getHeaderViewsCount before asking the
 * adapter.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorvania.yicamera.adapter.SectionedBaseAdapter;

/**
 * ListView of a SectionedBaseAdapter whose current section header stays pinned at the top, pushed
 * up by the next section's header as it arrives. A tap on the pinned header goes to the
 * HeaderClickListener with the tap's screen x; an ItemClickListener splits item clicks into
 * section-header clicks and clicks on an item of a section.
 */
public class PinnedHeaderListView extends ListView {

    public interface HeaderClickListener {
        /** position is the screen x of the touch on the pinned header of the given section. */
        void onHeaderDrag(View headerView, float position, int section);
    }

    public static abstract class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
            PinnedHeaderListView list = (PinnedHeaderListView) adapterView;
            SectionedBaseAdapter adapter = list.getSectionedAdapter();
            // The list's header views come before adapter row 0. A tap on one of them gives a
            // negative position and is dropped, as is any click when the adapter is not a
            // SectionedBaseAdapter.
            int position = rawPosition - list.getHeaderViewsCount();
            if (adapter == null || position < 0) {
                return;
            }
            int section = adapter.getSectionForPosition(position);
            if (adapter.isSectionHeader(position)) {
                // lastTouchX holds the raw x of the latest event seen by dispatchTouchEvent.
                onSectionClick(adapterView, view, section, id, list.lastTouchX);
            } else {
                onItemClick(adapterView, view, section, adapter.getPositionInSectionForPosition(position), id);
            }
        }

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        /** offset is the screen x of the tap. */
        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id, float offset);
    }

    private HeaderClickListener headerClickListener;
    private View pinnedHeader;
    /**
     * -1 means no header is pinned. Each draw sets it and touch handling reads it.
     */
    private int pinnedSection = -1;
    /**
     * Zero or negative: how far up the next section's header pushes the pinned one.
     */
    private float pinnedOffset;
    private boolean headerTouched;
    private float lastTouchX;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderClickListener(HeaderClickListener listener) {
        headerClickListener = listener;
    }

    private SectionedBaseAdapter getSectionedAdapter() {
        // Unwraps the HeaderViewListAdapter that ListView puts around the adapter once header or
        // footer views are added.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SectionedBaseAdapter adapter = getSectionedAdapter();
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        // With no sectioned adapter, a list header view at the top or an empty list, nothing is
        // pinned and touches pass through to the list. The header view itself is kept for reuse.
        if (adapter == null || first < 0 || getAdapter().getCount() == 0) {
            pinnedSection = -1;
            return;
        }
        pinnedSection = adapter.getSectionForPosition(first);
        // Passing the previous header as the view to reuse lets the adapter rebind one view across
        // sections.
        pinnedHeader = adapter.getSectionHeaderView(pinnedSection, pinnedHeader, this);
        // The header is never attached to the list, so it is measured at the list's exact width,
        // and at most its height, and laid out at the origin on every frame.
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
        pinnedOffset = 0;
        // The next section's header pushes the pinned one up as it reaches it.
        for (int i = 1; i < getChildCount(); i++) {
            // Child i shows adapter position first + i. Footer rows are excluded so they are not
            // taken for section headers, and the search stops at the first header found, whether
            // it pushes or not.
            int position = first + i;
            if (position < getAdapter().getCount() - getFooterViewsCount() && adapter.isSectionHeader(position)) {
                int top = getChildAt(i).getTop();
                if (top < pinnedHeader.getHeight()) {
                    // Example: a 40 px header with the next header's top at 25 gives an offset of
                    // -15. The pinned header is then drawn from -15 to 25 and meets the incoming
                    // one.
                    pinnedOffset = top - pinnedHeader.getHeight();
                }
                break;
            }
        }
        int saved = canvas.save();
        canvas.translate(0, pinnedOffset);
        // Drawing is limited to the header's own height, so nothing beyond its measured box covers
        // the rows.
        canvas.clipRect(0, 0, getWidth(), pinnedHeader.getHeight());
        pinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private boolean inPinnedHeader(MotionEvent ev) {
        // The hit area shrinks as the header is pushed: with height 40 and offset -15, only y
        // below 25 counts.
        return pinnedSection >= 0 && pinnedHeader != null
                && ev.getY() >= 0 && ev.getY() < pinnedHeader.getHeight() + pinnedOffset;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded for every event before any branch returns, so the offset handed to
        // ItemClickListener comes from the latest touch.
        lastTouchX = ev.getRawX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN on the pinned header is taken before the list sees it, so the row drawn
                // underneath is never pressed or clicked. The rest of that gesture is swallowed
                // too.
                headerTouched = inPinnedHeader(ev);
                if (headerTouched) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (headerTouched) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (headerTouched) {
                    headerTouched = false;
                    // The listener fires only if the finger is still over the header on UP.
                    // Lifting elsewhere ends the gesture without a call.
                    if (inPinnedHeader(ev) && headerClickListener != null) {
                        headerClickListener.onHeaderDrag(pinnedHeader, ev.getRawX(), pinnedSection);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (headerTouched) {
                    headerTouched = false;
                    // Clearing the flag on CANCEL makes the next gesture start fresh.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
