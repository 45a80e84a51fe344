/*
 * Shows the album's photos in a sticky-header grid and lets the parent AlbumFragment drive
 * editing, selecting, sharing and deleting them. The list comes from AlbumUtil in getClassName,
 * which onResume calls outside edit mode; the adapter reads the photos field directly, so
 * replacing or mutating the list and notifying is enough to redraw. An entry with size 0 acts as a
 * trailing count item: getView hides it and getHeaderView renders the photo total for it. onScroll
 * adds that entry through the handler once the grid overflows the screen, and removes it again
 * after a deletion once everything fits.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.dorvania.yicamera.activity.album.PhotoViewerActivity;
import com.dorvania.yicamera.bean.FileEntry;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.sticky.gridview.StickyGridHeadersGridView;
import com.dorvania.yicamera.sticky.gridview.StickyHeaderAdapter;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends BaseFragment implements AbsListView.OnScrollListener {

	private StickyGridHeadersGridView gridView;
	private View emptyView;
	private PhotoAdapter adapter;
	private List<FileEntry> photos;
	/**
	 * showItemCount is true while the size-0 count entry is in the list; deleting is set by
	 * deleteSelectedPhotos so onScroll may remove that entry once the grid stops overflowing.
	 */
	private boolean editMode,showItemCount,deleting;
	/**
	 * Counts selected real photos only; the count entry is excluded here and in selectAll.
	 */
	private int selectedCount;

	/**
	 * Posting through this handler defers the list change until the current scroll callback has
	 * returned, and each message ends with a redraw.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// append the entry that shows the photo count
				case 1001: {
					// Size 0 is the marker that every other method uses to tell this entry apart
					// from a real photo.
					FileEntry fileInfo = new FileEntry();
					fileInfo.size = 0;
					photos.add(fileInfo);
					gridView.setShowItemCount(showItemCount);
				}
					break;
				// remove the photo count entry again
				case 1002:
					// Only a trailing size-0 entry is removed; if the last entry is a real photo,
					// both flags keep their values.
					FileEntry lastEntry = photos.get(photos.size() - 1);
					if (lastEntry.size == 0) {
						photos.remove(lastEntry);
						deleting = false;
						showItemCount = false;
					}
					gridView.setShowItemCount(showItemCount);
					break;

				default:
					break;
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_photo, null);
		gridView = (StickyGridHeadersGridView) root.findViewById(R.id.photoGridView);
		emptyView = root.findViewById(R.id.photoEmptyLayout);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new PhotoItemClickListener());
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Leaving edit mode clears every selected flag; selectedCount is reset separately through
	 * resetSelectedCount.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if (!editMode) {
			for (FileEntry photoInfo : photos) {
				photoInfo.selected = false;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the whole list, which also drops any count entry, so both flags are reset to match.
	 * The adapter is created on the first call only; later calls just notify it. It needs the
	 * views from onCreateView and an AlbumFragment parent.
	 */
	public void getClassName() {
		showItemCount = false;
		deleting = false;
		photos = AlbumUtil.getInstance().loadPhotos();

		if (photos.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		gridView.setShowItemCount(showItemCount);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new PhotoAdapter(getActivity());
			gridView.setAdapter(adapter);
		}
		((AlbumFragment) getParentFragment()).updateEditButton();
	}

	public void resetSelectedCount() {
		selectedCount = 0;
	}

	public void deleteSelectedPhotos() {
		deleting = true;
		StringBuffer buffer = new StringBuffer();
		// Walking from the end keeps unvisited indexes valid: with selections at 2 and 5, removing
		// 5 first leaves 2 in place. A selected count entry is removed from the list without
		// touching a file or selectedCount.
		for (int i = photos.size() - 1; i >= 0; i--) {
			FileEntry fileInfo = photos.get(i);
			if (fileInfo.selected) {
				if (fileInfo.size > 0) {
					selectedCount--;
					File file = new File(fileInfo.name);
					file.delete();
					buffer.append(fileInfo.type);
					buffer.append(",");
					AntsLog.d("PhotoFragment", "deletePhoto pos : " + i + ", info.filePath :" + fileInfo.name);
				}
				photos.remove(i);
			}
		}
		if (buffer.length() > 0) {
			// Drops the trailing comma, so "a,b," becomes "a,b" before AlbumUtil.deletePhotos
			// receives the type list.
			buffer.deleteCharAt(buffer.length() - 1);
			AlbumUtil.getInstance().deletePhotos(buffer.toString());
		}
		if (photos.size() == 0) {
			((AlbumFragment) getParentFragment()).setEditVisible(false);
			emptyView.setVisibility(View.VISIBLE);
			showItemCount = false;
			gridView.setShowItemCount(showItemCount);
		}
		adapter.notifyDataSetChanged();
	}

	public void selectAll(boolean selected) {
		for (FileEntry fileInfo : photos) {
			fileInfo.selected = selected;
		}
		if (selected) {
			selectedCount = photos.size();
			// The count entry was flagged too, so it is subtracted: 10 photos plus the count entry
			// gives size 11 and selectedCount 10.
			if (showItemCount) selectedCount--;
		} else {
			selectedCount = 0;
		}
		adapter.notifyDataSetChanged();
		AntsLog.d("PhotoFragment", "photoAllChoose size :" + selectedCount);
	}

	public ArrayList<Uri> getShareUris() {
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		for (FileEntry fileInfo : photos) {
			// The size check keeps the count entry out of the shared URIs.
			if (fileInfo.selected && fileInfo.size > 0) {
				shareUris.add(UriUtil.getUriForFile(getActivity(), new File(fileInfo.name)));
				AntsLog.d("PhotoFragment", "getShareUris info.filePath :" + fileInfo.name);
			}
		}
		return shareUris;
	}

	@Override
	public void onResume() {
		super.onResume();
		AntsLog.d("PhotoFragment", "PhotoFragment onResume");
		// Reloading in edit mode would replace the list and lose the current selection.
		if (!editMode) getClassName();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fewer visible than total means the grid scrolls. showItemCount is set before posting so
		// repeated scroll callbacks post 1001 only once.
		if (visibleItemCount < totalItemCount) {
			if (!showItemCount) {
				showItemCount = true;
				mHandler.sendEmptyMessage(1001);
			}
		} else {
			if (deleting && showItemCount) {
				mHandler.sendEmptyMessage(1002);
			}
		}
	}

	private final class PhotoItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0) {
				FileEntry fileInfo = photos.get(position);

				if (editMode) {
					fileInfo.selected = !fileInfo.selected;
					if (fileInfo.selected) {
						selectedCount++;
					} else {
						selectedCount--;
					}
					// The count entry sits at index endPos, equal to the number of real photos, so
					// it is marked selected exactly when all are: 8 photos, entry at 8,
					// selectedCount 8.
					if (showItemCount) {
						int endPos = photos.size() - 1;
						FileEntry lastFileInfo = photos.get(endPos);
						if (selectedCount == endPos) {
							lastFileInfo.selected = true;
						} else {
							lastFileInfo.selected = false;
						}
					}
					((AlbumFragment) getParentFragment()).updateSelection(selectedCount);

					adapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
					// The viewer receives the grid position together with whether a count entry is
					// present in the list.
					intent.putExtra("position", position);
					intent.putExtra("isShowItemCount", showItemCount);
					startActivity(intent);
				}
			}
		}
	}

	private final class PhotoAdapter extends BaseAdapter implements StickyHeaderAdapter {

		private Context context;

		public PhotoAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoViewHolder holder;
			FileEntry fileInfo = photos.get(position);
			if (convertView == null) {
				holder = new PhotoViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_photo, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.selectView = convertView.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {
				holder = (PhotoViewHolder) convertView.getTag();
			}
			// The count entry's cell is hidden, so only its header text shows.
			if (fileInfo.size > 0) {
				if (fileInfo.selected) {
					holder.selectView.setVisibility(View.VISIBLE);
				} else {
					holder.selectView.setVisibility(View.GONE);
				}
				convertView.setVisibility(View.VISIBLE);
				// The time field is tried as the image source first, with name as the fallback.
				String url = fileInfo.time;
				if(TextUtils.isEmpty(url)) {
					url = fileInfo.name;
				}
				Glide.with(PhotoFragment.this)
						.load(url).asBitmap().thumbnail(0.5f)
						.placeholder(R.drawable.img_camera_pic_def)
						.dontAnimate().into(holder.imageView);
			} else {
				convertView.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			FileEntry fileInfo = photos.get(position);
			// Header ids come from size, so the count entry's id 0 differs from that of any real
			// photo.
			return fileInfo.size;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			FileEntry fileInfo = photos.get(position);
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.album_title, parent, false);
				holder.titleView = (TextView) convertView.findViewById(R.id.albumTitle);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
			String dateText;
			if (fileInfo.size > 0) {
				// Without a today/yesterday label, characters 5–9 or 0–4 of path are shown, chosen
				// by AppConfig.monthDayFirst; path must hold at least 10 characters.
				dateText = TimeUtil.getTodayOrYesterday(getString(R.string.album_today), getString(R.string.album_yesterday), fileInfo.path);
				if (TextUtils.isEmpty(dateText)) {
					if (!AppConfig.monthDayFirst) {
						dateText = fileInfo.path.substring(5, 10);
					} else {
						dateText = fileInfo.path.substring(0, 5);
					}
				}
				holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				lp.topMargin = DensityUtil.dip2px(20);
			} else {
				// The count entry itself is excluded: 12 entries show 11.
				dateText = String.format(getString(R.string.album_photo_count), photos.size() - 1);
				holder.titleView.setGravity(Gravity.CENTER);
				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lp.topMargin = DensityUtil.dip2px(35);
			}
			holder.titleView.setLayoutParams(lp);
			holder.titleView.setText(dateText);
			return convertView;
		}
	}

	private final class HeaderViewHolder {
		public TextView titleView;
	}

	private final class PhotoViewHolder {
		public ImageView imageView;
		public View selectView;
	}

}
