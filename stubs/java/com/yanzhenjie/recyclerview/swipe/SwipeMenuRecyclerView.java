// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView,
// a RecyclerView whose rows carry menus. The adapter it is given is wrapped so that each row sits
// beside the menu items the creator (h) makes for its view type; a horizontal swipe on a row
// opens its menu (leftwards the right menu), another swipe or a tap on an item closes it, and a
// tap on an item reaches the click listener (j) with the row's adapter position.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class SwipeMenuRecyclerView extends RecyclerView {
    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private final int touchSlop;
    private h menuCreator;
    private j menuItemClickListener;
    private float downX;
    private float downY;
    private SwipeMenuLayout touchedRow;
    private boolean swiping;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMenuCreator(h creator) {
        menuCreator = creator;
    }

    public void setSwipeMenuItemClickListener(j listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private boolean startsSwipe(MotionEvent e) {
        if (touchedRow != null && !swiping) {
            float dx = e.getX() - downX;
            float dy = e.getY() - downY;
            swiping = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
        }
        return swiping;
    }

    private void touchDown(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        swiping = false;
        View child = findChildViewUnder(downX, downY);
        touchedRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        // Touching another row closes any menu left open.
        for (int n = 0; n < getChildCount(); n++) {
            View row = getChildAt(n);
            if (row != touchedRow && row instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) row).closeMenus();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown(e);
        } else if (action == MotionEvent.ACTION_MOVE && startsSwipe(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown(e);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            startsSwipe(e);
        }
        if (swiping) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (action == MotionEvent.ACTION_UP) {
                    // The row only changes on release: it does not follow the finger while
                    // dragging, and any swipe past the touch slop opens or closes a menu whatever
                    // its length, unlike SwipeRecyclerView, where the row moves with the finger.
                    touchedRow.swipe(e.getX() - downX);
                }
                swiping = false;
                touchedRow = null;
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    static class MenuHolder extends ViewHolder {
        final ViewHolder inner;

        MenuHolder(SwipeMenuLayout row, ViewHolder inner) {
            super(row);
            this.inner = inner;
        }
    }

    /** Wraps the app's adapter, putting each of its rows in a SwipeMenuLayout. */
    private class MenuAdapter extends Adapter<MenuHolder> {
        private final Adapter<ViewHolder> inner;

        @SuppressWarnings("unchecked")
        MenuAdapter(Adapter adapter) {
            inner = adapter;
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder innerHolder = inner.createViewHolder(parent, viewType);
            final SwipeMenuLayout row = new SwipeMenuLayout(parent.getContext(), innerHolder.itemView);
            row.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final MenuHolder holder = new MenuHolder(row, innerHolder);
            if (menuCreator != null) {
                f left = new f();
                f right = new f();
                menuCreator.a(left, right, viewType);
                addItems(holder, row.leftMenu, left.getMenuItems(), LEFT_DIRECTION);
                addItems(holder, row.rightMenu, right.getMenuItems(), RIGHT_DIRECTION);
            }
            return holder;
        }

        private void addItems(final MenuHolder holder, LinearLayout menu, List<i> items, final int direction) {
            for (int n = 0; n < items.size(); n++) {
                final int position = n;
                View button = items.get(n).createView(menu.getContext());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener != null) {
                            menuItemClickListener.a(new g((SwipeMenuLayout) holder.itemView, direction,
                                    position, holder.getAdapterPosition()));
                        }
                    }
                });
                menu.addView(button);
            }
        }

        @Override
        public void onBindViewHolder(MenuHolder holder, int position) {
            ((SwipeMenuLayout) holder.itemView).closeMenus();
            inner.bindViewHolder(holder.inner, position);
        }
    }
}
