/*
 * Shows a password dialog with no title on a transparent window. The right button passes the
 * trimmed text to a CheckPasswordCallback and the left button reports a cancel. Both show
 * overloads lead into one that runs the fragment transaction at once, so the dialog is in the
 * manager as soon as show returns.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.CheckPasswordCallback;

/**
 * Two-button password prompt; both buttons dismiss first and only then report to the listener
 * given to setListener. Without one, the taps just close the dialog.
 */
public class CheckPasswordDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText passwordInput;
    private Button leftButton;
    private Button rightButton;
    private CheckPasswordCallback listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent window background lets the inflated layout supply the visible dialog
        // shape.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View RootView = inflater.inflate(R.layout.fragment_check_password_dialog, container);

        leftButton = (Button) RootView.findViewById(R.id.btnAntsDialogLeft);
        leftButton.setOnClickListener(this);
        rightButton = (Button) RootView.findViewById(R.id.btnAntsDialogRight);
        rightButton.setOnClickListener(this);
        passwordInput = (EditText) RootView.findViewById(R.id.tvPasswordInput);
        passwordInput.setOnClickListener(this);
        return RootView;
    }

    /**
     * Returns this so the listener can be chained onto construction. Set it before any tap, since
     * onClick reads the field at tap time.
     */
    public CheckPasswordDialogFragment setListener(CheckPasswordCallback listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Opens its own transaction and always uses the fixed tag below; the tag argument is not
        // read.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        show(ft, "VerificationDialogFragment");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // Running pending transactions makes the add happen synchronously, so the dialog and its
        // views exist when show returns. It relies on getFragmentManager having been set by
        // super.show.
        getFragmentManager().executePendingTransactions(); //立即提交事务
        return result;
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        if (itemId == R.id.btnAntsDialogLeft) {
            dismiss();
            if (listener != null) {
                listener.onCancel(this);
            }
        } else if (itemId == R.id.btnAntsDialogRight) {
            dismiss();
            if (listener != null) {
                // Trimming drops surrounding spaces, so an entry of only spaces reaches onConfirm
                // as an empty string.
                listener.onConfirm(this, passwordInput.getText().toString().trim());
            }
        }
    }
}
