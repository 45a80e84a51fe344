/*
 * Diagnosis step reached from DiagnosisWifiSecondFragment when RegionHelper.isChina() is true. Its
 * one Next button asks the host, through the FragmentCallback kept between onAttach and onDetach,
 * to show DiagnosisWifiForthFragment.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.FragmentCallback;

public class DiagnosisWifiThirdFragment extends BaseFragment implements View.OnClickListener {

    private FragmentCallback listener;
    private Button btn_next;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No image or text is set from code, so everything shown comes from the layout.
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_third, container, false);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                listener.onFragmentReady(new DiagnosisWifiForthFragment());
                break;
            default:
                break;
        }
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

}
