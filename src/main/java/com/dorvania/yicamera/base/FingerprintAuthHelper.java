/*
 * Runs a fingerprint check through FingerprintManagerCompat on API level M and later, and relays
 * the outcome to one AuthListener. startAuthentication builds a crypto object, reuses or creates a
 * cancellation signal, and hands both with an AuthCallback to the manager. cancelAuthentication
 * cancels that signal and drops it, so the next start gets a fresh one. AuthCallback forwards each
 * of the four events to the listener, and drops them while no listener is set.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class FingerprintAuthHelper {
    private FingerprintManagerCompat fingerprintManager;
    private CancellationSignal cancellationSignal;
    private AuthListener listener;

    public FingerprintAuthHelper(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    public void startAuthentication() {
        // Below API level M nothing happens, and no listener method is called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AuthCallback callback = new AuthCallback();
            // An existing signal is reused, so two starts without a cancel in between share one
            // signal, and one cancel stops both.
            if (cancellationSignal == null) {
                cancellationSignal = new CancellationSignal();
            }
            CryptoObjectFactory objectFactory = null;
            try {
                objectFactory = new CryptoObjectFactory();
                FingerprintManagerCompat.CryptoObject cryptoObject = objectFactory.createCryptoObject();
                fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, callback, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared because a cancelled signal stays cancelled; without this, the next start
            // would pass an already-cancelled signal.
            cancellationSignal = null;
        }
    }

    public boolean isFingerprintAvailable() {
        // All three checks must hold, and the version check runs first, so the manager is queried
        // only on M or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    public void setAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    /**
     * The listener field is read when each event fires, so a listener set after
     * startAuthentication still receives that session's events.
     */
    public class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            if (listener != null) {
                listener.onAuthenticationError2(errMsgId, errString);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            if (listener != null) {
                listener.onAuthenticationHelp2(helpMsgId, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (listener != null) {
                listener.onAuthenticationSucceeded2(result);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            if (listener != null) {
                listener.onAuthenticationFailed2();
            }
        }
    }

    public interface AuthListener {
        void onAuthenticationFailed2();

        void onAuthenticationError2(int errMsgId, CharSequence errString);

        void onAuthenticationSucceeded2(FingerprintManagerCompat.AuthenticationResult result);

        void onAuthenticationHelp2(int helpMsgId, CharSequence helpString);
    }
}
