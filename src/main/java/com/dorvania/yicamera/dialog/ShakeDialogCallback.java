/*
 * Reports a shake dialog's outcome to its caller: a confirm, a cancel or a dismissal, each with
 * the dialog.
 */
package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.fragment.ShakeDialogFragment;

public interface ShakeDialogCallback {

    void onConfirm(ShakeDialogFragment dialog);

    void onCancel(ShakeDialogFragment dialog);

    void onDismiss(ShakeDialogFragment dialog);
}
