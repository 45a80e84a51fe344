/*
 * The grid compares getHeaderId between neighbouring items to split sections, and passes
 * getHeaderView a section's first item position.
 */
package com.dorvania.yicamera.sticky.gridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Grid adapter whose items fall into sections: consecutive items with the same header id share
 * one header, built by getHeaderView from the section's first item.
 */
public interface StickyHeaderAdapter extends ListAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
