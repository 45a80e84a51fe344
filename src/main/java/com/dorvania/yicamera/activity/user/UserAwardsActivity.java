/*
 * Lists the prizes allocated to the user, fetched through PromotionManager, in a RecyclerView. The
 * adapter reads awardList directly. When the list is null or empty it reports one item of view
 * type 1, which shows an empty view; otherwise it reports one item of type 2 per award. loadAwards
 * runs on every onResume and replaces the list only on success, so the page refreshes when the
 * user returns from the screens it opens. onItemClick then opens a web page, copies a service
 * code, or opens the coupon list, depending on the award's type and subtype.
 */
package com.dorvania.yicamera.activity.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.PromotionManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.gson.AwardsAllocateResult;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 奖品
 */
public class UserAwardsActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener {

    private BaseRecyclerAdapter awardsAdapter;
    /**
     * Shared by the adapter and the click handler. Only loadAwards changes it, always clearing the
     * list before adding.
     */
    private List<AwardsAllocateResult> awardList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_awards);
        setContentView(R.layout.activity_user_awards);
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);
        // Uses item_user_awards as the default row layout; view type 1 inflates item_empty_view
        // instead.
        awardsAdapter = new BaseRecyclerAdapter(R.layout.item_user_awards) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 1) {
                    View view = LayoutInflater.from(UserAwardsActivity.this).inflate(R.layout.item_empty_view, parent, false);
                    return new BaseViewHolder(view);
                }
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                // These checks stop the empty placeholder row from being bound as an award.
                if (awardList != null && !awardList.isEmpty()) {
                    if (position <= awardList.size()-1) {
                        AwardsAllocateResult award = awardList.get(position);
                        String strAction = "";
                        StringBuilder strDes = new StringBuilder();
                        // Defaults are the gift icon and no action text; only the cases below
                        // change them.
                        int imageResId = R.drawable.ic_user_award_gift;
                        // Type 2 subtype 2 shows the service code and its deadline. expireTime is
                        // in seconds, so multiplying by 1000L turns it into milliseconds and,
                        // being a long, keeps the product from overflowing int.
                        if (award.awardType == 2) {
                            if (award.awardSubType  == 2) {
                                imageResId = R.drawable.ic_user_cloud_storage_card;
                                strAction = getString(R.string.user_awards_action_service_code);
                                strDes.append(String.format(getString(R.string.user_award_des_service_code), award.awardReferId)).append("\n");
                                strDes.append(String.format(getString(R.string.user_award_des_service_deadline), TimeUtil.formatDate(award.expireTime * 1000L)));
                            } else if (award.awardSubType == 4) {
                                imageResId = R.drawable.ic_user_coupon;
                                strAction = getString(R.string.user_awards_action_see_now);
                                strDes.append(getString(R.string.user_awards_des_coupon));
                            }
                        } else if (award.awardType == 1) {
                            // A type 1 award without a delivery mobile asks the user to fill in
                            // details. With a mobile set, it shows the name, mobile and address.
                            if (TextUtils.isEmpty(award.deliveryMobile)) {
                                strDes.append(getString(R.string.user_awards_des_delivery_info_empty));
                                strAction = getString(R.string.user_awards_action_fill_in);
                            } else {
                                strDes.append(String.format(getString(R.string.user_awards_des_delivery_info),
                                        award.deliveryName,
                                        award.deliveryMobile,
                                        award.deliveryAddress));
                            }
                            // An expired type 1 award shows the finished text, replacing any
                            // fill-in action set above.
                            if (award.expireTime * 1000L < System.currentTimeMillis()) {
                                strAction = getString(R.string.user_awards_action_activity_finished);
                            }
                        }
                        // Visibility is set on every bind, because recycled rows keep whatever
                        // state the previous award left.
                        if (TextUtils.isEmpty(strAction)) {
                            holder.getTextView(R.id.tvAction).setVisibility(View.GONE);
                        } else {
                            holder.getTextView(R.id.tvAction).setVisibility(View.VISIBLE);
                        }
                        holder.getTextView(R.id.tvAwardName).setText(award.awardName);
                        holder.getTextView(R.id.tvDes).setText(strDes.toString());
                        holder.getTextView(R.id.tvAction).setText(strAction);
                        holder.getImageView(R.id.ivAwardImg).setImageResource(imageResId);
                    }
                }

            }

            @Override
            public int getItemCount() {
                // The adapter always reports at least one item, so the empty view can appear.
                return awardList == null || awardList.isEmpty() ? 1 : awardList.size();
            }

            @Override
            public int getItemViewType(int position) {
                return awardList == null || awardList.isEmpty() ? 1 : 2;
            }
        };
        // Clicks reach onItemClick with the adapter position.
        awardsAdapter.setOnItemClickListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(awardsAdapter);
        StatisticHelper.sendMyAwardsPageClick(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate.
        loadAwards();
    }

    private void loadAwards() {
        PromotionManager.queryAllocateResults(new PromotionManager.PromotionResultCallback<List<AwardsAllocateResult>>() {
            @Override
            public void onResult(boolean isSuccessful, int errorCode, List<AwardsAllocateResult> awards) {
                // On failure the list and the screen stay as they were; errorCode is not used.
                if (isSuccessful) {
                    AntsLog.d("UserAwardsActivity", " awards.size: " + awards.size());
                    awardList.clear();
                    awardList.addAll(awards);
                    awardsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(View v, int position) {
        // The empty placeholder has no award behind it, so the click is ignored.
        if (awardsAdapter.getItemViewType(position) == 1) {
            return;
        }
        AwardsAllocateResult award  = awardList.get(position);
        AntsLog.d("UserAwardsActivity", "award: " + award.toString());
        // A type 1 award with no delivery mobile opens CloudInternationalWebActivity. The web
        // address goes in the "path" extra, with the award id and this allocation's id as query
        // parameters. A type 1 award that already has a mobile does nothing on click.
        if (award.awardType == 1 && TextUtils.isEmpty(award.deliveryMobile)) {
            String url = "http://www.camera-vendor.example/test/lottery/award.html?awardId=" + award.awardId + "&actResultId=" + award.id;
            Intent intent = new Intent();
            intent.setClass(this, CloudInternationalWebActivity.class);
            intent.putExtra("path", url);
            startActivity(intent);
        } else if (award.awardType == 2) {
            if (award.awardSubType == 2) {
                // If no clipboard service is returned, the copy is skipped, but the success
                // message and the launch still happen.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if(clipboard != null) {
                    ClipData clip = ClipData.newPlainText("servicecode", award.awardReferId);
                    clipboard.setPrimaryClip(clip);
                }
                getDialogHelper().showMessageText(getString(R.string.user_awards_copy_success));
                CloudApi2.launch(this);
                StatisticHelper.sendMyAwardsServiceCodeClick(this);
            } else {
                StatisticHelper.sendMyAwardsCouponClick(this);
                openActivity(UserCouponActivity.class);
            }
        }
    }
}
