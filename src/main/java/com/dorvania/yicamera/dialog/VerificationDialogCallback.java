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

}
