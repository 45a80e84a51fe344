/*
 * Configures a SimpleDialogFragment with a title, a message and a single acknowledge button, all
 * taken from string resources in onCreate.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.dorvania.yicamera.R;

/**
 * Explains what a time-lapse is, with one button to close.
 */
public class TimelapsedSampleDialogFragment extends SimpleDialogFragment {

    public static TimelapsedSampleDialogFragment newInstance() {
        TimelapsedSampleDialogFragment fragment = new TimelapsedSampleDialogFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts are set in onCreate, after attachment, because getString needs the fragment's
        // context.
        setTitle(getString(R.string.ai_menu_item_des_timelapse_title));
        setMessage(getString(R.string.ai_menu_item_des_timelapse));
        setRightText(getString(R.string.know));
    }

    public void show(FragmentManager manager) {
        // A thin alias for showDialog of the base class.
        showDialog(manager);
    }
}
