/*
 * Supplies a grid of circular avatar images from a list of URL strings, loading each with Glide
 * and a default-user placeholder. The row holder is stored under a keyed tag, and setAvatarUrls
 * swaps the list the adapter reads.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.view.CircularImageView;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.util.List;

/**
 * PGC直播中的主播的头像头像的Adapter
 */
public class LivePGCAnchormanGridAdapter extends BaseAdapter {

    private static final String TAG = "LivePGCAnchormanGridAdapter";

    private List<String>   avatarUrls;
    private Context context;

    public LivePGCAnchormanGridAdapter(Context context, List<String> avatarUrls) {
        super();
        this.context = context;
        this.avatarUrls = avatarUrls;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. The size is logged on every call.
        if (avatarUrls != null){
            AntsLog.d(TAG, "avatarUrls.size():" + avatarUrls.size());
        }
        return avatarUrls == null ? 0 : avatarUrls.size();
    }

    @Override
    public Object getItem(int position) {
        if (avatarUrls != null){
            AntsLog.d(TAG, "getItem:"+avatarUrls.get(position) + " position: " + position );
        }
        return avatarUrls == null ? null : avatarUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AvatarHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_anchorman_avatar_list, null);
            holder = new AvatarHolder((CircularImageView) convertView.findViewById(R.id.ciAudienceItem));
            // The keyed tag uses the R.string.app_name resource id as its key. View.setTag(int,
            // Object) requires a resource id, and getTag below must use the same key.
            convertView.setTag(R.string.app_name, holder);
        }
        else {
            holder = (AvatarHolder) convertView.getTag(R.string.app_name);
        }
        AvatarHolder avatarHolder = holder;
        // The placeholder shows while the image loads, and dontAnimate sets the bitmap without a
        // transition.
        Glide.with(context).load(avatarUrls.get(position)).asBitmap().placeholder(R.drawable.ic_user_def).dontAnimate().into(avatarHolder.avatar);
        return convertView;
    }

    /**
     * Only replaces the reference. notifyDataSetChanged must follow for the grid to read the new
     * count and items.
     */
    public void setAvatarUrls(List<String> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    private class AvatarHolder {
        protected CircularImageView avatar;

        public AvatarHolder(CircularImageView avatar) {
            this.avatar = avatar;
        }
    }
}
