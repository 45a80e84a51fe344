/*
 * Keeps its own copy of the items and a ViewPager whose adapter builds one ImageView per item on
 * demand. setBannerItems replaces the copy, rebuilds all pages and schedules a self-reposting
 * Runnable on this view's message queue. The Runnable stops by itself when fewer than two items
 * remain, and stopAutoScroll or detaching from the window removes it.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ad banner: pages of images that scroll on by themselves every 3 seconds while there is more than
 * one. An image comes from its downloaded file when that exists, else from its URL. A tap on a page
 * is reported with its item.
 */
public class BannerView extends FrameLayout {

    /**
     * Milliseconds between page changes, and also the delay before the first change.
     */
    private static final long AUTO_SCROLL_INTERVAL = 3000;

    /** One banner page: the downloaded image file, the page the tap opens, and the image URL. */
    public static class BannerItem {
        public String localPath;
        public String linkUrl;
        public String imageUrl;

        public BannerItem(String localPath, String linkUrl, String imageUrl) {
            this.localPath = localPath;
            this.linkUrl = linkUrl;
            this.imageUrl = imageUrl;
        }
    }

    public interface OnPagerItemClickListener {
        void onPagerItemClick(View view, int position, BannerItem bannerItem);
    }

    private final ViewPager pager;
    private final List<BannerItem> items = new ArrayList<>();
    private OnPagerItemClickListener itemClickListener;

    /**
     * Reposts itself after each step, so a single post keeps the pages turning; with 0 or 1 item
     * it neither moves nor reposts. The modulo wraps the last page back to the first, e.g. with 3
     * items the pages go 0, 1, 2, 0.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (items.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % items.size(), true);
                postDelayed(this, AUTO_SCROLL_INTERVAL);
            }
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new BannerAdapter());
    }

    /** Shows the given items from the first one and starts the auto scroll. */
    public void setBannerItems(List<BannerItem> bannerItems) {
        items.clear();
        if (bannerItems != null) {
            items.addAll(bannerItems);
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
        // every page instead of keeping pages built for the old list.
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        // Removing the pending Runnable before posting keeps at most one in the queue, so repeated
        // calls do not speed up the rotation.
        stopAutoScroll();
        postDelayed(autoScroll, AUTO_SCROLL_INTERVAL);
    }

    public void setOnPagerItemClickListener(OnPagerItemClickListener listener) {
        itemClickListener = listener;
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending step so it does not run for a detached view; only setBannerItems
        // starts it again.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final BannerItem item = items.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The local path is used only when its file exists; otherwise the URL is used, and
            // with neither the page stays an empty ImageView.
            if (!TextUtils.isEmpty(item.localPath) && new File(item.localPath).exists()) {
                Glide.with(getContext()).load(new File(item.localPath)).into(imageView);
            } else if (!TextUtils.isEmpty(item.imageUrl)) {
                Glide.with(getContext()).load(item.imageUrl).into(imageView);
            }
            // The listener keeps the position and item from when the page was built; every
            // setBannerItems rebuilds the pages, so they match the current list.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onPagerItemClick(v, position, item);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
