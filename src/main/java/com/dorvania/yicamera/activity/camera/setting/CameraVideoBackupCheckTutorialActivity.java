/*
 * Shows a paged tutorial of three images, each paired with a title from a string array, inside a
 * ViewPager with a dot indicator. onCreate loads the images and titles before it builds the pager,
 * because the adapter reads both arrays for its page count and page content. Each page's button
 * moves to the next page, or closes the screen on the last page. Back and the toolbar icon both
 * close the screen.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.view.IndicatorLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CameraVideoBackupCheckTutorialActivity extends SimpleBarRootActivity {

    private ViewPager viewPager;
    private IndicatorLayout pageIndicator;
    /**
     * Inflated page views, kept so that a page asked for again reuses its view; index i holds the
     * view for position i.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Titles matched by index to guideImages, so the array resource needs at least as many entries
     * as there are images.
     */
    private String[] guideTitles;
    private  int[] guideImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_backup_check_tutorial);
        setToolbarBackgroundResource(R.color.video_backup_tutorial);
        setNavigationIconResource(R.drawable.ic_back_video_backup);
        setBaseLineVisible(true);

        loadGuideData();

        initViews();
    }

    private void initViews() {
        viewPager = (ViewPager) findView(R.id.vpBackupTutorial);
        pageIndicator = (IndicatorLayout) findView(R.id.pageIndicator);

        // The adapter is set after loadGuideData, because getCount dereferences guideImages.
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.setCurrentItem(0);
        pageIndicator.setVisibility(View.VISIBLE);
        pageIndicator.setIndicatorColor(getResources().getColor(R.color.video_backup_tutorial_dot));
        pageIndicator.setImageResourceID(R.drawable.dian_video_backup);
        // The indicator is tied to the pager after its colour and dot drawable are set, so it
        // draws with them from the start.
        pageIndicator.setViewPager(viewPager);

    }

    private void loadGuideData() {
        guideTitles = getResources().getStringArray(R.array.check_video_backup_guide_titles);
        guideImages = new int[]{R.drawable.router1, R.drawable.router2, R.drawable.router3};
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Passing null is harmless because onNavigationIconClick ignores its view; back and the
        // toolbar icon both just finish.
        onNavigationIconClick(null);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The image array sets the page count, three here.
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = null;
            // A view is inflated only for a position at or past the list's end and is appended.
            // The list index matches the position only while pages are first asked for in order 0,
            // 1, 2, which is how the pager builds pages next to the current one.
            if (position >= pageViews.size()) {
                view = View.inflate(CameraVideoBackupCheckTutorialActivity.this, R.layout.activity_camera_video_backup_check_tutorial_item, null);
                pageViews.add(view);
            } else {
                view = pageViews.get(position);
            }

            ((ImageView) view.findViewById(R.id.imgGuideCheckVideo)).setBackgroundResource(guideImages[position]);
            ((TextView) view.findViewById(R.id.tvGuideTitle)).setText(guideTitles[position]);

            Button btnNext = view.findViewById(R.id.btnNext);
            // With three images, position 2 is the last page: its button shows the "know" text and
            // closes the screen instead of paging on.
            if (position == guideImages.length - 1) {
                btnNext.setText(getString(R.string.know));
                btnNext.setOnClickListener(v -> finish());
            } else {
                // Copied into a final local so the click listener captures the target page, e.g.
                // position 0 gives 1.
                final int newPosition = position + 1;
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The hidden method allows a custom scroll duration for the page change
                            Method method = viewPager.getClass().getDeclaredMethod("setCurrentItemInternal", new Class[]{Integer.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.TYPE});
                            method.setAccessible(true);
                            method.invoke(viewPager, new Object[]{newPosition, true, false, 1500});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
