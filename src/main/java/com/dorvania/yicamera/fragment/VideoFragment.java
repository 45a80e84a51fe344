/*
 * Shows the stored videos in a grid with sticky headers, plus an edit mode to select, delete and
 * share them. The list comes from AlbumUtil on resume or on pull-to-refresh, and the adapter,
 * click listener, scroll listener and Handler all share it. When the grid content is taller than
 * the screen, onScroll posts a message that appends a placeholder entry with fileSize 0. The
 * adapter hides that entry and gives it a header that shows the video count. Counting, deleting
 * and sharing skip the placeholder through its fileSize or through hasFooter. The parent fragment
 * is cast to AlbumFragment for edit-button and selection updates.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.VideoPlayActivity;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.sticky.gridview.StickyGridHeadersGridView;
import com.dorvania.yicamera.sticky.gridview.StickyHeaderAdapter;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoFragment extends BaseFragment implements AbsListView.OnScrollListener {

    /**
     * Loaded videos in display order. When hasFooter is true, the last entry is the fileSize-0
     * placeholder, not a video.
     */
    private List<VideoInfo> videoList;
    private AlertPullToRefresh refreshLayout;
    private StickyGridHeadersGridView gridView;
    private VideoAdapter adapter;
    private View emptyView;
    /**
     * While true, taps toggle selection instead of opening playback, and onResume skips reloading
     * so the selections survive.
     */
    private boolean isEditMode;
    /**
     * Number of checked real videos; the placeholder is not counted. Item taps, selectAll,
     * resetSelection and deleteSelected keep it in step.
     */
    private int selectedCount;
    /**
     * Set by deleteSelected so that onScroll removes the placeholder once the remaining items fit
     * without scrolling. It is cleared when that removal happens.
     */
    private boolean isDeleting;
    /**
     * Set by onScroll before the add message is handled, so repeated scroll callbacks post only
     * one add request.
     */
    private boolean hasFooter;

    /**
     * Applies list changes posted from onScroll: what 1001 appends the placeholder and 1002
     * removes it. Both cases end by refreshing the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    //添加footer
                    if (videoList != null) {
                        int size = videoList.size();
                        // Appends only when the last entry is a real video, so a placeholder
                        // already restored by pull-to-refresh is not added twice.
                        if (size > 0 && videoList.get(size - 1).fileSize != 0) {
                            VideoInfo info = new VideoInfo();
                            info.fileSize = 0;
                            videoList.add(info);
                            gridView.setShowItemCount(hasFooter);
                        }
                    }
                    break;
                case 1002:
                    //删除footer
                    VideoInfo lastInfo = videoList.get(videoList.size() - 1);
                    // Removes only a trailing placeholder. Otherwise hasFooter and isDeleting keep
                    // their values.
                    if (lastInfo.fileSize == 0) {
                        videoList.remove(lastInfo);
                        isDeleting = false;
                        hasFooter = false;
                    }

                    gridView.setShowItemCount(hasFooter);
                    break;
                default:
                    break;
            }

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, null);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.videoGridView);
        emptyView = view.findViewById(R.id.videoEmptyLayout);
        refreshLayout = (AlertPullToRefresh) view.findViewById(R.id.recyclerRefresh);
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(new GridItemClickListener());

        refreshLayout.setIsHeaderLoad(true);//添加这行顶部刷新有效
        refreshLayout.setPermitToRefreshNoChildView(true);//不需要子布局数据也可以执行顶部刷新任务
        refreshLayout.setOnHeaderRefreshListener(new HeaderRefreshListener());
        refreshLayout.setonHeaderUpdateTextListener(new UpdateHeaderTextListener());

        return view;
    }

    /**
     * Leaving edit mode unchecks every entry, the placeholder included, and redraws. Entering edit
     * mode only sets the flag.
     */
    public void setEditMode(boolean mode) {
        isEditMode = mode;
        if (!isEditMode) {
            for (VideoInfo photoInfo : videoList) {
                photoInfo.isChecked = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    /**
     * Reloads the videos from AlbumUtil and resets the placeholder flags, because the fresh list
     * has no placeholder. The adapter is created on the first call and only refreshed after that;
     * it reads videoList directly, so replacing the list is enough. Finally the parent
     * AlbumFragment is asked to update its edit button.
     */
    public void getClassName() {
        isDeleting = false;
        hasFooter = false;
        videoList = AlbumUtil.getInstance().fetchVideos(true);

        if (videoList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        gridView.setShowItemCount(hasFooter);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new VideoAdapter(getActivity());
            gridView.setAdapter(adapter);
        }

        ((AlbumFragment) getParentFragment()).updateEditButton();
    }

    /**
     * Only zeroes the counter. Checked flags on the entries are left as they are.
     */
    public void resetSelection() {
        selectedCount = 0;
    }

    /**
     * Deletes every checked video file and its AlbumUtil record. The loop runs from the end, so
     * removing index i does not shift entries it has not yet visited. A checked placeholder (it is
     * checked when all videos are selected) is dropped and hasFooter is cleared. IDs are joined
     * with commas, e.g. ids 7 and 3 give "7,3,", and the trailing comma is cut to "7,3". AlbumUtil
     * is called only when at least one video was deleted.
     */
    public void deleteSelected() {
        isDeleting = true;
        StringBuffer buffer = new StringBuffer();
        for (int i = videoList.size() - 1; i >= 0; i--) {
            VideoInfo info = videoList.get(i);
            if (info.isChecked) {
                if (info.fileSize > 0) {
                    selectedCount--;
                    File file = new File(info.filePath);
                    file.delete();
                    buffer.append(info.id);
                    buffer.append(",");
                    AntsLog.d("VideoFragment", "deletePhoto pos : " + i + ", info.filePath :" + info.filePath);
                } else {
                    hasFooter = false;
                    gridView.setShowItemCount(hasFooter);
                }
                videoList.remove(i);
            }
        }
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
            AlbumUtil.getInstance().deleteVideos(buffer.toString(), true);
        }

        // With nothing left, the parent's edit control is hidden and the empty view is shown.
        if (videoList.size() == 0) {
            ((AlbumFragment) getParentFragment()).setEditVisible(false);
            emptyView.setVisibility(View.VISIBLE);
            hasFooter = false;
            gridView.setShowItemCount(hasFooter);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the checked flag on every entry, the placeholder included, then counts only real
     * videos. With 5 videos and a placeholder, the size of 6 minus 1 gives 5.
     */
    public void selectAll(boolean selectAll) {
        for (VideoInfo info : videoList) {
            info.isChecked = selectAll;
        }
        if (selectAll) {
            selectedCount = videoList.size();
            if (hasFooter) {
                selectedCount--;
            }
        } else {
            selectedCount = 0;
        }
        adapter.notifyDataSetChanged();
        AntsLog.d("VideoFragment", "photoAllChoose size :" + selectedCount);
    }

    /**
     * Collects file URIs for checked real videos. The fileSize test leaves out the placeholder
     * even when it is checked.
     */
    public ArrayList<Uri> getShareUris() {
        ArrayList<Uri> imageList = new ArrayList<>();
        for (VideoInfo info : videoList) {
            if (info.isChecked && info.fileSize > 0) {
                imageList.add(UriUtil.getFileUri(getActivity(), new File(info.filePath)));
                AntsLog.d("VideoFragment", "getShareUris info.filePath :" + info.filePath);
            }
        }

        return imageList;
    }

    private final class GridItemHolder {
        public ImageView thumbnail;
        public TextView durationText;
        public TextView typeText;
        public LinearLayout selectLayout;
    }

    private final class HeaderHolder {
        public TextView titleText;
    }

    /**
     * Reads the fragment's videoList directly. Header ids come from fileSize, so the placeholder's
     * 0 sets it apart from the videos, and getHeaderView shows the video count for it.
     */
    private final class VideoAdapter extends BaseAdapter implements StickyHeaderAdapter {
        private Context context;

        public VideoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoInfo info = videoList.get(position);
            GridItemHolder holder;
            // A new cell is inflated and sized only when none is recycled. The 100dp height is set
            // once here and kept when the cell is reused.
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_video, parent, false);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.durationText = (TextView) convertView.findViewById(R.id.duration);
                holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.select);
                holder.typeText = (TextView) convertView.findViewById(R.id.tvVideoType);
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.height = DensityUtil.dpToPx(100.0F);
                convertView.setLayoutParams(lp);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            if (info.fileSize > 0) {
                if (info.isChecked) {
                    holder.selectLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.selectLayout.setVisibility(View.GONE);
                }
                if ("timelapsed".equals(info.extra)) {
                    holder.typeText.setText(getString(R.string.timelapsed_title));
                    holder.typeText.setVisibility(View.VISIBLE);
                } else {
                    holder.typeText.setVisibility(View.GONE);
                }
                // duration is divided by 1000 before it is formatted as whole seconds.
                holder.durationText.setText(formatDuration(info.duration / 1000));
                convertView.setVisibility(View.VISIBLE);
                String url = info.thumbnailPath;
                // Falls back to the video file itself when no thumbnail path is stored.
                if (TextUtils.isEmpty(url)) {
                    url = info.filePath;
                }
                // Glide decodes a bitmap, loads a half-size preview first and shows the default
                // picture until loading finishes. dontAnimate skips the fade.
                Glide.with(VideoFragment.this)
                        .load(url)
                        .asBitmap().thumbnail(0.5f)
                        .placeholder(R.drawable.img_camera_pic_def)
                        .dontAnimate()
                        .into(holder.thumbnail);
            } else {
                // Footer placeholder item is hidden
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            return videoList.get(position).fileSize;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            VideoInfo info = videoList.get(position);
            HeaderHolder holder;
            if (convertView == null) {
                holder = new HeaderHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.album_title, parent, false);
                holder.titleText = (TextView) convertView.findViewById(R.id.albumTitle);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }
            String title;
            if (info.fileSize > 0) {
                title = TimeUtil.getTodayOrYesterday(getString(R.string.album_today), getString(R.string.album_yesterday), info.createDate);
                // Outside today and yesterday, the title is the month and day cut from a full
                // timestamp, chosen by AppConfig.isDayFirstDate. Characters 5 to 10 of "yyyy/MM/dd
                // ..." are "MM/dd", and characters 0 to 5 of "dd/MM/yyyy ..." are "dd/MM".
                if (TextUtils.isEmpty(title)) {
                    Date date = new Date(info.createTime);
                    if (!AppConfig.isDayFirstDate) {
                        title = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date).substring(5, 10);
                    } else {
                        title = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date).substring(0, 5);
                    }
                }
                holder.titleText.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // The placeholder header shows the number of videos, subtracting 1 for the
                // placeholder itself.
                title = String.format(getString(R.string.album_video_count), videoList.size() - 1);
                holder.titleText.setGravity(Gravity.CENTER);
            }
            holder.titleText.setText(title);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AntsLog.d("VideoFragment", "VideoFragment onResume");
        // In edit mode the list is not reloaded, so checked entries and selectedCount are kept.
        if (!isEditMode) {
            getClassName();
        }
    }

    /**
     * Formats a count of whole seconds. 3725 gives hours 1, minutes 2, seconds 5, so "01:02:05";
     * 125 gives "02:05", with the hour part left off.
     */
    private String formatDuration(long duration) {
        long hours = duration / 60 / 60;
        long minutes = (duration / 60) % 60;
        long remainingSeconds = duration % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
        } else {
            return String.format("%02d:%02d", minutes, remainingSeconds);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Decides on each scroll callback whether the placeholder is needed. Content taller than the
     * grid (fewer items visible than in total) triggers a single add. Once all items fit and a
     * delete is in progress, the placeholder is removed. Changes go through the Handler, so the
     * list is modified later, outside this callback.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount < totalItemCount) {//有滚动值时只添加一个footer
            if (!hasFooter) {
                hasFooter = true;
                handler.sendEmptyMessage(1001);
            }
        } else {//当没有滚动值且有正在删除图片时
            if (isDeleting && hasFooter) {
                handler.sendEmptyMessage(1002);
            }
        }
    }

    private final class GridItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap toggles selection; otherwise it opens playback of the tapped
            // video.
            if (position >= 0) {
                VideoInfo info = videoList.get(position);
                if (isEditMode) {
                    info.isChecked = !info.isChecked;
                    if (info.isChecked) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    // The placeholder's checked flag mirrors whether all videos are selected,
                    // because index equals the number of real videos. With 4 videos and the
                    // placeholder, index 4 matches selectedCount 4, so the placeholder is checked.
                    // deleteSelected uses that flag to drop the placeholder.
                    if (hasFooter) {
                        int index = videoList.size() - 1;
                        VideoInfo footerInfo = videoList.get(index);
                        if (selectedCount == index) {
                            footerInfo.isChecked = true;
                        } else {
                            footerInfo.isChecked = false;
                        }
                    }
                    ((AlbumFragment) getParentFragment()).updateSelection(selectedCount);
                    adapter.notifyDataSetChanged();
                } else {
                    VideoPlayActivity.start2(getActivity(), info);
                }
            }
        }
    }

    /**
     * Supplies the header text resource when the refresh view asks for it.
     */
    private class UpdateHeaderTextListener implements AlertPullToRefresh.OnHeaderUpdateTextListener {
        @Override
        public void onUpdateHeaderText() {
            refreshLayout.setmHeaderTextId(R.string.alert_refresh_update_header_text);
        }
    }

    /**
     * After 100 ms, reloads the list and keeps a placeholder if the old list ended with one.
     */
    private class HeaderRefreshListener implements AlertPullToRefresh.OnHeaderRefreshListener {

        @Override
        public void onHeaderRefresh(AlertPullToRefresh refreshView) {
            AntsLog.d("VideoFragment", "onHeaderRefresh ... ");
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // newVideoInfo only carries the old last fileSize: -1 when there was no list,
                    // 0 when the placeholder was last.
                    VideoInfo newVideoInfo = new VideoInfo();
                    newVideoInfo.fileSize = -1;
                    if (videoList != null && videoList.size() > 0) {
                        newVideoInfo.fileSize = videoList.get(videoList.size() - 1).fileSize;
                    }

                    videoList = AlbumUtil.getInstance().fetchVideos(true);

                    if (videoList == null || videoList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // Re-appends a placeholder entry to the fresh list; hasFooter is left
                        // unchanged.
                        if (newVideoInfo.fileSize == 0) {
                            videoList.add(new VideoInfo());
                        }
                        emptyView.setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                    // Ends the refresh animation whether or not any videos were found.
                    refreshLayout.onHeaderRefreshComplete();
                }
            }, 100);
        }
    }
}
