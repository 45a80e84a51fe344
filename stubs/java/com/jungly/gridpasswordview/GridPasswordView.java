// Stand-in for the GridPasswordView library (com.jungly.gridpasswordview.GridPasswordView): a PIN
// entry of six cells over one numeric field. It keeps the listener names the code calls:
// a_2.b(text) on every change of the text, a_2.a(text) once all cells are filled.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GridPasswordView extends LinearLayout {

    private static final int PASSWORD_LENGTH = 6;

    public interface a_2 {
        /** All cells are filled. */
        void a(String psw);

        /** The text changed. */
        void b(String psw);
    }

    private final TextView[] cells = new TextView[PASSWORD_LENGTH];
    private EditText inputView;
    private a_2 listener;
    private boolean notifying = true;

    public GridPasswordView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only the standard view attributes are applied; the library also reads its own attributes,
     * such as the password length, which here is always six.
     */
    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            cells[i] = new TextView(context);
            cells[i].setGravity(Gravity.CENTER);
            cells[i].setTextSize(20);
            cells[i].setBackgroundColor(0xFFEEEEEE);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(2, 0, 2, 0);
            addView(cells[i], params);
        }
        // The field that takes the digits is transparent; the cells show one dot per digit.
        inputView = new EditText(context);
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        inputView.setAlpha(0f);
        addView(inputView, new LayoutParams(1, LayoutParams.MATCH_PARENT));
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                for (int i = 0; i < PASSWORD_LENGTH; i++) {
                    cells[i].setText(i < text.length() ? "\u25CF" : "");
                }
                if (notifying && listener != null) {
                    listener.b(text);
                    if (text.length() == PASSWORD_LENGTH) {
                        listener.a(text);
                    }
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void setOnPasswordChangedListener(a_2 listener) {
        this.listener = listener;
    }

    /** Shows the given text in the cells without reporting it to the listener. */
    public void setPassword(String password) {
        notifying = false;
        inputView.setText(password);
        notifying = true;
    }
}
