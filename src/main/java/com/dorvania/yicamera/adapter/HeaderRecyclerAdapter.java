/*
 * Adds an optional header row in front of BaseRecyclerAdapter's rows by giving position 0 its own
 * view type while a header view is set.
 */
package com.dorvania.yicamera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * BaseRecyclerAdapter whose position 0 shows a header view once one is set. Subclasses count the
 * header in getItemCount and get bindItem only for the rows after it, with the adapter position
 * (so item index = position - 1).
 */
public abstract class HeaderRecyclerAdapter extends BaseRecyclerAdapter {
    private static final int TYPE_HEADER = -1;
    private View headerView;

    public HeaderRecyclerAdapter(int layoutId) {
        super(layoutId);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Without a header, position 0 is an ordinary row of type 0.
        return headerView != null && position == 0 ? TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header view instance is wrapped, not inflated, so it must not already have a
            // parent; Android throws IllegalStateException when a view with a parent is added
            // elsewhere.
            return new BaseViewHolder(headerView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows skip the base bind, so they get no click listeners and no bindItem call.
        if (getItemViewType(position) != TYPE_HEADER) {
            super.onBindViewHolder(holder, position);
        }
    }
}
