/*
 * Holds one pending in-app link (scheme, path and target type) and, when route is called, starts
 * the screen it points to. Callers set the fields first and then call route with a running
 * activity. Only the scheme "yunyi.common" acts: it opens CloudInternationalWebActivity when a
 * path is set, and otherwise picks an activity by target type. reset returns the router to a state
 * in which route does nothing.
 */
package com.dorvania.yicamera.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.connection.BindDiagnosisActivity;
import com.dorvania.yicamera.activity.camera.connection.ProposalSolutionActivity;
import com.dorvania.yicamera.activity.camera.connection.ResetCameraActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.config.RegionHelper;

/**
 * 链接路由
 */
public class LinkRouter {
    private String scheme;
    private String path;
    private int targetType;

    public static LinkRouter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM's class initialization
     * creates the router lazily and only once.
     */
    private static class InstanceHolder {
        private static final LinkRouter INSTANCE = new LinkRouter();
    }

    /**
     * targetType starts at 0, which no case in routeToActivity matches.
     */
    private LinkRouter() {
        scheme = "yunyi.none";
        path = "";
    }

    /**
     * Neither value matches a case, so route does nothing until setScheme is called again; path
     * keeps its last value.
     */
    public void reset(){
        scheme = "yunyi.none";
        targetType = 1000;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }


    /**
     * route leaves all fields as they are, so a second call with the same state starts the same
     * screen again.
     */
    public void route(Activity activity) {
        switch (scheme) {
            case "yunyi.common":
                // TextUtils.isEmpty treats null and "" the same, so a null path also falls through
                // to the target-type dispatch.
                if (TextUtils.isEmpty(path)) {
                    routeToActivity(activity);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, CloudInternationalWebActivity.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
    
    private void routeToActivity(Activity activity) {
        // Several codes share a screen: 1001, 1003 and 1006 all open ResetCameraActivity, and 1004
        // opens ProposalSolutionActivity with diagnosisType "1" passed as a string. Codes with no
        // case do nothing.
        switch (targetType) {
            case 1001:
                activity.startActivity(new Intent(activity, ResetCameraActivity.class));
                break;
            case 1002:
                WebViewActivity.launch(activity, "", getFaqUrl());
                break;
            case 1003:
                activity.startActivity(new Intent(activity, ResetCameraActivity.class));
                break;
            case 1004:
                Intent intent = new Intent(activity, ProposalSolutionActivity.class);
                intent.putExtra("diagnosisType", String.valueOf(1));
                activity.startActivity(intent);
                break;
            case 1005:
                activity.startActivity(new Intent(activity, BindDiagnosisActivity.class));
                break;
            case 1006:
                activity.startActivity(new Intent(activity, ResetCameraActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Only the China check selects a different page. Every other branch, including the fallback,
     * returns the same page, so the order of the other region checks does not change the result.
     */
    private String getFaqUrl() {
        String faq = "";
        if (RegionHelper.isChina()) {
            faq = "http://www.faq-cn.example/faq/qr_faq.html";
        } else if (RegionHelper.isTaiwan()) {
            faq = "http://api.faq-intl.example/faq/cantresearch.html";
        } else if (RegionHelper.isKorea()) {
            faq = "http://api.faq-intl.example/faq/cantresearch.html";
        } else if (RegionHelper.isEu()) {
            faq = "http://api.faq-intl.example/faq/cantresearch.html";
        } else if (RegionHelper.isSoutheastAsia()) {
            faq = "http://api.faq-intl.example/faq/cantresearch.html";
        } else {
            faq = "http://api.faq-intl.example/faq/cantresearch.html";
        }
        return faq;
    }

}
