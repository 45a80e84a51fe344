/*
 * Keeps one permission callback per request code in a process-wide singleton. registerCallback
 * stores a callback, and a second registration for the same code replaces the first.
 * dispatchResult takes the system's permission answer, calls the matching callback once and then
 * removes it. Registration must therefore come before the result arrives, each registration serves
 * one result, and codes with no callback are ignored.
 */
package com.dorvania.yicamera.permission;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public final class PermissionManager {

    private static PermissionManager instance;
    private Map<Integer, PermissionResultCallback> callbacks = new HashMap<>();

    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    public void dispatchResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (callbacks != null && callbacks.get(requestCode) != null) {
            callbacks.get(requestCode).onPermissionResult(requestCode, permissions, grantResults);
            callbacks.remove(requestCode);
        }
    }

    public void registerCallback(int requestCode, PermissionResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public interface PermissionResultCallback {

        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
