/*
 * Wraps a StickyHeaderAdapter in a private SectionAdapter that flattens its items into grid cells,
 * adding a header cell and empty filler cells so every section begins at column zero. The grid
 * itself only sees SectionAdapter positions. The click listener set from outside is stored
 * separately and called through a wrapper that maps a cell back to the adapter's position.
 * onMeasure rebuilds the cell list when the column count changes, and dispatchDraw paints a copy
 * of the current section's header over the children after they are drawn.
 */
package com.dorvania.yicamera.sticky.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with section headers for a StickyHeaderAdapter: each section starts on a new row
 * with its header across the full width, and the header of the section at the top stays pinned
 * there while it scrolls. Item clicks report the adapter's own positions. With setShowItemCount
 * the last section is the item count footer, which is not pinned.
 */
public class StickyGridHeadersGridView extends GridView {
    /**
     * Negative entry markers. Headers use TYPE_HEADER minus twice the section index (-2, -4, -6,
     * ...), so a header entry is always <= -2 and never equals TYPE_FILLER.
     */
    private static final int TYPE_FILLER = -1;
    private static final int TYPE_HEADER = -2;

    private StickyHeaderAdapter stickyAdapter;
    private SectionAdapter sectionAdapter;
    private OnItemClickListener itemClickListener;
    private boolean showItemCount;
    /**
     * Reused view for the pinned header, passed back to getHeaderView as its convertView on every
     * draw.
     */
    private View pinnedHeader;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Headers are wider than their cell.
        setClipChildren(false);
        // The grid's own listener is always this wrapper; the override below only replaces the
        // stored target.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    // originalPosition returns the cell's entry, which is negative for headers and
                    // fillers, so clicks on those are dropped by the check below.
                    int original = sectionAdapter == null ? position : sectionAdapter.originalPosition(position);
                    if (original >= 0) {
                        itemClickListener.onItemClick(parent, view, original, id);
                    }
                }
            }
        });
    }

    /**
     * Only a redraw is needed: the flag changes whether the last section gets pinned, not the cell
     * layout.
     */
    public void setShowItemCount(boolean showItemCount) {
        this.showItemCount = showItemCount;
        invalidate();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only a StickyHeaderAdapter gets sections. Any other adapter, or null, is passed through,
        // and the pinned header is not drawn.
        if (adapter instanceof StickyHeaderAdapter) {
            stickyAdapter = (StickyHeaderAdapter) adapter;
            sectionAdapter = new SectionAdapter();
            super.setAdapter(sectionAdapter);
        } else {
            stickyAdapter = null;
            sectionAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is settled during measuring, and fillers depend on it, so a cell list
        // built for another count is rebuilt here.
        if (sectionAdapter != null && sectionAdapter.columns != columns()) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        // Clamped to 1 so the modulo in build never works with zero or a negative count before the
        // grid has columns.
        return Math.max(1, getNumColumns());
    }

    private int headerWidth() {
        // Content width between the paddings, used as the exact width for header cells and for the
        // pinned header.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (sectionAdapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        // first indexes entries and may lie past its end right after a rebuild shrank the list;
        // nothing is pinned then.
        if (first >= sectionAdapter.entries.size()) {
            return;
        }
        int section = sectionAdapter.sectionOf(first);
        // With setShowItemCount the last section is the count footer, which is never pinned.
        if (section < 0 || (showItemCount && section == sectionAdapter.sectionStarts.size() - 1)) {
            return;
        }
        View top = getChildAt(0);
        // If the top child is this section's own header cell and is not above the top padding, the
        // real header is showing and no copy is drawn. E.g. section 1's header entry is -2 - 1 * 2
        // = -4.
        if (sectionAdapter.entries.get(first) == TYPE_HEADER - section * 2 && top.getTop() >= getPaddingTop()) {
            return;
        }
        // getHeaderView gets the position of the section's first item.
        pinnedHeader = stickyAdapter.getHeaderView(sectionAdapter.sectionStarts.get(section), pinnedHeader, this);
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(headerWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laid out at the origin; the canvas translation below places it.
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
        // The next section's header pushes the pinned one up.
        int offset = 0;
        // Finds the next section's header among the visible cells. Its top minus the header
        // height, capped at 0, is the shift. E.g. next header top 30px, padding 0, pinned height
        // 50px gives offset -20.
        for (int i = 0; i < getChildCount(); i++) {
            if (sectionAdapter.isHeader(first + i) && sectionAdapter.sectionOf(first + i) == section + 1) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - pinnedHeader.getMeasuredHeight());
                break;
            }
        }
        // save and restore keep the translation from affecting later drawing on this canvas.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /** Cell holding a header: as tall as the header, which it lays out across the grid's width. */
    private final class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid passes a one-column width spec. The header is measured at the full content
            // width instead and extends past the cell, which shows because clipping is off.
            View header = getChildAt(0);
            header.measure(MeasureSpec.makeMeasureSpec(headerWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Height comes from the header so its row grows to fit it, while the cell keeps the
            // column width.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View header = getChildAt(0);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    /**
     * The grid's cells: per section a header cell and fillers to the row's end, then the section's
     * items and fillers to the end of their last row. entries holds, per cell, the item position
     * (>= 0), TYPE_FILLER, or TYPE_HEADER - 2 * section for a header.
     */
    private final class SectionAdapter extends BaseAdapter {
        final List<Integer> entries = new ArrayList<>();
        /**
         * Adapter position of each section's first item, indexed by section number.
         */
        final List<Integer> sectionStarts = new ArrayList<>();
        /**
         * Column count of the last build, compared in onMeasure.
         */
        int columns;

        SectionAdapter() {
            // Forwards the wrapped adapter's changes, so every change rebuilds entries before the
            // grid is told.
            stickyAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
            build();
        }

        @Override
        public void notifyDataSetChanged() {
            // build runs before super so the grid's observers read the new cell count.
            build();
            super.notifyDataSetChanged();
        }

        private void build() {
            entries.clear();
            sectionStarts.clear();
            columns = columns();
            int count = stickyAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // A section starts at item 0 and wherever the header id differs from the previous
                // item's. Equal ids that are not adjacent form separate sections.
                if (i == 0 || stickyAdapter.getHeaderId(i) != stickyAdapter.getHeaderId(i - 1)) {
                    // Pads the previous section's last row, puts the header at column 0 and pads
                    // its row. E.g. 3 columns, header ids A,A,B give -2,F,F,0,1,F,-4,F,F,2.
                    while (entries.size() % columns != 0) {
                        entries.add(TYPE_FILLER);
                    }
                    entries.add(TYPE_HEADER - 2 * sectionStarts.size());
                    sectionStarts.add(i);
                    while (entries.size() % columns != 0) {
                        entries.add(TYPE_FILLER);
                    }
                }
                entries.add(i);
            }
        }

        boolean isHeader(int cell) {
            // Any entry <= TYPE_HEADER is a header; an out-of-range cell is not.
            return cell >= 0 && cell < entries.size() && entries.get(cell) <= TYPE_HEADER;
        }

        int originalPosition(int cell) {
            // The cell must be in range; header and filler cells return their negative markers.
            return entries.get(cell);
        }

        /** Section of a cell, or -1. */
        int sectionOf(int cell) {
            // Walks back to the nearest header. A cell past the end starts from the last entry,
            // and an empty list gives -1. E.g. entry -4 gives (-2 - (-4)) / 2 = 1.
            for (int i = Math.min(cell, entries.size() - 1); i >= 0; i--) {
                int entry = entries.get(i);
                if (entry <= TYPE_HEADER) {
                    return (TYPE_HEADER - entry) / 2;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? stickyAdapter.getItem(entry) : null;
        }

        @Override
        public long getItemId(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? stickyAdapter.getItemId(entry) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers and fillers are disabled, so they take no selection or click.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return entries.get(position) >= 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types are added after the wrapped adapter's: filler at getViewTypeCount()
            // and header cell at +1, so recycled views never cross between kinds.
            return stickyAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int entry = entries.get(position);
            if (entry == TYPE_FILLER) {
                return stickyAdapter.getViewTypeCount();
            } else if (entry <= TYPE_HEADER) {
                return stickyAdapter.getViewTypeCount() + 1;
            }
            return stickyAdapter.getItemViewType(entry);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int entry = entries.get(position);
            if (entry == TYPE_FILLER) {
                // A filler is a blank View; a recycled one is reused as is.
                return convertView != null ? convertView : new View(getContext());
            } else if (entry <= TYPE_HEADER) {
                // A convertView of this view type only ever comes from this branch, so it is a
                // HeaderCell or null.
                HeaderCell cell = (HeaderCell) convertView;
                View old = null;
                if (cell == null) {
                    cell = new HeaderCell(getContext());
                } else {
                    old = cell.getChildAt(0);
                }
                // The previous header is offered for reuse, and the cell's child is replaced only
                // when a different view comes back.
                View header = stickyAdapter.getHeaderView(sectionStarts.get((TYPE_HEADER - entry) / 2), old, cell);
                if (header != old) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                return cell;
            }
            // Item cells keep their own view types, so the wrapped adapter gets back its own
            // recycled views.
            return stickyAdapter.getView(entry, convertView, parent);
        }
    }
}
