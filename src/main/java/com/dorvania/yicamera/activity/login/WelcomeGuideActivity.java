/*
 * Shows a full-screen pager of four guide pages and moves to the main screen when the user drags
 * past the last page. initPages builds the page views once from three parallel arrays, and the
 * adapter serves those same views. The page listener combines the drag state from
 * onPageScrollStateChanged with the scroll position in onPageScrolled to detect the drag past the
 * end. It then writes FIRST_LOGIN_FLAG as false, starts MainActivity and finishes.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.view.IndicatorLayout;

import java.util.ArrayList;

/**
 * 引导页面
 */
public final class WelcomeGuideActivity extends BaseActivity {
    private ViewPager viewPager;
    private IndicatorLayout pageIndicator;
    private int[] guideImages;
    /**
     * titleIds and subTitleIds are indexed in step with guideImages, so all three arrays need the
     * same length.
     */
    private int[] titleIds = {R.string.guide_title1,R.string.guide_title2,R.string.guide_title3,R.string.guide_title4};
    private int[] subTitleIds = {R.string.guide_sub_title1,R.string.guide_sub_title2,R.string.guide_sub_title3,R.string.guide_sub_title4};
    private ArrayList<View> pageViews = new ArrayList<View>();
    /**
     * isDragging mirrors the scroll state. hasNavigated stops the navigation from running twice,
     * because onPageScrolled keeps firing while the user drags.
     */
    boolean isDragging = false;
    boolean hasNavigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(R.layout.guide);

        // The length of this array sets the number of pages built in initPages and the last-page
        // index tested in onPageScrolled.
        guideImages = new int[]{R.drawable.guide_1, R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5};
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageIndicator = (IndicatorLayout) findViewById(R.id.page_indicator);
        pageIndicator.setImageResourceID(R.drawable.dian_xuanzhong2);

        initPages();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With four images the last index is 3. On that page a drag cannot move the pager,
                // so it reports 0 offset pixels while isDragging is true, and that combination is
                // treated as swiping past the end.
                if (position == guideImages.length - 1 && isDragging
                        && positionOffsetPixels == 0 && !hasNavigated) {
                    // The flag is set before leaving so that later scroll callbacks during the
                    // same drag do nothing.
                    hasNavigated = true;
                    getHelper().putBoolean("FIRST_LOGIN_FLAG", false);
                    Intent startIntent = new Intent(WelcomeGuideActivity.this,
                            MainActivity.class);
                    startActivity(startIntent);
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // True only in the dragging state. Settling and idle states clear it, so scrolls
                // that are not caused by a finger drag cannot trigger navigation.
                isDragging = state == ViewPager.SCROLL_STATE_DRAGGING;
            }
        });
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setVisibility(View.VISIBLE);
    }

    private void initPages() {
        for (int i = 0; i < guideImages.length; i++) {
            View page = View.inflate(this, R.layout.guide_item, null);
            ImageView im = (ImageView) page.findViewById(R.id.imgGuide);
            TextView title = (TextView) page.findViewById(R.id.title_tv);
            TextView subTitle = (TextView) page.findViewById(R.id.sub_title_tv);
            title.setText(getString(titleIds[i]));
            // A subtitle that is blank after trimming hides its view instead of showing empty
            // text.
            String subTitleStr = getString(subTitleIds[i]).trim();
            if (TextUtils.isEmpty(subTitleStr)) {
                subTitle.setVisibility(View.GONE);
            } else {
                subTitle.setText(subTitleStr);
            }
            im.setImageResource(guideImages[i]);
            pageViews.add(page);
        }
    }

    /**
     * Adds and removes the prebuilt views from pageViews rather than inflating new ones, so
     * returning to a page reuses the same view.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = pageViews.get(position);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every item whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
