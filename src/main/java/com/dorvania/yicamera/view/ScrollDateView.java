/*
 * Horizontal date picker built on RecyclerView, with cells one seventh of the screen wide so seven
 * fill the width. Three invisible padding cells sit on each side, which lets the first and last
 * dates reach the centre slot. selectedPosition holds the adapter position of the centred cell,
 * which is the data index plus 3. Clicks, the snap on scroll idle, and setPosition all centre a
 * cell through setDateViewPosition, then report the data index to positionListener.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.ScrollDateViewLLManager;
import com.dorvania.yicamera.bean.ExpireInfo;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;

public class ScrollDateView extends RecyclerView {
    private ArrayList<ExpireInfo> videoDays;
    private int selectedPosition;
    private ScrollDateViewLLManager layoutManager;
    private Activity activity;
    private OnPositionChangeListener positionListener;

    public ScrollDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        videoDays = new ArrayList<>();
        init(context);
    }

    public ScrollDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoDays = new ArrayList<>();
        init(context);
    }

    public ScrollDateView(Context context) {
        super(context);
        videoDays = new ArrayList<>();
        init(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling does more than block scrolling: setPosition, setDateViewPosition and the idle
        // snap all check isEnabled and do nothing while disabled.
        if (layoutManager != null) {
            if (enabled) {
                layoutManager.verticalScrollEnabled = true;
                layoutManager.horizontalScrollEnabled = true;
            } else {
                layoutManager.verticalScrollEnabled = false;
                layoutManager.horizontalScrollEnabled = false;
            }
        }
        super.setEnabled(enabled);
    }

    private void init(Context context) {
        // The view must be created with an Activity context, otherwise this cast throws
        // ClassCastException.
        activity = (Activity) context;
        setHasFixedSize(true);
        layoutManager = new ScrollDateViewLLManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        setLayoutManager(layoutManager);
        // This runs from the constructor body, after the field initializers, so adapter is set.
        setAdapter(adapter);
        addOnScrollListener(scrollListener);

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                setDateViewPosition(position);
                if (positionListener != null) {
                    // Converts the clicked adapter position to a data index, so padding cells
                    // report -3 to -1 or values past the end.
                    positionListener.onPositionChanged(position - 3);
                }
            }
        });
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Snaps only when scrolling settles, so the centred cell is worked out once per
            // gesture.
            if (isEnabled() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                int position = layoutManager.findLastVisibleItemPosition();
                View firstVisibleItem = layoutManager.getChildAt(0);
                if (firstVisibleItem != null) {
                    int[] location = new int[2];
                    firstVisibleItem.getLocationInWindow(location);
                    int itemWidth = DensityUtil.screenWidth / 7;
                    // A first child less than half a cell past the left window edge counts as
                    // aligned. The last visible index then belongs to an extra, partly shown cell,
                    // so it steps back one. For example, with a 1080 px screen (154 px cells) and
                    // a first child at x = -50, the last visible index 7 becomes 6.
                    if (Math.abs(location[0] * 2) < itemWidth && position >= 7) {
                        position -= 1;
                    }
                    // Seven cells span the screen, so the last visible index minus 3 is the centre
                    // cell. Subtracting 3 again turns it into a data index for the listener.
                    selectedPosition = position - 3;
                    setDateViewPosition(selectedPosition);
                    if (positionListener != null) {
                        positionListener.onPositionChanged(selectedPosition - 3);
                    }
                }
            }
        }
    };

    public void setPosition(int position) {
        if (isEnabled()) {
            // Takes a data index and stores the matching adapter index.
            setDateViewPosition(position + 3);
            if (positionListener != null) {
                positionListener.onPositionChanged(position);
            }
        }
    }

    public void setPositionChangeListener(OnPositionChangeListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setDateViewPosition(int position) {
        if (isEnabled()) {
            // The target is already selected, so the scroll direction depends on whether the first
            // child is mostly on screen (offset less than half a cell).
            if (position == selectedPosition) {
                View firstVisiblItem = layoutManager.getChildAt(0);
                if (firstVisiblItem == null) {
                    return;
                } else {
                    int[] location = new int[2];
                    firstVisiblItem.getLocationInWindow(location);
                    int itemWidth = DensityUtil.screenWidth / 7;
                    if (Math.abs(location[0] * 2) < itemWidth) {
                        scrollToPosition(position - 3);
                    } else {
                        scrollToPosition(position + 3);
                    }
                }
            } else if (position > selectedPosition) {
                // scrollToPosition scrolls the least amount needed. Moving right, showing position
                // + 3 as the last cell leaves position in the middle of seven. Moving left,
                // position - 3 becomes the first cell.
                scrollToPosition(position + 3);
            } else {
                scrollToPosition(position - 3);
            }
            selectedPosition = position;
            // A full rebind recolours the old and new selected cells.
            adapter.notifyDataSetChanged();
        }
    }

    public void setVideoDays(ArrayList<ExpireInfo> videoDays) {
        this.videoDays = videoDays;
        adapter.notifyDataSetChanged();
        // Centres the newest date, whose adapter position is size - 1 + 3. An empty list gives 2,
        // which is a padding cell.
        setDateViewPosition(this.videoDays.size() - 1 + 3);
    }

    public int getCurrentPosition() {
        return selectedPosition;
    }

    private BaseRecyclerAdapter adapter = new BaseRecyclerAdapter(R.layout.item_seek_date_list) {
        @Override
        public void bindItem(BaseViewHolder holder, int position) {
            ViewGroup.LayoutParams layoutParams = holder.findView(R.id.llItem).getLayoutParams();
            // Each cell is set to one seventh of the screen width, which the snapping arithmetic
            // above relies on.
            layoutParams.width = DensityUtil.screenWidth / 7;
            holder.findView(R.id.llItem).setLayoutParams(layoutParams);
            // Adapter positions 0 to 2 and those from size + 3 onward are the hidden padding
            // cells.
            if (position < 3 || position >= videoDays.size() + 3) {
                holder.findView(R.id.llItem).setVisibility(INVISIBLE);
            } else {
                ExpireInfo date = videoDays.get(position - 3);
                holder.findView(R.id.llItem).setVisibility(VISIBLE);

                // 1000L makes the scaling to milliseconds use long arithmetic.
                String dateStr = TimeUtil.formatDate(date.expireTime * 1000L);
                holder.getTextView(R.id.tvDate).setText(dateStr);

                if (date.expired) {
                    holder.getImageView(R.id.ivDot).setVisibility(VISIBLE);
                } else {
                    holder.getImageView(R.id.ivDot).setVisibility(INVISIBLE);
                }

                if (position == selectedPosition) {
                    holder.getTextView(R.id.tvDate).setTextColor(getResources().getColor(R.color.white));
                } else {
                    holder.getTextView(R.id.tvDate).setTextColor(getResources().getColor(R.color.white50));
                }
            }
        }

        @Override
        public int getItemCount() {
            // size + 6 items in total, which is the data plus three padding cells at each end.
            return videoDays.size() + 7 - 1;
        }
    };

    public interface OnPositionChangeListener {
        void onPositionChanged(int position);
    }
}
