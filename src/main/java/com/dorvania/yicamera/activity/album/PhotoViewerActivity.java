/*
 * Reads the shared photo list once and, when asked, leaves the count entry out of the page count.
 * Each page is a new ImageView that Glide loads. The page listener and the setup code both write
 * the position into the title as "n/total".
 */
package com.dorvania.yicamera.activity.album;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.bean.FileEntry;
import com.dorvania.yicamera.util.AlbumUtil;

import java.util.List;

/**
 * Pages through the album photos from the one at the position extra, titled "n/total". The list
 * is AlbumUtil's shared photo list, the one PhotoFragment shows; isShowItemCount tells that its
 * last entry is the fragment's photo-count entry, which is not a photo.
 */
public class PhotoViewerActivity extends SimpleBarRootActivity {
    private List<FileEntry> photos;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        photos = AlbumUtil.getInstance().getPhotos();
        // For example, 5 entries with isShowItemCount give 4 pages; an empty list with the flag
        // would give -1, which Math.max turns into 0.
        count = Math.max(0, getIntent().getBooleanExtra("isShowItemCount", false) ? photos.size() - 1 : photos.size());
        ViewPager viewPager = findView(R.id.photoViewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page key is the ImageView itself, because instantiateItem returns the view
                // it added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotoViewerActivity.this);
                // name is passed to Glide as the image source, and the placeholder shows until the
                // load finishes.
                Glide.with(PhotoViewerActivity.this).load(photos.get(position).name)
                        .placeholder(R.drawable.img_camera_pic_def).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages that move out of the pager's kept range are removed from the container.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so the third page reads 3/total.
                setTitle((position + 1) + "/" + count);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        // The title is set directly here so the opening page has it without waiting for a page
        // change event.
        setTitle((position + 1) + "/" + count);
    }
}
