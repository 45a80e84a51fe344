/*
 * Asks the backend whether a newer app build exists and, outside China, shows an update dialog
 * that links to the store page. checkUpgrade reads the installed version and sends it through
 * BaseApiClient with the user id, build type, country and locale, then handles the reply in an
 * anonymous ApiResponseHandler. Every successful reply is saved to ConfigStore before the upgrade
 * data is examined, so config is refreshed even when no dialog appears. The silent flag decides
 * whether failures and "no update" are shown, and whether a forced update can close the activity.
 */
package com.dorvania.yicamera.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.config.UpgradeJson;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

/**
 * 单例模式
 * 获取升级信息
 */
public class AppUpgradeChecker {

    /**
     * Lazily created by getInstance; the class holds no other state, so one instance serves all
     * callers.
     */
    private static AppUpgradeChecker instance = null;

    public static AppUpgradeChecker getInstance() {
        if(instance == null){
            synchronized (AppUpgradeChecker.class){
                if(instance == null){
                    instance = new AppUpgradeChecker();
                }
            }
        }
        return instance;
    }

    private AppUpgradeChecker(){
        //DO NOTHING
    }

    /**
     * @param activity 当前的Activity
     * @param silent   静默检查，true时不提示失败或无更新
     */
    public void checkUpgrade(final BaseActivity activity, final boolean silent) {
        // Precondition: a null activity ends the check with no request and no message, even when
        // not silent.
        if (activity == null) {
            return;
        }
        // The -1 and empty defaults remain only when the package lookup throws; the check stops
        // only if both are still at their defaults.
        int versionCode = -1;
        String versionName = "";
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionCode == -1 && TextUtils.isEmpty(versionName)) {
            return;
        }

        final BaseApiClient baseApiClient = new BaseApiClient();
        String type = RegionHelper.isDogfood ? "1" : "0";
        // Copied into a final local so the callback below can compare it with the server's version
        // codes.
        final int finalVersionCode = versionCode;
        baseApiClient.checkUpgrade(UserManager.getInstance().getUser().getUserId(), versionName, type,
                RegionHelper.getCountryCode(), RegionHelper.resolveLocale(), new ApiResponseHandler() {
                    // Runs once with the parsed reply: validates it, stores config, then picks
                    // between no update, an optional update and a forced update.
                    @Override
                    @SuppressLint("NewApi")
                    public void handleJsonResult(int code, JSONObject response) {
                        AntsLog.d("checkInternationAppAndUpgrade", response == null ? "null" : response.toString());
                        // The activity is captured as final and cannot become null here; a
                        // finished activity is caught before the dialog is built.
                        if (activity == null) {
                            return;
                        }
                        // Non-silent checks dismiss the activity's loading dialog before any
                        // message, on success and failure alike.
                        if (!silent) activity.dismissLoadingDialog();
                        int resultCode = -1;
                        JSONObject data = null;
                        if (response != null) {
                            resultCode = response.optInt("code", -1);
                            data = response.optJSONObject("data");
                        }

                        // Only code 20000 with a data object counts as success; a null reply, any
                        // other code or missing data shows Upgrade_failed unless silent.
                        if (response == null || resultCode != 20000 || data == null) {
                            if (!silent) activity.getHelper().showMessage(R.string.Upgrade_failed);
                            return;
                        }
                        // Config and P2P resolution are saved before the region check, so China
                        // builds store them too and then stop without a dialog.
                        ConfigJson configJson = new ConfigJson(data);
                        ConfigStore.saveConfig(configJson);
                        ConfigStore.saveP2pResolution(configJson.p2pResolution);
                        if (!RegionHelper.isChina()) {
                            final UpgradeJson upgradeJson = configJson.upgrade;
                            // A missing or unparsed upgrade block is handled like a failed
                            // request.
                            if (upgradeJson == null || !upgradeJson.parsed) {
                                if (!silent) activity.getHelper().showMessage(R.string.Upgrade_failed);
                                return;
                            }
                            // res is 0 for none, 1 for optional and 2 for forced. Example:
                            // installed 10, latest 12, force 11 gives 1, raised to 2 only when
                            // silent; installed 12 gives 0.
                            int res = 0;
                            if (finalVersionCode < upgradeJson.latestVersionCode) {
                                res = 1;
                            }
                            // The forced case is taken only on a silent check; a manual check
                            // below the force version stays at 1 if also below latest, otherwise
                            // 0.
                            if (finalVersionCode < upgradeJson.forceVersionCode) {
                                if (silent) {
                                    res = 2;
                                }
                            }
                            if (res == 0) {
                                if (!silent) {
                                    activity.getHelper().showMessage(R.string.none_update);
                                }
                                return;
                            }

                            // Skips building a dialog on an activity that is already closing.
                            if (activity.isFinishing()) {
                                return;
                            }
                            View updateDialog = LayoutInflater.from(activity).inflate(R.layout.umeng_update_dialog, null);
                            Button cancel = (Button) updateDialog.findViewById(R.id.umeng_update_id_cancel);
                            Button update = (Button) updateDialog.findViewById(R.id.umeng_update_id_ok);
                            TextView updateMessage = (TextView) updateDialog.findViewById(R.id.umeng_update_content);

                            String messageInfo = upgradeJson.latestVersionMsg;
                            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.umengUpdateDialog).create();
                            // Forced: appends the force-update notice, relabels cancel as exit and
                            // blocks back-button cancelling. Optional: back cancels, but taps
                            // outside do not.
                            if (res == 2) {
                                String message = activity.getString(R.string.UMForceUpdate);
                                messageInfo += "\n\n" + message;
                                cancel.setText(R.string.UMExit);
                                dialog.setCancelable(false);
                            } else {
                                dialog.setCanceledOnTouchOutside(false);
                            }

                            updateMessage.setText(messageInfo);
                            // Zero spacing so the inflated layout fills the dialog.
                            dialog.setView(updateDialog, 0, 0, 0, 0);
                            dialog.show();
                            final int finalRes = res;
                            update.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the store's details page for this package; a forced
                                    // update then finishes the activity, an optional one just
                                    // closes the dialog.
                                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(marketIntent);
                                    if (finalRes == 2) {
                                        activity.finish();
                                    } else if (finalRes == 1) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            // Cancel finishes the activity for a forced update or dismisses the
                            // dialog for an optional one.
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalRes == 2) {
                                        activity.finish();
                                    } else if (finalRes == 1) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }

                    // A non-JSON reply counts as failure, shown only on a non-silent check.
                    @Override
                    public void handleStringResult(int i, String result) {
                        if (!silent && activity != null) {
                            activity.dismissLoadingDialog();
                            activity.getHelper().showMessage(R.string.Upgrade_failed);
                        }
                    }
                });
    }
}
