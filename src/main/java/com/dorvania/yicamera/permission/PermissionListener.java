package com.dorvania.yicamera.permission;

import java.util.List;

/**
 * Reports whether the permissions asked for under a request code were granted.
 * Listeners take the answer in either of two forms, so each form hands on to the other and a
 * listener overrides the pair it needs: onPermissionGranted(int, List) with
 * onPermissionDenied(int), or onPermissionGranted(int) with onPermissionDenied(int, List).
 */
public interface PermissionListener {

    default void onPermissionGranted(int requestCode, List<String> grantedPermissions) {
        onPermissionGranted(requestCode);
    }

    default void onPermissionDenied(int requestCode) {
    }

    default void onPermissionGranted(int requestCode) {
    }

    default void onPermissionDenied(int requestCode, List<String> deniedPermissions) {
        onPermissionDenied(requestCode);
    }
}
