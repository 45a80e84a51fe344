/*
 * Stacks three children in a vertical column, at first in this order: the button bar, the
 * repeat-day row (gone until setShowRepeatDay(true)) and the row of wheels. setData empties the
 * wheel row and the wheels list, then refills them. That list is what getSelectedPositions reads
 * and what every change report hands over. Taps on cancel, confirm and the repeat row all go to
 * the one OnSelectActionListener, which receives this picker so it can read the selection.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Picker of one or more wheels side by side, each with an optional label after it. A button bar
 * (cancel on the left, confirm on the right, an optional note in the centre) sits above the wheels,
 * or below them with setBottomButton(true). An optional row shows the repeat days and asks for new
 * ones when tapped.
 */
public class DateTimePickerView extends LinearLayout {

    public interface OnSelectActionListener {
        void onLeftClick(DateTimePickerView picker);

        void onRightClick(DateTimePickerView picker);

        void onRepeatClick(DateTimePickerView picker);
    }

    public interface OnWheelViewScrolledListener {
        /** A wheel moved; the list holds all wheels, left to right. */
        void onWheelScrolled(List<WheelView> wheels);
    }

    private final FrameLayout buttonBar;
    private final TextView tvLeft;
    private final TextView tvCenter;
    private final TextView tvRight;
    private final TextView repeatView;
    private final LinearLayout wheelRow;
    /**
     * The wheels from left to right, matching the order of the arrays given to setData.
     */
    private final List<WheelView> wheels = new ArrayList<>();
    /**
     * Kept so that wheels built by a later setData get the same setting; setCyclic may be called
     * before or after setData.
     */
    private boolean cyclic;
    private OnSelectActionListener selectActionListener;
    private OnWheelViewScrolledListener wheelScrolledListener;

    public DateTimePickerView(Context context) {
        this(context, null);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        buttonBar = new FrameLayout(context);
        tvLeft = createText(context, 16, 0xFF666666);
        tvLeft.setText(R.string.camera_alarm_customize_cancel);
        tvCenter = createText(context, 14, 0xFF999999);
        tvCenter.setGravity(Gravity.CENTER);
        // Hidden at first but still laid out; setCenterTextViewVisibility shows it.
        tvCenter.setVisibility(INVISIBLE);
        tvRight = createText(context, 16, 0xFF61ADFD);
        tvRight.setText(R.string.ok);
        // The FrameLayout gravities pin cancel to the start, the note to the centre and confirm to
        // the end, each as tall as the 48 dp bar.
        buttonBar.addView(tvLeft, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        buttonBar.addView(tvCenter, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        buttonBar.addView(tvRight, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(buttonBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        repeatView = createText(context, 15, 0xFF333333);
        repeatView.setVisibility(GONE);
        addView(repeatView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        wheelRow = new LinearLayout(context);
        wheelRow.setGravity(Gravity.CENTER);
        // A fixed 200 dp row; each wheel gets an equal share of the width (weight 1), and labels
        // take only their text width.
        addView(wheelRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(200)));

        tvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onLeftClick(DateTimePickerView.this);
                }
            }
        });
        tvRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onRightClick(DateTimePickerView.this);
                }
            }
        });
        repeatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onRepeatClick(DateTimePickerView.this);
                }
            }
        });
    }

    private TextView createText(Context context, int sp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(dp(16), 0, dp(16), 0);
        return text;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Builds one wheel per array of values, with labels.get(i) after wheel i when given, and turns
     * each wheel to selected.get(i) when given.
     */
    public void setData(List<String[]> data, List<String> labels, List<Integer> selected) {
        // Old wheels and labels are removed first, so each call replaces the picker's content;
        // null data leaves it empty.
        wheelRow.removeAllViews();
        wheels.clear();
        if (data == null) {
            return;
        }
        // One listener serves all wheels and reports the whole list, not just the wheel that
        // moved.
        OnWheelChangedListener changed = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (wheelScrolledListener != null) {
                    wheelScrolledListener.onWheelScrolled(wheels);
                }
            }
        };
        for (int i = 0; i < data.size(); i++) {
            WheelView wheel = new WheelView(getContext());
            wheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), data.get(i)));
            wheel.setCyclic(cyclic);
            // A missing or null entry leaves that wheel at its default item.
            if (selected != null && i < selected.size() && selected.get(i) != null) {
                // Set before the changing listener is added, so the initial selection does not
                // trigger onWheelScrolled.
                wheel.setCurrentItem(selected.get(i));
            }
            wheel.addChangingListener(changed);
            wheels.add(wheel);
            wheelRow.addView(wheel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            // Labels are optional per wheel: a shorter labels list leaves the later wheels without
            // one.
            if (labels != null && i < labels.size()) {
                TextView label = createText(getContext(), 15, 0xFF333333);
                label.setPadding(dp(4), 0, dp(8), 0);
                label.setText(labels.get(i));
                wheelRow.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    /** The current item of each wheel, left to right. */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (WheelView wheel : wheels) {
            // getCurrentItem is an index into that wheel's array, not its text.
            positions.add(wheel.getCurrentItem());
        }
        return positions;
    }

    /**
     * Returns the confirm view itself, so callers can change it directly.
     */
    public TextView getTvRight() {
        return tvRight;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        for (WheelView wheel : wheels) {
            wheel.setCyclic(cyclic);
        }
    }

    /** Puts the button bar under the wheels instead of above them. */
    public void setBottomButton(boolean bottom) {
        // Removing first and then adding at 0 or at the child count after removal moves the bar
        // without duplicating it, and it keeps its 48 dp params. The repeat row and wheels keep
        // their order, so bottom gives repeat row, wheels, then the bar.
        removeView(buttonBar);
        addView(buttonBar, bottom ? getChildCount() : 0);
    }

    public void setShowRepeatDay(boolean show) {
        repeatView.setVisibility(show ? VISIBLE : GONE);
    }

    /** Shows the repeat days, a comma-separated list of weekdays 1 to 7. */
    public void setRepeatDays(String repeatDays) {
        // The text is the repeat label, two spaces, then the days as DeviceUtil.formatAlarmDays
        // renders them.
        repeatView.setText(getContext().getString(R.string.camera_alarm_customize_repeat) + "  "
                + DeviceUtil.formatAlarmDays(getContext(), repeatDays));
    }

    public void setCenterText(String text) {
        tvCenter.setText(text);
    }

    public void setCenterTextColor(int color) {
        tvCenter.setTextColor(color);
    }

    public void setCenterTextViewVisibility(int visibility) {
        tvCenter.setVisibility(visibility);
    }

    public void setOnSelectActionListener(OnSelectActionListener listener) {
        selectActionListener = listener;
    }

    public void setOnWheelViewScrolledListener(OnWheelViewScrolledListener listener) {
        wheelScrolledListener = listener;
    }
}
