/*
 * Shows a QR code that encodes a group's name and id, and lets the user share a join link for that
 * group to WeChat as a webpage. onCreate sets up the window and the share manager, then initQrCode
 * reads the group extras, hides the QR views and calls generateQrCode, which draws the code with
 * ZXing into a bitmap or falls back to showQrError. A share click builds the content and hands a
 * listener to shareToWechat. The listener's callbacks post message codes 100, 200 or 300 to
 * ShareResultHandler, which clears the loading state and shows a toast. The bitmap is kept in a
 * field so onDestroy can recycle it.
 */
package com.dorvania.yicamera.activity.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.ShareManager;
import com.dorvania.yicamera.util.DensityUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvolin.log.AntsLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;

public class UserGroupJoinQRCodeActivity extends SimpleBarRootActivity {
    /**
     * Holds the drawn QR image so onDestroy can recycle it; stays null when the extras are missing
     * or encoding fails.
     */
    private Bitmap qrCodeBitmap;

    private RelativeLayout qrBkLayout;
    private ImageView qrImageView;
    private ImageView qrErrImageView;

    private String groupId;
    private String groupName;
    /**
     * Created at field initialisation with the default constructor, so it binds to the looper of
     * the thread that builds the activity, and it holds the activity only weakly.
     */
    private ShareResultHandler handler = new ShareResultHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(R.style.CameraShareTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(getString(R.string.user_own_groups_join_title));
        setContentView(R.layout.activity_device_share_qrcode_gen);

        // The share manager is initialised here, before the share button gets its listener in
        // initQrCode.
        ShareManager.getInstance().init(this);

        setToolbarColor(getResources().getColor(R.color.windowBackground));

        initQrCode();
    }

    private void initQrCode() {
        groupId = getIntent().getStringExtra("USER_GROUP_GROUPID");
        groupName = getIntent().getStringExtra("USER_GROUP_NAME");
        // If either extra is missing or empty, this returns before any view is looked up or the
        // share button is wired, so the QR fields stay null and no code is drawn.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)) {
            return;
        }

        // The payload is a fixed prefix, the group name and the group id joined by '&'; for
        // example, name "Home" and id "42" give the prefix followed by "&Home&42".
        String barcode = "YiHomeGroupEntryApplication&" + groupName + "&" + groupId;
        qrBkLayout = (RelativeLayout) findViewById(R.id.qrcode_image_bk);
        // All three QR views start invisible; generateQrCode or showQrError then reveals the
        // matching pair.
        qrBkLayout.setVisibility(View.INVISIBLE);
        qrImageView = (ImageView) findViewById(R.id.qrcode_image);
        qrImageView.setVisibility(View.INVISIBLE);
        qrErrImageView = (ImageView) findViewById(R.id.qrcode_image_err);
        qrErrImageView.setVisibility(View.INVISIBLE);
        TextView qrcodeReNew = (TextView) findViewById(R.id.renew_qrcode);
        qrcodeReNew.setVisibility(View.GONE);

        Button btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setOnClickListener(this);

        generateQrCode(barcode);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnShare:
                // The loading state started here is cleared only by the handler, when one of the
                // listener's callbacks arrives.
                showLoading();
                // groupId and groupName are appended to the link's query as they are, with no URL
                // encoding.
                String shareUrl = "http://www.vendor.example/mobile/groupqrcode/groupqr.html?groupId=" + groupId + "&groupName=" + groupName;
                ShareManager.ShareContent content = new ShareManager.ShareContent();
                content.setTitle(getString(R.string.user_own_groups_qr_weix_share_title));
                content.setText(getString(R.string.user_own_groups_qr_weix_share_des));
                content.setUrl(shareUrl);
                Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
                content.setImage(icon);
                // Each callback becomes a message code: 100 for complete, 200 for error with the
                // throwable in obj, and 300 for cancel. The handler turns these codes into UI
                // updates.
                shareToWechat(content, new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        Message uiMessage = handler.obtainMessage();
                        uiMessage.what = 100;
                        handler.sendMessage(uiMessage);
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        AntsLog.w("UserGroupJoinQRCodeActivity", " 分享失败："+throwable.getMessage() + throwable.toString());
                        Message uiMessage = handler.obtainMessage();
                        uiMessage.what = 200;
                        uiMessage.obj = throwable;
                        handler.sendMessage(uiMessage);
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        Message uiMessage = handler.obtainMessage();
                        uiMessage.what = 300;
                        handler.sendMessage(uiMessage);
                    }
                });
                break;
        }
    }

    /**
     * A static nested class with a weak reference, so queued messages don't keep a finished
     * activity reachable; messages that arrive after the activity is gone are dropped by the null
     * check.
     */
    private static class ShareResultHandler extends Handler {

        private final WeakReference<UserGroupJoinQRCodeActivity> activityRef;

        public ShareResultHandler(UserGroupJoinQRCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserGroupJoinQRCodeActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        // 成功
                        activity.dismissLoading();
                        activity.getHelper().showToast(R.string.share_success);
                        break;
                    case 200:
                        // 失败
                        activity.dismissLoading();
                        // Only these two exception types get a toast, and both show the same
                        // string; any other error just clears the loading state.
                        if (msg.obj instanceof WechatClientNotExistException) {
                            // 微信客户端没有安装
                            activity.getHelper().showToast(R.string.user_own_groups_qr_weix_not_exist);
                        } else if (msg.obj instanceof WechatTimelineNotSupportedException) {
                            // 微信版本过低
                            activity.getHelper().showToast(R.string.user_own_groups_qr_weix_not_exist);
                        }
                        break;
                    case 300:
                        // 取消
                        activity.dismissLoading();
                        activity.getHelper().showToast(R.string.share_cancel);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles only a bitmap that exists and is not already recycled, then drops the
        // reference.
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            qrCodeBitmap.recycle();
            qrCodeBitmap = null;
        }
    }

    /**
     * Encodes the payload as a square QR matrix with a UTF-8 character set, copies it pixel by
     * pixel into an RGB_565 bitmap and shows it. An empty payload or a WriterException leads to
     * the error view instead.
     */
    private void generateQrCode(String barcode) {
        try {
            AntsLog.d("UserGroupJoinQRCodeActivity", "Barcode:" + barcode);
            if (TextUtils.isEmpty(barcode)) {
                showQrError("");
            } else {
                //这里为二维码颜色
                int codeColor = Color.BLACK;
                // This one size, 240dp in pixels, is used for both matrix dimensions and for the
                // bitmap.
                int codeSizePx = DensityUtil.dp2px(240.0F);
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                String encoding = "utf-8";
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
                BitMatrix matrix = new QRCodeWriter().encode(barcode, BarcodeFormat.QR_CODE, codeSizePx, codeSizePx, hints);
                int width = codeSizePx;
                int heigth = codeSizePx;
                // Because width and heigth both equal codeSizePx, startX and startY are always 0,
                // so the loop reads the matrix from its origin.
                int startX = (codeSizePx - width) / 2;
                int startY = (codeSizePx - heigth) / 2;
                // The array is row-major, so pixel (i, j) sits at j * width + i; with a width of
                // 600, i = 5 and j = 2 land at index 1205.
                int pixels[] = new int[width * heigth];
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < heigth; j++) {
                        // A set matrix cell is a dark module and is coloured codeColor; every
                        // other pixel is opaque white.
                        if (matrix.get(i + startX, j + startY)) {
                            pixels[j * width + i] = codeColor;//设置二维码颜色
                        } else {
                            pixels[j * width + i] = 0xffffffff;//设置背景颜色
                        }
                    }
                }
                // RGB_565 has no alpha channel, which is enough here because every pixel is opaque
                // black or white.
                qrCodeBitmap = Bitmap.createBitmap(codeSizePx, codeSizePx, Bitmap.Config.RGB_565);
                qrCodeBitmap.setPixels(pixels, 0, codeSizePx, 0, 0, codeSizePx,
                        codeSizePx);
                // On success the background and the image are shown and the error image is hidden.
                qrBkLayout.setVisibility(View.VISIBLE);
                qrImageView.setImageBitmap(qrCodeBitmap);
                qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qrImageView.setVisibility(View.VISIBLE);

                qrErrImageView.setVisibility(View.INVISIBLE);

            }
        } catch (WriterException e) {
            e.printStackTrace();
            // On an encoding failure it falls back to the error view with the default message.
            showQrError("");
        }
    }

    /**
     * An empty message is replaced by the default string resource; both callers pass "", so the
     * default is always the one shown. The QR image is then swapped for the error drawable.
     */
    private void showQrError(String error) {
        if (TextUtils.isEmpty(error)) {
            error = getResources().getString(R.string.use_barcode_bindkey_error);
        }
        getHelper().showMessage(error);
        qrBkLayout.setVisibility(View.VISIBLE);
        qrImageView.setVisibility(View.INVISIBLE);
        qrErrImageView.setVisibility(View.VISIBLE);
        qrErrImageView.setImageResource(R.drawable.qr_code_err);
    }

    private void shareToWechat(ShareManager.ShareContent shareContent, PlatformActionListener listener) {
        // The content is shared as a webpage built from its title, text, URL and bitmap; the image
        // URL is copied as well, although onClick never sets one.
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(shareContent.getTitle());
        sp.setText(shareContent.getText());
        sp.setImageUrl(shareContent.getImageUrl());
        sp.setUrl(shareContent.getUrl());
        sp.setImageData(shareContent.getImage());
        // The ShareSDK platform is looked up by Wechat.NAME, and the listener is registered on it
        // after share has been called.
        Platform w = ShareSDK.getPlatform(Wechat.NAME);
        w.share(sp);
        w.setPlatformActionListener(listener);
    }
}
