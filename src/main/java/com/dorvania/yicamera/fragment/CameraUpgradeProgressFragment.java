/*
 * Progress dialog with a bar and a current/max label; the maximum is fixed through newInstance
 * arguments and setProgress updates both views. The cancel-on-outside-touch choice is stored and
 * reapplied in onStart, since setCancelEnabled may run before the dialog exists.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;

public class CameraUpgradeProgressFragment extends DialogFragment {
    private ProgressBar progressBar;
    private TextView progressText;
    private boolean cancelableOnTouch = true;
    private int maxProgress;

    public static CameraUpgradeProgressFragment newInstance(int max) {
        CameraUpgradeProgressFragment fragment = new CameraUpgradeProgressFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("max", max);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.widget_upgrade_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // getArguments must be non-null, so the fragment must come from newInstance.
        maxProgress = getArguments().getInt("max");
        progressBar.setMax(maxProgress);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        // Example: max 100 starts as 0/100.
        progressText.setText("0/" + maxProgress);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by onStart, so a value set earlier takes effect here.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(cancelableOnTouch);
    }

    public void setCancelEnabled(boolean cancelableOnTouch) {
        this.cancelableOnTouch = cancelableOnTouch;
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(cancelableOnTouch);
    }

    public void setProgress(int progress) {
        // Calls before onCreateView are dropped, not queued; progress 40 with max 100 shows
        // 40/100.
        if (progressBar != null)
            progressBar.setProgress(progress);
        if (progressText != null)
            progressText.setText(progress + "/" + maxProgress);
    }
}
