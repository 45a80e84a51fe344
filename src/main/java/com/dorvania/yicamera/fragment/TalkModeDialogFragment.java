/*
 * Lets the user pick one of two talk modes, 0 or 1, in a dialog 306 dp wide, and reports the
 * choice only when confirm is pressed with a mode different from the starting one. newInstance
 * stores the starting mode as both initialMode and currentMode. Tapping a mode row changes
 * currentMode, and refreshModeViews then redraws the icons, label colours and description. The
 * child views are looked up in onActivityCreated, which relies on onCreateView having stored the
 * inflated layout, and both the cancel and confirm buttons dismiss the dialog.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;

public class TalkModeDialogFragment extends DialogFragment implements View.OnClickListener {
    private ModeSelectionListener listener;
    private int initialMode; // 0 为对讲模式，1为对话模式
    /**
     * The selection shown on screen: it starts equal to initialMode and is changed only by the two
     * row taps, to 0 or 1.
     */
    private int currentMode;

    private RelativeLayout intercomLayout;
    private RelativeLayout conversationLayout;

    private ImageView intercomIcon;
    private ImageView conversationIcon;

    private TextView intercomText;
    private TextView conversationText;

    private TextView descriptionText;

    private Button cancelButton;
    private Button confirmButton;

    private View contentView;

    /**
     * newInstance accepts any int, but refreshModeViews draws every value other than 0 as mode 1,
     * while confirm compares against the raw initialMode.
     */
    public static TalkModeDialogFragment newInstance(int initialMode,ModeSelectionListener listener, boolean cancelable){
        TalkModeDialogFragment fragment = new TalkModeDialogFragment();
        fragment.setListener(listener);
        fragment.initialMode=initialMode;
        fragment.currentMode=initialMode;
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog alertDialog = getDialog();
        if (alertDialog != null) {
            // The width is 306 dp converted to pixels by DensityUtil, and the height wraps the
            // content.
            alertDialog.getWindow().setLayout(DensityUtil.dpToPx(306),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setListener(ModeSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The layout is kept in a field because onActivityCreated looks up the child views from it
        // later.
        contentView = inflater.inflate(R.layout.dialog_fragment_talk_mode, container);
        return contentView;
    }

    public void showDialog(FragmentManager manager) {
        this.show(manager, "TalkModeDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        this.show(transaction, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int r = super.show(transaction, tag);
        getFragmentManager().executePendingTransactions(); //立即执行挂起的事务
        return r;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lookups need contentView to be set already; calling refreshModeViews before this
        // point would reach null views.
        intercomLayout = contentView.findViewById(R.id.rl_intercom_mode);
        conversationLayout = contentView.findViewById(R.id.rl_conversation_mode);

        intercomIcon = contentView.findViewById(R.id.icon_intercom_mode);
        conversationIcon = contentView.findViewById(R.id.icon_conversation_mode);

        intercomText = contentView.findViewById(R.id.tv_intercom_mode);
        conversationText = contentView.findViewById(R.id.tv_conversation_mode);

        descriptionText = contentView.findViewById(R.id.tv_deicription);

        cancelButton = contentView.findViewById(R.id.btnAntsDialogLeft);
        confirmButton = contentView.findViewById(R.id.btnAntsDialogRight);

        intercomLayout.setOnClickListener(this);
        conversationLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        refreshModeViews();
    }

    private void refreshModeViews(){
        // Only the icon of the selected mode is enabled, and its label gets talk_mode_nor while
        // the other label gets talk_mode_abnor.
        if (currentMode==0){
            intercomIcon.setEnabled(true);
            conversationIcon.setEnabled(false);
            intercomText.setTextColor(this.getResources().getColor(R.color.talk_mode_nor));
            conversationText.setTextColor(this.getResources().getColor(R.color.talk_mode_abnor));
            descriptionText.setText(this.getResources().getString(R.string.intercom_mode_description));
        }else{
            intercomIcon.setEnabled(false);
            conversationIcon.setEnabled(true);
            intercomText.setTextColor(this.getResources().getColor(R.color.talk_mode_abnor));
            conversationText.setTextColor(this.getResources().getColor(R.color.talk_mode_nor));
            descriptionText.setText(this.getResources().getString(R.string.conversation_mode_description));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.rl_conversation_mode:
                // Tapping the row that is already selected changes nothing and skips the redraw.
                if (currentMode!=1){
                    currentMode=1;
                    refreshModeViews();
                }

                break;
            case R.id.rl_intercom_mode:
                if (currentMode!=0){
                    currentMode=0;
                    refreshModeViews();
                }
                break;
            case R.id.btnAntsDialogLeft:
                dismiss();
                break;
            case R.id.btnAntsDialogRight:
                // Example: opened with mode 0, the user taps the conversation row and then
                // confirm; currentMode 1 differs from 0, so the listener receives true, but
                // switching back to 0 before confirming reports nothing.
                if (currentMode!=initialMode&&listener!=null){
                    listener.onModeSelected(currentMode==1);
                }
                dismiss();
                break;
        }

    }

    public interface ModeSelectionListener{
        /**
         * true means mode 1 was confirmed, and false means mode 0.
         */
        void onModeSelected(boolean modeB);
    }

    /** The listener under the name its caller uses: the choice arrives as onDialogOkBtnClick. */
    public interface DialogOkBtnClickListener extends ModeSelectionListener {
        void onDialogOkBtnClick(boolean conversation);

        /**
         * The fragment calls only onModeSelected; this default passes the same flag on, so
         * implementers write just onDialogOkBtnClick.
         */
        default void onModeSelected(boolean conversation) {
            onDialogOkBtnClick(conversation);
        }
    }
}
