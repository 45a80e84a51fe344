/*
 * Manages the pan-tilt presets of one camera, identified by the uid argument. It builds a
 * four-column grid from the camera's preset index list, with each thumbnail path read from
 * PreferenceHelper under uid + "PRESET_IMAGE_URL" + index. A normal tap moves the camera to the
 * preset, then a handler polls for the camera to settle, snaps a frame and stores it as that
 * preset's new thumbnail. In edit mode taps fill selectedList, and confirmed deletions run one
 * command at a time, each starting from the previous one's result, before the grid reloads. The
 * parent must be a CameraPlayerBottomFragment, and the activity a BaseActivity (a
 * CameraPlayerV2Activity for snapshots).
 */
package com.dorvania.yicamera.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.PresetItem;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.bumptech.glide.Glide;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment : 云台镜头预置点管理
 */
public class PresetManageFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {
    private AntsCamera camera;
    private CameraCommandHelper commandHelper;
    private List<PresetItem> presets = new ArrayList<>();
    /**
     * Taken by reference from the camera's device info on each load.
     */
    private List<Integer> presetIndexes = new ArrayList<>();
    private DeviceInfo deviceInfo;
    private String uid;
    private RecyclerView presetRecyclerView;
    private BaseRecyclerAdapter adapter;

    private RelativeLayout titleLayout;// 非编辑模式

    private RelativeLayout emptyLayout;

    private RelativeLayout editTitleLayout;// 编辑模式下的标记标题栏
    private TextView cancelTv,deleteImage;
    private TextView chooseTv;

    private RelativeLayout deleteLayout;// 编辑模式下的删除布局
    private ImageView editImage;

    /**
     * cruiseWarning is set when a deletion would leave fewer than two presets during cruise, and
     * is consumed after the last deletion succeeds.
     */
    private boolean editMode, cruiseWarning;
    /**
     * Position in selectedList of the preset whose delete command is in flight.
     */
    private int deleteIndex;
    private List<PresetItem> selectedList = new ArrayList<>();

    private int retryCount = 0;
    /**
     * One check per second after the first, so about 20 seconds of polling.
     */
    private int maxRetries = 20; // 重试20秒调用
    private Handler handler = new Handler();
    /**
     * Last preset tapped outside edit mode; refreshTask saves the new snapshot for it.
     */
    private PresetItem selectedPreset;

    private View rootView;

    /**
     * onCreateView reads the uid back from the arguments.
     */
    public static PresetManageFragment newInstance(String uid) {
        Bundle args = new Bundle();
        args.putString("uid", uid);
        PresetManageFragment fragment = new PresetManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preset_manage, null);
        uid = getArguments().getString("uid");
        initViews(rootView);
        // camera and commandHelper are set only when a uid is present; the click and delete paths
        // use them without null checks.
        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            commandHelper = camera.getCommandHelper();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectedList.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending polling so refreshTask cannot run after the fragment is gone.
        handler.removeCallbacks(refreshTask);
    }

    private void loadPresets() {
        // Skipped in edit mode so a refresh cannot replace the items the user is selecting.
        if (!editMode && camera != null && camera.getCameraInfo() != null
            && camera.getCameraInfo().deviceInfo != null) {
            presetIndexes = camera.getCameraInfo().deviceInfo.presets;
            // An empty index list shows the empty layout and disables the edit button.
            if (presetIndexes != null && presetIndexes.isEmpty()) {
                AntsLog.d("PresetManageFragment", "presets size : " + "0");
                emptyLayout.setVisibility(View.VISIBLE);
                editImage.setEnabled(false);
            } else {
                emptyLayout.setVisibility(View.GONE);
                editImage.setEnabled(true);
            }
            // New PresetItem objects are built below, so old selections would point at stale
            // items.
            selectedList.clear();
            List<PresetItem> tempPresets = new ArrayList<>();
            if (presetIndexes != null) {
                for (int i = 0; i < presetIndexes.size(); i++) {
                    PresetItem presetPhotoInfo = new PresetItem();
                    AntsLog.d("PresetManageFragment", "addpreset get key : "+ uid + "PRESET_IMAGE_URL"
                            + presetIndexes.get(i));
                    presetPhotoInfo.filePath = PreferenceHelper.getInstance().getString(uid + "PRESET_IMAGE_URL"
                            + presetIndexes.get(i));
                    presetPhotoInfo.preset = presetIndexes.get(i);
                    tempPresets.add(presetPhotoInfo);
                }
                // Ordering relies on PresetItem's natural ordering.
                Collections.sort(tempPresets);
            }
            // The finished list is swapped in at once, so the adapter never sees a partly built
            // list.
            presets = tempPresets;
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews(View root) {
        editImage = (ImageView) root.findViewById(R.id.imageEdit);
        titleLayout = (RelativeLayout) root.findViewById(R.id.rlTitlePreset);
        editTitleLayout = (RelativeLayout) root.findViewById(R.id.rlTitlePresetEdit);
        emptyLayout = (RelativeLayout) root.findViewById(R.id.rlPresetEmpty);
        cancelTv = (TextView) root.findViewById(R.id.cancelTv);
        chooseTv = (TextView) root.findViewById(R.id.choosTv);
        deleteImage = (TextView) root.findViewById(R.id.imageDelete);
        deleteLayout = (RelativeLayout) root.findViewById(R.id.rlDelete);

        presetRecyclerView = (RecyclerView) root.findViewById(R.id.presetRecyclerView);
        presetRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        adapter = new BaseRecyclerAdapter(R.layout.preset_grid_item_photo) {

            @Override
            public int getItemCount() {
                return presets.size();
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                final PresetItem photoInfo = presets.get(position);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.getImageView(R.id.ivImage).getLayoutParams();
                // Evaluated left to right: on a 1080-pixel screen, 1080/4 = 270, 270*9 = 2430, and
                // 2430/16 = 151 pixels, a 16:9 cell.
                params.height = DensityUtil.screenWidth / 4 * 9 / 16;
                holder.findView(R.id.ivImage).setLayoutParams(params);
                if (editMode) {
                    holder.findView(R.id.select).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.select).setVisibility(View.GONE);
                }
                // isDelete is the selection flag; it drives the marker's selected state.
                if (photoInfo.isDelete) {
                    holder.findView(R.id.iv_yh_preset).setSelected(true);
                } else {
                    holder.findView(R.id.iv_yh_preset).setSelected(false);
                }

                AntsLog.d("PresetManageFragment", "info.filePath : " + photoInfo.filePath);
                Glide.with(PresetManageFragment.this).load(photoInfo.filePath).asBitmap()
                        .thumbnail(0.5f).placeholder(R.drawable.img_camera_pic_def).dontAnimate()
                        .into(holder.getImageView(R.id.ivImage));
            }
        };

        presetRecyclerView.setAdapter(adapter);
        chooseTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        editImage.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageDelete://删除
                String tips = "";
                // With nothing selected, the button is disabled and no dialog appears.
                if (selectedList.size() < 1){
                    deleteImage.setEnabled(false);
                    return;
                }
                // The confirmation appears only when the camera has reported PTZ info.
                AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp pizInfo = camera.getCameraInfo().deviceInfo.pizInfo;
                if (pizInfo != null){
                    if (selectedList.size() == 1){
                        tips = getString(R.string.delete_preset);
                    } else if (selectedList.size() > 1){
                        tips = String.format(getString(R.string.delete_presets), selectedList.size());
                    }
                    // Cruise needs at least two presets: with 3 presets and 2 selected, 1 would
                    // remain, so when curiseState is 1 and cruiseMode is 0 the warning text is
                    // used and cruise is switched off after deleting.
                    if ((presets.size() - selectedList.size()) < 2 && pizInfo.curiseState == 1 && pizInfo.cruiseMode == 0){
                        cruiseWarning = true;
                        tips = String.format(getString(R.string.preset_less_two), selectedList.size());
                    }
                    getActivityHelper().showConfirmDialog(tips, getString(R.string.cancel), getString(R.string.delete), new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment dialog) {
                            // Deletion starts at the first selected item; deletePreset continues
                            // the chain from its result callback.
                            deleteIndex = 0;
                            ((BaseActivity) getActivity()).showLoading();
                            deletePreset(selectedList.get(deleteIndex));
                        }

                        @Override
                        public void onCancel(SimpleDialogFragment dialog) {

                        }
                    });
                }
                break;
            case R.id.cancelTv:
                exitEditMode();
                clearSelection();
                adapter.notifyDataSetChanged();
                break;
            case R.id.choosTv:
                toggleSelectAll();
                break;
            case R.id.imageEdit:
                // toggleTabBar here is undone by the one in exitEditMode, so entering and leaving
                // must stay paired.
                editMode = true;
                ((CameraPlayerBottomFragment) getParentFragment()).toggleTabBar();
                editTitleLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.INVISIBLE);
                deleteImage.setEnabled(false);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Selection flags on the items are left alone; callers follow this with clearSelection.
     */
    private void exitEditMode(){
        editMode = false;
        selectedList.clear();
        editTitleLayout.setVisibility(View.INVISIBLE);
        deleteLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        ((CameraPlayerBottomFragment) getParentFragment()).toggleTabBar();
    }

    private void deletePreset(final PresetItem item) {
        // The boolean is true only for the last selected item. An error ends the chain, leaves
        // edit mode and reloads. A success deletes the local thumbnail and its preference key,
        // using the index from the response, then advances.
        commandHelper.delUserPtzPreset(item.preset,deleteIndex == selectedList.size() - 1 ,new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp>() {
            @Override
            public void onError(int errCode) {
                AntsLog.d("delete", "failure : " + errCode);
                exitEditMode();
                clearSelection();
                ((BaseActivity) getActivity()).dismissLoading();
                loadPresets();
            }

            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp resp) {
                AntsLog.d("PresetManageFragment", "delete success : " + deleteIndex);
                FileUtils.deleteRecursively(new File(item.filePath));
                PreferenceHelper.getInstance().remove(uid + "PRESET_IMAGE_URL" + resp.presetIndex);
                deleteIndex ++;
                if (deleteIndex < selectedList.size()){
                    deletePreset(selectedList.get(deleteIndex));
                } else {
                    exitEditMode();
                    clearSelection();
                    ((BaseActivity) getActivity()).dismissLoading();
                    loadPresets();
                    // Cruise is disabled and the command sent only once, after the whole batch
                    // succeeds.
                    if (cruiseWarning){
                        CameraPlayerBottomFragment bottomFragment = (CameraPlayerBottomFragment) getParentFragment();
                        bottomFragment.setCruiseEnabled(false);
                        bottomFragment.sendCruiseCommand((byte) 1);
                        cruiseWarning = false;
                    }
                }
            }
        });
    }

    private void toggleSelectAll() {
        // The label's current text decides the direction: "all" selects every preset, anything
        // else clears the selection.
        if (chooseTv.getText().toString().equals(getString(R.string.alert_all_choose))) {
            selectedList.clear();
            chooseTv.setText(R.string.alert_no_choose);
            for (int i = 0; i < presets.size(); i++) {
                presets.get(i).isDelete = true;
                selectedList.add(presets.get(i));
            }
            deleteImage.setEnabled(true);
        } else {
            clearSelection();
        }
        adapter.notifyDataSetChanged();
    }

    private void clearSelection() {
        selectedList.clear();
        chooseTv.setText(R.string.alert_all_choose);
        for (int i = 0; i < presets.size(); i++) {
            presets.get(i).isDelete = false;
        }
        deleteImage.setEnabled(false);
    }

    @Override
    public void onItemClick2(View view, int position) {
        selectedPreset = presets.get(position);
        AntsLog.d("PresetManageFragment", "onItemClick, position:" + position + ", presetPhotoInfo:" + selectedPreset.toString());

        if (editMode) {
            selectedPreset.isDelete = !selectedPreset.isDelete;
            if (selectedPreset.isDelete) {
                selectedList.add(selectedPreset);
            } else {
                selectedList.remove(selectedPreset);
            }
            // The label flips to "none" only when every preset is selected.
            if (selectedList.size() == presets.size()) {
                chooseTv.setText(R.string.alert_no_choose);
            } else {
                chooseTv.setText(R.string.alert_all_choose);
            }
            deleteImage.setEnabled(selectedList.size() > 0);

            adapter.notifyDataSetChanged();
        } else {
            // After moving the camera, polling restarts from zero: the first check runs at 3000 ms
            // and then every 1000 ms. The 20th check, about 22 seconds after the tap, posts no
            // further retry.
            commandHelper.callUserPtzPreset(selectedPreset.preset);
            stopRetry();
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 3000);
        }
    }

    public void refreshPresets() {
        if (!editMode) {
            loadPresets();
        }
    }

    /**
     * Counts each check and stops re-posting once retryCount reaches maxRetries; a successful or
     * failed snapshot stops it sooner through stopRetry.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            AntsLog.D("check update preset photo time : " + retryCount);
            updatePresetPhoto(selectedPreset);
            if (retryCount < maxRetries) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopRetry() {
        handler.removeCallbacks(refreshTask);
        retryCount = 0;
    }

    private void updatePresetPhoto(final PresetItem item) {
        //简化防空指针
        if (camera.getLastAvFrame() == null || camera.getLastAvFrame().panState == null || camera.getLastAvFrame().panState.isPanMoving() || !camera.getLastAvFrame().panState.isPresetState()) {
            return;
        }
        AntsLog.d("PresetManageFragment", "update preset photo check");
        //预防空指针
        try {
            ((CameraPlayerV2Activity) getActivity()).subscribeConnection().snap(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bitmap) {
                    // A null snapshot ends polling without changing the thumbnail.
                    if (bitmap == null) {
                        stopRetry();
                    } else {
                        AntsLog.D("update preset photo");
                        FileUtils.saveBitmap(bitmap, false, getActivity(), filePath -> {
                            //移除本地文件
                            FileUtils.deleteRecursively(new File(PreferenceHelper.getInstance().getString(uid + "PRESET_IMAGE_URL"
                                    + item.preset)));
                            PreferenceHelper.getInstance().putString(uid + "PRESET_IMAGE_URL" + item.preset, filePath);
                            stopRetry();
                            loadPresets();
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed cast of the activity, ends polling.
            stopRetry();
        }
    }

}
