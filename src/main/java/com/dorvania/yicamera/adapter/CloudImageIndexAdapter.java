/*
 * Feeds a sticky-header grid of CachedImage thumbnails, grouping them by each record's size field.
 * getHeaderId splits size into size/100 and a section index (size%100)/headerLength. getHeaderView
 * renders the same split as a date title plus an hour range. Grid cells reuse a GridItemHolder,
 * choose an icon from the height field, and load the picture from the cache file through Glide or,
 * when the file is absent, through a new ImageLoader. updateHeaderLength only changes the value
 * that later header calls read, so existing headers change only when they are drawn again.
 * headerLength must not be zero, since both header methods divide by it.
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
import com.dorvania.yicamera.sticky.gridview.StickyHeaderAdapter;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class CloudImageIndexAdapter extends BaseAdapter implements StickyHeaderAdapter {

    private final class HeaderHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView subtitleText2;
    }

    private final class GridItemHolder {
        public ImageView image;
        public ImageView aiTypeIcon;
    }


    private Context mContext;
    private List<CachedImage> cloudImageInfoList;
    private int headerLength;


    /**
     * headerLength is the width of a section in units of size%100, and the header text prints
     * those units as hours.
     */
    public CloudImageIndexAdapter(Context ctx, int mHeaderLength, List<CachedImage> infoList) {
        this.mContext = ctx;
        this.headerLength = mHeaderLength;
        this.cloudImageInfoList = infoList;
    }


    public void updateHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    @Override
    public int getCount() {
        return cloudImageInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return cloudImageInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemHolder holder = null;
        CachedImage imageInfo = cloudImageInfoList.get(position);
        if (convertView == null) {
            holder = new GridItemHolder();
            // Cell views are looked up once and kept in the holder that is stored as the view's
            // tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_cloud_image, null);
            holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.aiTypeIcon = (ImageView) convertView.findViewById(R.id.ivAiType);
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();
        }
        // The icons follow the text labels in CloudImageAdapter. Unknown values keep the
        // recycled icon.
        if (imageInfo.height == 1) {
            holder.aiTypeIcon.setImageResource(R.drawable.ai_ren);
        } else if (imageInfo.height == 100) {
            holder.aiTypeIcon.setImageResource(R.drawable.ai_move);
        } else if (imageInfo.height == 101) {
            holder.aiTypeIcon.setImageResource(R.drawable.ai_move_trace);
        } else if (imageInfo.height == 102) {
            holder.aiTypeIcon.setImageResource(R.drawable.ai_baby_crying);
        } else if (imageInfo.height == 103) {
            holder.aiTypeIcon.setImageResource(R.drawable.ai_abnormalnoise);
        }
        String cachePath = imageInfo.getCachePath(mContext);
        // An empty path or a file that is not on disk yet falls through to the server loader.
        if (!TextUtils.isEmpty(cachePath) && new File(cachePath).exists()) {
            Glide.with(mContext).load(cachePath).asBitmap().placeholder(R.drawable.ic_message_pic).dontAnimate().into(holder.image);
        } else {
            loadCloudImageFromServer(imageInfo,holder.image);
        }

        return convertView;
    }


    /**
     * Called only when no cached file exists. It rebuilds the cache path with the application
     * context and passes it, the record's deviceId and extra, and the target view to a new
     * ImageLoader.
     */
    private void loadCloudImageFromServer(CachedImage imageInfo, ImageView srcImage) {
        String cachePath = imageInfo.getCachePath(mContext.getApplicationContext());
        ImageLoader loader = new ImageLoader();
        loader.load(mContext.getApplicationContext(), imageInfo.deviceId, imageInfo.extra, cachePath, srcImage, null);
    }


    @Override
    public long getHeaderId(int position) {
        // Groups items by day and then by section of headerLength hours
        long secondPoint = cloudImageInfoList.get(position).size;
        // Worked example with headerLength 6: size 123414 gives startSelTimePoint 1234 and
        // eachsection 14/6 = 2, so the id is 123402. Size 123417 maps to the same id and shares
        // that header.
        long startSelTimePoint = secondPoint / 100;
        long eachsection = (secondPoint % 100) / headerLength;

        // Multiplying back by 100 keeps ids from different size/100 groups apart, as long as the
        // section index stays below 100.
        return startSelTimePoint * 100 + eachsection;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder = null;
        CachedImage imageInfo = cloudImageInfoList.get(position);
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_cloud_title, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.cloudImageTitle);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.cloudImageSubtitle);
            holder.subtitleText2 = (TextView) convertView.findViewById(R.id.cloudImageSubtitle2);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // The title appears only where size/100 differs from the previous item, so within a run of
        // equal groups only the first header carries the date. Position 0 always shows it.
        if (position > 0) {
            CachedImage preInfo = cloudImageInfoList.get(position - 1);
            if (imageInfo.size / 100L != preInfo.size / 100) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(TimeUtil.formatDate(imageInfo.time));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(TimeUtil.formatDate(imageInfo.time));
        }

        // This is the same section index that getHeaderId computes, so the header text matches the
        // grouping.
        int eachsection = (int) (imageInfo.size % 100L) / headerLength;

        // The four named periods apply only when headerLength is 6, which gives sections 0 to 3.
        // With any other length this subtitle is hidden.
        if (headerLength == 6) {
            if (eachsection == 0) {
                holder.subtitleText.setText(R.string.time_before_down);
            } else if (eachsection == 1) {
                holder.subtitleText.setText(R.string.time_morning);
            } else if (eachsection == 2) {
                holder.subtitleText.setText(R.string.time_afternoon);
            } else if (eachsection == 3) {
                holder.subtitleText.setText(R.string.time_evening);
            }
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }

        // Example: with headerLength 6, section 1 reads "06:00 -- 12:00" and section 3 reads
        // "18:00 -- 24:00", since each end equals the next section's start. Values below 10 get a
        // leading zero.
        int startTimeOfH = eachsection * (headerLength);
        int endTimeOfH = (eachsection + 1) * (headerLength);
        StringBuffer timeText = new StringBuffer();
        if (startTimeOfH < 10)
            timeText.append("0" + startTimeOfH);
        else
            timeText.append(startTimeOfH);
        timeText.append(":00 -- ");
        if (endTimeOfH < 10)
            timeText.append("0" + endTimeOfH);
        else
            timeText.append(endTimeOfH);
        timeText.append(":00");

        holder.subtitleText2.setText(timeText.toString());
        return convertView;
    }

}
