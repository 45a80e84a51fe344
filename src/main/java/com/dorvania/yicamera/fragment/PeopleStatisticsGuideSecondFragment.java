/*
 * Second page of the people statistics guide pager. The setting button moves forward to page 2,
 * and the back icon returns to page 0 instead of closing the activity. Both buttons do nothing
 * until setViewPager has supplied the pager.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;

public class PeopleStatisticsGuideSecondFragment extends BaseFragment implements View.OnClickListener {
    private Button settingButton;
    private ImageView backButton;
    private ViewPager viewPager;

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // Inflated with no parent, as on the first page.
        View rootView = inflater.inflate(R.layout.fragment_cloud_people_statistics_guide2, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        backButton = (ImageView) findViewById(R.id.btnBack2);
        settingButton = (Button) findViewById(R.id.btnSetting2);
        backButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSetting2:
                if (viewPager != null) {
                    viewPager.setCurrentItem(2, false);
                }
                break;
            case R.id.btnBack2:
                if (viewPager != null) {
                    // Back stays inside the pager, unlike the first page, which finishes the
                    // activity.
                    viewPager.setCurrentItem(0, false);
                }
                break;
        }
    }
    
}
