/*
 * Builds an input field in code: a horizontal row holding an optional left icon, an EditText with
 * a hidden error TextView over it, an optional password-strength label and icon, and an optional
 * right icon, with a 1 px line underneath. Styled attributes read in the constructor pick the
 * colours, the drawables and a click type. Type 0 turns the right icon into a clear button that is
 * visible only while there is text. Type 1 makes the field a password with a show/hide toggle on
 * the right icon; when a type drawable is given and RegionHelper.isChina() holds, it also adds a
 * live strength indicator. showError shows the error text in place of the EditText with a shake
 * animation and restores the field later through the handler.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.ValidationUtils;

import java.lang.reflect.Field;

public class EdittextLayout extends LinearLayout{
    private EditText editText;
    private ImageView leftIcon,rightIcon;
    /**
     * Created without a Looper argument, so it posts the delayed restore in showError to the
     * thread that constructed the view.
     */
    Handler handler = new Handler();
    private TextView errorText;
    private View lineView;
    /**
     * Kept for loading the shake animation and the strength strings.
     */
    private Context context;
    private TextView passwordTypeText;
    private ImageView passwordTypeIcon;
    private EyeClickListener eyeClickListener;

    public EdittextLayout(Context context) {
        this(context,null);
    }

    public EdittextLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EdittextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setMinimumHeight(DensityUtil.dpToPx(47));
        // Values are read by index into the styleable array, so each index must match the
        // attribute order of R.styleable.EdittextLayout.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EdittextLayout);
        String hint = typedArray.getString(3);
        String errorTextStr = typedArray.getString(0);
        Drawable leftDrawable = typedArray.getDrawable(5);
        Drawable rightDrawable = typedArray.getDrawable(8);
        Drawable errorDrawable = typedArray.getDrawable(2);
        Drawable typeDrawable = typedArray.getDrawable(7);
        int hintColor = typedArray.getColor(4, getResources().getColor(R.color.black40));
        int lineColor = typedArray.getColor(6, getResources().getColor(R.color.black30));
        int textColor = typedArray.getColor(9, getResources().getColor(R.color.black90));
        int errorColor = typedArray.getColor(1, getResources().getColor(R.color.error_text));
        // A layout without this attribute gets 0, the clear-button behaviour.
        int iconCLickType = typedArray.getInt(10, 0);
        // Every value was copied out above, so the array can be recycled before the views are
        // built.
        typedArray.recycle();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        int pd = DensityUtil.dpToPx(10);
        if (leftDrawable != null){
            leftIcon = new ImageView(context);
            leftIcon.setImageDrawable(leftDrawable);
            leftIcon.setPadding(0, pd, pd, pd);
            linearLayout.addView(leftIcon);
        }
        editText = new EditText(context);
        editText.setHintTextColor(hintColor);
        editText.setSingleLine();
        if(!TextUtils.isEmpty(hint)){
            editText.setHint(hint);
        }
        editText.setTextColor(textColor);
        editText.setPadding(0, 0, 0, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setBackgroundColor(getResources().getColor(R.color.transparent));
        setCursorDrawable(editText, R.drawable.edit_text_cursor);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // This one params object is shared by the EditText and the error text; with no alignment
        // rules both sit at the top-left of the RelativeLayout, so the error text occupies the
        // same spot when it is shown.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0,0,pd);

        errorText = new TextView(context);
        errorText.setVisibility(View.GONE);
        errorText.setText(errorTextStr);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        errorText.setTextColor(errorColor);
        // Without an error drawable from attributes, the built-in error icon is drawn to the left
        // of the message.
        if (errorDrawable == null){
            errorDrawable = getResources().getDrawable(R.drawable.ic_error);
        }
        errorText.setCompoundDrawablePadding(pd);
        errorText.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
        relativeLayout.addView(editText, layoutParams);
        relativeLayout.addView(errorText, layoutParams);
        // A right drawable from attributes takes precedence; without one, only click type 0 gets
        // the default clear icon, and the other types have no right icon at all.
        if (rightDrawable != null){
            rightIcon = new ImageView(context);
            rightIcon.setImageDrawable(rightDrawable);
            rightIcon.setPadding(pd, pd, pd, pd);
        }else if (iconCLickType == 0){
            rightIcon = new ImageView(context);
            rightIcon.setImageResource(R.drawable.ic_clear);
            rightIcon.setPadding(pd, pd, pd, pd);
        }
        // Width 0 with weight 1 lets the text area take all the space left after the fixed-size
        // icons.
        linearLayout.addView(relativeLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        if (typeDrawable != null){
            passwordTypeText = new TextView(context);
            passwordTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            passwordTypeText.setPadding(0, pd, 0, pd);

            passwordTypeIcon = new ImageView(context);
            passwordTypeIcon.setImageDrawable(typeDrawable);
            passwordTypeIcon.setPadding(DensityUtil.dpToPx(4), pd, 0, DensityUtil.dpToPx(6) + pd);

            linearLayout.addView(passwordTypeText);
            linearLayout.addView(passwordTypeIcon);
        }
        if (rightIcon != null) {
            linearLayout.addView(rightIcon);
        }
        lineView = new View(context);
        lineView.setBackgroundColor(lineColor);
        LayoutParams viewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        // Aligns the icons and the text to the bottom of the row, just above the line.
        linearLayout.setGravity(Gravity.BOTTOM);
        addView(linearLayout, linearLayoutParams);
        // The line is added after the row, so it appears below it at a height of 1 px.
        addView(lineView, viewLayoutParams);

        // rightIcon is never null here, because with click type 0 one of the two branches above
        // always creates it.
        if (iconCLickType == 0){
            // 这部处理为编辑框显示输入清空按钮
            if (TextUtils.isEmpty(editText.getText().toString())) {
                rightIcon.setVisibility(INVISIBLE);
            } else {
                rightIcon.setVisibility(VISIBLE);
            }
            rightIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText("") fires the watcher below, which hides the clear icon again.
                    editText.setText("");
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        rightIcon.setVisibility(INVISIBLE);
                    } else {
                        rightIcon.setVisibility(VISIBLE);
                    }
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }
        if (iconCLickType == 1){
            // 这部处理为密码编辑款显示不可见按钮
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
            // A password input type can change the typeface, so sans-serif is set again after each
            // input type change.
            editText.setTypeface(Typeface.SANS_SERIF);
            if (rightIcon != null) {
                rightIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before the toggle, so rightIcon.isSelected() read
                        // inside it still reports the previous mode.
                        if (eyeClickListener != null){
                            eyeClickListener.onEyeClick();
                        }
                        if ( rightIcon.isSelected() ) { //如果是显示密码输入的话
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //隐藏密码
                            editText.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(false);
                        }
                        else {  //否则密码显示
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); //显示密码
                            editText.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(true);
                        }
                        // Changing the input type can move the cursor, so the selection is put
                        // back at the end of the text.
                        editText.setSelection(editText.getText().length());
                    }
                });

            }
            if (passwordTypeIcon != null){
                // The icon starts invisible but keeps its space; the label has no text until the
                // watcher first runs.
                passwordTypeIcon.setVisibility(INVISIBLE);
                // Outside this region the watcher is never attached, so the strength views stay as
                // they were initialised.
                if(RegionHelper.isChina()){
                    editText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String content = editText.getText().toString();
                            //密码强度打开
                            if (TextUtils.isEmpty(content)) {
                                passwordTypeText.setVisibility(GONE);
                                passwordTypeIcon.setVisibility(INVISIBLE);
                            } else {
                                // Three looks are used: strength 1 makes the icon selected and
                                // enabled with the strong text; 0 makes it selected but disabled
                                // with the middle text; any other value clears both with the weak
                                // text. A password that fails isStrongPassword also shows the weak
                                // text, but in a different colour.
                                if (ValidationUtils.isStrongPassword(content)){
                                    int type = ValidationUtils.getPasswordStrength(content);
                                    if (type == 1){
                                        passwordTypeIcon.setSelected(true);
                                        passwordTypeIcon.setEnabled(true);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_55D7CE));
                                        passwordTypeText.setText(context.getString(R.string.yi_user_password_type_strong));
                                    }else if (type == 0){
                                        passwordTypeIcon.setSelected(true);
                                        passwordTypeIcon.setEnabled(false);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_FFC171));
                                        passwordTypeText.setText(context.getString(R.string.yi_user_password_type_middle));
                                    }else {
                                        passwordTypeIcon.setSelected(false);
                                        passwordTypeIcon.setEnabled(false);
                                        passwordTypeText.setTextColor(getResources().getColor(R.color.color_FF8F85));
                                        passwordTypeText.setText(context.getString(R.string.yi_user_password_type_weak));
                                    }
                                }
                                else {
                                    passwordTypeIcon.setSelected(false);
                                    passwordTypeIcon.setEnabled(false);
                                    passwordTypeText.setTextColor(getResources().getColor(R.color.color_E42749));
                                    passwordTypeText.setText(context.getString(R.string.yi_user_password_type_weak));
                                }
                                passwordTypeText.setVisibility(VISIBLE);
                                passwordTypeIcon.setVisibility(VISIBLE);
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            }
        }
    }
    /**
     * Sets the cursor through TextView's private mCursorDrawableRes field by reflection; any
     * exception is swallowed, so the default cursor stays.
     */
    private void setCursorDrawable(EditText body, int drawableId) {
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(body, drawableId);
        } catch (Exception e) {
        }
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    public ImageView getPasswordTypeIcon() {
        return passwordTypeIcon;
    }

    public EditText getEdittext() {
        return editText;
    }

    public View getLineView() {
        return lineView;
    }

    public void showError(String errorStr){
        // A null argument keeps the current message, which starts as the one from attributes.
        if (errorStr!= null){
            errorText.setText(errorStr);
        }
        setFocusable(true);
        requestFocus();
        Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_h);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While the shake runs, the error text stands in for the EditText; the EditText is
                // GONE, so it cannot take input.
                errorText.setVisibility(VISIBLE);
                editText.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 1500 ms after the shake ends, the EditText returns and takes focus; each call to
                // showError posts its own restore.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorText.clearAnimation();
                        errorText.setVisibility(GONE);
                        editText.setVisibility(VISIBLE);
                        editText.setFocusable(true);
                        editText.requestFocus();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        errorText.startAnimation(shakeAnim);
    }

    public void setOnPasswordEyeClickListener(EyeClickListener listener){
        eyeClickListener = listener;
    }

    public interface EyeClickListener{
        void onEyeClick();
    }
}
