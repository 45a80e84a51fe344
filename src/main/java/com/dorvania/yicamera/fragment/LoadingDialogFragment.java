/*
 * Shows a blocking progress dialog. Its message is passed through fragment arguments, so it
 * survives recreation by the system.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;

/**
 * A spinner with a message that the user cannot dismiss; the caller dismisses it when the work
 * ends.
 */
public class LoadingDialogFragment extends DialogFragment {

    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        // Stored in the arguments rather than in a field, so a recreated fragment still finds it.
        args.putString("message", message);
        fragment.setArguments(args);
        // Stops the back key and outside taps from closing the dialog.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme; only the title bar is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        String message = getArguments().getString("message");
        // A null message leaves the layout's own text in place.
        if (message != null) {
            ((TextView) view.findViewById(R.id.tvLoadingMessage)).setText(message);
        }
        return view;
    }

    public void showDialog(FragmentManager manager) {
        show(manager, "LoadingDialogFragment");
    }
}
