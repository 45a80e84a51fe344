/*
 * Shows a three-page swipeable panorama guide, each page an image with a subtitle, and closes when
 * the button on the last page is pressed. onCreate loads the image ids and title strings before
 * initViews attaches the adapter, because getCount and instantiateItem read them. The adapter
 * keeps each inflated page in guideViews by position. The page listener uses that list to hide the
 * indicator on the last page and animate the selected page's title in.
 */
package com.dorvania.yicamera.activity.message;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.view.CenterTextView;
import com.dorvania.yicamera.view.IndicatorLayout;

import java.util.ArrayList;

/**
 *
 *  全景按钮引导页
 *
 */
public class PanoramaGuideActivity extends SimpleBarRootActivity {

    private ViewPager viewPager;
    private IndicatorLayout indicatorLayout;
    private ArrayList<View> guideViews = new ArrayList<>();
    /**
     * Must hold at least as many entries as guideImages, since instantiateItem reads
     * guideTitles[position] for each page.
     */
    private String[] guideTitles;
    private int[] guideImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_backup_check_tutorial);
        setToolbarBackgroundResource(R.color.white);
        setNavigationIconResource(R.drawable.ic_back_video_backup);
        initGuideData();
        initViews();
    }

    private void initGuideData() {
        guideImages = new int[]{
                R.drawable.panorama_guide1,
                R.drawable.panorama_guide2,
                R.drawable.panorama_guide3,
        };
        guideTitles = getResources().getStringArray(R.array.panorama_guide_title);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vpBackupTutorial);
        indicatorLayout = (IndicatorLayout)findViewById(R.id.pageIndicator);
        // pagerAdapter is a field initializer, so it exists before onCreate runs and can be set
        // here.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        initPageListener();

        indicatorLayout.setViewPager(viewPager);
        indicatorLayout.setVisibility(View.VISIBLE);
        indicatorLayout.setIndicatorColor(getResources().getColor(R.color.video_backup_tutorial_dot));//IndicatorLayout小圆点颜色
        indicatorLayout.setImageResourceID(R.drawable.dian_video_backup); // 小圆点背景
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // The page count follows guideImages, so adding an image adds a page.
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            // A new view is appended, so its index in guideViews matches position only when pages
            // are first requested in ascending order; later requests reuse the cached view.
            if (position >= guideViews.size()) {
                view = View.inflate(PanoramaGuideActivity.this, R.layout.guide_panorama_item, null);
                guideViews.add(view);
            } else {
                view = guideViews.get(position);
            }
            ((ImageView) view.findViewById(R.id.imgGuide)).setImageResource(guideImages[position]);
            CenterTextView centerTextView = (CenterTextView)view.findViewById(R.id.tvGuideSubtitle);
            centerTextView.setTextColor(getResources().getColor(R.color.black60));
            ((CenterTextView) view.findViewById(R.id.tvGuideSubtitle)).setText(guideTitles[position]);
            // Titles start hidden on every page but the first; onPageSelected reveals them with an
            // animation.
            if (position != 0) {
                view.findViewById(R.id.llTitle).setVisibility(View.INVISIBLE);
            }
            // Only the last page shows the button, which closes the guide.
            if (position == (guideImages.length - 1)) {
                Button button = (Button) view.findViewById(R.id.btnStart);
                button.setText(R.string.know);
                button.setTextColor(getResources().getColor(R.color.video_backup_tutorial_dot));//IndicatorLayout小圆点颜色
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on a data-set change and
            // rebuild it.
            return POSITION_NONE;
        }
    };

    private void initPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The dot indicator hides on the last page, where the button is shown.
                indicatorLayout.setVisibility((position == (guideImages.length - 1) ? View.INVISIBLE : View.VISIBLE));

                // Requires the selected page's view to be in guideViews already.
                View title = guideViews.get(position).findViewById(R.id.llTitle);
                title.setAlpha(0);
                title.setVisibility(View.VISIBLE);

                // Titles of all other cached pages are hidden, so only the selected page's title
                // is visible.
                for (int i = 0; i < guideViews.size(); i++) {
                    View title1 = guideViews.get(i).findViewById(R.id.llTitle);
                    if (i != position) {
                        title1.setVisibility(View.INVISIBLE);
                    }
                }

                // Fades and scales the title from 0 to full size over 500 ms, slowing toward the
                // end.
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(title,
                        PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
                objectAnimator.setDuration(500);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
            }
        });
    }
}
