/*
 * Shows the last diagnosis screen: a firmware-error picture, a description, and a button
 * relabelled to open the camera reset activity. Unlike the earlier steps it holds no
 * FragmentCallback and never finishes the host. The reset activity therefore opens on top, and
 * going back returns here.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.ResetCameraActivity;

public class DiagnosisWifiForthFragment extends BaseFragment {

    private ImageView pictureView;
    private TextView descriptionView;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnosis_wifi_forth, container, false);
        nextButton = view.findViewById(R.id.btn_next);
        descriptionView = view.findViewById(R.id.tv_diagnosis_description);
        pictureView = view.findViewById(R.id.iv_diagnosis_pic);
        // The shared btn_next id is kept, but its text is replaced so it reads as the reset
        // action.
        nextButton.setText(R.string.connection_reset_camera);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ResetCameraActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picture and text are set in onResume rather than onCreateView. They are applied again
        // each time the fragment resumes.
        pictureView.setImageResource(R.drawable.img_diagnosis_error_firmware);
        descriptionView.setText(R.string.bind_diagnosis_description_not_above_china);
    }
}
