/*
 * Lets a password dialog report back to its caller: the entered password on confirm, or a cancel.
 */
package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.fragment.CheckPasswordDialogFragment;

public interface CheckPasswordCallback {

    void onConfirm(CheckPasswordDialogFragment dialog, String password);

    void onCancel(CheckPasswordDialogFragment dialog);

}
