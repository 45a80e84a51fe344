/*
 * Scans a QR code either live through ZXingScannerView or from a picture picked in the gallery,
 * and routes the decoded text to one of three flows: joining a user group, accepting a device
 * share link, or a scan-to-login code. A gallery picture is loaded with Glide and decoded off the
 * main thread with up to four ZXing attempts. The result is handed back on the main thread to the
 * same handleResult the live scanner calls. The decodingImage flag and decodeSubscription are
 * shared by the album path and the lifecycle methods, so the camera stays off while a picture
 * decodes and a pending decode is dropped on pause. Unrecognized input shows a dialog whose
 * confirm restarts the camera.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.login.UserScanLoginActivity;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.EmojiUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceShareQRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * Hints passed to the QRCodeReader in decodeBitmap: accept only QR codes, spend extra effort,
     * and read the payload as UTF-8. The static block below fills the map once, and all instances
     * share it.
     */
    public static final Map<DecodeHintType, Object> decodeHints = new EnumMap(DecodeHintType.class);

    static {
        List<BarcodeFormat> formats = new ArrayList();
        formats.add(BarcodeFormat.QR_CODE);
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.valueOf(true));
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    private ZXingScannerView scannerView;
    /**
     * Flash and autofocus settings, restored in onCreate and applied to the camera on each
     * onResume; nothing here changes them after onCreate.
     */
    private boolean flashOn;
    private boolean autoFocusOn;
    /**
     * Indexes into ZXingScannerView.ALL_FORMATS for the live scanner; setupFormats replaces a null
     * or empty list with every index.
     */
    private ArrayList<Integer> selectedFormats;
    private TextView scanningText;
    private TextView enterAlbumButton;
    /**
     * True from the moment a gallery picture is picked until its decode finishes or the activity
     * pauses; while it is set, onResume does not start the camera.
     */
    private boolean decodingImage;
    /**
     * The running gallery decode, kept so onPause can unsubscribe from it.
     */
    private Subscription decodeSubscription;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Reads back the keys written by onSaveInstanceState; on a fresh start flash is off and
        // autofocus is on.
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
        }

        // Keeps the screen awake while the camera preview is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_device_share_qrcode_scan);

        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        // Must run after scannerView is found, because setupFormats only pushes the formats to the
        // view when it is non-null.
        setupFormats();
        scanningText = (TextView) findView(R.id.tvScanning);
        enterAlbumButton = (TextView) findView(R.id.tvEnterAlbum);
        enterAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });
    }


    /**
     * Opens the system picker for any image; the pick comes back in onActivityResult under request
     * code 8002.
     */
    private void openAlbum() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.GET_CONTENT");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.qrcode_scan_select_picture)), 8002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with a non-null Uri starts a decode; after a cancel, onResume
        // starts the camera as usual.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8002:
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        scanningText.setVisibility(View.VISIBLE);
                        enterAlbumButton.setEnabled(false);
                        // Android calls onActivityResult before onResume, so setting the flag here
                        // keeps onResume from restarting the camera while the picture is decoded;
                        // the visible label and disabled album button show that work is in
                        // progress.
                        decodingImage = true;
                        scannerView.stopCamera();
                        decodeImage(uri);
                    }
            }
        }
    }

    /**
     * Loads the picture first as a bitmap and then as a cached file, and decodes it on a new
     * thread; a load failure and a finished decode both end in handleDecodeResult.
     */
    private void decodeImage(final Uri uri) {
        Glide.with(getApplicationContext())
                .load(uri)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        AntsLog.d("DeviceShareQRCodeScanActivity", " onLoadFailed: " + (e == null ? "" : e.getMessage()));
                        // A picture that cannot be loaded passes isError true, which shows the
                        // invalid-image message rather than the recognize-failed one.
                        handleDecodeResult(null, true);
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The file is fetched too because the later attempts reload a sampled copy
                        // from its path instead of reusing the full bitmap.
                        Glide.with(getApplicationContext()).load(uri).downloadOnly(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(final File file, GlideAnimation<? super File> fileAnimation) {
                                // The decode work runs on a new thread and its single emitted
                                // value is delivered on the main thread, where the views may be
                                // touched.
                                decodeSubscription = Observable.create(new Observable.OnSubscribe<Result>() {
                                    @Override
                                    public void call(Subscriber<? super Result> subscriber) {
                                        // Attempts run in a fixed order and stop at the first
                                        // non-null result: full bitmap with HybridBinarizer, full
                                        // bitmap with GlobalHistogramBinarizer, then the sampled
                                        // bitmap with the same two. If all four fail, null is
                                        // emitted so the subscriber still reports a recognize
                                        // failure.
                                        Bitmap source = bitmap;
                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", "original", "HybridBinarizer"));
                                        Result result = decodeBitmap(source, false);
                                        if (result != null) {
                                            subscriber.onNext(result);
                                            return;
                                        }
                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", "original", "GlobalHistogramBinarizer"));
                                        result = decodeBitmap(source, true);
                                        if (result != null) {
                                            subscriber.onNext(result);
                                            return;
                                        }
                                        // Reloads the image through BitmapUtil.decodeSampledFile,
                                        // giving both binarizers a second image to work on.
                                        source = BitmapUtil.decodeSampledFile(file.getAbsolutePath());
                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", "scaled", "HybridBinarizer"));
                                        result = decodeBitmap(source, false);
                                        if (result != null) {
                                            subscriber.onNext(result);
                                            return;
                                        }
                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", "scaled", "GlobalHistogramBinarizer"));
                                        result = decodeBitmap(source, true);
                                        if (result != null) {
                                            subscriber.onNext(result);
                                        } else {
                                            subscriber.onNext(null);
                                        }
                                    }
                                }).observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.newThread())
                                        .subscribe(new Action1<Result>() {
                                            @Override
                                            public void call(Result decodeResult) {
                                                handleDecodeResult(decodeResult, false);
                                            }
                                        });
                            }
                        });
                    }
                });
    }

    /**
     * Ends an album decode by hiding the label, re-enabling the album button and clearing
     * decodingImage, then sends a found code to handleResult or shows a failure dialog whose
     * confirm restarts the camera.
     */
    private void handleDecodeResult(Result decodeResult, boolean isError) {
        scanningText.setVisibility(View.GONE);
        enterAlbumButton.setEnabled(true);
        decodingImage = false;
        if (decodeResult == null) {
            if (isError) {
                getHelper().showMessageDialog(R.string.qrcode_scan_invalid_image, dialogListener);
            } else {
                getHelper().showMessageDialog(R.string.qrcode_scan_recognize_failed, dialogListener);
            }
        } else {
            handleResult(decodeResult);
        }
    }

    /**
     * Converts the bitmap to ZXing's luminance source and runs one QR decode with decodeHints. The
     * pixel buffer holds w*h ints, so a 1000x800 picture needs 800,000 ints, about 3.2 MB. Any
     * exception from the reader, such as no code being found, becomes null so the caller can try
     * its next attempt.
     */
    private Result decodeBitmap(Bitmap bitmap, boolean useGlobalHistogram) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] rawData = new int[w * h];
        bitmap.getPixels(rawData, 0, w, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, rawData);
        // HybridBinarizer extends GlobalHistogramBinarizer in ZXing, so one variable can hold
        // either choice.
        GlobalHistogramBinarizer binarizer = useGlobalHistogram ? new GlobalHistogramBinarizer(source) : new HybridBinarizer(source);
        BinaryBitmap image = new BinaryBitmap(binarizer);

        QRCodeReader multiFormatReader = new QRCodeReader();
        Result decodeResult;
        try {
            decodeResult = multiFormatReader.decode(image, decodeHints);
        } catch (Exception e) {
            decodeResult = null;
            e.printStackTrace();
        }
        return decodeResult;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while a gallery picture is decoding, so the camera stays stopped during that
        // work.
        if (!decodingImage) {
            scannerView.setResultHandler(this);

            scannerView.startCamera();
            scannerView.setFlash(flashOn);
            scannerView.setAutoFocus(autoFocusOn);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = rawResult.getText();
        AntsLog.d("DeviceShareQRCodeScanActivity", "scan url=" + result);
        if (result.contains("YiHomeGroupEntryApplication")) {//添加群聊成员
            // Needs at least three ampersand-separated fields, with the account second and the
            // group id third; for example marker&acct&g7 gives account acct and group g7. Fewer
            // fields fall back to showing the raw text.
            String[] splits = result.split("&");
            if (splits.length < 3) {
                getHelper().showTextDialog(result, R.string.ok, dialogListener);
                return;
            }
            String account = splits[1];
            String groupId = splits[2];
            showJoinGroupDialog(groupId, account);
        } else if (result.startsWith("http://") || result.startsWith("https://")) {//分享设备
            handleShareUrl(result);
        } else if (result.contains("&")) {//扫描登录
            handleShareCode(result);
        } else {
            getHelper().showTextDialog(result, R.string.ok, dialogListener);
        }
    }

    /**
     * Accepts the link only when it carries a share_token query parameter and parsing did not
     * throw. The expected host comes from the app's current region, so a link with a non-empty
     * host that differs from it opens the not-in-same-region screen instead of the accept screen.
     */
    private void handleShareUrl(String url) {
        boolean isValid = false;
        boolean parsed = true;
        Uri shareUrl = null;
        Uri shareRegionUri = null;
        try {
            shareUrl = Uri.parse(url);
            if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
                // Europe and Israel share one host, and any region not listed here uses the main
                // host.
                shareRegionUri = Uri.parse("https://europe.service.example");
            } else if (RegionHelper.isUsa()) {
                shareRegionUri = Uri.parse("https://america.service.example");
            } else if (RegionHelper.isTaiwan() || RegionHelper.isKorea() || RegionHelper.isSoutheastAsia() || RegionHelper.isJapan()) {
                shareRegionUri = Uri.parse("https://asia.service.example");
            } else {
                shareRegionUri = Uri.parse("https://main.service.example/");
            }
            // The share host follows the setting that points the app's hosts at another server.
            shareRegionUri = Uri.parse(BaseApiClient.host(shareRegionUri.toString()));
        } catch (NullPointerException e) {
            e.printStackTrace();
            parsed = false;
        }
        if (shareUrl.getQueryParameter("share_token") != null) {
            isValid = parsed;
        }
        if (isValid && !TextUtils.isEmpty(shareUrl.getHost()) && !shareUrl.getHost().equals(shareRegionUri.getHost())) {
            Intent intent = new Intent();
            intent.putExtra("deviceShareMessage", getResources().getString(R.string.devshare_accept_not_in_same_region));
            intent.setClass(this, DeviceShareQRCodeInvalidActivity.class);
            startActivity(intent);
            finish();
        } else if (isValid) {
            // Passes the token and the owner's nickname from the link's query to the result
            // screen, marks the share as coming from a QR code, and closes the scanner.
            Intent intent = new Intent();
            Uri shareUri = Uri.parse(url);
            String token = shareUri.getQueryParameter("share_token");
            String ownerName = shareUri.getQueryParameter("nickname");
            intent.setClass(this, DeviceShareResultActivity.class);
            intent.putExtra("DEVICE_SHARE_TOKEN", token);
            intent.putExtra("DEVICE_SHARE_OWNER_NAME", ownerName);
            intent.putExtra("DEVICE_SHARE_WAY", "DEVICE_SHARE_WAY_QRCODE");
            startActivity(intent);
            finish();
        } else {
            // A link without a share token is shown as plain text.
            getHelper().showTextDialog(url, R.string.ok, dialogListener);
        }
    }

    //格式: 1&<32位码, 前两位为区域>
    private void handleShareCode(String data) {
        // Valid only when the first field is exactly 1 and the second is exactly 32 characters;
        // for example 1& followed by a 32-character code passes, while a first field of 2 or a
        // 31-character code shows the scan-error dialog.
        String[] splits = null;
        boolean isValid = false;
        if (data.contains("&")) {
            splits = data.split("&");
            if (splits[0].equals("1") && splits[1].length() == 32) {
                isValid = true;
            }
        }
        if (isValid) {
            checkRegionAndOpen(splits[1]);
        } else {
            getHelper().showMessageDialog(R.string.devshare_qrcode_scan_error, dialogListener);
        }
    }

    /**
     * Hands the 32-character code to the scan-login screen and closes the scanner so Back does not
     * return here.
     */
    private void openUserScanLogin(String code) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", code);
        intent.setClass(this, UserScanLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The first two characters of the code name its region, which is compared with a code derived
     * from the current region: CN, US, EU for both Europe and Israel, and SG for every other
     * region. For example, a code starting with EU opens the login on a European install and shows
     * the mismatch dialog on a US one. A code of any other length does nothing.
     */
    private void checkRegionAndOpen(String data) {
        if (data.length() == 32) {
            String region = data.substring(0, 2);
            String currentRegion = null;
            if (RegionHelper.isChina()) {
                currentRegion = "CN";
            } else if (RegionHelper.isUsa()) {
                currentRegion = "US";
            } else if (RegionHelper.isIsrael() || RegionHelper.isEu()) {
                currentRegion = "EU";
            } else {
                currentRegion = "SG";
            }
            AntsLog.d("DeviceShareQRCodeScanActivity", "currentRegion=" + currentRegion + ":region=" + region);
            if (region.equals(currentRegion)) {
                openUserScanLogin(data);
            } else {
                showRegionMismatchDialog(region);
            }
        }
    }

    /**
     * A China install shows one fixed message; other installs insert the code's region name into a
     * formatted message. Confirming the dialog restarts the camera through dialogListener.
     */
    private void showRegionMismatchDialog(String region) {
        String[] countryNames = getResources().getStringArray(R.array.login_country_name);
        // The code's region fills both placeholders of the message; in login_country_name, CN is
        // entry 0, US 1 and EU 5, and SG, which stands for every other region, Southeast Asia (6).
        String codeRegion = countryNames[region.equals("CN") ? 0 : region.equals("US") ? 1 : region.equals("EU") ? 5 : 6];
        String message = RegionHelper.isChina() ? getString(R.string.devshare_qrcode_scan_match_region_error_cn) : String.format(getString(R.string.devshare_qrcode_scan_match_region_error), codeRegion, codeRegion);
        getHelper().showConfirmDialog((String)null, message, 0, getString(R.string.ok),false, dialogListener);
    }

    /**
     * Shared callback of the failure and info dialogs: confirming restarts the camera so the user
     * can scan again, while cancelling leaves it stopped.
     */
    private SimpleDialogCallback dialogListener = new SimpleDialogCallback() {
        @Override
        public void onCancel(SimpleDialogFragment fragment) {
        }

        @Override
        public void onConfirm(SimpleDialogFragment fragment) {
            scannerView.startCamera();
        }
    };

    /**
     * Builds the live scanner's format list from selectedFormats. A null or empty list is replaced
     * by every index of ALL_FORMATS, so by default every format the view supports is scanned, and
     * the filled list is then kept for onSaveInstanceState. Each stored index must fall within
     * ALL_FORMATS.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (int index : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing stops delivery of a pending decode result, and the decoding state is
        // cleared so the camera restarts when the activity resumes.
        scannerView.stopCamera();
        if (decodeSubscription != null) {
            decodeSubscription.unsubscribe();
            decodeSubscription = null;
        }
        // Restores the idle views so a returning user sees the album button enabled and no
        // scanning label.
        if (decodingImage) {
            scanningText.setVisibility(View.GONE);
            enterAlbumButton.setEnabled(true);
            decodingImage = false;
        }
    }

    /**
     * Asks for an application message before joining the scanned group, with the account from the
     * code shown in the title. Cancelling closes the scanner. Confirming sends the request with
     * the current user's name and nickname, and both outcomes go to handleJoinGroupError.
     */
    private void showJoinGroupDialog(String groupId, String account) {
        View view = getLayoutInflater().inflate(R.layout.dialog_create_group, null);
        EditText inputText = (EditText) view.findViewById(R.id.inputText);
        inputText.setHint(R.string.user_own_groups_apply_hint);
        TextView titleTV = (TextView) view.findViewById(R.id.mTitle);
        titleTV.setText(String.format(getString(R.string.user_own_groups_join_dialog), account));
        getHelper().showViewDialog(view, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
                finish();
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                String content = inputText.getText().toString().trim();
                // Text with emoji shows a toast and returns before dismiss, so the dialog stays
                // open for another try.
                if (EmojiUtil.containsEmoji(content)) {
                    getHelper().showToast(R.string.user_own_groups_member_emoji);
                    return;
                }
                fragment.dismiss();
                UserInfo user = UserManager.getInstance().getUser();
                UserGroupManager.getInstance().addGroupMember(
                        "" + groupId,
                        user.getUserName(),
                        user.getNickname(),
                        content,
                        new CloudCallback<GroupMembersInfo>() {
                            @Override
                            public void onSuccess(int i, GroupMembersInfo groupMembersInfo) {
                                // Success reuses code 52303, which shows the already-a-member text
                                // and closes the scanner.
                                handleJoinGroupError(52303);
                            }

                            @Override
                            public void onError(int errorCode, Bundle eventResult) {
                                handleJoinGroupError(errorCode);
                            }
                        }
                );
            }
        });
    }

    /**
     * Maps a code to a toast: 52302 to group-not-exist, 52301 and 52304 to member-not-exists,
     * 52303 to already-a-member, and any other code to request-failed, with finish after each
     * toast. 52309 instead shows a limit dialog and finishes only when that dialog is confirmed.
     */
    private void handleJoinGroupError(int errCode){
        int resId = R.string.request_failed;
        if (errCode == 52302) {
            resId = R.string.user_own_groups_not_exist;
        } else if (errCode == 52304
                || errCode == 52301) {
            resId = R.string.user_own_groups_member_not_exists;
        } else if (errCode == 52303) {
            resId = R.string.user_own_groups_group_member_already;
        }
        if (errCode == 52309) {
            getHelper().showMessageDialog(R.string.user_own_groups_member_exceed_limit,new SimpleDialogCallback(){
                @Override
                public void onCancel(SimpleDialogFragment fragment) {

                }

                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    finish();
                }
            });
        } else {
            getHelper().showToast(resId);
            finish();
        }
    }
}
