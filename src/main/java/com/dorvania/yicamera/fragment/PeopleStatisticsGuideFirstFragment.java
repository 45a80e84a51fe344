/*
 * First page of a three-page people statistics guide held in a ViewPager. The setting button jumps
 * to page 1 and the back icon closes the hosting activity. setViewPager must be called before a
 * click for the jump to happen; with no pager set, the setting button does nothing.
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

public class PeopleStatisticsGuideFirstFragment extends BaseFragment implements View.OnClickListener {
    private Button settingButton;
    private ImageView backButton;
    private ViewPager viewPager;

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // Inflated with no parent, so layout params on the XML root are not applied.
        View rootView = inflater.inflate(R.layout.fragment_cloud_people_statistics_guide1, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        backButton = (ImageView) findViewById(R.id.btnBack1);
        settingButton = (Button) findViewById(R.id.btnSetting1);
        backButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSetting1:
                if (viewPager != null) {
                    // Passing false switches pages without the scroll animation.
                    viewPager.setCurrentItem(1, false);
                }
                break;
            case R.id.btnBack1:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
    }

}
