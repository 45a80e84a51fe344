/*
 * Builds the account screen shown inside MainActivity. onViewCreated wires the entry rows to
 * onClick, fills in the camera count, nickname and avatar, and updates the message badge. onClick
 * turns each view id into an activity launch. The share-camera entry first asks for the camera
 * permission, and its grant callback opens the QR scanner. For users of type "20", a failed avatar
 * load clears the stored icon and asks UserManager for fresh data, and a successful refresh
 * redraws the profile. userInfoState keeps the first onResume from repeating the refresh that
 * onViewCreated has just done.
 */
package com.dorvania.yicamera.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareQRCodeScanActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.activity.user.AboutActivity;
import com.dorvania.yicamera.activity.user.FaqAndFeedbackActivity;
import com.dorvania.yicamera.activity.user.UserAwardsActivity;
import com.dorvania.yicamera.activity.user.UserBrushWelcomeActivity;
import com.dorvania.yicamera.activity.user.UserCouponActivity;
import com.dorvania.yicamera.activity.user.UserDetailActivity;
import com.dorvania.yicamera.activity.user.UserGroupsActivity;
import com.dorvania.yicamera.activity.user.UserSettingActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.view.LabelLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.util.List;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    private LabelLayout messageLayout;

    private TextView cameraCountView;

    /**
     * userInfoState moves between these two values; the initial -1 only holds before onViewCreated
     * runs.
     */
    public final int stateDefault=0;
    public final int stateLoaded=1;
    public int userInfoState=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_user, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageLayout = (LabelLayout) findViewById(R.id.llMessage2);
        messageLayout.setOnClickListener(this);
        findViewById(R.id.llAbout2).setOnClickListener(this);
        findViewById(R.id.llFAQ2).setOnClickListener(this);
        findViewById(R.id.llForum2).setOnClickListener(this);
        findViewById(R.id.llPhotoSave2).setOnClickListener(this);

        findViewById(R.id.llCoupons2).setOnClickListener(this);
        findViewById(R.id.llBrush2).setOnClickListener(this);
        findViewById(R.id.llMyGroups).setOnClickListener(this);

        findViewById(R.id.llMyAward).setVisibility(View.VISIBLE);
        findViewById(R.id.llMyAward).setOnClickListener(this);
        findViewById(R.id.ivSetting).setOnClickListener(this);
        findViewById(R.id.ivAddShareCamera).setOnClickListener(this);
        findViewById(R.id.ivUserIcon).setOnClickListener(this);

        cameraCountView = (TextView) findViewById(R.id.tvCameraCount);
        // updateCameraCount writes to cameraCountView, so it must run after the lookup above.
        updateCameraCount();
        refreshUserProfile();

        // Set after the first refresh so the following onResume skips its own refresh and badge
        // update, then moves the state to stateLoaded.
        userInfoState=stateDefault;
        checkUserInfoRefresh();
        updateMessageBadge();
        StatisticHelper.sendYiEvent(getActivity(), YiEvent.PageMine);
    }

    // Shows a red dot on the message entry while there are unread messages
    public void updateMessageBadge()
    {
        // Returns early once the fragment is detached, because the code below casts the host to
        // MainActivity and reads its resources.
        if(getActivity()==null)
        {return;}

        if(messageLayout==null)
        {return;}
        TextView textView=null;
        if(messageLayout!=null)
        {
            textView=(TextView) messageLayout.getDescriptionView();
        }
        // When there are unread messages, the label's description view becomes an empty, centered
        // red dot; otherwise INVISIBLE hides it but keeps its space in the row.
        MainActivity mainActivity=(MainActivity)getActivity();
        if(textView!=null)
        {
            if(mainActivity.hasUnreadMessage())
            {
                textView.setVisibility(View.VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getActivity().getResources().getColor(R.color.white));
                textView.setBackgroundResource(R.drawable.ic_user_msg_red_point);
                textView.setText("");

            }
            else {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateCameraCount() {
        // The count is read fresh from DevicesManager on each call and placed into the
        // user_camera_count_msg pattern, so three devices give that message with 3; callers must
        // call this again when the device list changes.
        int count = DevicesManager.getInstance().getDevices().size();
        String msg = String.format(getString(R.string.user_camera_count_msg), count);
        cameraCountView.setText(msg);
    }



    public void checkUserInfoRefresh() {
        // Only users of type "20" trigger a network refresh, and this assumes UserManager always
        // holds a user.
        UserInfo user = UserManager.getInstance().getUser();
        if (user.getUserType().equals("20"))
        {refreshUserInfo();}
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ivAddShareCamera) {
            // 104: request code for scanning a share QR code
            PermissionHelper.getInstance(getActivity()).requestPermissions(this, 104, permissionCallback, requiredPermissions);

        } else if (i == R.id.ivSetting) {
            Intent intent = new Intent(getActivity(), UserSettingActivity.class);
            getActivity().startActivity(intent);

        } else if (i == R.id.ivUserIcon) {
            Intent userProfile = new Intent(getActivity(), UserDetailActivity.class);
            // Started for a result with request code 6002, so onActivityResult redraws the avatar
            // and nickname when the detail screen returns RESULT_OK.
            startActivityForResult(userProfile, 6002);

        } else if (i == R.id.llMessage2) {
            ((MainActivity) getActivity()).setHasUnreadMessage(false);

            // The unread flag on MainActivity has already been cleared above, so the next
            // updateMessageBadge hides the red dot.
            Intent intent = new Intent(getActivity(), NotificationActivity.class);
            getActivity().startActivity(intent);


        } else if (i == R.id.llAbout2) {
            activity.openActivity(AboutActivity.class);

        } else if (i == R.id.llFAQ2 || R.id.llFAQ == v.getId()) {
            activity.openActivity(FaqAndFeedbackActivity.class);

        } else if (i == R.id.llForum2) {
            WebViewActivity.start(activity, "", "http://bbs.forum.example/forum.php?mod=forumdisplay&fid=39");

        } else if (i == R.id.llPhotoSave2) {
            startActivity(new Intent(activity, AlbumActivity.class));

        } else if (i == R.id.llCoupons2) {
            Intent intentUserCoupon = new Intent(getActivity(), UserCouponActivity.class);
            getActivity().startActivity(intentUserCoupon);


        } else if (i == R.id.llMyAward) {
            startActivity(new Intent(getActivity(), UserAwardsActivity.class));

        } else if (i == R.id.llBrush2) {
            Intent intent = new Intent(getActivity(), UserBrushWelcomeActivity.class);
            getActivity().startActivity(intent);

        } else if (i == R.id.llMyGroups) {
            startActivity(new Intent(getActivity(), UserGroupsActivity.class));

        }
    }

    private void refreshUserProfile() {
        // The avatar is only loaded when a URL is stored; with an empty one the icon view keeps
        // its current image and only the nickname is updated.
        ImageView ivHead = (ImageView) findViewById(R.id.ivUserIcon);
        UserInfo user = UserManager.getInstance().getUser();
        String userIconUrl = user.getUserIcon();
        if (!TextUtils.isEmpty(userIconUrl)) {
            ImageView imageViewbg = (ImageView) findViewById(R.id.ivHead);
            GlideUrl glideUrl = new GlideUrl(userIconUrl);

            // The icon is loaded as a bitmap with a default placeholder and no animation. Both
            // listener methods return false, so Glide still applies its normal placeholder or
            // result handling to the target.
            Glide.with(this)
                    .load(glideUrl)
                    .asBitmap()
                    .listener(new RequestListener<GlideUrl, Bitmap>() {

                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
                            // The counter starts at 0, so the first failure becomes 1, and since 1
                            // is less than 2 it clears the icon and refetches. Later failures
                            // reach 2 or more and stop, so a broken URL cannot loop through
                            // refreshUserProfile and refreshUserInfo.
                            if (UserManager.getInstance().getUser().getUserType().equals("20"))
                            {
                                avatarLoadFailures++;
                                if (avatarLoadFailures < 2) {
                                    UserManager.getInstance().getUser().setUserIcon("");
                                    refreshUserInfo();
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, GlideUrl glideUrl, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_user_def)
                    .dontAnimate()
                    .into(ivHead);
        }
        TextView tvUserName = (TextView) findViewById(R.id.tvUserNickname);
        tvUserName.setText(user.getNickname());
    }

    /**
     * Never reset, so each fragment instance refetches after an avatar failure at most once.
     */
    private int avatarLoadFailures = 0;
    private void refreshUserInfo() {
        UserManager.getInstance().refreshUserInfo(new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int what, Boolean resultModel) {
                // Only result 20000 redraws the profile, and only while the host activity is
                // attached and not finishing, since the callback can arrive after the screen is
                // gone.
                if (what == 20000) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        refreshUserProfile();
                    }
                } else {
                    AntsLog.d("UserFragment", "refresh user info error:" + what);
                }
            }

            @Override
            public void onError(int what, Bundle extra) {
                AntsLog.d("UserFragment", "refresh user info error:" + what);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and canceled results leave the profile as it is.
        if (requestCode == 6002 && resultCode == Activity.RESULT_OK) {
            refreshUserProfile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that is hidden in its host skips the refresh and leaves userInfoState
        // unchanged.
        if (!isHidden()) {
            AntsLog.d("UserFragment","UserGetInfoOnState ="+userInfoState);
            if (userInfoState!= stateDefault)// skipped right after onViewCreated, which already refreshed
            {
                checkUserInfoRefresh();
                updateMessageBadge();
            }
            // From here on, every visible resume checks the user info and the badge again.
            userInfoState=stateLoaded;
        }
    }

    /**
     * Only the camera permission is needed before opening the QR scanner.
     */
    private String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionDenied(int requestCode, List<String> deniedPermissions) {

        }

        @Override
        public void onPermissionGranted(int requestCode) {

            // Dispatches on the request code passed in onClick; only 104 opens the scanner, and a
            // denial does nothing.
            switch (requestCode) {
                case 104:
                    Intent intent = new Intent(getActivity(), DeviceShareQRCodeScanActivity.class);
                    getActivity().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
}
