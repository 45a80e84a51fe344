/*
 * A dialog for entering or editing a contact's name and phone number, returned through an
 * OnConfirmListener. newInstance stores the title, an optional existing contact and the callback
 * in fields, and onViewCreated fills the inputs from that contact. Two text watchers share a
 * two-slot array, so OK is enabled only while both fields hold text. OK hands over the edited
 * contact, which is the given object when there is one and a new one otherwise. Any click then
 * closes the dialog.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.gson.ContactInfo;

public class ContactAddDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Called only on OK. It may be null, in which case OK just closes the dialog.
     */
    private OnConfirmListener<ContactInfo> callback;
    private String title;
    private ContactInfo contact;
    private EditText nameInput;
    private EditText phoneInput;
    private TextView titleView;
    private Button okButton;
    /**
     * One flag per input: index 0 is the name and 1 is the phone, and 1 means non-empty. OK is
     * enabled only when both are 1.
     */
    private int[] filled = {0, 0};

    public static ContactAddDialogFragment newInstance(String title, ContactInfo contact, OnConfirmListener<ContactInfo> callback) {
        ContactAddDialogFragment fragment = new ContactAddDialogFragment();
        fragment.callback = callback;
        fragment.title = title;
        fragment.contact = contact;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The window is checked for null before its background is set to white.
        if (null != getDialog().getWindow()) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_solid_white);
        }
        View rootView = inflater.inflate(R.layout.dialog_fragment_contact_add, container);

        return rootView;
    }

    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, "ContactAddDialogFragment");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        phoneInput = (EditText) view.findViewById(R.id.tv_phone_number);
        titleView = (TextView) view.findViewById(R.id.tv_dialog_title);
        titleView.setText(title);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        // When editing, both flags start at 1 and OK starts enabled. setText runs before the
        // watchers are added, so it does not update the flags itself.
        if (null != contact) {
            nameInput.setText(contact.name);
            phoneInput.setText(contact.information);
            okButton.setEnabled(true);
            filled = new int[]{1, 1};
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks raw length, so a field holding only spaces counts as filled even though
                // onClick trims it to an empty string.
                if (s.length() > 0) {
                    filled[0] = 1;
                } else {
                    filled[0] = 0;
                }
                if (filled[0] == 1 && filled[1] == 1) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    filled[1] = 1;
                } else {
                    filled[1] = 0;
                }
                if (filled[0] == 1 && filled[1] == 1) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String name = nameInput.getText().toString().trim();
                String phone = phoneInput.getText().toString().trim();
                // When editing, the passed contact is changed in place, so the caller's object
                // already holds the new name and number before the callback runs.
                ContactInfo info = contact;
                if (null == info) {
                    info = new ContactInfo();
                    info.name = name;
                    info.information = phone;
                } else {
                    info.name = name;
                    info.information = phone;
                }
                if (callback != null) {
                    callback.onClick(v, info);
                }
                break;
        }
        // Runs for every click, so cancel closes the dialog and OK closes it after the callback.
        // Allowing state loss keeps the dismiss from throwing if state was already saved.
        dismissAllowingStateLoss();
    }

    /**
     * Generic callback that receives the clicked view and the resulting object.
     */
    public interface OnConfirmListener<T> {
        void onClick(View v, T object);
    }
}
