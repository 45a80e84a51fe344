package com.dorvania.yicamera.permission;

import java.util.List;

/**
 * Reports whether the permissions asked for under a request code were granted.
 * Listeners take the answer in either of two forms, so each form hands on to the other and a
 * listener overrides the pair it needs: a grant reaches the one-int method
 * (onPermissionGranted(int) or onPermissionDenied(int)), a refusal the method with the refused
 * permissions (onPermissionDenied(int, List) or onPermissionGranted(int, List)).
 */
public interface PermissionListener {

    default void onPermissionGranted(int requestCode, List<String> deniedPermissions) {
    }

    default void onPermissionDenied(int requestCode) {
    }

    default void onPermissionGranted(int requestCode) {
        onPermissionDenied(requestCode);
    }

    default void onPermissionDenied(int requestCode, List<String> deniedPermissions) {
        onPermissionGranted(requestCode, deniedPermissions);
    }
}
