package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.fragment.SimpleDialogFragment;

/**
 * Receives the two button outcomes of a simple confirm dialog.
 */
public interface SimpleDialogCallback {

    void onCancel(SimpleDialogFragment dialog);

    void onConfirm(SimpleDialogFragment dialog);

}
