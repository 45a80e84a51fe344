/*
 * Hosts a CloudFragment in the cloudFrame container beneath the activity's own titled bar, as a
 * device list screen.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.fragment.CloudFragment;

public class CloudDeviceChooseActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_device_choose);
        setTitle(R.string.cloud_device_list);
        CloudFragment cloudFragment = new CloudFragment();
        // The activity shows its own title bar.
        cloudFragment.hideTitle();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes any fragment already in cloudFrame, and commit applies the change
        // asynchronously.
        transaction.replace(R.id.cloudFrame, cloudFragment);
        transaction.commit();
    }
}
