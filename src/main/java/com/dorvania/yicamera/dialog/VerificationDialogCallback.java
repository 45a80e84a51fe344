package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.fragment.VerificationDialogFragment;

/**
 * Receives the events of a verification code dialog, including a request to resend the code.
 */
public interface VerificationDialogCallback {

    void onCancel(VerificationDialogFragment dialog);

    void onConfirm(VerificationDialogFragment dialog, String code);

    void onResend(VerificationDialogFragment dialog);

    void onDismiss(VerificationDialogFragment dialog);

    /**
     * A tap on the code input field. Implementors take it as onResend (UserRegisterYiActivity
     * logs it there as the input click).
     */
    default void onInputClick(VerificationDialogFragment dialog) {
        onResend(dialog);
    }

    /**
     * A tap on the code image, which fetches a new one. Implementors take it as onDismiss
     * (UserRegisterYiActivity logs it there as the code click).
     */
    default void onRefreshCode(VerificationDialogFragment dialog) {
        onDismiss(dialog);
    }

}
