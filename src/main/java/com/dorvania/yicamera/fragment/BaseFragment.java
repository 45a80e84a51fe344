/*
 * Base for the app's fragments: it logs each lifecycle step under the subclass's simple name,
 * reports page start and end to StatisticHelper on resume and pause, applies DensityUtil screen
 * adaption once the view exists, and forwards permission results to PermissionManager.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.base.ActivityHelper;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.permission.PermissionManager;
import com.dorvania.yicamera.util.DensityUtil;
import com.syvolin.log.AntsLog;

public class BaseFragment extends Fragment {
    protected boolean ready = true;
    protected BaseActivity activity;
    private ActivityHelper activityHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AntsLog.D(getClassName() + ":onAttach");
        // Stays null when the host is not a BaseActivity; getActivityHelper and onViewCreated then
        // pass null on.
        if (activity instanceof BaseActivity) {
            this.activity = (BaseActivity) activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AntsLog.D(getClassName() + ":onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AntsLog.D(getClassName() + ":onViewCreated");
        DensityUtil.adaptActivity(activity);
        // adaptActivity runs for every view, while fragment adaption runs only when the host opts
        // in through isAdaptFragment.
        if (activity != null && activity.isAdaptFragment()) {
            DensityUtil.adaptFragment(this, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AntsLog.D(getClassName() + ":onResume");
        // The simple class name keys the page, so each subclass is tracked on its own; start and
        // end pair up across resume and pause.
        StatisticHelper.trackPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        AntsLog.D(getClassName() + ":onPause");
        StatisticHelper.trackPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AntsLog.D(getClassName() + ":onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AntsLog.D(getClassName() + ":onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AntsLog.D(getClassName() + ":onSaveInstanceState");
    }

    public ActivityHelper getActivityHelper() {
        // Built once on first use and bound to whatever activity was attached at that time.
        if (activityHelper == null)
            activityHelper = new ActivityHelper(activity);
        return activityHelper;
    }

    public <V extends View> V findViewById(int viewResId) {
        // The caller's target type decides the cast, so a wrong type fails with ClassCastException
        // where the result is assigned; getView is null before onCreateView and after
        // onDestroyView.
        return (V) getView().findViewById(viewResId);
    }

    private String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results also go to the shared PermissionManager, so requests made through it receive
        // their answers.
        PermissionManager.getInstance().dispatchResult(requestCode, permissions, grantResults);
    }

    protected void refreshActivity() {
        if (getActivity() != null && getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).refresh();
    }

    protected void showActivityDialog() {
        if (getActivity() != null && getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).dismissLoadingDialog();
    }
}
