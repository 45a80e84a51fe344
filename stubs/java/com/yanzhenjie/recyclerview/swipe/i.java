// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.i, the
// shrunk name of SwipeMenuItem, one menu button. Shrunk setters: a(int) background (drawable or
// colour resource), c(int) text (string resource), d(int) text colour (colour resource),
// f(int) width and g(int) height in pixels.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class i {
    private final Context context;
    private int backgroundRes;
    private int textRes;
    private int textColorRes;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public i(Context context) {
        this.context = context;
    }

    /** setBackground */
    public void a(int resId) {
        backgroundRes = resId;
    }

    /** setText */
    public void c(int resId) {
        textRes = resId;
    }

    /** setTextColor, from a colour resource */
    public void d(int colorRes) {
        textColorRes = colorRes;
    }

    /** setWidth */
    public void f(int width) {
        this.width = width;
    }

    /** setHeight */
    public void g(int height) {
        this.height = height;
    }

    /** The button for this item. */
    TextView createView(Context viewContext) {
        TextView view = new TextView(viewContext);
        view.setGravity(Gravity.CENTER);
        if (textRes != 0) {
            view.setText(textRes);
        }
        view.setTextColor(textColorRes != 0 ? ContextCompat.getColor(context, textColorRes) : Color.WHITE);
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return view;
    }
}
