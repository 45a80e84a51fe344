/*
 * Builds the whole row in code in the constructor. It reads the styleable attributes once, then
 * adds the icon, a vertical title/subtitle column weighted to take the free width, the description
 * and the indicator as children in that fixed order. It keeps references to them so screens can
 * fill or restyle them later through the getters. Nothing is rebuilt afterwards, so later changes
 * go through the child views. setLayoutEnable works on those same children.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;

/**
 * One settings row: an optional icon, a title with a subtitle under it, a description on the right
 * and an indicator at the end. The parts come from the attributes of R.styleable.LabelLayout:
 * labelIcon, labelTitle, labelSubtitle, labelDescription, labelDescriptionImage (the description
 * is a round image instead of a text) and labelIndicator (arrow, the default; toggle, a zjSwitch;
 * image, an empty ImageView the screen fills; none, a hidden arrow). The subtitle only takes room
 * while it has text.
 */
public class LabelLayout extends LinearLayout {

    /**
     * Any other value, including the 0 read when labelIndicator is absent, gets the visible arrow.
     */
    private static final int INDICATOR_SWITCH = 1;
    private static final int INDICATOR_IMAGE = 2;
    private static final int INDICATOR_NONE = 3;

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private View descriptionView;
    private View indicatorView;

    public LabelLayout(Context context) {
        this(context, null);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(50));
        // The default padding applies only when no horizontal padding was given. Any left or right
        // padding from XML leaves all four sides as given.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            setPadding(dp(15), dp(8), dp(15), dp(8));
        }

        // The TypedArray is recycled right after reading, so every value is taken into a local
        // first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelLayout);
        int icon = a.getResourceId(R.styleable.LabelLayout_labelIcon, 0);
        CharSequence title = a.getText(R.styleable.LabelLayout_labelTitle);
        CharSequence subtitle = a.getText(R.styleable.LabelLayout_labelSubtitle);
        CharSequence description = a.getText(R.styleable.LabelLayout_labelDescription);
        boolean descriptionImage = a.getBoolean(R.styleable.LabelLayout_labelDescriptionImage, false);
        int indicator = a.getInt(R.styleable.LabelLayout_labelIndicator, 0);
        a.recycle();

        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.rightMargin = dp(10);
        // The icon view is always added, even when hidden, so getIconView never returns null and a
        // screen can set an image later. GONE keeps the view and its 10 dp margin from taking
        // room.
        addView(iconView, iconParams);
        if (icon != 0) {
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(GONE);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(getResources().getColor(R.color.black80));
        titleView.setText(title);
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitleView.setTextColor(getResources().getColor(R.color.label_subtitle_color));
        // The watcher is attached only after this first setText, so the initial visibility has to
        // be set by hand here.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        subtitleView.setText(subtitle);
        // Keeps visibility in step with later setText calls made through getSubtitleView: an
        // emptied subtitle stops taking room, and a filled one reappears.
        subtitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                subtitleView.setVisibility(s.length() == 0 ? GONE : VISIBLE);
            }
        });
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the width the description and indicator
        // leave, which pushes those two to the right edge.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (descriptionImage) {
            // The image is a fixed 40 dp square. In this case labelDescription is read but never
            // shown.
            descriptionView = new CircularImageView(context);
            addView(descriptionView, new LayoutParams(dp(40), dp(40)));
        } else {
            TextView descriptionText = new TextView(context);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            descriptionText.setTextColor(getResources().getColor(R.color.black50));
            // The row's remaining width goes to the text column, so the description is as wide as
            // its text. END gravity matters only when the TextView is wider than its text.
            descriptionText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            descriptionText.setText(description);
            descriptionView = descriptionText;
            addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        LayoutParams indicatorParams;
        if (indicator == INDICATOR_SWITCH) {
            // The switch and the image indicator keep their natural size. Only the arrow gets a
            // fixed 8 by 14 dp box, which FIT_XY fills by stretching.
            indicatorView = new zjSwitch(context);
            indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else if (indicator == INDICATOR_IMAGE) {
            indicatorView = new ImageView(context);
            indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            ImageView arrow = new ImageView(context);
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            arrow.setImageResource(R.drawable.label_layout_arrow);
            indicatorView = arrow;
            indicatorParams = new LayoutParams(dp(8), dp(14));
            // For "none" the arrow is still built and only hidden, so getIndicatorView always
            // returns a view and setLayoutEnable can reach it.
            if (indicator == INDICATOR_NONE) {
                indicatorView.setVisibility(GONE);
            }
        }
        // The 10 dp gap is set after the branch so every indicator kind gets it.
        indicatorParams.leftMargin = dp(10);
        addView(indicatorView, indicatorParams);
    }

    private int dp(float value) {
        // Truncates to whole pixels, so 10.9 px becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    /** A TextView, or a CircularImageView when labelDescriptionImage is set. */
    public View getDescriptionView() {
        return descriptionView;
    }

    /** A zjSwitch for labelIndicator="toggle", otherwise an ImageView. */
    public View getIndicatorView() {
        return indicatorView;
    }

    /** A disabled row takes no clicks, fades its texts and disables its indicator; the icon keeps its state. */
    public void setLayoutEnable(boolean enable) {
        setEnabled(enable);
        // Disabled texts are drawn at 40% opacity. Enabling sets opacity back to full and
        // overrides any alpha a screen gave these views.
        float alpha = enable ? 1f : 0.4f;
        titleView.setAlpha(alpha);
        subtitleView.setAlpha(alpha);
        descriptionView.setAlpha(alpha);
        titleView.setEnabled(enable);
        subtitleView.setEnabled(enable);
        descriptionView.setEnabled(enable);
        // Only the indicator's enabled state follows the row; its alpha is left as it is.
        indicatorView.setEnabled(enable);
    }
}
