package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.fragment.SimpleDialogFragment;

/**
 * Receives the two button outcomes of a simple confirm dialog. Some callers implement them under
 * their other names, onNegativeClick and onPositiveClick, which these hand on to.
 */
public interface SimpleDialogCallback {

    default void onCancel(SimpleDialogFragment dialog) {
        onNegativeClick(dialog);
    }

    default void onConfirm(SimpleDialogFragment dialog) {
        onPositiveClick(dialog);
    }

    default void onNegativeClick(SimpleDialogFragment dialog) {
    }

    default void onPositiveClick(SimpleDialogFragment dialog) {
    }

}
