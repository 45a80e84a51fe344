/*
 * Lets the user pick which camera model to connect, either from a three-column grid of model tiles
 * or by scanning a QR code. Names come from a string array and icons from a fixed table, paired by
 * index; outside China the Y10 entry is dropped, and in China the model bound last, read from
 * preferences, gets a badge. Tapping a tile maps its icon to a model name and app id, stores the
 * app id and flag in the static FirmwareChecker fields that later screens read, logs the choice,
 * opens the next step and finishes. The QR path first requests the camera permission, and the page
 * also finishes when the scanner returns RESULT_OK.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.util.CenteredImageSpan;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class CameraTypeSelectActivity extends CameraConnectionRootActivity {

    private String[] cameraTypeNames;
    private List<String> cameraNames;
    private List<Integer> cameraIcons;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter cameraTypeAdapter;
    private int lastBindIcon;
    /**
     * Order matters: entry i pairs with array_camera_type_preset[i], and the tile click switch
     * identifies a model by these ids.
     */
    private int cameraIconResIds[] = new int[]{
            R.drawable.choose_camera_type_g1,
            R.drawable.choose_camera_type_g2,
            R.drawable.choose_camera_type_g3,
            R.drawable.choose_camera_type_g5,
            R.drawable.choose_camera_type_g6,
            R.drawable.choose_camera_type_g7,
            R.drawable.choose_camera_type_g8,
            R.drawable.choose_camera_type_g9,
    };
    private String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_type_select);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        setTitle(R.string.connection_choose_camera_type_title);
        loadCameraTypes();
        setupRecyclerView();
    }

    private void loadCameraTypes() {
        cameraTypeNames = getResources().getStringArray(R.array.array_camera_type_preset);
        cameraNames = new ArrayList<>();
        cameraIcons = new ArrayList<>();
        // The loop is bounded by the icon table, so the preset array must hold at least eight
        // names or indexing it throws.
        for (int i = 0; i < cameraIconResIds.length; i++) {
            cameraNames.add(cameraTypeNames[i]);
            cameraIcons.add(cameraIconResIds[i]);
        }
        if (!RegionHelper.isChina()) {
            // Integer.valueOf makes this remove the matching element rather than the element at
            // that index; both lists lose one entry and stay aligned only if the preset array
            // holds the same Y10 name string.
            cameraIcons.remove(Integer.valueOf(R.drawable.choose_camera_type_g7));
            cameraNames.remove(getString(R.string.my_camera_Y10));
        }
        // The value is computed once here, so a change in preferences shows only when the page is
        // created again.
        lastBindIcon = getLastBindIcon();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findView(R.id.rvCameraType);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(this));
        cameraTypeAdapter = new BaseRecyclerAdapter(R.layout.item_rv_camera_type) {
            @Override
            public void bindItem(BaseViewHolder holder, final int position) {
                holder.getImageView(R.id.ivCameraPic).setImageResource(cameraIcons.get(position));
                if (R.drawable.choose_camera_type_g2 == cameraIcons.get(position)) {
                    //G2 类型在名称末尾用标签图标替换最后一个字符
                    SpannableString spannableString = new SpannableString(cameraTypeNames[position] + position);
                    spannableString.setSpan(new CenteredImageSpan(CameraTypeSelectActivity.this, R.drawable.choose_camera_type_g2_label, 2),
                            spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.getTextView(R.id.tvCameraName).setText(spannableString);
                } else {
                    holder.getTextView(R.id.tvCameraName).setText(cameraNames.get(position));
                }
                // lastBindIcon is -1 when nothing matched, which no resource id equals, so no tile
                // gets the badge; even when a tile matches, the badge is shown only in China.
                if (lastBindIcon == cameraIcons.get(position)) {
                    if (RegionHelper.isChina()) {
                        holder.getImageView(R.id.ivCameraLastBind).setVisibility(View.VISIBLE);
                        holder.getTextView(R.id.tvCameraLastBind).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // This counts the filtered name list, so the grid shrinks by one when the Y10
                // entry is removed.
                return cameraNames.size();
            }
        };
        cameraTypeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View view, int position) {
                StatisticHelper.sendYiEvent(CameraTypeSelectActivity.this, YiEvent.BindTypeManual);

                // The switch works on the icon, not the position, so the mapping still holds after
                // the Y10 removal shifts later positions.
                switch (cameraIcons.get(position)) {
                    case R.drawable.choose_camera_type_g1:
                        // In China an account that is not a Mi account cannot add the G1 model and
                        // only sees an alert; outside China this check is skipped.
                        if (RegionHelper.isChina() && !isMiAccount()) {
                            getDialogHelper().showAlert(R.string.connection_yi_account_not_support_g1, R.string.ok, null);
                        } else {
                            selectCameraType("H18", "yunyi.camera.v1", false);
                        }
                        break;
                    case R.drawable.choose_camera_type_g2:
                        selectCameraType("H21", "yunyi.camera.htwo1", false);
                        break;
                    case R.drawable.choose_camera_type_g3:
                        selectCameraType("H19", "h19", false);
                        break;
                    case R.drawable.choose_camera_type_g5:
                        selectCameraType("H20", "h20", false);
                        break;
                    case R.drawable.choose_camera_type_g6:
                        selectCameraType("Y20", "yunyi.camera.y20", false);
                        break;
                    case R.drawable.choose_camera_type_g7:
                        selectCameraType("Y10", "y10", false);
                        break;
                    case R.drawable.choose_camera_type_g8:
                        selectCameraType("H30", "h30", false);
                        break;
                    case R.drawable.choose_camera_type_g9:
                        selectCameraType("Y19", "y19", false);
                        break;
                }
            }
        });
        recyclerView.setAdapter(cameraTypeAdapter);
        findView(R.id.ivCameraTypeQrcode).setOnClickListener(this);
        findView(R.id.tvCameraTypeQrScan).setOnClickListener(this);
    }

    /**
     * cameraModel is only a statistics label, and every call in this file passes false for isMi.
     * appId and isMi go into the static FirmwareChecker fields before any page opens, because
     * later screens such as CameraBindSuccessActivity read appId.
     */
    private void selectCameraType(String cameraModel, String appId, boolean isMi) {
        FirmwareChecker.appId = appId;
        FirmwareChecker.flag = isMi;
        if (RegionHelper.isChina() && isMiAccount()) {
            StatisticHelper.sendStringResult(this, "MiSelectCamera", cameraModel);
        } else {
            StatisticHelper.sendStringResult(this, "YiSelectCamera", cameraModel);
        }
        // Only the h30 model goes through PreConnectActivity; every other model goes straight to
        // WaitConnectionActivity.
        if (FirmwareChecker.appId.equals("h30")) {
            openPage(PreConnectActivity.class);
        } else {
            openPage(WaitConnectionActivity.class);
        }
        // Finishing removes this page from the back stack, so going back from the next step does
        // not return to the type list.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvCameraTypeQrScan || v.getId() == R.id.ivCameraTypeQrcode) {
            // Request code 103 is handed through to qrScanCallback; if the permission is denied,
            // the page stays as it is.
            PermissionHelper.getInstance(this).requestPermissions(this, 103, qrScanCallback, cameraPermissions);
        }
    }

    private PermissionListener qrScanCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Intent intent = new Intent(CameraTypeSelectActivity.this, AppVersionQRCodeScanActivity.class);
            intent.putExtra("INTENT_FROM", 2);
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1);
            StatisticHelper.sendYiEvent(CameraTypeSelectActivity.this, YiEvent.BindTypeQRCodeScan);
        }

        @Override
        public void onPermissionDenied(int requestCode, List<String> perms) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan closes this page as well, while a cancelled scan or any other request
        // code leaves it open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    private boolean isMiAccount() {
        return UserManager.getInstance().getUser().getAccountType().equals("1");
    }

    /**
     * 获取上次绑定的摄像头样式
     *
     * @return 如果为空返回-1
     */
    private int getLastBindIcon() {
        // The result stays -1 when the preference is empty or holds an app id not listed below.
        // The listed keys are the same app ids the tile switch passes to selectCameraType, so a
        // match points at that model's tile.
        int iconResId = -1;
        String lastBindCameraType = PreferenceHelper.getInstance().getString("LAST_BIND_CAMERA_TYPE");
        if (!TextUtils.isEmpty(lastBindCameraType)) {
            if (lastBindCameraType.equals("yunyi.camera.v1")) {
                iconResId = R.drawable.choose_camera_type_g1;
            } else if (lastBindCameraType.equals("yunyi.camera.htwo1")) {
                iconResId = R.drawable.choose_camera_type_g2;
            } else if (lastBindCameraType.equals("h19")) {
                iconResId = R.drawable.choose_camera_type_g3;
            } else if (lastBindCameraType.equals("h20")) {
                iconResId = R.drawable.choose_camera_type_g5;
            } else if (lastBindCameraType.equals("yunyi.camera.y20")) {
                iconResId = R.drawable.choose_camera_type_g6;
            } else if (lastBindCameraType.equals("y10")) {
                iconResId = R.drawable.choose_camera_type_g7;
            } else if (lastBindCameraType.equals("h30")) {
                iconResId = R.drawable.choose_camera_type_g8;
            } else if (lastBindCameraType.equals("y19")) {
                iconResId = R.drawable.choose_camera_type_g9;
            }
        }
        return iconResId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page's time is logged on every pause, not only when the page finishes; pageDuration
        // is inherited from the base class.
        StatisticHelper.sendYiEventTime(this, YiEvent.PageCameraTypeSelect, pageDuration);
    }
}
