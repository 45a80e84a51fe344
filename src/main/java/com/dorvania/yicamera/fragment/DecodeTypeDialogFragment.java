/*
 * Lets the user choose between H.264 and H.265 video decoding, stored as types 1 and 2 as set by
 * the row clicks. Row taps change selectedType and recolor the options. The right button reports
 * the choice to the listener only if it differs from the type the dialog opened with, and the left
 * button just closes the dialog. The listener is given by newInstance or, when it is absent as
 * after recreation, found in onCreate on the parent fragment or the activity. The current choice
 * is saved in the instance state so it survives recreation.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;

public class DecodeTypeDialogFragment extends DialogFragment
        implements View.OnClickListener {

    private View rootView;

    /**
     * The type currently highlighted: 2 selects H.265, and any other value is drawn as H.264.
     */
    private byte selectedType;
    /**
     * The type the dialog opened with; OK compares against it to skip a callback when nothing
     * changed.
     */
    private byte initialType;

    private RelativeLayout h264Layout;
    private RelativeLayout h265Layout;
    private Button leftButton;
    private Button rightButton;
    private TextView h264Text;
    private TextView h265Text;
    private TextView h264Description;
    private TextView h265Description;
    private DecodeTypeListener listener;
    private TextView descriptionText;

    private static final String ARG_INITIAL_TYPE = "initial_type";
    private static final String STATE_SELECTED_TYPE = "selected_type";

    /**
     * Only the initial type goes into the arguments; the listener and the cancelable flag are set
     * directly on the new instance.
     */
    public static DecodeTypeDialogFragment newInstance(byte type, DecodeTypeListener listener, boolean cancelable) {
        DecodeTypeDialogFragment f = new DecodeTypeDialogFragment();
        Bundle args = new Bundle();
        args.putByte(ARG_INITIAL_TYPE, type);
        f.setArguments(args);
        f.setListener(listener);
        f.initialType = type;
        f.selectedType = type;
        f.setCancelable(cancelable);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // A fixed width of 306dp, with the height wrapping the content.
            dialog.getWindow().setLayout(DensityUtil.dpToPx(306),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setListener(DecodeTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            // Uses the current field value as the fallback if the argument is missing.
            initialType = getArguments().getByte(ARG_INITIAL_TYPE, initialType);
        }
        if (savedInstanceState != null) {
            // After recreation the saved choice wins over the initial type; on a first start
            // selectedType keeps the value set by newInstance.
            selectedType = savedInstanceState.getByte(STATE_SELECTED_TYPE, initialType);
        }
        // Recovers a listener after recreation, when the one passed to newInstance is no longer
        // set: the parent fragment is tried first, then the activity.
        if (listener == null) {
            if (getParentFragment() instanceof DecodeTypeListener) {
                listener = (DecodeTypeListener) getParentFragment();
            } else if (getActivity() instanceof DecodeTypeListener) {
                listener = (DecodeTypeListener) getActivity();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByte(STATE_SELECTED_TYPE, selectedType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.dialog_fragment_decode_type, container);
        return rootView;
    }

    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, "DecodeTypeDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    /**
     * Runs the pending transactions at once, so the dialog is already added when show returns.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int ret = super.show(transaction, tag);
        getFragmentManager().executePendingTransactions();
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        h265Layout = (RelativeLayout) rootView.findViewById(R.id.rl_h265_mode);
        h264Layout = (RelativeLayout) rootView.findViewById(R.id.rl_h264_mode);
        h265Text = (TextView) rootView.findViewById(R.id.tv_decode_h265);
        h264Text = (TextView) rootView.findViewById(R.id.tv_decode_h264);
        h265Description = (TextView) rootView.findViewById(R.id.tv_h265_des);
        h264Description = (TextView) rootView.findViewById(R.id.tv_h264_des);
        descriptionText = (TextView) rootView.findViewById(R.id.tv_deicription);
        leftButton = (Button) rootView.findViewById(R.id.btnAntsDialogLeft);
        rightButton = (Button) rootView.findViewById(R.id.btnAntsDialogRight);
        h265Layout.setOnClickListener(this);
        h264Layout.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        updateDecodeViews();
    }

    private void updateDecodeViews() {
        // The chosen option's title and description use talk_mode_nor and the other option uses
        // talk_mode_abnor; the explanation text below follows the choice.
        if (selectedType == 2) {
            h265Text.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h264Text.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h265Description.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h264Description.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            descriptionText.setText(getResources().getString(R.string.camera_setting_video_decode_h265_description));
        } else {
            h265Text.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h264Text.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h265Description.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h264Description.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            descriptionText.setText(getResources().getString(R.string.camera_setting_video_decode_h264_description));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAntsDialogLeft:
                dismiss();
                break;
            case R.id.btnAntsDialogRight:
                // For example, if the dialog opens with 1 and the user taps H.265, OK reports 2.
                // If the user taps H.265 and then H.264 again, OK reports nothing and only
                // dismisses.
                if (selectedType != initialType) {
                    if (listener != null) {
                        listener.onDecodeTypeSelected(selectedType);
                    }
                }
                dismiss();
                break;
            case R.id.rl_h264_mode:
                // A tap on the already chosen row changes nothing and skips the redraw.
                if (selectedType != 1) {
                    selectedType = 1;
                    updateDecodeViews();
                }
                break;
            case R.id.rl_h265_mode:
                if (selectedType != 2) {
                    selectedType = 2;
                    updateDecodeViews();
                }
                break;
        }
    }

    /**
     * Called only from OK, and only with a type that differs from the initial one.
     */
    public interface DecodeTypeListener {
        void onDecodeTypeSelected(byte decodeType);
    }

    /** The listener under the name its caller uses: the chosen type arrives as onDialogOkBtnClick. */
    public interface DialogOkBtnClickListener extends DecodeTypeListener {
        void onDialogOkBtnClick(byte decodeType);

        default void onDecodeTypeSelected(byte decodeType) {
            onDialogOkBtnClick(decodeType);
        }
    }
}
