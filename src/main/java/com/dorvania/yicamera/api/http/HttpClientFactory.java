/*
 * Holds the process-wide pair of CloudApi clients and the mode that chose them. init picks
 * mainland mode when RegionHelper reports China and source is "1", and international mode
 * otherwise. It rebuilds the clients only when the mode changes. reset puts back inert
 * DefaultCloudApi clients and mode 0, so the next init rebuilds. getClient hands out the Xiaomi
 * client only in mainland mode, and the two register methods build version and device headers.
 */
package com.dorvania.yicamera.api.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.mihome.MiHomeRemoteApi;
import com.syvolin.log.AntsLog;

import java.util.UUID;

public class HttpClientFactory {

    /**
     * Both clients start inert, so calls made before init end in onError(-10002).
     */
    private static CloudApi mainClient = new DefaultCloudApi();
    private static CloudApi miClient = new DefaultCloudApi();
    // 0 = not initialised, 1 = international server, 2 = China mainland server
    private static int currentMode = 0;

    public static void registerAppHeaders(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionCode = "" + packageInfo.versionCode;
            // For versionCode 123 and versionName 4.5.6, the header is "123;4.5.6" and the agent
            // begins "4.5.6 (", followed by the model, the Android release and the locale.
            String header = versionCode + ";" + packageInfo.versionName;
            String agent = "" + packageInfo.versionName + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + RegionHelper.resolveLocale() + ")";
            BaseApiClient.addHeader("", header);
            BaseApiClient.setUserAgent(agent);
            AntsLog.d("HttpClientFactory", "Register Nimbus header:" + header);
            AntsLog.d("HttpClientFactory", "Register User Agent:" + agent);
        } catch (Exception e) {
            // A failed package lookup is only logged, and neither the header nor the agent is set.
            AntsLog.d("HttpClientFactory", "Get App version and code fail.");
            e.printStackTrace();
        }
    }

    public static void registerMiHeader(Context context, MiHomeRemoteApi client) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The random UUID makes the header differ on every call. Any exception while building
            // it, such as one from the user lookup, skips setCredentials and is only logged.
            String header = "" + Build.VERSION.RELEASE + "-" + packageInfo.versionName + "-" + Build.MODEL + "-" +
                    Build.VERSION.INCREMENTAL + "-" + UUID.randomUUID().toString() + "-" + UserManager.getInstance().getUser().getUserId();
            client.setCredentials("user-agent", header);
            AntsLog.d("HttpClientFactory", "Register Xiaomi header:" + header);
        } catch (Exception e) {
            AntsLog.d("HttpClientFactory", "Get App version and code fail.");
            e.printStackTrace();
        }
    }

    public synchronized static void init(Context context, String source, String xiaoMiHost, String mainHost, String mainHostSsl) {
        // Both conditions are needed: a China region with any other source, or source "1"
        // elsewhere, takes the international path.
        boolean isDomestic = RegionHelper.isChina() && "1".equals(source);
        if (isDomestic) {
            initMainlandClients(context, xiaoMiHost, mainHost, mainHostSsl);
        } else {
            initInternationalClients(context, mainHost, mainHostSsl);
        }
    }

    public synchronized static void reset() {
        mainClient = new DefaultCloudApi();
        miClient = new DefaultCloudApi();
        currentMode = 0;
    }

    private static void initInternationalClients(Context context, String mainHost, String mainHostSsl) {
        AntsLog.d("HttpClientFactory", "initNimbusOnlyHttpClient: start to use International Server.");
        // A repeat call in the same mode keeps the existing clients even when the hosts differ, so
        // reset is needed first to force a rebuild.
        if (currentMode != 1) {
            mainClient = createMainClient(context, mainHost, mainHostSsl);
            // The Xiaomi slot goes back to an inert client; getClient ignores that slot outside
            // mode 2 anyway.
            miClient = new DefaultCloudApi();
            currentMode = 1;
        }
    }

    private static void initMainlandClients(Context context, String xiaoMiHost, String mainHost, String mainHostSsl) {
        AntsLog.d("HttpClientFactory", "initNimbusMiHttpClient: start to use China Mainland Server.");
        if (currentMode != 2) {
            mainClient = createMainClient(context, mainHost, mainHostSsl);
            miClient = createMiClient(context, xiaoMiHost);
            currentMode = 2;
        }
    }

    private static CloudApi createMainClient(Context context, String mainHost, String mainHostSsl) {
        AntsLog.d("HttpClientFactory", "initNimbusHttpClient: start to use Nimbus Server.");
        return new YiHttpClientApiImpl(context, mainHost, mainHostSsl);
    }

    private static CloudApi createMiClient(Context context, String xiaoMiHost) {
        AntsLog.d("HttpClientFactory", "initMiHttpClient: start to use XiaoMi Server.");
        return new MiHttpClientApiImpl(context, 0L /* Xiaomi app id */, xiaoMiHost);
    }

    public static int getMode() {
        return currentMode;
    }

    public static CloudApi getClient(boolean isXiaoMiRemoteAPI) {
        if (currentMode == 2) {
            // Mode 2 with true gives the Xiaomi client. In modes 0 and 1 the flag is ignored and
            // mainClient is returned, which is inert in mode 0.
            return isXiaoMiRemoteAPI ? miClient : mainClient;
        } else {
            return mainClient;
        }
    }

}
