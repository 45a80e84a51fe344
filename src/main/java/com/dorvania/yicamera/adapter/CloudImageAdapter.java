/*
 * Binds a list of CachedImage records to list rows that show an event label, a time and a picture.
 * getView reuses rows through a ViewHolder kept as the row's tag, picks the label from the
 * record's height field and formats time with TimeUtil. The picture comes from the local cache
 * path through Glide when that file exists. Otherwise loadCloudImageFromServer hands the record's
 * deviceId, extra and the same cache path to a new ImageLoader. The constructor keeps the caller's
 * list by reference, so changes to it appear after the adapter is refreshed.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.task.ImageLoader;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class CloudImageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CachedImage> imageInfoList;

    public CloudImageAdapter(Context context, List<CachedImage> imageInfoList) {
        super();
        this.context = context;
        this.imageInfoList = imageInfoList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return imageInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        CachedImage imageInfo = imageInfoList.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The three child views are looked up once here and kept in the holder, so recycled
            // rows skip findViewById.
            convertView = inflater.inflate(R.layout.item_cloud_image, null);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.itemTypeInfo);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.itemCloudImageTime);
            viewHolder.srcImage = (ImageView) convertView.findViewById(R.id.itemCloudImageSrc);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only heights 1 and 100 to 103 set a label. Any other value leaves whatever text the
        // recycled row last showed.
        if (imageInfo.height == 1) {
            viewHolder.typeText.setText(R.string.checked_human);
        } else if (imageInfo.height == 100) {
            viewHolder.typeText.setText(R.string.checked_move);
        } else if (imageInfo.height == 101) {
            viewHolder.typeText.setText(R.string.checked_move_trace);
        } else if (imageInfo.height == 102) {
            viewHolder.typeText.setText(R.string.checked_baby_crying);
        } else if (imageInfo.height == 103) {
            viewHolder.typeText.setText(R.string.checked_abnormal_sound);
        }
        String cachePath = imageInfo.getCachePath(context);
        // An empty path, or a path whose file is not on disk yet, sends the row to the server
        // loader instead of Glide.
        if (!TextUtils.isEmpty(cachePath) && new File(cachePath).exists()) {
            Glide.with(context).load(cachePath).asBitmap().placeholder(R.drawable.ic_message_pic).dontAnimate().into(viewHolder.srcImage);
        } else {
            loadCloudImageFromServer(imageInfo,viewHolder.srcImage);
        }
        viewHolder.timeText.setText(TimeUtil.formatTime(imageInfo.time));

        return convertView;
    }

    private final class ViewHolder {
        public ImageView srcImage;
        public TextView typeText;
        public TextView timeText;
    }

    /**
     * Runs only when no cached file exists. It computes the same cache path again, this time with
     * the application context, and passes it to a fresh ImageLoader along with the target view and
     * null for the last argument.
     */
    private void loadCloudImageFromServer(CachedImage imageInfo, ImageView srcImage) {
        String cachePath = imageInfo.getCachePath(context.getApplicationContext());
        ImageLoader loader = new ImageLoader();
        loader.load(context.getApplicationContext(), imageInfo.deviceId, imageInfo.extra, cachePath, srcImage, null);
    }
}
