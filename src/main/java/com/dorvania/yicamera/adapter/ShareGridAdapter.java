/*
 * Builds each grid cell as a plain TextView with the platform icon drawn above its label, reusing
 * cells the grid recycles.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.ShareItem;

import java.util.List;

/**
 * Cells of the share chooser grid: each platform's icon above its name.
 */
public class ShareGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<ShareItem> items;

    public ShareGridAdapter(Context context, List<ShareItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This adapter only ever creates TextView cells, so the cast holds for the cells the grid
        // hands back.
        TextView cell = (TextView) convertView;
        // Styling runs only for new cells; recycled cells keep it and only get new text and a new
        // icon.
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            cell.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color));
            // 10dp is converted to pixels for the display density, for example 30 px at density 3,
            // and half of that goes between the icon and the text.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            cell.setPadding(0, padding, 0, padding);
            cell.setCompoundDrawablePadding(padding / 2);
        }
        ShareItem item = items.get(position);
        cell.setText(item.name);
        // The icon goes in the top slot; 0 in the other slots means no drawable there.
        cell.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        return cell;
    }
}
