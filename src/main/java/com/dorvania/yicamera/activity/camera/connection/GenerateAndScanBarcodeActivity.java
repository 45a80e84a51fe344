/*
 * onCreate decides whether a bind key is needed. For a Wi-Fi switch it draws the code at once;
 * otherwise it first asks the server for the key and draws only after a good answer. Any failure,
 * whether from the request or from encoding, swaps in the error image, and a tap on that image
 * repeats the same step. Next passes the key (null for a switch) and the switchWifi flag to
 * ConnectionForBarcodeActivity and closes this screen.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.DensityUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Shows the QR code that the camera scans to join the Wi-Fi chosen in ConfigWifiActivity. A new
 * camera also gets a bind key from the server, which ConnectionForBarcodeActivity then polls to
 * learn when the camera is bound. Switching an existing camera's Wi-Fi (switchWifi) needs no bind
 * key; the code then names that camera (show_did) instead.
 */
public class GenerateAndScanBarcodeActivity extends CameraConnectionRootActivity implements View.OnClickListener {
    private String wifiName;
    private String wifiPassword;
    private boolean switchWifi;
    private String showDid;
    private String bindKey;
    private ImageView barcodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_and_scan_barcode);
        setTitle(R.string.use_barcode_tip_title);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        wifiName = getIntent().getStringExtra("wifiName");
        wifiPassword = getIntent().getStringExtra("wifiPassword");
        switchWifi = getIntent().getBooleanExtra("switchWifi", false);
        showDid = getIntent().getStringExtra("show_did");
        barcodeImage = findView(R.id.ivBarcode);
        findView(R.id.btnNext).setOnClickListener(this);
        findView(R.id.tvBarcodeTips).setOnClickListener(this);
        if (switchWifi) {
            showBarcode();
        } else {
            fetchBindKey();
        }
    }

    private void fetchBindKey() {
        showLoading();
        // The key is requested for the signed-in user's id, and the loading view stays up until
        // one of the two callbacks dismisses it.
        HttpClientFactory.getClient(false).getDeviceToken(UserManager.getInstance().getUser().getUserId(), new CloudCallback<String>() {
            @Override
            public void onSuccess(int code, String key) {
                // Only code 20000 with a non-empty key counts as success; any other answer goes
                // through onError, so both kinds of failure share one path.
                if (code == 20000 && !TextUtils.isEmpty(key)) {
                    dismissLoading();
                    bindKey = key;
                    showBarcode();
                } else {
                    onError(code, null);
                }
            }

            @Override
            public void onError(int code, Bundle extras) {
                dismissLoading();
                StatisticHelper.sendBarcodeBindResult(GenerateAndScanBarcodeActivity.this, StatisticHelper.BarcodeBindEvent.FAIL_GET_BINDKEY);
                showError();
            }
        });
    }

    /**
     * The text is the common Wi-Fi QR form, "WIFI:T:WPA;S:name;P:password;;", with the bind key
     * (B) or the camera's id (D) added; \ ; , : and " in a value are escaped with a backslash.
     */
    static String buildBarcodeText(String wifiName, String wifiPassword, String bindKey, String did) {
        // With no password the type is nopass, but the P field is still written empty; for
        // example, name Home with no key or id gives WIFI:T:nopass;S:Home;P:;;.
        StringBuilder text = new StringBuilder("WIFI:T:").append(TextUtils.isEmpty(wifiPassword) ? "nopass" : "WPA")
                .append(";S:").append(escape(wifiName)).append(";P:").append(escape(wifiPassword)).append(';');
        if (!TextUtils.isEmpty(bindKey)) {
            // With key k and password pw this gives WIFI:T:WPA;S:Home;P:pw;B:k;;.
            text.append("B:").append(escape(bindKey)).append(';');
        }
        if (!TextUtils.isEmpty(did)) {
            text.append("D:").append(escape(did)).append(';');
        }
        // This last semicolon follows the one that ends the previous field, which makes the
        // closing double semicolon.
        return text.append(';').toString();
    }

    private static String escape(String value) {
        // For example, a;b becomes a\;b, and null becomes an empty value, so a missing name or
        // password still leaves its field in place.
        return value == null ? "" : value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    private void showBarcode() {
        // 260 dp converted to pixels, used for the code's width and height and for the bitmap.
        int size = DensityUtil.dpToPx(260);
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        // UTF-8 lets a name or password outside ASCII be encoded as its bytes in that charset.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(buildBarcodeText(wifiName, wifiPassword, bindKey, switchWifi ? showDid : null),
                    BarcodeFormat.QR_CODE, size, size, hints);
            // Pixels are stored row by row: module (x, y) goes to index y * size + x, so with size
            // 780 the pixel (1, 2) is index 1561.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Set modules are opaque black and the rest are opaque white.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            barcodeImage.setImageBitmap(bitmap);
            // Removes the retry listener that showError may have set, so tapping a good code does
            // nothing.
            barcodeImage.setOnClickListener(null);
            // Asks the user to hold the code in front of the camera.
            playSound(R.raw.voice_wait_scan_barcode);
        } catch (WriterException e) {
            StatisticHelper.sendBarcodeBindResult(this, StatisticHelper.BarcodeBindEvent.FAIL_GENCODE);
            showError();
        }
    }

    /** The error image stands in for the code; tapping it tries again. */
    private void showError() {
        getHelper().showMessage(R.string.use_barcode_bindkey_error);
        barcodeImage.setImageResource(R.drawable.qr_code_err);
        // A tap on ivBarcode repeats whichever step fits the mode: drawing the code for a switch,
        // and the key request otherwise.
        barcodeImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBarcode:
                if (switchWifi) {
                    showBarcode();
                } else {
                    fetchBindKey();
                }
                break;
            case R.id.tvBarcodeTips:
                openActivity(BarcodeTipsActivity.class);
                break;
            case R.id.btnNext:
                // For a new camera, Next does nothing while there is no key, whether the request
                // is still running or has failed.
                if (bindKey == null && !switchWifi) {
                    return;
                }
                Intent intent = new Intent(this, ConnectionForBarcodeActivity.class);
                // For a Wi-Fi switch bindKey is never set, so this extra is null.
                intent.putExtra("bindkey", bindKey);
                intent.putExtra("switchWifi", switchWifi);
                startActivity(intent);
                // Closing this screen here means Back from the next screen skips the code.
                finish();
                break;
            default:
                break;
        }
    }
}
