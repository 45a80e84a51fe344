/*
 * Every screen extends this class to share lifecycle bookkeeping, a main-thread handler, a lazily
 * built helper and a loading dialog. Each instance is pushed onto ActivityStack in onCreate and
 * removed in onDestroy. A session-event subscription exists only between onResume and onPause, so
 * only the visible screen reacts to it. The loading dialog is driven by a set of integer keys:
 * showLoading(key) adds a key and shows the dialog, and dismissLoading(key) removes one and closes
 * the dialog once the set is empty. The many small methods near the end only forward to post,
 * postDelayed, showLoading or dismissLoading.
 */
package com.dorvania.yicamera.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.base.ActivityHelper;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;
import com.dorvania.yicamera.permission.PermissionManager;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.syvolin.log.AntsLog;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Base of every screen: registers itself in ActivityStack, keeps one ActivityHelper (toasts,
 * dialogs, preferences, network), a main-thread handler, and one loading dialog that stays up
 * while any loading key is shown. While resumed it logs the user out to the login screen when
 * the server reports the session gone (RxBus IntEvent 1 and 2: token expired, 3: account deleted).
 */
public class BaseActivity extends FragmentActivity {
    /** True between onResume and onPause. */
    protected boolean isActive;
    /** True between onStart and onStop. */
    protected boolean isForeground;
    protected boolean muted;
    /** True while the loading dialog is up. */
    protected boolean progressDialogShown;

    private ActivityHelper helper;
    /**
     * The handler is bound to the main looper, so messages sent from any thread run onMessage on
     * the UI thread. onDestroy purges the queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };
    private Dialog loadingDialog;
    /**
     * This is a set, not a counter, so showing the same key twice then dismissing it once closes
     * the dialog. For example, showLoading(5), showLoading(5), dismissLoading(5) leaves the set
     * empty.
     */
    private final Set<Integer> loadingKeys = new HashSet<>();
    /**
     * Non-null only while the screen is resumed.
     */
    private Subscription sessionSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens draw their own title bars.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above must come before any content is set, and subclasses set their
        // content after this call returns.
        super.onCreate(savedInstanceState);
        // Paired with remove in onDestroy, so the stack holds only screens that have not been
        // destroyed.
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Paired with trackPause in onPause, so each resume/pause span is reported once.
        StatisticHelper.trackResume(this);
        // Subscribed on every resume and dropped on every pause, so a paused screen never logs the
        // user out.
        sessionSubscription = RxBus.getInstance().observe(IntEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<IntEvent>() {
                    @Override
                    public void call(IntEvent event) {
                        onSessionEvent(event.value);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        StatisticHelper.trackPause(this);
        // Setting the field back to null makes a second pause, or a pause without a prior resume,
        // do nothing.
        if (sessionSubscription != null) {
            sessionSubscription.unsubscribe();
            sessionSubscription = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending post and message, so no delayed runnable runs against a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // Closes the dialog before the window is torn down, whatever keys are still pending.
        hideAllLoading();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework callback runs first, then one PermissionManager receives results from
        // every screen.
        PermissionManager.getInstance().dispatchResult(requestCode, permissions, grantResults);
    }

    /**
     * Session events come only from the foreground screen's subscription, and only while a user
     * is signed in, so a logout happens once.
     */
    private void onSessionEvent(int value) {
        // Values other than 1, 2 or 3 are ignored. A second event after logout finds no signed-in
        // user and does nothing.
        if ((value == 1 || value == 2 || value == 3) && UserManager.getInstance().getUser().isLoggedIn()) {
            AntsLog.d("BaseActivity", "session event " + value + ", logging out");
            UserManager.getInstance().logout(getApplicationContext());
            getHelper().showToast(R.string.session_login_again);
            Intent intent = new Intent(this, LoginPlatformInternationalActivity.class);
            // CLEAR_TASK with NEW_TASK makes the login screen the only activity in a fresh task,
            // so back cannot return to signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // The cast is unchecked. A wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) findViewById(id);
    }

    public ActivityHelper getHelper() {
        // Built on first use and then reused, so every alias that returns the helper shares one
        // instance.
        if (helper == null) {
            helper = new ActivityHelper(this);
        }
        return helper;
    }

    public ActivityHelper getDialogHelper() {
        return getHelper();
    }

    public PreferenceHelper getPrefs() {
        return PreferenceHelper.getInstance();
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void launchActivity(Class<?> cls) {
        openActivity(cls);
    }

    /** Whether fragments hosted here also get DensityUtil's fragment adaptation. */
    public boolean isAdaptFragment() {
        return false;
    }

    /** Asked by fragments to reload the screen; screens that can reload override it. */
    public void refresh() {
    }

    // ---- main-thread work

    public Handler getHandler() {
        return handler;
    }

    /** Messages sent to getHandler(). */
    protected void onMessage(Message msg) {
    }

    public void post(Runnable runnable) {
        // Queued on the main looper even when the caller is already on the UI thread, and removed
        // by onDestroy if still pending.
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public void postRunnable(Runnable runnable) {
        post(runnable);
    }

    public void postRunnable(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public void postRunnableDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public void runTask(Runnable runnable) {
        post(runnable);
    }

    public void runOnUi(Runnable runnable) {
        // Unlike post, Activity.runOnUiThread runs the runnable at once when called on the UI
        // thread.
        runOnUiThread(runnable);
    }

    // ---- loading dialog: shown while at least one key is pending

    public void showLoading() {
        // Without a key, key 0 is used. dismissLoading() without a key clears every key, not only
        // 0.
        showLoading(0);
    }

    public void showLoading(String message) {
        showLoading(0);
        // The dialog is null here only when the screen was already finishing before any dialog
        // existed. Then the message is dropped.
        if (loadingDialog != null) {
            ((TextView) loadingDialog.findViewById(R.id.tvLoadingMessage)).setText(message);
        }
    }

    public void showLoading(int key) {
        // The key is recorded before the finishing check, so the set still tracks it even when no
        // dialog is shown.
        loadingKeys.add(key);
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.dialog_loading);
            // Back cannot close the dialog, so only dismissLoading closes it, and the key set and
            // what is on screen stay in step.
            loadingDialog.setCancelable(false);
        }
        // The default text is restored each time the dialog newly appears, so a message from an
        // earlier showLoading(String) does not carry over. An already visible dialog keeps its
        // text.
        if (!loadingDialog.isShowing()) {
            ((TextView) loadingDialog.findViewById(R.id.tvLoadingMessage)).setText(R.string.loading_message);
            loadingDialog.show();
            progressDialogShown = true;
        }
    }

    public void dismissLoading(int key) {
        loadingKeys.remove(key);
        // Dismissing a key that was never shown still closes the dialog if nothing else is
        // pending.
        if (loadingKeys.isEmpty() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            progressDialogShown = false;
        }
    }

    /** Closes the loading dialog whatever keys are pending. */
    public void dismissLoading() {
        hideAllLoading();
    }

    public void hideAllLoading() {
        loadingKeys.clear();
        // After the clear, removing key 0 from an empty set leaves it empty, so the dialog is
        // always dismissed here if showing.
        dismissLoading(0);
    }

    public void hideLoading() {
        dismissLoading();
    }

    public void hideLoading(int key) {
        dismissLoading(key);
    }

    /**
     * From here down, every method with a key forwards to showLoading(key) or dismissLoading(key).
     * Those without a key use key 0 to show, or clear all keys to hide.
     */
    public void showLoadingDialog() {
        showLoading();
    }

    public void showLoadingDialog(int key) {
        showLoading(key);
    }

    public void dismissLoadingDialog() {
        dismissLoading();
    }

    public void dismissLoadingDialog(int key) {
        dismissLoading(key);
    }

    public void showProgress() {
        showLoading();
    }

    public void showProgress(int key) {
        showLoading(key);
    }

    public void showProgressDialog(int key) {
        showLoading(key);
    }

    public void setLoading(int key) {
        showLoading(key);
    }

    public void startLoading(int key) {
        showLoading(key);
    }

    public void startLoadingFor(int key) {
        showLoading(key);
    }

    public void startLoadingTask(int key) {
        showLoading(key);
    }

    public void hideProgress() {
        dismissLoading();
    }

    public void hideProgress(int key) {
        dismissLoading(key);
    }

    public void dismissProgress() {
        dismissLoading();
    }

    public void dismissProgress(int key) {
        dismissLoading(key);
    }

    public void dismissProgressDialog(int key) {
        dismissLoading(key);
    }

    public void dismissProgressDialogs() {
        hideAllLoading();
    }

    public void hideLoadingDialog() {
        dismissLoading();
    }

    public void clearLoading(int key) {
        dismissLoading(key);
    }

    public void stopLoadingFor(int key) {
        dismissLoading(key);
    }

    public void finishLoadingTask(int key) {
        dismissLoading(key);
    }
}
