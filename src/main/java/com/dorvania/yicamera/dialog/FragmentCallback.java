/*
 * Hands the caller a fragment once that fragment is ready.
 */
package com.dorvania.yicamera.dialog;

import android.support.v4.app.Fragment;

public interface FragmentCallback {

    void onFragmentReady(Fragment fragment);
}
