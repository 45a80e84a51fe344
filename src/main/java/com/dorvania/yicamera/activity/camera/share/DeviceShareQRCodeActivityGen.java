/*
 * Asks the platform API for a share link for the camera whose uid came in the launching intent,
 * then encodes the returned URL as a QR code bitmap and shows it, or shows an error image and
 * message. loadQrCode runs at creation and again on each tap of the renew text. Its callback
 * passes code 20000 to showQrCode and every other outcome to showError. The container and both
 * image views start invisible, and showQrCode and showError each leave exactly one of the two
 * images visible.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.DensityUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.syvolin.log.AntsLog;

import java.util.Hashtable;

import org.json.JSONObject;

public class DeviceShareQRCodeActivityGen extends SimpleBarRootActivity {
    /**
     * Most recently rendered code, replaced on each successful load.
     */
    private Bitmap qrBitmap;

    private RelativeLayout qrContainer;

    private ImageView qrImageView;
    private ImageView qrErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView inflate views, so that
        // they pick it up.
        setTheme(R.style.CameraShareTheme);

        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);

        // Keeps the display awake while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(getString(R.string.devshare_title_qrcode_gen));
        setBaseLineVisible(false);

        setContentView(R.layout.activity_device_share_qrcode_gen);
        setToolbarBackgroundResource(R.color.white);

        // Hidden until a result arrives, so nothing shows while loading.
        qrContainer = (RelativeLayout) findViewById(R.id.qrcode_image_bk);
        qrContainer.setVisibility(View.INVISIBLE);

        qrImageView = (ImageView) findViewById(R.id.qrcode_image);
        qrImageView.setVisibility(View.INVISIBLE);

        qrErrorView = (ImageView) findViewById(R.id.qrcode_image_err);
        qrErrorView.setVisibility(View.INVISIBLE);

        loadQrCode();

        TextView renew = (TextView) this.findViewById(R.id.renew_qrcode);
        renew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadQrCode();
            }
        });
    }

    private void loadQrCode() {
        // The loading indicator is dismissed in both callbacks.
        showLoading();

        UserInfo userInfo = UserManager.getInstance().getUser();
        new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret())
                .requestDeviceShareQrCode(userInfo.getUserName(), this.getIntent().getStringExtra("uid"), RegionHelper.resolveLocale(), new ApiResponseHandler() {
                    @Override
                    public void handleJsonResult(int ret, JSONObject json) {
                        // A missing code reads as -1 and takes the generic error path; 41402 shows
                        // the limit-exceeded text instead.
                        int code = json.optInt("code", -1);
                        if (20000 == code) {
                            JSONObject dataObj = json.optJSONObject("data");
                            String qrcodeUrl = dataObj.optString("url");
                            showQrCode(qrcodeUrl);
                        } else if (41402 == code) {
                            showError(getString(R.string.devshare_accept_max_count_exceed));
                        } else {
                            // An empty text makes showError fall back to its default message.
                            showError("");
                        }
                        dismissLoading();
                    }

                    @Override
                    public void handleStringResult(int ret, String content) {
                        dismissLoading();
                        showError("");
                    }
                });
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
    }

    private void showQrCode(String barcode){
        try {
            AntsLog.d("DeviceShareQRCodeActivityGen", "Barcode:"+barcode);
            if (!TextUtils.isEmpty(barcode)) {
                // Side length of both the encoded matrix and the bitmap: 240 dp converted to
                // pixels.
                int size = DensityUtil.dpToPx(240.0F);
                //生成二维码
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
                BitMatrix matrix = writer.encode(barcode, BarcodeFormat.QR_CODE, size, size, hints);
                int m_width = size;
                int m_height = size;

                // Width and height both equal size, so both offsets are 0 and each pixel maps to
                // the same matrix cell.
                int startOffSetX = (size - m_width) / 2;
                int startOffSetY = (size - m_height) / 2;
                int[] pixels = new int[size * size];
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Set cells become opaque black and clear cells opaque white, stored row
                        // by row at index y*size + x.
                        if (matrix.get(x + startOffSetX, y + startOffSetY)) {
                            pixels[y * size + x] = 0xff000000;
                        } else {
                            pixels[y * size + x] = 0xffffffff;
                        }
                    }
                }

                // RGB_565 stores colour without alpha, which is enough for black and white.
                qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                qrBitmap.setPixels(pixels, 0, size, 0, 0, size, size);

                qrContainer.setVisibility(View.VISIBLE);
                qrImageView.setImageBitmap(qrBitmap);
                qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qrImageView.setVisibility(View.VISIBLE);
                qrErrorView.setVisibility(View.INVISIBLE);
            } else {
                showError("");
            }
        } catch (WriterException e) {
            // An encode failure falls back to the generic error view.
            e.printStackTrace();
            showError("");
        }
    }

    private void showError(String errText){
        // Null or empty text selects the default error string.
        if (TextUtils.isEmpty(errText)) {
            errText = getResources().getString(R.string.use_barcode_bindkey_error);
        }

        // The message goes through the helper, and the container stays visible with the error
        // image in place of the code.
        getHelper().showMessage(errText);
        qrContainer.setVisibility(View.VISIBLE);
        qrImageView.setVisibility(View.INVISIBLE);
        qrErrorView.setVisibility(View.VISIBLE);
        qrErrorView.setImageResource(R.drawable.qr_code_err);
    }
}
