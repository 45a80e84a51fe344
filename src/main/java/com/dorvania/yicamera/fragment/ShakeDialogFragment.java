/*
 * Shows one shared, non-cancelable dialog with three text choices, and reports the tapped choice
 * to an optional ShakeDialogCallback before the dialog closes. The getInstance methods create the
 * single instance on the first call and return the same object afterwards, so the listener given
 * on that call stays until setListener replaces it. onCreateView wires all three views to onClick,
 * which maps them to onConfirm, onCancel and onDismiss. Showing goes through a transaction that
 * runs at once.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.ShakeDialogCallback;
import com.syvolin.log.AntsLog;

public class ShakeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Created lazily by getInstance and never cleared in this class, so every caller shares this
     * fragment and its listener.
     */
    private static ShakeDialogFragment instance;

    private TextView feedbackText;
    private TextView closeFeedbackText;
    private TextView cancelText;
    private ShakeDialogCallback listener;

    public static ShakeDialogFragment getInstance() {
        return getInstance(null);
    }

    /**
     * The listener and the non-cancelable flag are applied only when the instance is first
     * created; on later calls the argument is not used, so call setListener to change the
     * listener.
     */
    public static ShakeDialogFragment getInstance(ShakeDialogCallback listener) {
        if (instance == null) {
            instance = new ShakeDialogFragment();
            instance.setListener(listener);
            // Back presses and outside taps cannot close it, so the user must tap one of the three
            // choices.
            instance.setCancelableFlag(false);
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog alertDialog = getDialog();
        if (alertDialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // For example, a display 1080 pixels wide gives (int)(1080 * 0.75) = 810 pixels, while
            // the height follows the content.
            int realWidth = (int) (dm.widthPixels * 0.75); //宽度设置为全屏宽度的0.75

            alertDialog.getWindow().setLayout(realWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The result is cast to LinearLayout, so the root that inflate returns must be one.
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_shake_dialog, container);
        feedbackText = (TextView) contentView.findViewById(R.id.tvFeedback);
        closeFeedbackText = (TextView) contentView.findViewById(R.id.tvCloseFeedback);
        cancelText = (TextView) contentView.findViewById(R.id.tvCancel);

        feedbackText.setOnClickListener(this);
        closeFeedbackText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        return contentView;
    }

    public ShakeDialogFragment setListener(ShakeDialogCallback listener) {
        this.listener = listener;
        return this;
    }

    public ShakeDialogFragment setCancelableFlag(boolean flag) {
        this.setCancelable(flag);
        return this;
    }

    public void showDialog(FragmentManager manager) {
        this.show(manager, "ShakeDialogFragment");
    }


    /**
     * The tag argument is not used and the fixed tag is passed on, so a findFragmentByTag lookup
     * must use that name.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        this.show(transaction, "ShakeDialogFragment");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int r = super.show(transaction, tag);
        // Running the pending transactions adds the fragment before show returns, instead of on a
        // later pass of the main loop.
        getFragmentManager().executePendingTransactions(); //立即执行挂起的事务
        return r;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvFeedback:
                AntsLog.d("ShakeDialogFragment", "tvFeedback");
                if (listener != null) {
                    listener.onConfirm(this);
                }
                break;
            case R.id.tvCloseFeedback:
                AntsLog.d("ShakeDialogFragment", "tvCloseFeedback");
                if (listener != null) {
                    listener.onCancel(this);
                }
                break;
            case R.id.tvCancel:
                AntsLog.d("ShakeDialogFragment", "tvCancel");
                if (listener != null) {
                    listener.onDismiss(this);
                }
                break;
        }
        // This runs for every click, including ids outside the switch, and comes after the
        // listener has been called.
        dismiss();
    }
}
