/*
 * Shows a DateTimePickerView as a full-width dialog at the bottom of the screen and relays its
 * actions. Callers configure it through chained setters that only store values. initPicker copies
 * those values into the picker when the view is created, so the setters must be called before the
 * dialog is shown. The right button passes the selected wheel positions and repeatDays to the
 * select listener and dismisses, and the left button just dismisses. The repeat button opens a day
 * chooser whose result replaces repeatDays, and wheel scrolls are forwarded to the wheel listener.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmDateChooseActivity;
import com.dorvania.yicamera.view.DateTimePickerView;

import java.util.List;

import kankan.wheel.widget.WheelView;

public class WheelPickerDialogFragment extends DialogFragment implements DateTimePickerView.OnSelectActionListener, DateTimePickerView.OnWheelViewScrolledListener {
    private DateTimePickerView pickerView;
    private WheelsChangedListener wheelListener;
    private DateSelectListener selectListener;

    private List<String[]> wheelData;
    private List<String> labels;
    private List<Integer> selectedPositions;
    private String repeatDays;
    private boolean bottomButton;
    private boolean cyclic;
    private boolean showRepeatDay;

    public interface WheelsChangedListener {
        void onWheelsChanged(WheelPickerDialogFragment dialog, List<WheelView> wheelList);
    }

    public interface DateSelectListener {
        void onDateSelected(WheelPickerDialogFragment dialog, List<Integer> wheels, String repeatDays);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-less style has to be set here, before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View window = inflater.inflate(R.layout.fragment_wheel_picker_dialog, container, false);
        // Window layout runs here because the dialog already exists by the time the view is
        // created.
        setupWindow();
        initPicker(window);
        return window;
    }

    /**
     * Removes the decor padding, sets the window background and anchors the window at the bottom,
     * full width and as tall as its content.
     */
    private void setupWindow() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            View v = window.getDecorView();
            v.setPadding(0, 0, 0, 0);
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.windowBackground)));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    private void initPicker(View v) {
        pickerView = (DateTimePickerView) v.findViewById(R.id.datePickerView);
        pickerView.setOnSelectActionListener(this);
        pickerView.setOnWheelViewScrolledListener(this);
        pickerView.setRepeatDays(repeatDays);
        pickerView.setCyclic(cyclic);
        pickerView.setShowRepeatDay(showRepeatDay);
        pickerView.setBottomButton(bottomButton);
        // Wheel data, labels and initial positions come from the setters; any left unset reach the
        // picker as null.
        pickerView.setData(wheelData, labels, selectedPositions);
    }

    /**
     * Reads the positions from the picker at click time and reports them with the current
     * repeatDays, which the day chooser may have replaced.
     */
    @Override
    public void onRightClick(DateTimePickerView picker) {
        List<Integer> wheels = picker.getSelectedPositions();
        if (selectListener != null) selectListener.onDateSelected(this, wheels, repeatDays);
        dismiss();
    }

    @Override
    public void onLeftClick(DateTimePickerView picker) {
        dismiss();
    }

    /**
     * Opens the day chooser with the current repeatDays, using the same extra key the result is
     * read back from. Request code 2010 matches the check in onActivityResult.
     */
    @Override
    public void onRepeatClick(DateTimePickerView picker) {
        Intent intent = new Intent(getActivity(), CameraAlarmDateChooseActivity.class);
        intent.putExtra("CustomizeAlertDateIndex", repeatDays);
        startActivityForResult(intent, 2010);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other requests and cancelled results are ignored, so repeatDays is kept.
        if (requestCode == 2010 && resultCode == Activity.RESULT_OK) {
            repeatDays = data.getStringExtra("CustomizeAlertDateIndex");
            pickerView.setRepeatDays(repeatDays);
        }
    }


    @Override
    public void onWheelScrolled(List<WheelView> wheelList) {
        if (wheelListener != null) wheelListener.onWheelsChanged(this, wheelList);
    }

    /**
     * Each setter returns this so that calls can be chained before showing.
     */
    public WheelPickerDialogFragment setWheelListener(WheelsChangedListener wheelListener) {
        this.wheelListener = wheelListener;
        return this;
    }

    public WheelPickerDialogFragment setSelectListener(DateSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public WheelPickerDialogFragment setWheelData(List<String[]> wheelData) {
        this.wheelData = wheelData;
        return this;
    }

    public WheelPickerDialogFragment setLabels(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public WheelPickerDialogFragment setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
        return this;
    }

    public WheelPickerDialogFragment setRepeatDays2(String repeatDays) {
        this.repeatDays = repeatDays;
        return this;
    }

    public WheelPickerDialogFragment setShowRepeatDay(boolean showRepeatDay) {
        this.showRepeatDay = showRepeatDay;
        return this;
    }

    public WheelPickerDialogFragment setBottomButton(boolean bottomButton) {
        this.bottomButton = bottomButton;
        return this;
    }

    public WheelPickerDialogFragment setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    /**
     * Before the view exists or after it is destroyed, these accessors do nothing, and
     * getRightText returns an empty string.
     */
    public String getRightText() {
        if (pickerView != null)
            return String.valueOf(pickerView.getTvRight().getText());
        return "";
    }

    public void setCenterTextVisibility(int visibility) {
        if (pickerView != null)
            pickerView.setCenterTextViewVisibility(visibility);
    }

    public void setCenterTextColor(@ColorInt int color) {
        if (pickerView != null)
            pickerView.setCenterTextColor(color);
    }

    public void setCenterText(String text) {
        if (pickerView != null)
            pickerView.setCenterText(text);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener and picker are released, so center-text calls after this point are ignored.
        selectListener = null;
        pickerView.setOnSelectActionListener(null);
        pickerView = null;
    }
}
