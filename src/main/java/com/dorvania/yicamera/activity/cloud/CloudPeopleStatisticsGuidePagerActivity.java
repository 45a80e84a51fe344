/*
 * Runs a fullscreen, three-page guide inside a custom ViewPager whose scrolling is turned off.
 * Three fragments are created, stored in page order, and each is given the pager. A view-based
 * adapter then hosts them: it attaches each fragment to the FragmentManager on first use, and
 * places the fragment's root view into the pager itself. The adapter also tracks the selected
 * page, so it can call onPause and onResume on the fragments as pages change.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.fragment.PeopleStatisticsGuideFirstFragment;
import com.dorvania.yicamera.fragment.PeopleStatisticsGuideSecondFragment;
import com.dorvania.yicamera.fragment.PeopleStatisticsGuideThirdFragment;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CloudPeopleStatisticsGuidePagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same pager instance goes to all three fragments and to the adapter.
     */
    private ScrollableViewPager viewPager;
    /**
     * List index is the page index. The adapter receives this same list object, not a copy.
     */
    public List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cloud_people_statistics_guide_pager);

        initViews();
    }

    private void initViews() {
        viewPager = (ScrollableViewPager) findView(R.id.vpPeopleStatisticsGuide);
        viewPager.setScrollable(false);
        // A limit of 1 keeps the pages on each side of the current one instantiated, so from the
        // middle page all three are live.
        viewPager.setOffscreenPageLimit(1);

        PeopleStatisticsGuideFirstFragment fragmentFirst = new PeopleStatisticsGuideFirstFragment();
        PeopleStatisticsGuideSecondFragment fragmentSecond = new PeopleStatisticsGuideSecondFragment();
        PeopleStatisticsGuideThirdFragment fragmentThird = new PeopleStatisticsGuideThirdFragment();

        fragments.add(fragmentFirst);
        fragments.add(fragmentSecond);
        fragments.add(fragmentThird);

        // Each fragment gets the pager before the adapter is attached.
        fragmentFirst.setViewPager(viewPager);
        fragmentSecond.setViewPager(viewPager);
        fragmentThird.setViewPager(viewPager);

        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), viewPager, fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Each page object is the fragment's root view, so isViewFromObject can use a plain identity
     * check.
     */
    private class GuidePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<Fragment> fragments;

        private FragmentManager fragmentManager;
        private ViewPager viewPager;

        /**
         * Starts at 0 to match setCurrentItem(0) in initViews.
         */
        private int pageIndex = 0;

        public GuidePagerAdapter(FragmentManager fragmentManager, ViewPager viewPager,
                                 List<Fragment> fragments) {
            this.fragments = fragments;
            this.fragmentManager = fragmentManager;
            this.viewPager = viewPager;
            this.viewPager.setAdapter(this);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            Fragment fragment = fragments.get(i);
            // The fragment is added without a container id and tagged by its simple class name.
            // executePendingTransactions runs the add right away, so getView() below sees a
            // created view and not null.
            if (!fragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, fragment.getClass().getSimpleName());
                transaction.commit();
                fragmentManager.executePendingTransactions();
            }

            // The view is added only when it has no parent, so a page whose view is still in the
            // container is not added twice.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
            return fragment.getView();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return (view == obj);
        }

        @Override
        public void destroyItem(ViewGroup container, int i, Object obj) {
            // Only the view is detached. The fragment stays added, so a later instantiateItem
            // skips the transaction and reuses the same view.
            container.removeView((View) obj);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            AntsLog.d("CloudPeopleStatisticsGuidePagerActivity", "onPageSelected i=" + i);
            AntsLog.d("CloudPeopleStatisticsGuidePagerActivity", "onPageSelected currentPageIndex=" + pageIndex);
            // Calls lifecycle methods directly: the page in pageIndex is paused before the new one
            // is resumed. Example: moving from page 0 to 1 pauses fragment 0, resumes fragment 1
            // if it is added, and sets pageIndex to 1.
            fragments.get(pageIndex).onPause();
            if (fragments.get(i).isAdded()) {
                fragments.get(i).onResume();
            }
            pageIndex = i;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
}
