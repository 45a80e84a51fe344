package com.dorvania.yicamera.permission;

import java.util.List;

/**
 * Reports whether the permissions asked for under a request code were granted.
 */
public interface PermissionListener {

    void onPermissionGranted(int requestCode, List<String> grantedPermissions);

    void onPermissionDenied(int requestCode);
}
