/*
 * Renames a camera. onCreate takes the device either from DevicesManager by "uid"
 * (CAMERA_SETTING_NAME_FROM = 1) or as a serialized DeviceInfo extra (= 0), then fills the name
 * field and shows the serial number, which the copy button puts on the clipboard. A three-column
 * grid lists preset names from resources. Tapping a preset fills the field, and a text watcher
 * highlights whichever preset the trimmed text matches; both share selectedPresetIndex. Saving
 * sends the new alias through DevicesManager and, on success, returns RESULT_OK, adding the name
 * to the launch intent when the caller passed the device itself.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.DeviceUtil;
import com.syvolin.log.AntsLog;

public class CameraChangeNameActivity extends SimpleBarRootActivity implements View.OnClickListener {
    TextView uidView;
    private EditText nameEdit;
    private TextView copyButton;
    private DeviceInfo device;
    /**
     * Used for the delayed keyboard show; it is nulled in onDestroy after its pending callbacks
     * are removed.
     */
    private Handler handler = new Handler();
    private BaseRecyclerAdapter presetAdapter;
    private GridLayoutManager presetLayoutManager;
    private RecyclerView presetList;
    String[] presetNames;
    /**
     * Index into presetNames of the highlighted preset, or -1 when the text matches none. bindItem
     * reads it to colour cells.
     */
    private int selectedPresetIndex = -1;
    /**
     * Kept so that a successful rename can be returned in the same intent the caller sent.
     */
    private Intent launchIntent;
    /**
     * 1 means the device is looked up by uid, 0 means the DeviceInfo came in the intent, and -1
     * means the extra was missing.
     */
    private int pageFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_change_name);
        setTitle(R.string.change_device_name);
        nameEdit = findViewById(R.id.edtNickName);
        uidView = findViewById(R.id.tvUID);
        copyButton = findViewById(R.id.tvCopy);
        presetList = findView(R.id.rvCameraNames);
        findView(R.id.btnSave).setOnClickListener(this);
        findView(R.id.cleanImage).setOnClickListener(this);
        copyButton.setOnClickListener(this);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is EditorInfo.IME_ACTION_DONE. Returning false leaves the editor's own
                // handling of the action in place.
                if (actionId == 6) {
                    hideKeyboard(nameEdit, CameraChangeNameActivity.this);
                }
                return false;
            }
        });
        // Loads presetNames, which the text watcher added further down reads on every change.
        setupPresetList();
        launchIntent = getIntent();
        if (null != launchIntent) {
            pageFrom = launchIntent.getIntExtra("CAMERA_SETTING_NAME_FROM", -1);
            if (pageFrom == 1) {
                String uid = getIntent().getStringExtra("uid");
                device = DevicesManager.getInstance().findDeviceByUid(uid);
            } else if (pageFrom == 0) {
                // With any other pageFrom, device stays null: the fields stay empty and Save just
                // closes the screen.
                device = (DeviceInfo) launchIntent.getSerializableExtra("DEVICE_INFORMATION");
            }
            AntsLog.d("CameraChangeNameActivity", "pageFrom=" + pageFrom + " mDevice=" + device);
            if (null != device) {
                nameEdit.setText(device.nickName);
                nameEdit.setSelection(nameEdit.getText().length());
                // A blank serial shows as an empty value after the label rather than as null.
                String deviceSN = "";
                if (!TextUtils.isEmpty(device.sn)) {
                    deviceSN = device.sn;
                }
                uidView.setText(getString(R.string.txtUID) + ": " + deviceSN);
            }
        }
        if (null != device) {
            AntsLog.d("CameraChangeNameActivity", "mDevice.UID=" + device.uid + " AntsUtil.showDeviceId(mDevice.UID, true)="
                    + DeviceUtil.getShowDeviceId(device.uid, true));
        }
        // Waits 200 ms before asking for the keyboard on the focused view. The handler queue is
        // cleared in onDestroy, so this does not run after teardown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(getCurrentFocus(), 0);
            }
        }, 200);

        // The watcher is added after the initial setText, so a nickname that already equals a
        // preset is not highlighted on open.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString().trim();
                // Clears the old highlight first, then scans every preset; if two presets hold the
                // same text, the last one wins. Example: "Living room " is trimmed to "Living
                // room", and if that is preset 2, cell 2 is highlighted and the index becomes 2.
                if (selectedPresetIndex != -1) {
                    setPresetHighlight(selectedPresetIndex, false);
                    selectedPresetIndex = -1;
                }
                for (int i = 0; i < presetNames.length; i++) {
                    if (name.equals(presetNames[i])) {
                        setPresetHighlight(i, true);
                        selectedPresetIndex = i;
                    }
                }
            }
        });
    }

    private void setupPresetList() {
        presetNames = getResources().getStringArray(R.array.array_camera_name_preset);
        // Three cells per row. The fixed-size flag tells RecyclerView that adapter changes do not
        // alter its own size.
        presetLayoutManager = new GridLayoutManager(this, 3);
        presetList.setHasFixedSize(true);
        presetList.setLayoutManager(presetLayoutManager);
        presetAdapter = new BaseRecyclerAdapter(R.layout.item_camera_change_name) {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, final int position) {
                final TextView nameView = holder.getTextView(R.id.tvCameraName);
                nameView.setText(presetNames[position]);
                // The colour comes from selectedPresetIndex at bind time, which is how cells that
                // were off-screen when the highlight changed pick it up.
                nameView.setTextColor(position == selectedPresetIndex ? getResources().getColor(R.color.color_61ADFD)
                        : getResources().getColor(R.color.color_3B3B3B));
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setText fires the watcher, which sets the index to the matching preset.
                        // notifyDataSetChanged defers rebinding to the next layout, so the rebinds
                        // see the index assigned two lines below.
                        nameEdit.setText(nameView.getText());
                        nameEdit.setSelection(nameEdit.getText().length());
                        presetAdapter.notifyDataSetChanged();
                        selectedPresetIndex = position;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return presetNames.length;
            }

            @Override
            public int getItemViewType(int position) {
                // Giving each position its own view type keeps holders from being reused across
                // positions, since RecyclerView pools holders by view type.
                return position;
            }
        };
        presetList.setAdapter(presetAdapter);
    }

    /**
     * Looks the cell up by its adapter position. A cell that is not attached is skipped; bindItem
     * sets its colour when it is bound.
     */
    private void setPresetHighlight(int index, boolean highlighted) {
        View cell = presetLayoutManager.findViewByPosition(index);
        if (cell == null) {
            return;
        }
        TextView textView = (TextView) cell
                    .findViewById(R.id.tvCameraName);
        // The background is reset to the normal drawable in both states, so only the text colour
        // marks the selection.
        textView.setBackgroundResource(R.drawable.bg_rv_item_normal);
        textView.setTextColor(highlighted ? getResources().getColor(R.color.color_61ADFD)
                : getResources().getColor(R.color.color_3B3B3B));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                saveName();
                break;
            case R.id.cleanImage:
                nameEdit.setText("");
                break;
            case R.id.tvCopy:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies only when a serial is present; with none, the tap does nothing and no
                // toast shows.
                if (device != null && !TextUtils.isEmpty(device.sn)) {
                    cm.setText("" + device.sn);
                    Toast tips = Toast.makeText(this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT);
                    tips.setGravity(Gravity.CENTER, 0, 0);
                    tips.show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending keyboard runnable before the handler is released.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void saveName() {
        String nickname = nameEdit.getText().toString().trim();
        // The trimmed text decides. Empty text shows an error and stays. A missing device or an
        // unchanged name closes without a request. Anything else is sent.
        if (TextUtils.isEmpty(nickname)) {
            getHelper().showToast(R.string.camera_name_cant_be_null);
        } else if (device == null || nickname.equals(device.nickName)) {
            finish();
        } else {
            renameDevice(nickname);
        }
    }

    /**
     * Null arguments are ignored, and any failure from the input method service is printed rather
     * than thrown.
     */
    private void hideKeyboard(EditText editText, Context context) {
        if (context == null || editText == null)
            return;
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renameDevice(final String nickname) {
        // Loading indicator id 1 is dismissed in the callback whatever the result.
        showLoading(1);
        DevicesManager.getInstance().setDeviceAlias(device, nickname, new DevicesManager.OperationCallback<Void>() {
            @Override
            public void onComplete(boolean result, int errorAntsCode, Void aVoid) {
                dismissLoading(1);
                if (result) {
                    StatisticHelper.onClick(CameraChangeNameActivity.this, StatisticHelper.ClickEvent.RENAME);
                    // Only callers that passed the DeviceInfo in get the new name back under
                    // CAMERA_SETTING_NAME; the uid path gets a bare RESULT_OK.
                    if (pageFrom == 0) {
                        launchIntent.putExtra("CAMERA_SETTING_NAME", nickname);
                        setResult(Activity.RESULT_OK, launchIntent);
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                } else {
                    // On failure the screen stays open with the typed name, so Save can be tried
                    // again.
                    getHelper().showToast(R.string.failed_to_update_device);
                }
            }
        });
    }
}
