/*
 * Second step of account deletion: the user picks one of five reasons, and Next reports the choice
 * and opens the password step. The five rows and the Next button all route their clicks to this
 * activity's onClick. For a row, onClick calls selectReason, which stores the choice in
 * deleteReason and updates the icons. Reason 1 is preselected in onCreate, so Next always has a
 * value to report.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.LabelLayout;
import com.syvolin.log.AntsLog;

/**
 * 账户注销
 */
public class UserAccountDeleteFeedbackActivity extends SimpleBarRootActivity {

    /**
     * Rows for reasons 1 to 5. A row's number is the value stored in deleteReason and sent with
     * the statistic.
     */
    LabelLayout reason1Layout;
    LabelLayout reason2Layout;
    LabelLayout reason3Layout;
    LabelLayout reason4Layout;
    LabelLayout reason5Layout;

    Button nextButton;

    /**
     * Filled from UserManager at the end of onCreate.
     */
    UserInfo currentAccount;
    /**
     * Set to 1 in onCreate before any click, then to whatever value selectReason last received.
     */
    int deleteReason = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_feedback);

        setTitle(R.string.yi_user_current_account_delete);
        setToolbarColor(getResources().getColor(R.color.windowBackground));

        reason1Layout = (LabelLayout) findView(R.id.llDeleteReason1);
        reason2Layout = (LabelLayout) findView(R.id.llDeleteReason2);
        reason3Layout = (LabelLayout) findView(R.id.llDeleteReason3);
        reason4Layout = (LabelLayout) findView(R.id.llDeleteReason4);
        reason5Layout = (LabelLayout) findView(R.id.llDeleteReason5);
        nextButton = (Button) findView(R.id.btnNext);
        nextButton.setOnClickListener(this);
        reason1Layout.setOnClickListener(this);
        reason2Layout.setOnClickListener(this);
        reason3Layout.setOnClickListener(this);
        reason4Layout.setOnClickListener(this);
        reason5Layout.setOnClickListener(this);
        // Must run after all five layouts are found, because it touches every row's icon.
        selectReason(1);

        currentAccount = UserManager.getInstance().getUser();
    }

    /**
     * Marks the chosen row by disabling its icon and enabling the other four, so exactly one icon
     * differs from the rest. A value outside 1 to 5 is still stored in deleteReason but leaves the
     * icons unchanged.
     */
    private void selectReason(int reason) {
        deleteReason = reason;
        switch (reason) {
            case 1:
                reason1Layout.getIconView().setEnabled(false);
                reason2Layout.getIconView().setEnabled(true);
                reason3Layout.getIconView().setEnabled(true);
                reason4Layout.getIconView().setEnabled(true);
                reason5Layout.getIconView().setEnabled(true);
                break;
            case 2:
                reason1Layout.getIconView().setEnabled(true);
                reason2Layout.getIconView().setEnabled(false);
                reason3Layout.getIconView().setEnabled(true);
                reason4Layout.getIconView().setEnabled(true);
                reason5Layout.getIconView().setEnabled(true);
                break;
            case 3:
                reason1Layout.getIconView().setEnabled(true);
                reason2Layout.getIconView().setEnabled(true);
                reason3Layout.getIconView().setEnabled(false);
                reason4Layout.getIconView().setEnabled(true);
                reason5Layout.getIconView().setEnabled(true);
                break;
            case 4:
                reason1Layout.getIconView().setEnabled(true);
                reason2Layout.getIconView().setEnabled(true);
                reason3Layout.getIconView().setEnabled(true);
                reason4Layout.getIconView().setEnabled(false);
                reason5Layout.getIconView().setEnabled(true);
                break;
            case 5:
                reason1Layout.getIconView().setEnabled(true);
                reason2Layout.getIconView().setEnabled(true);
                reason3Layout.getIconView().setEnabled(true);
                reason4Layout.getIconView().setEnabled(true);
                reason5Layout.getIconView().setEnabled(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The reason is sent on every press of Next, before the password screen opens, so
            // going back and pressing Next again sends a second statistic.
            case R.id.btnNext:
                sendFeedback();
                openActivity(UserAccountDeletePasswordActivity.class);
                break;
            case R.id.llDeleteReason1:
                selectReason(1);
                break;
            case R.id.llDeleteReason2:
                selectReason(2);
                break;
            case R.id.llDeleteReason3:
                selectReason(3);
                break;
            case R.id.llDeleteReason4:
                selectReason(4);
                break;
            case R.id.llDeleteReason5:
                selectReason(5);
                break;
        }
    }

    /**
     * Logs and reports deleteReason through StatisticHelper, using the value from the most recent
     * selectReason call.
     */
    private void sendFeedback() {
        AntsLog.d("UserAccountDeleteFeedbackActivity", "sendFeedback deleteReason=" + deleteReason);
        StatisticHelper.sendDeleteAccount(this, deleteReason);
    }
}
