/*
 * Hosts the alert fragment in this screen's container and sets it up from the launching intent.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.fragment.AlertFragment;

public class UserMessageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_message);
        //设置alert页面参数
        AlertFragment fragment = new AlertFragment();
        // -1 means the extra is missing, and the fragment keeps its own default page.
        int alertPageType = getIntent().getIntExtra("alertPageType", -1);
        if (alertPageType != -1) {
            fragment.setCurrentPage(alertPageType);
        }
        // Navigation stays hidden unless the caller passes canReturn true.
        fragment.setNavigationVisible(getIntent().getBooleanExtra("canReturn", false));

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container.
        transaction.replace(R.id.flUserMsgTip, fragment);
        transaction.commit();
    }

}
