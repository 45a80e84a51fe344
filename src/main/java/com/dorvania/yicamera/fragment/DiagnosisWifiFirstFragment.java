/*
 * Shows the first screen of the Wi-Fi diagnosis sequence: a picture and two buttons. Reconnect
 * opens the Wi-Fi configuration activity, closes the host activity and records an analytics event.
 * Next passes a new DiagnosisWifiNewSecondFragment to the host through its FragmentCallback, and
 * the host decides how to show it. The callback is captured in onAttach and cleared in onDetach,
 * so Next depends on the fragment being attached to a host that implements FragmentCallback.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ConfigWifiActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.dialog.FragmentCallback;

public class DiagnosisWifiFirstFragment extends BaseFragment implements View.OnClickListener {

    private Button btn_reconnect;
    private ImageView iv_diagnosis_pic;
    /**
     * Holds the host activity only when it implements FragmentCallback. It is null before attach,
     * after detach, or when the host doesn't implement the interface.
     */
    private FragmentCallback listener;
    private Button btn_next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_first, container, false);
        btn_reconnect = (Button) view.findViewById(R.id.btn_reconnect);
        iv_diagnosis_pic = (ImageView) view.findViewById(R.id.iv_diagnosis_pic);
        // Decodes the drawable into a Bitmap here, while the later screens pass a resource id to
        // setImageResource.
        iv_diagnosis_pic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_diagnosis_wifi_first));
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
                // Finishing the host drops the diagnosis screens, so leaving the configuration
                // screen doesn't return here. The event is sent after finish, and getActivity
                // still returns the finishing activity in this same call.
                getActivity().finish();
                StatisticHelper.sendYiEvent(getActivity(), YiEvent.PageWifiAdvice_ReenterWifiPwd);
                break;
            case R.id.btn_next:
                // Only a fresh instance is handed over. This fragment keeps no reference to the
                // next screen.
                listener.onFragmentReady(new DiagnosisWifiNewSecondFragment());
                StatisticHelper.sendYiEvent(getActivity(), YiEvent.PageWifiAdvice_Next);
                break;
            default:
                break;
        }
    }


}
