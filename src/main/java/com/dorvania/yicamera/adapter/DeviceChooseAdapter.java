/*
 * Lists devices as SortableItem rows that show a nickname, a subscription-state text with a
 * coloured dot, a thumbnail and a share mask. getView reuses rows through a ViewHolder. sortOrder
 * picks both the state string, through getOrderState, and the dot colour. The nickname comes from
 * CloudApi2 using the item's id and description. The thumbnail loads from the local file named by
 * url only when that file exists and both storage permissions are held; otherwise a default
 * picture is shown. The share mask follows the DeviceInfo that DevicesManager finds for the item's
 * id.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.List;

public class DeviceChooseAdapter extends BaseAdapter {
	private Context mContext;
	private List<SortableItem> cloudDeviceInfoList;
	/**
	 * Both permissions must be granted before the local thumbnail is read. Lacking either one
	 * falls back to the default image.
	 */
	private String[] permissionArray = {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public DeviceChooseAdapter(Context ctx, List<SortableItem> deviceInfoList){
		super();
		this.mContext = ctx;
		this.cloudDeviceInfoList = deviceInfoList;
	}
	@Override
	public int getCount() {
		return cloudDeviceInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return cloudDeviceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		SortableItem deviceInfo = cloudDeviceInfoList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cloud_device_choose, null);
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
			viewHolder.deviceState = (TextView) convertView.findViewById(R.id.deviceState);
			viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
			viewHolder.deviceIconMask = (ImageView) convertView.findViewById(R.id.deviceIconMask);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		String deviceName = CloudApi2.getDeviceNickname(mContext, deviceInfo.id, deviceInfo.description);
		viewHolder.deviceName.setText(deviceName);
		viewHolder.deviceState.setText(mContext.getString(getOrderState(deviceInfo.sortOrder)));
		// sortOrder 1, 2 and 0 set red, blue and gray dots. Any other value keeps the recycled
		// row's dot, while getOrderState gives it the "using" text.
		if (deviceInfo.sortOrder == 1) {
			viewHolder.deviceState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red,0,0,0);
		} else if (deviceInfo.sortOrder == 2) {
			viewHolder.deviceState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blue,0,0,0);
		}else if (deviceInfo.sortOrder == 0) {
			viewHolder.deviceState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_gray,0,0,0);
		}
		// A final copy so the anonymous target below can set the bitmap.
		final ImageView icon = viewHolder.deviceIcon;
		if (!new File(deviceInfo.url).exists()|| !PermissionHelper.hasPermissions(mContext, permissionArray)) {
			viewHolder.deviceIcon.setImageResource(R.drawable.img_camera_pic_def);
		} else {
			// Loads a half-size thumbnail, skipping both disk and memory caches so the file at
			// that path is read again on each bind. A failed load shows the default picture
			// through error().
			Glide.with(mContext).load(deviceInfo.url).asBitmap().thumbnail(0.5f)
					.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
					.error(R.drawable.img_camera_pic_def).dontAnimate().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
					icon.setImageBitmap(resource);
				}
			});
		}

		DeviceInfo mInfo = DevicesManager.getInstance().findDeviceByUid(deviceInfo.id);
		// When no device matches the id, the mask keeps whatever visibility the recycled row had.
		if (mInfo != null) {
			if (mInfo.shareType == 1) {
				viewHolder.deviceIconMask.setVisibility(View.VISIBLE);
			} else {
				viewHolder.deviceIconMask.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private final class ViewHolder {
		public ImageView deviceIcon;
		public ImageView deviceIconMask;
		public TextView deviceName;
		public TextView deviceState;
	}

	/**
	 * Maps sortOrder to a string resource: 1 gives "used", 2 and any unknown value give "using",
	 * and 0 picks between two no-subscription strings by RegionHelper.isChina.
	 */
	private int getOrderState(int orderState) {
		int description = R.string.cloud_order_service_using;
		if (orderState == 1) {
			description = R.string.cloud_order_service_used;
		} else if (orderState == 2) {
			description = R.string.cloud_order_service_using;
		} else if (orderState == 0) {
			description = RegionHelper.isChina() ? R.string.cloud_order_service_no_data : R.string.cloud_international_subscription_no_subscription;
		}
		return description;
	}
}
