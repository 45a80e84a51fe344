/*
 * Lets a chain of purchase screens close together. finishWithResult returns RESULT_OK with
 * finish_parent_activity set and an optional target class name. Each parent built on this class
 * that receives the flag finishes itself the same way, until the chain reaches the activity whose
 * class name equals last_activity_name, which stays open.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.activity.SimpleBarRootActivity;

/**
 * 购买流程界面的base类：收到finish请求的返回结果时，把请求继续向上层界面传递并finish。
 */

public class CloudInternationalBuyBaseActivity extends SimpleBarRootActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void finishWithResult(String lastActivityName) {
        Intent data = new Intent();
        data.putExtra("finish_parent_activity", true);
        if (!TextUtils.isEmpty(lastActivityName)) {
            data.putExtra("last_activity_name", lastActivityName);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            boolean finishParentActivity = data.getBooleanExtra("finish_parent_activity", false);
            String lastActivityName = data.getStringExtra("last_activity_name");
            String curActivityName = getClass().getName();
            // With no name the equals check always fails, so every screen up the chain finishes;
            // resultCode is not checked.
            if (finishParentActivity && !curActivityName.equals(lastActivityName)) {
                finishWithResult(lastActivityName);
            }
        }
    }
}
