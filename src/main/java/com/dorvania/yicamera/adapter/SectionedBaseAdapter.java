/*
 * Flattens sections into one list: section s takes one header row plus getCountForSection(s) item
 * rows, and each lookup walks the sections from the start to find where a flat position falls.
 * Headers and items report two separate view types, so the ListView only hands each builder a
 * convertView of its own kind.
 */
package com.dorvania.yicamera.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections: each section is one header row followed by its items. Subclasses
 * give the sections and their items; this class maps flat list positions onto them.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // The +1 is the section's header row; for example, sections of 2 and 3 items give 3 +
            // 4 = 7 rows.
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Header rows have no item, so they give null here and the id -1 below.
        return isSectionHeader(position) ? null : getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeader(position) ? -1 : getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    public boolean isSectionHeader(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // With sections of 2 and 3 items the headers start at 0 and 3. A position below the
            // current start lies among an earlier section's items, so it is not a header, and
            // positions at or past the total also give false.
            if (position == start) {
                return true;
            }
            if (position < start) {
                return false;
            }
            start += getCountForSection(i) + 1;
        }
        return false;
    }

    /**
     * Section of a flat position; positions past the end give the last section.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        // This also gives 0 when there are no sections.
        return Math.max(0, getSectionCount() - 1);
    }

    /**
     * Index of a flat position inside its section (the header is -1).
     */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                // Subtracting 1 skips the header: in the 2-and-3 example, position 4 gives 4 - 3 -
                // 1 = 0, the first item of section 1, and position 3 gives -1.
                return position - start - 1;
            }
            start = end;
        }
        // Positions past the end give 0.
        return 0;
    }
}
