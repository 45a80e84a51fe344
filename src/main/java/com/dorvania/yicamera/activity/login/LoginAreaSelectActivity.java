/*
 * Lets the user pick a login region from a dropdown list, then moves on to international login.
 * The login_country_name array feeds both the label and the popup ListView, and selectedIndex is
 * the state they share: initViews sets it from RegionHelper's stored region, a popup row tap or a
 * 5003 result changes it, and AreaAdapter reads it to mark the chosen row. Continue turns that
 * index into a region code, saves it through RegionHelper, reports it, opens
 * LoginPlatformInternationalActivity and closes this screen. The arrow icon swaps drawables to
 * follow whether the popup is open.
 */
package com.dorvania.yicamera.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.AlertPopupWindow;

public class LoginAreaSelectActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    private View rootView;
    private TextView currentAreaText;
    private TextView continueButton;
    private LinearLayout areaSelectLayout;
    private ListView areaList;
    private ImageView arrowIcon;

    private View horizontalLine;

    private AlertPopupWindow areaPopup;
    private View popupView;
    private String[] countryNames;
    private AreaAdapter areaAdapter;

    /**
     * Position in countryNames of the chosen region, or -1 when nothing is chosen yet; Continue
     * stays disabled while it is -1.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);
        setNavigationIconVisible(true);
        setToolbarColor(getResources().getColor(R.color.white));

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        // Entries are tied to region codes only by position, through regionCodeFor and
        // currentRegionIndex, so reordering this array changes which code Continue saves.
        countryNames = getResources().getStringArray(R.array.login_country_name);
        popupView = LayoutInflater.from(this).inflate(R.layout.login_area_select_popupwindow, null);
        areaPopup = createPopup(popupView);
        // Overrides the non-focusable setting made in createPopup, so the popup takes focus while
        // shown.
        areaPopup.setFocusable(true);

        areaAdapter = new AreaAdapter(this);

        rootView = findView(R.id.root_view);
        currentAreaText = (TextView)findView(R.id.tvCurrentSelectArea);
        horizontalLine = findView(R.id.horizontalLine);
        areaSelectLayout = (LinearLayout) findView(R.id.llAreaSelect);
        continueButton = (TextView)findView(R.id.btnAreaSelectContinue);
        areaList = (ListView)popupView.findViewById(R.id.areaList);
        arrowIcon = (ImageView) findView(R.id.iv_deploy);

        areaList.setAdapter(areaAdapter);
        arrowIcon.setImageResource(R.drawable.icon_more_on);

        areaSelectLayout.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        areaList.setOnItemClickListener(this);
        rootView.setOnClickListener(this);

        // With a stored country its row is preselected and Continue enabled at once; a stored
        // country that none of the RegionHelper checks match still lands on position 0. Without
        // one, the hint text shows and Continue waits for a row tap.
        if(!TextUtils.isEmpty(RegionHelper.getCountry())) {
            selectedIndex = currentRegionIndex();
            currentAreaText.setText(countryNames[selectedIndex]);
            continueButton.setEnabled(true);
        } else {
            selectedIndex = -1;
            continueButton.setEnabled(false);
            currentAreaText.setText(R.string.select_region_hint);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAreaSelectContinue:
                // Continue is only enabled once selectedIndex holds a row, so a real position is
                // mapped here, e.g. 3 gives "KOR", which is saved to RegionHelper and then sent as
                // the statistic.
                String countryCode = regionCodeFor(selectedIndex);
                RegionHelper.setCountry(countryCode);
                startActivity(new Intent(this, LoginPlatformInternationalActivity.class));
                StatisticHelper.sendLoginDistrict(this, countryCode);
                // Finishing takes this screen off the back stack, so Back from the next screen
                // does not return here.
                finish();
                break;
            case R.id.llAreaSelect:
                // Toggles the popup below horizontalLine; opening it enables the root view so a
                // tap there can close the popup again, and the arrow drawable follows the open
                // state.
                if (areaPopup.isShowing()) {
                    arrowIcon.setImageResource(R.drawable.icon_more_on);
                    areaPopup.dismiss();
                } else {
                    areaPopup.setOutsideTouchable(false);
                    areaPopup.showAsDropDown(horizontalLine);
                    arrowIcon.setImageResource(R.drawable.ic_retract);
                    rootView.setEnabled(true);
                }
                break;
            case R.id.root_view:
                if (areaPopup.isShowing()) {
                    arrowIcon.setImageResource(R.drawable.icon_more_on);
                    areaPopup.dismiss();
                    // The root view is disabled again until the next opening; this case then falls
                    // through into the empty default.
                    rootView.setEnabled(false);
                }
            default:
        }
    }

    /**
     * A row tap closes the popup, records that position as the selection, shows its name and
     * enables Continue.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        areaPopup.dismiss();
        arrowIcon.setImageResource(R.drawable.icon_more_on);
        selectedIndex = position;
        currentAreaText.setText(countryNames[selectedIndex]);
        continueButton.setEnabled(true);
    }

    /**
     * Maps a list position to its region code: positions 0 to 7 each have a code, and any other
     * value, including -1, falls back to "CHN".
     */
    private String regionCodeFor(int clickRegionIndex) {
        String countryCode = "CHN";
        switch (clickRegionIndex) {
            case 0:
                countryCode = "CHN";
                break;
            case 1:
                countryCode = "USA";
                break;
            case 2:
                countryCode = "ISR";
                break;
            case 3:
                countryCode = "KOR";
                break;
            case 4:
                countryCode = "TWN";
                break;
            case 5:
                countryCode = "EU";
                break;
            case 6:
                countryCode = "SEA";
                break;
            case 7:
                countryCode = "JPN";
                break;
        }
        return countryCode;
    }

    /**
     * Inverse of regionCodeFor: the RegionHelper checks run in order and the first match gives the
     * position, while China, or a region none of them match, gives 0. For example isKorea gives 3,
     * and regionCodeFor(3) returns "KOR" again.
     */
    private int currentRegionIndex() {
        int regionIndex = 0;
        if(!RegionHelper.isChina()) {
            if(RegionHelper.isUsa()) {
                regionIndex = 1;
            } else if(RegionHelper.isIsrael()) {
                regionIndex = 2;
            } else if(RegionHelper.isKorea()) {
                regionIndex = 3;
            } else if(RegionHelper.isTaiwan()) {
                regionIndex = 4;
            } else if(RegionHelper.isEu()) {
                regionIndex = 5;
            } else if(RegionHelper.isSoutheastAsia()) {
                regionIndex = 6;
            } else if(RegionHelper.isJapan()) {
                regionIndex = 7;
            }
        }
        return regionIndex;
    }

    /**
     * Builds the full-screen popup holding the region list, with an animation style and a
     * background drawable; the touch listener returns false, so it consumes no touches and they go
     * on to the view's normal handling.
     */
    private AlertPopupWindow createPopup(View view) {
        AlertPopupWindow alertPopupWindow = new AlertPopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertPopupWindow.setFocusable(false);
        alertPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        alertPopupWindow.setAnimationStyle(R.style.popAlertAnimation);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return alertPopupWindow;
    }

    /**
     * Serves countryNames to the popup list with the position as item id. getView reuses rows
     * through the view-holder tag and reads the outer selectedIndex: the selected row shows its
     * arrow, every other row gets the black40 text colour and a hidden arrow.
     */
    private final class AreaAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AreaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public Object getItem(int position) {
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String areaName = countryNames[position];
            AreaItemViewHolder holder;
            // Only a fresh row is inflated and has its child views looked up; recycled rows take
            // the cached holder from their tag.
            if (convertView == null) {
                holder = new AreaItemViewHolder();
                convertView = inflater.inflate(R.layout.login_area_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvItemArea);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.itemSelectedArrow);
                convertView.setTag(holder);
            } else {
                holder = (AreaItemViewHolder) convertView.getTag();
            }
            holder.nameView.setText(areaName);
            if(selectedIndex == position) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setTextColor(getResources().getColor(R.color.black40));
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    private final class AreaItemViewHolder {
        public TextView nameView;
        public ImageView arrowView;
    }

    /**
     * A 5003 result carries an area name under "LoginAreaKey"; the first exact match in
     * countryNames becomes the selection, scrolls the list to it, invalidates the adapter so row
     * markers are redrawn and updates the label. With no match the selection stays as it was, and
     * the popup is dismissed either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5003 && resultCode == Activity.RESULT_OK) {

            String areaName = data.getStringExtra("LoginAreaKey");
            for(int i=0; i<countryNames.length; i++) {
                if(areaName.equals(countryNames[i])) {
                    selectedIndex = i;
                    areaList.setSelection(selectedIndex);
                    areaAdapter.notifyDataSetInvalidated();

                    currentAreaText.setText(countryNames[selectedIndex]);
                    break;
                }
            }
            areaPopup.dismiss();
        }
    }
}
