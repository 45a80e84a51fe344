/*
 * Shows one picture and a single Next button, and picks the following diagnosis screen by region.
 * Inside China it goes to DiagnosisWifiThirdFragment, which in turn leads to
 * DiagnosisWifiForthFragment. Elsewhere it skips straight to DiagnosisWifiForthFragment. The
 * chosen fragment goes to the host through the FragmentCallback held between onAttach and
 * onDetach.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.FragmentCallback;

public class DiagnosisWifiSecondFragment extends BaseFragment implements View.OnClickListener {

    private ImageView iv_diagnosis_pic;
    private FragmentCallback listener;
    private Button btn_next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_second, container, false);
        iv_diagnosis_pic = (ImageView) view.findViewById(R.id.iv_diagnosis_pic);
        iv_diagnosis_pic.setImageResource(R.drawable.img_diagnosis_wifi_second);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentCallback) {
            listener = (FragmentCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The region is read at the moment of the click, not when the view is built. The
                // China branch adds one extra screen before the final one.
                if (RegionHelper.isChina()) {
                    listener.onFragmentReady(new DiagnosisWifiThirdFragment());
                } else {
                    listener.onFragmentReady(new DiagnosisWifiForthFragment());
                }
                break;
            default:
                break;
        }
    }

}
