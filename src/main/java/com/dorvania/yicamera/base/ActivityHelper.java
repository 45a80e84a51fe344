/*
 * Gives a BaseActivity one place for its toasts, SimpleDialogFragment dialogs, preference reads
 * and writes, connectivity and storage checks, device ability tests, window dimming and audio
 * focus. The many public overloads are thin aliases that funnel into a few private builders.
 * Toasts go through showToast, one-button dialogs through showOne and two-button dialogs through
 * showTwo, and both of those reach show. show builds the fragment and shows it through the
 * activity's support FragmentManager. The only state held here is the activity passed in.
 * Preferences go to the PreferenceHelper singleton, so any other holder of it sees values written
 * here.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;

/**
 * The helpers a screen and its fragments share: toasts, SimpleDialogFragment dialogs,
 * preferences, network state, window dimming and audio focus. Screens reach it under several
 * names (getHelper, getDialogHelper, getToastHelper, ...); all are this one object.
 * <p>
 * Dialogs: a message with one button text ("message, button, callback") and the alert, message,
 * notice, prompt, error and text dialogs have one button; confirm, button, choice and plain
 * dialogs have two (cancel and OK unless texts are given). A button text of 0 keeps the default.
 * A button tap dismisses the dialog before the callback, except in the custom-view dialogs whose
 * flag says otherwise (their callbacks dismiss once the input is valid).
 */
public class ActivityHelper {
    /**
     * The screen that every toast, dialog, system service and resource lookup goes through. It is
     * fixed at construction, so a helper only ever serves the activity it was made for.
     */
    private final BaseActivity activity;

    public ActivityHelper(BaseActivity activity) {
        this.activity = activity;
    }

    // ---- toasts

    public void showToast(int resId) {
        // Resolves the resource first, so both overloads end in the same short toast. A resId of 0
        // or an unknown id makes getString throw Resources.NotFoundException instead of showing an
        // empty toast.
        showToast(activity.getString(resId));
    }

    public void showToast(CharSequence text) {
        // Every text toast is LENGTH_SHORT; only showLongToast uses LENGTH_LONG. Each call builds
        // a new Toast.
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        // Passes the resource id straight to Toast.makeText, which resolves it itself, instead of
        // going through showToast(CharSequence).
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * This alias and the message, toast, error and tip aliases below all give the same short
     * toast. None changes the duration or look, so an error toast appears like any other.
     */
    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showMessage(String text) {
        showToast(text);
    }

    public void showMessageResource(int resId) {
        showToast(resId);
    }

    public void showMessageText(String text) {
        showToast(text);
    }

    public void showToastRes(int resId) {
        showToast(resId);
    }

    public void showToastText(String text) {
        showToast(text);
    }

    public void showToastMessage(String text) {
        showToast(text);
    }

    public void showToastError(int resId) {
        showToast(resId);
    }

    public void showErrorToast(int resId) {
        showToast(resId);
    }

    public void showError(int resId) {
        showToast(resId);
    }

    public void showErrorMessage(int resId) {
        showToast(resId);
    }

    public void showTip(int resId) {
        showToast(resId);
    }

    // ---- dialogs

    private String text(int resId) {
        // 0 maps to null, which show passes on so that SimpleDialogFragment keeps its default
        // text. For example, showAlert(msg, 0, cb) gets the default button. Any other id goes
        // through getString and throws if the resource does not exist.
        return resId == 0 ? null : activity.getString(resId);
    }

    /**
     * Shows a SimpleDialogFragment; nothing is shown once the screen is finishing or has saved its
     * state. A null button text keeps the dialog's default.
     */
    private SimpleDialogFragment show(String title, CharSequence message, String left, String right, boolean single,
                                      boolean cancelable, SimpleDialogCallback callback) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // This check runs before anything is built, because showing a fragment after the state is
        // saved can fail with IllegalStateException, and a finishing screen would never display
        // it. The call does nothing and returns null.
        if (activity.isFinishing() || fm.isStateSaved()) {
            return null;
        }
        // The callback is given at creation, and every setter chains on that same fragment before
        // it is shown. The single flag becomes compact mode, which is how a one-button dialog
        // differs from a two-button one.
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(callback)
                .setTitle(title)
                .setMessage(message)
                .setLeftText(left)
                .setRightText(right)
                .setCompactMode(single)
                .setCancelableFlag(cancelable);
        dialog.showDialog(fm);
        // Returned so a caller can adjust the dialog after it is shown, as showDialogWithOneButton
        // does with gravity. Null means nothing was shown.
        return dialog;
    }

    private void showOne(CharSequence message, String button, boolean cancelable, SimpleDialogCallback callback) {
        // A one-button dialog has no title, puts its only button in the right slot and leaves the
        // left text null.
        show(null, message, null, button, true, cancelable, callback);
    }

    private void showTwo(CharSequence message, String left, String right, boolean cancelable, SimpleDialogCallback callback) {
        // Two-button dialogs shown through here have no title; the variants that take a title call
        // show directly.
        show(null, message, left, right, false, cancelable, callback);
    }

    /** A custom view in place of the message, with the two standard buttons. */
    private void showView(View view, boolean dismissOnClick, SimpleDialogCallback callback) {
        // Uses the same finishing and state-saved guard as show, but returns nothing, so callers
        // cannot tell whether the dialog appeared.
        FragmentManager fm = activity.getSupportFragmentManager();
        if (activity.isFinishing() || fm.isStateSaved()) {
            return;
        }
        // No title, message or button texts are set here, so the fragment's defaults surround the
        // custom view.
        SimpleDialogFragment.newInstance(callback).setCustomContent(view).setDismissOnClick(dismissOnClick).showDialog(fm);
    }

    // one button

    public void showAlert(int message) {
        // There is no callback, so a tap on the default button only dismisses the dialog.
        showOne(text(message), null, true, null);
    }

    public void showAlert(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showAlert(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    public void showAlertDialog(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showAlertDialog(int message, boolean cancelable, SimpleDialogCallback callback) {
        // The only difference from the overload above is the cancelable value, which showOne
        // passes through unchanged.
        showOne(text(message), null, cancelable, callback);
    }

    public void showAlertDialog(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    /** Title (may be null), message, button, cancelable. */
    public void showAlertDialog(String title, int message, int button, boolean cancelable, SimpleDialogCallback callback) {
        // Calls show directly because showOne has no title parameter; a null title leaves the
        // dialog untitled.
        show(title, text(message), null, text(button), true, cancelable, callback);
    }

    public void showMessage(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showMessage(String message, int button, SimpleDialogCallback callback) {
        // Takes a message that is already built text, while the button text still comes from a
        // resource id.
        showOne(message, text(button), true, callback);
    }

    public void showMessageDialog(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showMessageDialog(int message, boolean cancelable, SimpleDialogCallback callback) {
        showOne(text(message), null, cancelable, callback);
    }

    public void showMessageDialog(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    public void showMessageDialog(String message, int button, SimpleDialogCallback callback) {
        showOne(message, text(button), true, callback);
    }

    public void showMessageDialog(int message, int button, boolean cancelable, SimpleDialogCallback callback) {
        showOne(text(message), text(button), cancelable, callback);
    }

    public void showMessageDialog(String message, int button, boolean cancelable, SimpleDialogCallback callback) {
        showOne(message, text(button), cancelable, callback);
    }

    public void showNoticeDialog(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showErrorDialog(int message, SimpleDialogCallback callback) {
        showOne(text(message), null, true, callback);
    }

    public void showPromptDialog(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    public void showSingleButtonDialog(int message, int button, boolean cancelable, SimpleDialogCallback callback) {
        showOne(text(message), text(button), cancelable, callback);
    }

    public void showTextDialog(String message, int button, SimpleDialogCallback callback) {
        showOne(message, text(button), true, callback);
    }

    public void showDialog(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    public void showDialog(String message, int button, SimpleDialogCallback callback) {
        showOne(message, text(button), true, callback);
    }

    public void showConfirmDialog(int message, int button, SimpleDialogCallback callback) {
        showOne(text(message), text(button), true, callback);
    }

    public void showConfirmDialog(int message, int button, boolean cancelable, SimpleDialogCallback callback) {
        showOne(text(message), text(button), cancelable, callback);
    }

    /** Title (may be null), message, content gravity (see SimpleDialogFragment), button, cancelable. */
    public void showDialogWithOneButton(String title, String message, int gravity, String button, boolean cancelable,
                                        SimpleDialogCallback callback) {
        // The button text here is a ready string, unlike in the int overloads, so null (not 0)
        // keeps the default.
        SimpleDialogFragment dialog = show(title, message, null, button, true, cancelable, callback);
        // Skipped when show returned null, which happens when the screen was finishing or had
        // already saved its state.
        if (dialog != null) {
            dialog.setContentGravity(gravity);
        }
    }

    public void showDialog(String title, String message, int gravity, String button, boolean cancelable, SimpleDialogCallback callback) {
        showDialogWithOneButton(title, message, gravity, button, cancelable, callback);
    }

    public void showConfirmDialog(String title, String message, int gravity, String button, boolean cancelable,
                                  SimpleDialogCallback callback) {
        showDialogWithOneButton(title, message, gravity, button, cancelable, callback);
    }

    // two buttons

    public void showConfirm(int message, SimpleDialogCallback callback) {
        // Both button texts are null, so the dialog shows its two default buttons and is
        // cancelable.
        showTwo(text(message), null, null, true, callback);
    }

    public void showConfirmDialog(int message, SimpleDialogCallback callback) {
        showTwo(text(message), null, null, true, callback);
    }

    public void showConfirmDialog(String message, SimpleDialogCallback callback) {
        showTwo(message, null, null, true, callback);
    }

    public void showConfirmDialog(int message, int left, int right, SimpleDialogCallback callback) {
        // Left and right are resolved separately, so 0 for one side keeps only that button's
        // default. For example, a left of 0 with a real id on the right gives a default left
        // button and a custom right one.
        showTwo(text(message), text(left), text(right), true, callback);
    }

    public void showConfirmDialog(String message, int left, int right, SimpleDialogCallback callback) {
        showTwo(message, text(left), text(right), true, callback);
    }

    public void showConfirmDialog(String message, String left, String right, SimpleDialogCallback callback) {
        showTwo(message, left, right, true, callback);
    }

    public void showConfirmDialog(int message, int left, int right, boolean cancelable, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), cancelable, callback);
    }

    public void showConfirmDialog(String message, int left, int right, boolean cancelable, SimpleDialogCallback callback) {
        showTwo(message, text(left), text(right), cancelable, callback);
    }

    public void showConfirmDialogCancelable(int message, int left, int right, boolean cancelable, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), cancelable, callback);
    }

    public void showDialog(int message, SimpleDialogCallback callback) {
        showTwo(text(message), null, null, true, callback);
    }

    public void showDialog(String message, SimpleDialogCallback callback) {
        showTwo(message, null, null, true, callback);
    }

    public void showDialog(int message, int left, int right, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), true, callback);
    }

    public void showDialog(int message, int left, int right, boolean cancelable, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), cancelable, callback);
    }

    public void showButtonDialog(int message, int left, int right, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), true, callback);
    }

    public void showTwoButtonDialog(int message, int left, int right, SimpleDialogCallback callback) {
        showTwo(text(message), text(left), text(right), true, callback);
    }

    public void showChoiceDialog(int title, int message, int left, int right, SimpleDialogCallback callback) {
        // Unlike showTwo, these pass a title; a title id of 0 becomes null and the dialog shows no
        // title.
        show(text(title), text(message), text(left), text(right), false, true, callback);
    }

    public void showTitledConfirmDialog(int title, int message, int left, int right, SimpleDialogCallback callback) {
        show(text(title), text(message), text(left), text(right), false, true, callback);
    }

    public void showDialogWithTwoButtons(String title, String message, String left, String right, boolean cancelable,
                                         SimpleDialogCallback callback) {
        // Title and button texts are strings here, so nulls (not zeros) keep the defaults.
        show(title, message, left, right, false, cancelable, callback);
    }

    // custom content

    public void showCustomDialog(View view, boolean dismissOnClick, SimpleDialogCallback callback) {
        showView(view, dismissOnClick, callback);
    }

    public void showCustomViewDialog(View view, boolean dismissOnClick, SimpleDialogCallback callback) {
        showView(view, dismissOnClick, callback);
    }

    public void showViewDialog(View view, boolean dismissOnClick, SimpleDialogCallback callback) {
        showView(view, dismissOnClick, callback);
    }

    /**
     * A custom view with its own confirm and cancel views (either may be null) in place of the
     * buttons; their taps go to the callback, which dismisses the dialog.
     */
    public void showCustomDialog(View view, View confirmView, View cancelView, SimpleDialogCallback callback) {
        // Has its own guard and builder because it also wires the extra views. The callback serves
        // as both the dialog callback and the extra-view listener, so one object receives every
        // tap.
        FragmentManager fm = activity.getSupportFragmentManager();
        if (activity.isFinishing() || fm.isStateSaved()) {
            return;
        }
        SimpleDialogFragment.newInstance(callback).setCustomContent(view)
                .setLeftExtraView(confirmView).setRightExtraView(cancelView).setExtraListener(callback)
                .showDialog(fm);
    }

    // ---- preferences

    public boolean getBoolean(String key, boolean defValue) {
        // Reads and writes go straight to the PreferenceHelper singleton and nothing is cached
        // here. A value put through any other holder of PreferenceHelper is seen on the next read.
        return PreferenceHelper.getInstance().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        PreferenceHelper.getInstance().putBoolean(key, value);
    }

    public int getInt(String key, int defValue) {
        return PreferenceHelper.getInstance().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        PreferenceHelper.getInstance().putInt(key, value);
    }

    public long getLong(String key, long defValue) {
        return PreferenceHelper.getInstance().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        PreferenceHelper.getInstance().putLong(key, value);
    }

    public String getString(String key) {
        // Takes no default value, so what a missing key returns is decided by PreferenceHelper.
        return PreferenceHelper.getInstance().getString(key);
    }

    // ---- network and storage

    private NetworkInfo activeNetwork() {
        // getSystemService may return null; every network check below then reports false instead
        // of throwing.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        // A null info, meaning there is no active network, gives false, and so does a network that
        // is not yet connected.
        return info != null && info.isConnected();
    }

    public boolean isConnected() {
        return isNetworkConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // True only for Wi-Fi. Other connected transports are neither Wi-Fi nor mobile here, so
        // both checks give false for them.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isStorageReady() {
        // Only the fully mounted state counts; read-only or shared external storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isWeixinInstalled() {
        try {
            // Flags 0 asks for no extra package details, because only whether the lookup throws
            // matters.
            activity.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is the not-installed case; any other exception propagates to
            // the caller.
            return false;
        }
    }

    // ---- device abilities

    public boolean hasAbility(PlatformConst.Abilities ability, DeviceInfo device) {
        // A null device has no abilities; otherwise DeviceInfo decides.
        return device != null && device.hasAbility(ability);
    }

    /**
     * Whether the device may use the feature now: a feature the platform ties to the cloud service
     * (the ability's "ex") needs an active service (network type 2).
     */
    public boolean checkAbility(PlatformConst.Abilities ability, DeviceInfo device) {
        // A null device gives false. A device without the ability gives true, because nothing ties
        // it to the service. A device with the ability gives true only when getNetworkType() is 2,
        // so a value of 1 gives false.
        return device != null && (!device.hasAbility(ability) || device.getNetworkType() == 2);
    }

    // ---- window and audio

    /**
     * Sets the screen's window alpha (below 1 dims it behind a popup) and whether the window dims
     * what lies behind it.
     */
    public void setBackgroundAlpha(float alpha, boolean dimBehind) {
        Window window = activity.getWindow();
        // lp is the window's attributes object. The alpha change takes effect only once
        // setAttributes passes it back to the window at the end.
        WindowManager.LayoutParams lp = window.getAttributes();
        // 1 is fully opaque, so calling with 1 and false undoes an earlier dimming.
        lp.alpha = alpha;
        if (dimBehind) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(lp);
    }

    /** Takes (true) or gives back (false) the music stream's audio focus. */
    public void requestAudioFocus(Context context, boolean focus) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (focus) {
            // With a null listener the screen is not told when focus is taken away. A transient
            // gain asks other players to pause, not stop, while the focus is held.
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            // Abandoning with the same null listener releases the request made above.
            am.abandonAudioFocus(null);
        }
    }

    public void enableAudio(Context context, boolean enable) {
        // This method and checkMediaVolume below are aliases; both only take or release focus and
        // never change the volume.
        requestAudioFocus(context, enable);
    }

    public void checkMediaVolume(Context context, boolean enable) {
        requestAudioFocus(context, enable);
    }
}
