/*
 * Wraps ContextCompat and ActivityCompat permission calls around a Context held by a short-lived
 * helper; the static checks need no instance at all. requestPermissions filters the input down to
 * the permissions not yet granted and answers at once when none remain. Otherwise it registers a
 * callback keyed by request code with PermissionManager before asking the system, so the callback
 * is in place before any answer can come back. The only shared state is that PermissionManager
 * registry; the helper keeps nothing between calls.
 */
package com.dorvania.yicamera.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for runtime permissions. A request asks the system only for the permissions
 * not granted yet and registers with PermissionManager under its request code; the host's
 * onRequestPermissionsResult hands the answer to PermissionManager, which calls this helper back.
 * The listener then hears a grant, or a refusal with the refused permissions (see
 * PermissionListener).
 */
public class PermissionHelper {
    private final Context context;

    private PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * with, create and getInstance are interchangeable: each returns a new helper, and nothing is
     * cached.
     */
    public static PermissionHelper with(Context context) {
        return new PermissionHelper(context);
    }

    public static PermissionHelper create(Context context) {
        return new PermissionHelper(context);
    }

    public static PermissionHelper getInstance(Context context) {
        return new PermissionHelper(context);
    }

    /**
     * Keeps argument order; an ungranted permission listed twice appears twice. No arguments give
     * an empty list, so hasPermissions() with nothing to check is true.
     */
    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return missing(context, permissions).isEmpty();
    }

    public static boolean checkPermissions(Context context, String... permissions) {
        return hasPermissions(context, permissions);
    }

    public boolean hasPermissions(String... permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * Asks through {@code host} when it is a Fragment or an Activity, otherwise through this
     * helper's context. {@code listener} may be null.
     */
    public void requestPermissions(Object host, final int requestCode, final PermissionListener listener, final String... permissions) {
        List<String> missing = missing(context, permissions);
        // Everything is already granted: the listener is answered synchronously, before this
        // method returns, and nothing is registered.
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted(requestCode);
            }
            return;
        }
        // With a null listener nothing is registered, so the system is still asked but the answer
        // is reported to no one here.
        if (listener != null) {
            PermissionManager.getInstance().registerCallback(requestCode, new PermissionManager.PermissionResultCallback() {
                @Override
                public void onPermissionResult(int code, String[] asked, int[] grantResults) {
                    List<String> denied = new ArrayList<>();
                    for (int i = 0; i < asked.length; i++) {
                        // Only entries the system reports as PERMISSION_GRANTED count, and an
                        // asked permission with no matching result counts as denied. E.g. asked
                        // {CAMERA, RECORD_AUDIO} with results {GRANTED} gives denied
                        // [RECORD_AUDIO].
                        if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            denied.add(asked[i]);
                        }
                    }
                    if (denied.isEmpty()) {
                        listener.onPermissionGranted(code);
                    } else {
                        listener.onPermissionDenied(code, denied);
                    }
                }
            });
        }
        String[] ask = missing.toArray(new String[0]);
        // A support Fragment's requestPermissions delivers the answer to the fragment's own
        // onRequestPermissionsResult, and an Activity's request delivers it to the activity's.
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(ask, requestCode);
        } else if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, ask, requestCode);
        } else if (context instanceof Activity) {
            // When neither host nor context is an Activity, no request is made, and a listener
            // registered above is never called.
            ActivityCompat.requestPermissions((Activity) context, ask, requestCode);
        }
    }

    /**
     * request and requestPermission are aliases with the same behaviour.
     */
    public void request(Object host, int requestCode, PermissionListener listener, String... permissions) {
        requestPermissions(host, requestCode, listener, permissions);
    }

    public void requestPermission(Object host, int requestCode, PermissionListener listener, String... permissions) {
        requestPermissions(host, requestCode, listener, permissions);
    }
}
