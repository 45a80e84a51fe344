/*
 * Shows the signed-in user's profile and lets the user replace the avatar and open the screens
 * that change nickname, password and email. In onCreate, the editing rows get click listeners only
 * when the user type is "20", and region checks pick among the email, phone and bound-email rows.
 * The avatar flow runs through activity results: a camera shot (6003) or a picked image (6004)
 * goes to the crop screen (6005). That crop result's file path drives fetchUploadUrl, then
 * uploadCroppedIcon, then updateUserProp, then refreshUserInfo, and the Glide listener in
 * refreshUserInfoView finally ends the loading state. The iconChanged flag is set by this flow and
 * by the nickname result, and decides the result code returned when the screen is left by back or
 * navigation.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.login.UserIconSelectActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.util.UriPathUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.CircularImageView;
import com.dorvania.yicamera.view.LabelLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Calls findView, getHelper, showLoading and dismissLoading without defining them here, so these
 * come from SimpleBarRootActivity or a class above it.
 */
public class UserDetailActivity extends SimpleBarRootActivity {
    private final static String TAG = "UserDetailActivity";

    /**
     * Set in onCreate and used only when showIconPopup first builds the popup.
     */
    private LayoutInflater layoutInflater;
    /**
     * Built on the first showIconPopup call and reused afterwards; each of its buttons and its
     * backdrop dismiss it.
     */
    private PopupWindow userIconPopup;
    private LabelLayout userIconLayout;
    private CircularImageView userIconView;

    private Button photographButton;
    private Button albumButton;
    private Button cancelButton;
    /**
     * Turned true by a saved nickname or a successfully reloaded icon; onBackPressed and
     * onNavigationIconClick turn it into RESULT_OK or RESULT_CANCELED for the caller.
     */
    private boolean iconChanged = false;
    /**
     * Armed by refreshUserInfo just before the icon is reloaded, so the Glide listener toasts only
     * for that reload; the load from onCreate leaves it false and shows no toast.
     */
    private boolean waitingForIconLoad = false;
    /**
     * Written by prepareIconDirectory; while false, camera and picker results are dropped in
     * onActivityResult.
     */
    private boolean storageAvailable = false;
    /**
     * Static, so shared by every instance; it ends with "/" so file names are appended directly,
     * and it stays null when storage was not ready, which launchCamera checks.
     */
    private static String sdcardIconDir;
    /**
     * Camera output path, rebuilt from sdcardIconDir both before launching the camera and when its
     * result arrives.
     */
    private static String tempIconPath;

    private String[] cameraPermissions = new String[]{
            android.Manifest.permission.CAMERA
    };

    /**
     * Request 104 is the camera request made by the photograph button; on grant the camera opens,
     * and on denial nothing happens and the popup stays open.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionDenied(int requestCode, List<String> permissionList) {
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 104:
                    launchCamera();
                    break;
            }
        }
    };

    /**
     * The icon directory is prepared before the layout is built, so storageAvailable is set before
     * any activity result can arrive.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        prepareIconDirectory();

        setContentView(R.layout.activity_user_detail);
        setTitle(R.string.user_detail);

        // Indicators start hidden; they are shown again only for user type "20", the only case
        // where the rows get click listeners.
        userIconLayout = (LabelLayout) findView(R.id.llUserIcon);
        userIconLayout.getIndicatorView().setVisibility(View.GONE);

        TextView titleView = userIconLayout.getTitleView();
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        userIconView = (CircularImageView) userIconLayout.getDescriptionView();
        userIconView.setBorderWidth(0);
        // Forces the avatar to a 37dp square by copying the computed width into the height.
        ViewGroup.LayoutParams layoutParams = userIconView.getLayoutParams();
        layoutParams.width = DensityUtil.dpToPx(37f);
        layoutParams.height = layoutParams.width;
        userIconView.setLayoutParams(layoutParams);
        // Read once here to decide which rows are editable; refreshUserInfoView reads the user
        // again to fill in the values.
        UserInfo userInfo = UserManager.getInstance().getUser();
        final LabelLayout nicknameLayout = (LabelLayout) findView(R.id.llNickname);
        titleView = nicknameLayout.getTitleView();
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nicknameLayout.getIndicatorView().setVisibility(View.GONE);

        final LabelLayout accountLayout = (LabelLayout) findView(R.id.llAccount);
        titleView = accountLayout.getTitleView();
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // For user type "20" the account row is hidden and the rows become editable; for any other
        // type, icon, nickname and account stay read-only with no listeners.
        if (userInfo.getUserType().equals("20")) {
            userIconLayout.getIndicatorView().setVisibility(View.VISIBLE);
            nicknameLayout.getIndicatorView().setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);
            // Outside China the email row shows the address, and it opens the current-account
            // screen only in the USA or EU regions.
            if (!RegionHelper.isChina()) {
                final LabelLayout emailLayout = (LabelLayout) findView(R.id.llEmail);
                titleView = emailLayout.getTitleView();
                titleView.setTextColor(getResources().getColor(R.color.black));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                emailLayout.setVisibility(View.VISIBLE);
                ((TextView) emailLayout.getDescriptionView()).setText(userInfo.getEmail());
                emailLayout.getIndicatorView().setVisibility(View.GONE);
                if (RegionHelper.isUsa() || RegionHelper.isEu()) {
                    emailLayout.getIndicatorView().setVisibility(View.VISIBLE);
                    emailLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchActivity(UserCurrentAccountActivity.class);
                        }
                    });
                }
            }

            LabelLayout pwdLayout = (LabelLayout) findView(R.id.llPassword);
            titleView = pwdLayout.getTitleView();
            titleView.setTextColor(getResources().getColor(R.color.black));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            pwdLayout.setVisibility(View.VISIBLE);


            pwdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchActivity(UserPasswordChangeActivity.class);
                }
            });

            // Opened for result 6001; onActivityResult reads the "nickname" extra from the reply.
            nicknameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(UserDetailActivity.this, UserNameChangeActivity.class);
                    startActivityForResult(intent, 6001);
                }
            });

            // The popup offers camera, album or cancel as sources for the new avatar.
            userIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconPopup(userIconLayout);
                }
            });

            // In China the phone row is shown here and refreshUserInfoView fills in its masked
            // number; the bound-email row shows the unbound label here, and onResume writes the
            // masked address.
            if (RegionHelper.isChina()) {
                LabelLayout phoneLayout = (LabelLayout) findView(R.id.llPhoneNum);
                phoneLayout.setVisibility(View.VISIBLE);

                LabelLayout emailLayout = (LabelLayout) findView(R.id.llEmailBind);
                titleView = emailLayout.getTitleView();
                titleView.setTextColor(getResources().getColor(R.color.black));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                emailLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(userInfo.getEmail())) {
                    ((TextView) emailLayout.getDescriptionView()).setText(getString(R.string.user_email_unbind));
                }
                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchActivity(UserEmailBindChangeActivity.class);
                    }
                });
            }

        }
        // Fills the icon, nickname, account and phone rows; waitingForIconLoad is still false
        // here, so the icon load shows no toast.
        refreshUserInfoView();
    }

    /**
     * 显示设置头像的弹窗
     */
    private int showIconPopup(View parent) {
        // Dims the background to 0.7 before showing; the dismiss listener restores 1, so every way
        // of closing the popup undoes the dimming.
        getHelper().setBackgroundAlpha(0.7f, true);
        if (userIconPopup == null) {
            View view = layoutInflater.inflate(R.layout.pop_setup_user_icon, null);
            // The root view fills the screen, so a tap that misses the buttons lands on it and
            // closes the popup.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userIconPopup != null && userIconPopup.isShowing()) {
                        userIconPopup.dismiss();
                    }
                }
            });
            userIconPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            initUserIconPopupWindow(view);
        }

        userIconPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        userIconPopup.setFocusable(true);
        userIconPopup.setOutsideTouchable(true);
        // With outside touch enabled, a background drawable lets the popup close on outside
        // touches and the back key.
        userIconPopup.setBackgroundDrawable(new BitmapDrawable());
        userIconPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        userIconPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // Attached on every call, replacing the previous listener with one that behaves the same.
        userIconPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            // 在dismiss中恢复透明度
            public void onDismiss() {
                getHelper().setBackgroundAlpha(1f, false);
            }
        });
        // The only caller ignores this return value.
        return 0;
    }


    /**
     * Reached only after the camera permission has been granted; the popup is closed first so the
     * dimming is restored before the camera opens.
     */
    private void launchCamera() {
        if (userIconPopup != null && userIconPopup.isShowing()) {
            userIconPopup.dismiss();
        }

        // Null or empty means prepareIconDirectory found no usable storage, so there is nowhere to
        // put the photo.
        if (sdcardIconDir == null || sdcardIconDir.isEmpty()) {
            getHelper().showToast(R.string.user_icon_sdcard_not_exist);
            return;
        }

        // Any old file is deleted so that the 6003 result reads only the new shot; the camera app
        // writes the full image to the URI passed as EXTRA_OUTPUT, not into the result intent.
        tempIconPath = sdcardIconDir + "user_icon.jpg";
        File localTempFile = new File(sdcardIconDir, "user_icon.jpg");
        if (localTempFile.exists()) {
            localTempFile.delete();
        }
        Uri imageUri = UriUtil.getUriForFile(this, localTempFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, 6003);
    }

    /**
     * Called once, from showIconPopup, with the freshly inflated popup view.
     */
    public void initUserIconPopupWindow(View popupWindow) {
        photographButton = (Button) popupWindow.findViewById(R.id.btnPhotograph);
        albumButton = (Button) popupWindow.findViewById(R.id.btnMobileAlbumForm);
        cancelButton = (Button) popupWindow.findViewById(R.id.btnCancel);

        photographButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for the camera permission under request 104; permissionCallback then runs
                // launchCamera, which also closes the popup.
                PermissionHelper.with(UserDetailActivity.this).requestPermission(this, 104, permissionCallback, cameraPermissions);
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is closed before the picker opens; the picker returns the chosen
                // content URI in the 6004 result's data.
                userIconPopup.dismiss();

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 6004);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userIconPopup.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera reply carries no path, so the file is found again by rebuilding the
                // same name under sdcardIconDir.
                case 6003:
                    if (storageAvailable == false) {
                        break;
                    }
                    tempIconPath = sdcardIconDir + "user_icon.jpg";
                    startIconCrop(Uri.fromFile(new File(tempIconPath)));
                    break;
                case 6004:
                    if (storageAvailable == false) {
                        break;
                    }
                    // Returns rather than breaks, so a null picker result skips the super call.
                    if (data == null) {
                        return;
                    }
                    startIconCrop(data.getData());
                    break;
                // The crop result carries "CroppedUserIconPath", which both fetchUploadUrl and
                // uploadCroppedIcon read from this same intent.
                case 6005: {
                    if (data == null) {
                        break;
                    }
                    // Captured before the async call so that onError can check whether the user
                    // already has an icon.
                    final UserInfo userInfo = UserManager.getInstance().getUser();
                    fetchUploadUrl(data, new CloudCallback<String>() {
                        @Override
                        public void onSuccess(int code, String uploadUrl) {
                            AntsLog.i(TAG, "upload url is:" + uploadUrl);
                            uploadCroppedIcon(uploadUrl, data);
                        }

                        @Override
                        public void onError(int code, Bundle extra) {
                            AntsLog.d(TAG, "get upload url failed, errorCode=" + code);
                            dismissLoading();
                            // The default avatar is put back only when the user has no stored icon
                            // URL, so an existing icon stays on screen after a failure.
                            if (userInfo.getUserIcon() == null) {
                                userIconView.setImageResource(R.drawable.ic_user_def);
                            }
                            getHelper().showToast(R.string.user_icon_update_failed);
                        }
                    });
                    break;
                }
                case 6001: {
                    // The new nickname is written into the cached UserInfo and the row.
                    // iconChanged is also set, so the caller gets RESULT_OK even when only the
                    // nickname changed.
                    String userName = data.getStringExtra("nickname");
                    if (userName != null) {
                        iconChanged = true;
                        UserInfo userInfo = UserManager.getInstance().getUser();
                        userInfo.setNickname(userName);
                        LabelLayout nicknameLayout = (LabelLayout) findView(R.id.llNickname);
                        ((TextView)nicknameLayout.getDescriptionView()).setText(userInfo.getNickname());
                    }
                    break;
                }
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The directory is created under external storage when absent; the path is kept with a
     * trailing slash for the string concatenation in launchCamera and onActivityResult.
     */
    private void prepareIconDirectory() {
        if (getHelper().isStorageReady()) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/user_icon_camera/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            sdcardIconDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/user_icon_camera/";
            storageAvailable = true;
        } else {
            storageAvailable = false;
        }
    }

    /**
     * The URI is resolved to a file path for the crop screen, which gets it as "UserIconFullPath";
     * if UriPathUtil returns null, the crop screen is not opened and the flow stops.
     */
    private void startIconCrop(Uri uri) {
        Intent intent = new Intent(this, UserIconSelectActivity.class);
        String fullPath = UriPathUtil.getPath(this, uri);
        if (fullPath != null) {
            intent.putExtra("UserIconFullPath", fullPath);
            startActivityForResult(intent, 6005);
        }
    }

    /**
     * The loading indicator shown here is closed by whichever later step ends the flow; when the
     * cropped path is missing, no request is sent and neither callback fires.
     */
    private void fetchUploadUrl(Intent data, final CloudCallback<String> callback) {
        String iconPath = data.getStringExtra("CroppedUserIconPath");
        if (iconPath != null) {
            showLoading();
            final UserInfo userInfo = UserManager.getInstance().getUser();
            PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
            api.getImgUploadUrl(userInfo.getUserName(), new ApiResponseHandler() {
                @Override
                public void handleStringResult(int statusCode, String response) {
                    // A reply that is not JSON counts as failure and is reported with code -10002.
                    callback.onError(-10002, null);
                }

                @Override
                public void handleJsonResult(int resCode, JSONObject jsonData) {
                    // Only "code" 20000 counts as success, and a missing code is read as -1. For
                    // example, a reply with code 20000 and data.url set passes that url on, while
                    // any other code calls onError(-10002, null).
                    int code = jsonData.optInt("code", -1);
                    if (code == 20000) {
                        JSONObject obj = jsonData.optJSONObject("data");
                        String url = obj.optString("url");
                        callback.onSuccess(20000, url);
                    } else {
                        callback.onError(-10002, null);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the cropped file from its directory and name, split at the last "/". The image is
     * decoded into a Bitmap and the file is deleted before the upload, so the in-memory bitmap is
     * the only copy sent.
     */
    private void uploadCroppedIcon(final String uploadUrl, Intent data) {
        String iconFullPath = data.getStringExtra("CroppedUserIconPath");
        if (iconFullPath != null) {
            String path = iconFullPath.substring(0, iconFullPath.lastIndexOf("/"));
            String fileName = iconFullPath.substring(iconFullPath.lastIndexOf("/") + 1, iconFullPath.length());
            File iconFile = new File(path, fileName);
            if (iconFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(iconFile);
                    final Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    iconFile.delete();

                    // upload to cloud
                    final UserInfo user = UserManager.getInstance().getUser();
                    // The upload runs only outside China or for user type "20"; in every other
                    // case this method does nothing further.
                    if (!RegionHelper.isChina() || user.getUserType().equals("20")) {
                        new AsyncTask<Void, Void, Void>() {
                            // Stays 0 if the request throws, and onPostExecute treats 0 as a
                            // failure just like any other status that is not 200.
                            int statusCode = 0;

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    HttpClient httpclient = new DefaultHttpClient();
                                    HttpPut httpPut = new HttpPut(uploadUrl);
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    // The bitmap is re-encoded as a JPEG at quality 100 and sent
                                    // as the raw PUT body.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    byte[] byteArr = out.toByteArray();
                                    httpPut.setEntity(new ByteArrayEntity(byteArr));
                                    HttpResponse response = httpclient.execute(httpPut);
                                    // The response body is read in full and discarded before the
                                    // status code is taken.
                                    EntityUtils.toString(response.getEntity());
                                    statusCode = response.getStatusLine().getStatusCode();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // If the activity is finishing, only the loading indicator is
                                // closed, with no toast and no profile update.
                                if (isFinishing()) {
                                    dismissLoading();
                                    return;
                                }

                                // After a 200 from the PUT, uploadUrl is sent to updateUserProp as
                                // the only non-null property besides the user name.
                                if (statusCode == 200) {
                                    PlatformApi api = new PlatformApi(user.getToken(), user.getTokenSecret());
                                    api.updateUserProp(user.getUserName(), null, uploadUrl, null, new ApiResponseHandler() {
                                        @Override
                                        public void handleStringResult(int statusCode, String response) {
                                            if (user.getUserIcon() == null) {
                                                userIconView.setImageResource(R.drawable.ic_user_def);
                                            }
                                            dismissLoading();
                                            getHelper().showToast(R.string.user_icon_update_failed);
                                        }

                                        @Override
                                        public void handleJsonResult(int resCode, JSONObject jsonData) {
                                            int code = jsonData.optInt("code", -1);
                                            if (code == 20000) {
                                                // The loading indicator stays up; the Glide listener
                                                // or a refresh error closes it.
                                                refreshUserInfo();
                                            } else {
                                                if (user.getUserIcon() == null) {
                                                    userIconView.setImageResource(R.drawable.ic_user_def);
                                                }
                                                dismissLoading();
                                                getHelper().showToast(R.string.user_icon_update_failed);
                                            }
                                        }
                                    });
                                } else {
                                    if (user.getUserIcon() == null) {
                                        userIconView.setImageResource(R.drawable.ic_user_def);
                                    }
                                    dismissLoading();
                                    getHelper().showToast(R.string.user_icon_update_failed);
                                }
                            }
                        }.execute();
                    }
                } catch (Exception e) {
                    // Covers failures while opening or decoding the cropped file; network errors
                    // are caught inside doInBackground instead.
                    e.printStackTrace();
                    dismissLoading();
                    getHelper().showToast(R.string.user_icon_update_failed);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // The cropped file is gone, so the upload fails at once.
                dismissLoading();
                getHelper().showToast(R.string.user_icon_update_failed);
            }
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Tells the caller whether anything changed, the same way onBackPressed does.
        setResult(iconChanged ? RESULT_OK : RESULT_CANCELED);
        super.onNavigationIconClick(v);
    }

    @Override
    public void onBackPressed() {
        setResult(iconChanged ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    private void refreshUserInfoView() {
        UserInfo userInfo = UserManager.getInstance().getUser();
        // Glide shows ic_user_def until the bitmap arrives, and dontAnimate sets the bitmap
        // without a transition.
        Glide.with(this)
                .load(userInfo.getUserIcon())
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Runs once per armed reload, because the flag is cleared before
                        // reporting; returning false lets Glide handle the target in its usual
                        // way.
                        if (waitingForIconLoad) {
                            waitingForIconLoad = false;
                            dismissLoading();
                            getHelper().showToast(R.string.user_icon_update_failed);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (waitingForIconLoad) {
                            waitingForIconLoad = false;
                            dismissLoading();
                            getHelper().showToast(R.string.user_icon_update_succeed);
                            // A successful reload marks the screen as changed, so leaving it
                            // returns RESULT_OK.
                            iconChanged = true;
                        }
                        return false;
                    }
                })
                .placeholder(R.drawable.ic_user_def)
                .dontAnimate()
                .into(userIconView);

        LabelLayout nicknameLayout = (LabelLayout) findView(R.id.llNickname);
        ((TextView)nicknameLayout.getDescriptionView()).setText(userInfo.getNickname());

        LabelLayout accountLayout = (LabelLayout) findView(R.id.llAccount);
        ((TextView)accountLayout.getDescriptionView()).setText(userInfo.getUserName());

        // The phone number is shown only in China and only for user type "20", matching where
        // onCreate makes the phone row visible.
        if (RegionHelper.isChina() && userInfo.getUserType().equals("20")) {
            LabelLayout phoneLayout = (LabelLayout) findView(R.id.llPhoneNum);
            String phoneNumStr = userInfo.getMobile();
            // Masks the four characters at indices 3..6 with "****", so "13812345678" shows as
            // "138****5678". Numbers of seven characters or fewer are shown unmasked.
            if (phoneNumStr.length() > 7) {
                phoneNumStr = phoneNumStr.substring(0, 3) + "****" + phoneNumStr.substring(7);
            }
            ((TextView) phoneLayout.getDescriptionView()).setText(phoneNumStr);
        }
    }

    /**
     * Only errCode 20000 counts as a successful refresh; any other code and onError both close the
     * loading indicator and show the failure toast.
     */
    private void refreshUserInfo() {
        UserManager.getInstance().refreshUserInfo(new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int errCode, Boolean result) {
                if (errCode == 20000) {
                    // Glide loads the new icon asynchronously; the listener in
                    // refreshUserInfoView reports the result once loading completes.
                    waitingForIconLoad = true;
                    refreshUserInfoView();
                } else {
                    dismissLoading();
                    getHelper().showToast(R.string.user_icon_update_failed);
                    AntsLog.d(TAG, "refresh user info error:" + errCode);
                }
            }

            @Override
            public void onError(int errCode, Bundle extra) {
                dismissLoading();
                getHelper().showToast(R.string.user_icon_update_failed);
                AntsLog.d(TAG, "refresh user info error:" + errCode);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = UserManager.getInstance().getUser();
        if (userInfo.getUserType().equals("20") && RegionHelper.isChina()) {
            LabelLayout emailLayout = (LabelLayout) findView(R.id.llEmailBind);
            emailLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(userInfo.getEmail())) {
                String emailStr = userInfo.getEmail();
                String[] split = emailStr.split("@");
                String que = split[0];
                // keep at most the first three characters of the local part
                que = que.substring(0, Math.min(3, que.length())) + "***";
                emailStr = que + "@" + split[1];
                ((TextView) emailLayout.getDescriptionView()).setText(emailStr);
            }
        }
    }
}
