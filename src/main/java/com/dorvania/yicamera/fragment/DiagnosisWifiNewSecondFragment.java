/*
 * Shows the second diagnosis screen: a timeout picture with Reconnect and Next buttons. Reconnect
 * opens Wi-Fi configuration and finishes the host activity. Next asks the host, through the
 * FragmentCallback captured in onAttach, to show DiagnosisWifiSecondFragment. The sequence so far
 * runs from the first screen to this one and then to DiagnosisWifiSecondFragment. Unlike the first
 * screen, this one sends no analytics events.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ConfigWifiActivity;
import com.dorvania.yicamera.dialog.FragmentCallback;

public class DiagnosisWifiNewSecondFragment extends BaseFragment implements View.OnClickListener {


    private Button btn_reconnect;
    private ImageView iv_diagnosis_pic;
    /**
     * Set only while attached to a host that implements FragmentCallback, and cleared in onDetach.
     */
    private FragmentCallback listener;
    private Button btn_next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_new_second, container, false);
        btn_reconnect = (Button) view.findViewById(R.id.btn_reconnect);
        iv_diagnosis_pic = (ImageView) view.findViewById(R.id.iv_diagnosis_pic);
        iv_diagnosis_pic.setImageResource(R.drawable.img_diagnosis_timeout);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_reconnect.setOnClickListener(this);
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
            case R.id.btn_reconnect:
                Intent intent = new Intent(getActivity(), ConfigWifiActivity.class);
                startActivity(intent);
                // Closing the host removes the whole diagnosis sequence, so returning from
                // configuration lands on whatever was beneath it.
                getActivity().finish();
                break;
            case R.id.btn_next:
                // The host receives a fresh instance and decides how it replaces this fragment.
                listener.onFragmentReady(new DiagnosisWifiSecondFragment());
                break;
            default:
                break;
        }
    }

}
