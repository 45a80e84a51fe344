/*
 * Shows the signed-in user's avatar and email and starts account deletion. When
 * AppConfig.checkCloudBeforeDelete is on, the delete button first asks the cloud through
 * hasCloudService. A true answer opens a dialog that offers to check cloud devices, and a false
 * one goes to the deletion warning screen. With the setting off, the warning screen opens
 * directly.
 */
package com.dorvania.yicamera.activity.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.cloud.CloudDeviceChooseActivity;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.CircularImageView;
import com.dorvania.yicamera.view.LabelLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

public class UserCurrentAccountActivity extends SimpleBarRootActivity{

    private CircularImageView avatarView;
    private LabelLayout accountLabel;
    private Button deleteButton;
    private boolean deleteRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_current_account);
        setTitle(R.string.yi_user_account);
        setToolbarColor(getResources().getColor(R.color.windowBackground));

        avatarView = (CircularImageView) findViewById(R.id.ivUserIcon);
        accountLabel = (LabelLayout)findViewById(R.id.llCurrentAccount);
        deleteButton = (Button)findViewById(R.id.btnAccountDelete);

        loadUserIcon();

        // The screen expects a stored user, since the email is read from getUser directly.
        UserInfo user = UserManager.getInstance().getUser();
        TextView textView = (TextView) accountLabel.getDescriptionView();
        textView.setText(user.getEmail());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.checkCloudBeforeDelete) {
                    checkAccountDeletable();
                } else {
                    launchActivity(UserAccountDeleteWarningActivity.class);
                }
            }
        });
    }

    private void loadUserIcon() {
        String userIcon = UserManager.getInstance().getUser().getUserIcon();
        AntsLog.d("UserCurrentAccountActivity", "refreshUserInfoLocal userIcon=" + userIcon);
        // With an empty icon URL no load is made, and the view keeps the image its layout gives
        // it.
        if (!TextUtils.isEmpty(userIcon)) {
            Glide.with(this)
                    .load(userIcon)
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_user_def)
                    .dontAnimate()
                    .into(avatarView);
        }
    }

    private void checkAccountDeletable() {
        showLoading();
        CloudApi2.hasCloudService((new CloudApi2.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean isSuccess, int errCode, Boolean deletable) {
                dismissLoading();
                // A failed request only hides the loading indicator; no message is shown and
                // nothing is launched.
                if (isSuccess) {
                    if (deletable) {
                        showCloudCheckDialog();
                    } else {
                        launchActivity(UserAccountDeleteWarningActivity.class);
                    }
                }
            }
        }));
    }

    private void showCloudCheckDialog() {
        getHelper().showButtonDialog(R.string.yi_user_current_account_delete_check_cloud,
                R.string.cancel, R.string.check, new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment dialogFragment) {

                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment dialogFragment) {
                        // Finishes this screen after launching the device chooser, so going back
                        // from there does not return here.
                        launchActivity(CloudDeviceChooseActivity.class);
                        UserCurrentAccountActivity.this.finish();
                    }
                });
    }
}
