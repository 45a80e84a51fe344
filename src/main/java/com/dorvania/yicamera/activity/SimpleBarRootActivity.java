/*
 * Wraps every screen's layout in a shared title-bar frame. onCreate installs the frame through the
 * framework's setContentView, and this class's setContentView then places the screen's own view
 * inside the frame's content area. useBarLayout and useDefaultBarStyle are read only at that
 * placement. Clicks on the navigation icon and on menu items both go to one listener, which
 * decides by parent view. Resume and pause record timing fields that subclasses can read. The
 * helper methods at the end only forward to the base class.
 */
package com.dorvania.yicamera.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.ActivityHelper;

/**
 * Screen with a title bar: a toolbar (navigation icon, title, menu items on the right) and a
 * base line under it. The layout given to setContentView goes into the content area below the
 * bar, or under it when useBarLayout is false. The navigation icon calls onNavigationIconClick
 * (finish by default) and menu items call onMenuItemClick.
 */
public class SimpleBarRootActivity extends BaseActivity implements View.OnClickListener {
    protected Toolbar toolbar;
    protected View titleBarView;
    /** Set to false before setContentView to lay the content under the bar instead of below it. */
    protected boolean useBarLayout = true;
    /** Set to false before setContentView for a bar without the default colours and base line. */
    protected boolean useDefaultBarStyle = true;
    /** When the screen was last resumed (ms). */
    protected long enterTime, pageStartTime, startTime;
    /** How long the screen was last shown (ms), set on pause. */
    protected long pageDuration, stayTime;

    private RelativeLayout barRoot;
    private ViewGroup contentView;
    private View baseLine;
    private LinearLayout menuLayout;

    /**
     * Shared by the navigation button and every menu item.
     */
    private final View.OnClickListener barClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Menu items are direct children of menuLayout. Every other view on this listener is
            // the navigation button.
            if (v.getParent() == menuLayout) {
                onMenuItemClick(v);
            } else {
                onNavigationIconClick(v);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the framework version directly, since this class's override would put the frame
        // inside its own content area.
        super.setContentView(R.layout.simple_bar_root);
        barRoot = (RelativeLayout) findViewById(R.id.barRoot);
        contentView = (ViewGroup) findViewById(R.id.barContent);
        titleBarView = findViewById(R.id.barTitle);
        toolbar = (Toolbar) findViewById(R.id.barToolbar);
        baseLine = findViewById(R.id.barLine);
        menuLayout = (LinearLayout) findViewById(R.id.barMenu);
        // Screens start with the theme's up arrow, and with the default click finishing them.
        setNavigationIconVisible(true);
        toolbar.setNavigationOnClickListener(barClickListener);
        // Screens can replace this colour later with setTitleTextColor.
        toolbar.setTitleTextColor(getResources().getColor(R.color.activity_title_bar_text_color));
        // The window label is not shown; screens set their own title.
        setTitle("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterTime = pageStartTime = startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: resumed at 10000 ms, paused at 13500 ms, so both fields become 3500.
        pageDuration = stayTime = System.currentTimeMillis() - pageStartTime;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated against contentView so the root's layout attributes resolve, but not attached.
        // The overload below adds it.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, contentView, false));
    }

    @Override
    public void setContentView(View view) {
        // A later call replaces the previous content rather than stacking views.
        contentView.removeAllViews();
        contentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!useBarLayout) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            // A rule value of 0 removes the BELOW rule, so the content starts at the top of
            // barRoot and the bar draws over it.
            lp.addRule(RelativeLayout.BELOW, 0);
            contentView.setLayoutParams(lp);
        }
        // Both flags are read only here. Changing them after setContentView has no effect until it
        // is called again.
        if (!useDefaultBarStyle) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            baseLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // toolbar is null until onCreate finds it. A title change before that only reaches the
        // window.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /** Clicks of views that screens register with this activity. */
    @Override
    public void onClick(View v) {
    }

    public void onNavigationIconClick(View v) {
        // Screens override this for their own back action.
        finish();
    }

    public void onMenuItemClick(View v) {
    }

    // ---- views of the content area

    public View findContentView(int id) {
        return contentView.findViewById(id);
    }

    // ---- menu items on the right of the bar

    public void addImageMenuItem(int id, int drawableRes) {
        ImageView item = new ImageView(this);
        item.setImageResource(drawableRes);
        item.setScaleType(ImageView.ScaleType.CENTER);
        // dp converts to pixels and truncates. At density 1.5, dp(12) is 18 px.
        int padding = dp(12);
        item.setPadding(padding, 0, padding, 0);
        addMenuView(id, item);
    }

    public void addTextMenuItem(int id, int textRes) {
        TextView item = new TextView(this);
        item.setText(textRes);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(getResources().getColor(R.color.activity_title_bar_text_color));
        int padding = dp(12);
        item.setPadding(padding, 0, padding, 0);
        addMenuView(id, item);
    }

    public void addMenuItem(int id, int textRes) {
        addTextMenuItem(id, textRes);
    }

    public void addTextMenu(int id, int textRes) {
        addTextMenuItem(id, textRes);
    }

    public void addTextMenuItemWithTextSize(int id, int textRes, int textSizeSp) {
        addTextMenuItem(id, textRes);
        ((TextView) getMenuItem(id)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    public void addTextMenuItemWithColor(int id, int textRes, float textSizeSp, int colorRes) {
        addTextMenuItem(id, textRes);
        TextView item = (TextView) getMenuItem(id);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        item.setTextColor(getResources().getColor(colorRes));
    }

    public View getMenuItem(int id) {
        return menuLayout.findViewById(id);
    }

    private void addMenuView(int id, View item) {
        // The id lets onMenuItemClick tell items apart through v.getId().
        item.setId(id);
        item.setOnClickListener(barClickListener);
        // Items fill the bar's height and are laid out in call order, left to right.
        menuLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ---- bar look

    public void setNavigationIconResource(int drawableRes) {
        toolbar.setNavigationIcon(drawableRes);
    }

    public void setNavigationIconVisible(boolean visible) {
        if (visible) {
            // An existing icon, such as one from setNavigationIconResource, is kept. Only a
            // missing icon gets the theme arrow.
            if (toolbar.getNavigationIcon() == null) {
                // The theme's "up" arrow.
                TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
                toolbar.setNavigationIcon(a.getDrawable(0));
                // The TypedArray is recycled right after reading its one entry.
                a.recycle();
            }
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    public void setTitleTextColor(int color) {
        toolbar.setTitleTextColor(color);
    }

    /** Background colour of the toolbar. */
    public void setToolbarColor(int color) {
        toolbar.setBackgroundColor(color);
    }

    public void setToolbarBackgroundResource(int res) {
        toolbar.setBackgroundResource(res);
    }

    public void setToolbarVisible(boolean visible) {
        // Hides the whole bar view, not only the toolbar.
        titleBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Background colour of the whole bar (toolbar and base line area). */
    public void setTitleBarBackgroundColor(int color) {
        titleBarView.setBackgroundColor(color);
    }

    public void setTitleBarColor(int color) {
        setTitleBarBackgroundColor(color);
    }

    public void setBarColor(int colorRes) {
        // Takes a resource id, unlike setTitleBarColor, which takes a colour value.
        titleBarView.setBackgroundResource(colorRes);
    }

    public void setBaseLineVisible(boolean visible) {
        baseLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBaseLineColor(int color) {
        baseLine.setBackgroundColor(color);
    }

    /** Background of the screen behind bar and content. */
    public void setBaseBackgroundResource(int res) {
        barRoot.setBackgroundResource(res);
    }

    // ---- navigation and helpers under the names screens use

    public void navigateTo(Class<?> cls) {
        // The methods below forward to openActivity or return the single helper from getHelper.
        openActivity(cls);
    }

    public void openPage(Class<?> cls) {
        openActivity(cls);
    }

    public ActivityHelper getToastHelper() {
        return getHelper();
    }

    public ActivityHelper getPromptHelper() {
        return getHelper();
    }

    public ActivityHelper getDialogs() {
        return getHelper();
    }

    public ActivityHelper getBackgroundDimmer() {
        return getHelper();
    }

    public ActivityHelper getNetworkHelper() {
        return getHelper();
    }
}
