/*
 * Shows a three-column grid of cloud storage feature tiles and a purchase button. Each tile takes
 * its text from a string array resource and its image from introductionImages at the same
 * position. Tapping purchase opens device selection when the launching intent has no uid.
 * Otherwise it forwards that same intent, extras included, to the service choice screen.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.syvolin.log.AntsLog;

public class CloudIntroductionActivity extends SimpleBarRootActivity {
    private RecyclerView introductionList;
    private GridLayoutManager gridLayoutManager;
    private BaseRecyclerAdapter introductionAdapter;
    private Button purchaseButton;
    String[] introductionTexts;
    /**
     * Indexed in step with introductionTexts, so the string array resource must have no more than
     * six entries.
     */
    int[] introductionImages = {R.drawable.cloud_introduction_1, R.drawable.cloud_introduction_2,
            R.drawable.cloud_introduction_3, R.drawable.cloud_introduction_4,
            R.drawable.cloud_introduction_5, R.drawable.cloud_introduction_6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction_cloud);
        setTitle(R.string.cloud_introduction_title);
        purchaseButton = (Button) findViewById(R.id.btPurchaseCloud);
        introductionList = (RecyclerView) findViewById(R.id.rvIntroduction);
        // The activity handles the click itself. onClick passes the event to the parent first and
        // then checks for this button.
        purchaseButton.setOnClickListener(this);
        initList();
        StatisticHelper.onClick(this, StatisticHelper.ClickEvent.PAGE_CLOUD_INTRODUCTION);
    }

    private void initList() {
        introductionTexts = getResources().getStringArray(R.array.array_cloud_introduction_text_preset);
        gridLayoutManager = new GridLayoutManager(this, 3);
        introductionList.setHasFixedSize(true);
        introductionList.setLayoutManager(gridLayoutManager);
        introductionAdapter = new BaseRecyclerAdapter(R.layout.item_cloud_introduction) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                TextView textView = holder.getTextView(R.id.tvIntroduction);
                ImageView imageView = holder.getImageView(R.id.ivIntroduction);
                textView.setText(introductionTexts[position]);
                imageView.setBackgroundResource(introductionImages[position]);
            }

            @Override
            public int getItemCount() {
                // The item count follows the string array, not this image array.
                return introductionTexts.length;
            }

            @Override
            public int getItemViewType(int position) {
                // Using the position as the view type gives every tile its own type, so a holder
                // is never reused for a different tile.
                return position;
            }
        };
        introductionList.setAdapter(introductionAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btPurchaseCloud:
                Intent intent = getIntent();
                String uid = intent.getStringExtra("uid");
                AntsLog.d("CloudIntroductionActivity", "uid=" + uid);
                // A missing or empty uid means no device has been picked yet, so the device
                // chooser starts with a new, empty intent.
                if (TextUtils.isEmpty(uid)) {
                    Intent intent2 = new Intent(this, CloudDeviceChooseActivity.class);
                    startActivity(intent2);
                } else {
                    // The original intent is retargeted so its uid and any other extras reach
                    // CloudServiceChooseActivity unchanged.
                    intent.setClass(this, CloudServiceChooseActivity.class);
                    startActivity(intent);
                }
                StatisticHelper.onClick(this, StatisticHelper.ClickEvent.CLOUD_INTRODUCTION_BUY_CLOUD);
                break;
        }
    }
}
