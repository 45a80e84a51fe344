/*
 * Supplies RecyclerView rows from a single layout. onCreateViewHolder inflates it into a
 * BaseViewHolder, and onBindViewHolder attaches the click listeners before passing the holder down
 * the bindItem, onBindItem, onBindViewData chain, where a subclass overrides whichever link it
 * likes. Row views are fetched through the holder's per-row id cache, so binding a recycled row
 * again does not search its view tree again.
 */
package com.dorvania.yicamera.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Recycler adapter over one item layout: every row inflates the layout given to the constructor
 * into a BaseViewHolder, reports clicks and long clicks with the adapter position, and is filled
 * by bindItem.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int layoutId;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    public BaseRecyclerAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    /** The item shown at a position, for adapters that expose their data. */
    public Object getItem(int position) {
        // Returns null unless a subclass overrides it; nothing in this class calls it.
        return null;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still lets the layout root's size parameters apply.
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // A null listener is set when none is registered, so a recycled row does not keep a
        // listener from an earlier bind.
        holder.itemView.setOnClickListener(itemClickListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bound position, so
                // it stays right after items move; RecyclerView gives NO_POSITION (-1) when the
                // row is no longer in the data.
                itemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(itemLongClickListener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        // The cast holds because onCreateViewHolder here creates BaseViewHolder; an override that
        // returns another holder type would fail here with ClassCastException.
        bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Fills one row. Some adapters override it as onBindItem or onBindViewData: those names are
     * reached from here.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        onBindItem(holder, position);
    }

    public void onBindItem(BaseViewHolder holder, int position) {
        onBindViewData(holder, position);
    }

    public void onBindViewData(BaseViewHolder holder, int position) {
    }

    /**
     * Row click. Listeners override it as onItemClick or as onItemClick2; the adapter calls
     * onItemClick, which hands on to onItemClick2 unless overridden.
     */
    public interface ItemClickListener {
        default void onItemClick(View view, int position) {
            onItemClick2(view, position);
        }

        default void onItemClick2(View view, int position) {
        }
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Looks views up by id once and keeps them.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                // A missing id stores null, which the next get cannot tell apart from an absent
                // entry, so such an id is searched again on every call.
                views.put(id, view);
            }
            // The cast is unchecked, so a caller asking for the wrong view type gets a
            // ClassCastException where the result is assigned, not here.
            return (T) view;
        }

        public <T extends View> T getView(int id) {
            return findView(id);
        }

        public TextView getTextView(int id) {
            return findView(id);
        }

        public ImageView getImageView(int id) {
            return findView(id);
        }

        public Button getButton(int id) {
            return findView(id);
        }

        public ProgressBar getProgressBar(int id) {
            return findView(id);
        }
    }
}
