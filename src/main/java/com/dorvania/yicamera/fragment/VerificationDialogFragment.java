/*
 * Shows a non-cancelable image-code dialog. onCreateView fetches a code image at once, and the
 * user types the code and submits it together with the tag given to show, which is sent as the
 * email of the SMS code request. A 20000 reply dismisses the dialog and calls the listener's
 * onConfirm; other replies map to toasts. The listener is also told about closing, taps on the
 * input field and image refreshes. show(FragmentManager, String) keeps the caller's tag but adds
 * the fragment under a fixed tag and runs the transaction at once.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.dialog.VerificationDialogCallback;
import com.dorvania.yicamera.util.DeviceUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syvolin.log.AntsLog;

import org.apache.http.Header;
import org.json.JSONObject;

public class VerificationDialogFragment extends DialogFragment implements View.OnClickListener {
    private VerificationDialogCallback listener;
    private ImageView closeButton;
    private View submitButton;
    private ProgressBar loadingBar;
    private ImageView codeImage;
    private EditText codeInput;

    /**
     * Holds the tag passed to show(FragmentManager, String); submitVerificationCode sends it as
     * the email, so callers pass the address there.
     */
    private String dialogTag;

    public static VerificationDialogFragment newInstance() {
        return newInstanceWithListener(null);
    }

    public static VerificationDialogFragment newInstanceWithListener(VerificationDialogCallback listener) {
        VerificationDialogFragment fragment = new VerificationDialogFragment();
        fragment.setListener(listener);
        // Non-cancelable, so back presses and outside taps do nothing; only the close icon or a
        // confirmed code dismisses it.
        fragment.setCancelableState(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; theme 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Sized in onStart, when the dialog window exists, to 75% of screen width: 1080 px
            // becomes 810 px, with the int cast dropping any fraction.
            int width = (int) (dm.widthPixels * 0.75);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout's own drawable define the visible shape.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_verification_dialog, container);
        submitButton = layout.findViewById(R.id.btnOk);
        submitButton.setOnClickListener(this);

        codeInput = (EditText) layout.findViewById(R.id.tvVerifyCodeInput);
        codeInput.setOnClickListener(this);

        closeButton = (ImageView) layout.findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);

        codeImage = (ImageView) layout.findViewById(R.id.ivVerifyCode);
        codeImage.setOnClickListener(this);

        loadingBar = (ProgressBar) layout.findViewById(R.id.pbLoading);

        // The first image is fetched before the view is returned, so loadingBar must be assigned
        // above this call.
        refreshVerifyCode();
        return layout;
    }


    public VerificationDialogFragment setListener(VerificationDialogCallback listener) {
        this.listener = listener;
        return this;
    }

    public VerificationDialogFragment setCancelableState(boolean isCancelable) {
        setCancelable(isCancelable);
        return this;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        dialogTag = tag;
        FragmentTransaction ft = manager.beginTransaction();
        // The fragment is always registered under this fixed tag; the caller's tag only goes to
        // dialogTag.
        String tag2 = "VerificationDialogFragment";
        show(ft, tag2);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // Runs the pending add right away instead of on a later main-loop pass.
        getFragmentManager().executePendingTransactions();
        return result;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ivClose) {
            // Dismissed before the listener is notified.
            dismiss();
            if (listener != null) {
                listener.onCancel(this);
            }

        } else if (i == R.id.btnOk) {
            // Submitting requires a listener, because the success path calls listener.onConfirm;
            // input that is empty or only whitespace shows a toast instead of sending a request.
            if (listener != null) {
                String client = codeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(client)) {
                    submitVerificationCode(dialogTag, client);

                } else {
                    showToast(R.string.yi_user_error_validation_code_empty);
                }
            }

        } else if (i == R.id.tvVerifyCodeInput) {
            if (listener != null) {
                listener.onInputClick(this);
            }

        } else if (i == R.id.ivVerifyCode) {
            refreshVerifyCode();
            if (listener != null) {
                listener.onRefreshCode(this);
            }

        }
    }

    private void refreshVerifyCode() {
        AntsLog.d("VerificationDialogFragment", "onClick refreshCode iN");
        loadingBar.setVisibility(View.VISIBLE);
        // Built without email and code, unlike the submit request.
        PlatformApi api = new PlatformApi(null, null);
        api.requestVerifyCodeImage(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                AntsLog.d("VerificationDialogFragment", "onClick refreshCode onSuccess");
                loadingBar.setVisibility(View.INVISIBLE);
                // The response bytes are decoded into a Drawable, and a null result shows the
                // error icon. The input is cleared in every outcome so an old answer is not sent
                // against a new image.
                Drawable drawable = DeviceUtil.decodeDrawable(codeImage.getResources(), responseBody);
                if (drawable != null) {
                    codeImage.setImageDrawable(drawable);
                } else {
                    codeImage.setImageResource(R.drawable.ic_code_error);
                }
                codeInput.setText("");
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                AntsLog.d("VerificationDialogFragment", "onClick refreshCode onFailure");
                loadingBar.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeInput.setText("");
            }
        });
    }

    public void submitVerificationCode(String email, String code) {
        PlatformApi api = new PlatformApi(email, code);
        api.getSmsValidationCode(email, code, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject object) {
                AntsLog.d("VerificationDialogFragment", "doGetSmsValidationCode onSuccess statusCode=" + object);
                // A reply without a code gives -1 and falls through to the unknown-error toast;
                // 40120 and 41502 have their own messages.
                int code = object.optInt("code", -1);
                if (code == 20000) {
                    dismiss();
                    listener.onConfirm(VerificationDialogFragment.this, "");
                } else if (code == 40120) {
                    showToast(R.string.yi_user_error_code);
                } else if (code == 41502) {
                    showToast(R.string.yi_user_error_sms_send_failed);
                } else {
                    showToast(R.string.yi_user_error_unknown);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String results) {
                AntsLog.d("VerificationDialogFragment", "doGetSmsValidationCode onYiFailure statusCode=" + results);
                // A reply that is not JSON is always treated as an unknown error.
                showToast(R.string.yi_user_error_unknown);
            }
        });
    }

    private void showToast(int msgId) {
        // Skips the toast when the reply arrives after the fragment is detached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
        }
    }

}
