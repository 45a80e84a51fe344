// Stand-in for the "mxupdeteandroid" banner module: com.keien.mxupdeteandroid.FlyBanner, a banner
// of images. It keeps the image URLs it is given, is hidden while it has none, and reports a tap
// as a click on the banner shown (the first).
package com.keien.mxupdeteandroid;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FlyBanner extends FrameLayout {
    private final List<String> imageUrls = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public FlyBanner(Context context) {
        super(context);
        setVisibility(GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && !imageUrls.isEmpty()) {
                    itemClickListener.onItemClick(0);
                }
            }
        });
    }

    public void setImagesUrl(List<String> urls) {
        imageUrls.clear();
        if (urls != null) {
            imageUrls.addAll(urls);
        }
        setVisibility(imageUrls.isEmpty() ? GONE : VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
