/*
 * Lists who a camera is shared with and which share invitations are still open, and lets the owner
 * open an accepted share's detail screen, start a new share, or cancel an open invitation. The
 * device uid from the launching intent drives everything: onResume and pull-to-refresh call
 * loadInvitations, which fires two independent server requests, and each callback swaps in its
 * list and redraws the single RecyclerView. An anonymous adapter flattens the header, accepted
 * shares and pending invitations into one position space, and onItemClick2 maps positions back
 * with the same arithmetic. Time spent on the screen is reported when it is destroyed.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInviter;
import com.dorvania.yicamera.bean.deviceshare.PermissionFlags;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.DividerItemDecoration;
import com.dorvania.yicamera.view.RefreshLayout;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceShareActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener, RefreshLayout.OnRefreshListener {
    /**
     * Device uid taken from the launching intent; used for the device lookup and both list
     * requests, and forwarded to the detail screen.
     */
    private String uid;
    private DeviceInfo deviceInfo;
    /**
     * Set in onCreate before the device check, so onDestroy can always compute the stay time, even
     * when the screen finishes at once.
     */
    private Date openedTime;

    /**
     * Full invitation list from the last successful request; pendingInviters is rebuilt from it by
     * filterPendingInvitations.
     */
    private List<InvitationInfoInviter> allInviters = new ArrayList<>();
    /**
     * Accepted shares. Its size decides the whole row layout, so every index calculation in the
     * adapter and in onItemClick2 depends on it. Replaced by reference on each successful load.
     */
    private List<DeviceShareDetail> sharedDetails = new ArrayList<>();
    /**
     * Subset of allInviters shown as pending rows. It is only cleared and refilled in place, so
     * the adapter always reads the current list.
     */
    private List<InvitationInfoInviter> pendingInviters = new ArrayList<>();

    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.device_share_title_share));
        setBaseLineVisible(true);
        setContentView(R.layout.activity_device_share);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        openedTime = new Date();
        // finish() called from onCreate goes straight to onDestroy, so onResume never calls
        // loadInvitations while the views and adapter are uninitialised.
        if (deviceInfo == null) {
            getHelper().showToast(R.string.device_not_exist);
            finish();
        } else {
            initViews();
        }
    }

    private void initViews() {
        refreshLayout = (RefreshLayout) findContentView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findContentView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The fallback super.onCreateViewHolder in this adapter is reached only for view type 3,
        // the accepted-share rows.
        adapter = new BaseRecyclerAdapter(R.layout.item_device_share_list_accepted) {
            @Override
            public void bindItem(final BaseViewHolder viewHolder, final int position) {
                // Only types 3 and 5 carry data; the header is bound in onBindViewHolder, and
                // types 2 and 4 are static layouts.
                int type = getItemViewType(position);
                //bind already shared items
                if (type == 3) {
                    // Accepted rows start at position 1 because position 0 is the header, so
                    // position 1 maps to index 0.
                    final DeviceShareDetail detail = sharedDetails.get(position - 1);
                    viewHolder.getTextView(R.id.tvNickname).setText(detail.nickname);
                    Glide.with(DeviceShareActivity.this).load(detail.avatarUrl).asBitmap().placeholder(R.drawable.ic_user_def).dontAnimate().into(viewHolder.getImageView(R.id.ivAvatar));
                    // Timestamps are multiplied by 1000L, so the product is computed as a long and
                    // cannot overflow an int. The invited-date text is the default and is replaced
                    // by the visit count and last visit time once accessCount is nonzero.
                    String stateText = String.format(getString(R.string.devshare_invited_date), TimeUtil.formatDateTime(detail.inviteTime * 1000L));
                    if (detail.accessCount != 0) {
                        stateText = String.format(getString(R.string.device_share_state_visited), detail.accessCount, TimeUtil.formatDateTime(detail.lastAccessTime * 1000L));
                    }
                    viewHolder.getTextView(R.id.tvInvitationState).setText(stateText);
                    // The permission string is parsed as an integer bit set; an empty one has no
                    // permissions set.
                    PermissionFlags permissionFlags = PermissionFlags.fromBits(TextUtils.isEmpty(detail.permission) ? 0 : Integer.parseInt(detail.permission));
                    // Live view (p2p) is always listed, while the other three labels are shown or
                    // hidden per bit. Each branch sets GONE explicitly because recycled rows keep
                    // the visibility of whatever row they showed before.
                    viewHolder.getTextView(R.id.device_share_right_p2p).setVisibility(View.VISIBLE);
                    viewHolder.getTextView(R.id.device_share_right_p2p).setText(R.string.device_share_right_p2p);
                    // bit1 maps to history, bit3 to control and bit2 to event messages; the detail
                    // screen maps its switches the same way.
                    if (permissionFlags.bit1 == 1) {
                        viewHolder.getTextView(R.id.device_share_right_view).setVisibility(View.VISIBLE);
                        viewHolder.getTextView(R.id.device_share_right_view).setText(R.string.device_share_right_history);
                    } else {
                        viewHolder.getTextView(R.id.device_share_right_view).setVisibility(View.GONE);
                    }

                    if (permissionFlags.bit3 == 1) {
                        viewHolder.getTextView(R.id.device_share_right_control).setVisibility(View.VISIBLE);
                        viewHolder.getTextView(R.id.device_share_right_control).setText(R.string.device_share_right_control);
                    } else {
                        viewHolder.getTextView(R.id.device_share_right_control).setVisibility(View.GONE);
                    }
                    if (permissionFlags.bit2 == 1) {
                        viewHolder.getTextView(R.id.device_share_right_event).setVisibility(View.VISIBLE);
                        viewHolder.getTextView(R.id.device_share_right_event).setText(R.string.device_share_right_reveive_msg);
                    } else {
                        viewHolder.getTextView(R.id.device_share_right_event).setVisibility(View.GONE);
                    }
                }
                //bind unaccepted items
                else if (type == 5) {
                    final InvitationInfoInviter inviter;
                    // With no accepted shares, pending rows follow the header, empty view and
                    // pending header, so position 3 is index 0. Otherwise they follow the header,
                    // n accepted rows and the pending header, so with 2 accepted shares position 4
                    // is index 0 (4 - 2 - 2).
                    if (sharedDetails.size() == 0) {
                        inviter = pendingInviters.get(position - 3);
                    } else {
                        inviter = pendingInviters.get(position - sharedDetails.size() - 2);
                    }
                    viewHolder.getTextView(R.id.tvNickname).setText(inviter.nickname);
                    Glide.with(DeviceShareActivity.this).load(inviter.avatarUrl).asBitmap().placeholder(R.drawable.ic_user_def).dontAnimate().into(viewHolder.getImageView(R.id.ivAvatar));
                    String stateText = String.format(getString(R.string.devshare_invited_date), TimeUtil.formatDateTime(inviter.inviteTime * 1000L));
                    // Status 1 shows the waiting text with the date only, 4 a fixed denied text,
                    // and 5 the expired text with the date; any other status keeps the invited
                    // date and time set above.
                    if (inviter.status == 1) {
                        stateText = String.format(getString(R.string.device_share_state_waiting_accept), TimeUtil.formatDate(inviter.inviteTime * 1000L));
                    } else if (inviter.status == 4) {
                        stateText = getString(R.string.device_share_state_denied);
                    } else if (inviter.status == 5) {
                        stateText = String.format(getString(R.string.device_share_state_expired), TimeUtil.formatDate(inviter.inviteTime * 1000L));
                    }
                    viewHolder.getTextView(R.id.tvInvitationState).setText(stateText);
                }
            }

            @Override
            public int getItemCount() {
                // Mirrors getItemViewType. With no accepted shares, the header and empty view
                // always show (2), and the pending header is added only when pending rows exist (p
                // + 3). With n accepted shares there is no empty view, so n + 1, or n + p + 2 with
                // pending rows. Example: n = 2, p = 3 gives 7 rows.
                if (sharedDetails.size() == 0) {
                    return pendingInviters.size() == 0 ? 2 : pendingInviters.size() + 3;
                }
                return pendingInviters.size() == 0 ? sharedDetails.size() + 1 : sharedDetails.size() + pendingInviters.size() + 2;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                // Types 1, 2, 4 and 5 inflate their own layouts; anything else, which here means
                // type 3, goes to the base adapter.
                if (viewType == 2) {
                    View containerView = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_empty, parent, false);
                    viewHolder = new BaseViewHolder(containerView);
                } else if (viewType == 1) {
                    View containerView = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_header, parent, false);
                    viewHolder = new BaseViewHolder(containerView);
                } else if (viewType == 4) {
                    View containerView = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_list_unaccepted_header, parent, false);
                    viewHolder = new BaseViewHolder(containerView);
                } else if (viewType == 5) {
                    View containerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_list_unaccepted, parent, false);
                    viewHolder = new BaseViewHolder(containerView);
                } else {
                    viewHolder = super.onCreateViewHolder(parent, viewType);
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // Header rows bind their click and camera name here. Type 3 goes to
                // super.onBindViewHolder, and type 5 is bound directly after its delete button is
                // wired; types 2 and 4 need no binding.
                if (getItemViewType(position) == 1) {
                    BaseViewHolder viewHolder = (BaseViewHolder) holder;
                    viewHolder.findView(R.id.llShareDevice).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWaySelect();
                        }
                    });
                    // deviceInfo is non-null here because initViews only runs after onCreate found
                    // the device.
                    viewHolder.getTextView(R.id.tvCameraName).setText(String.format(getString(R.string.device_shared_to), deviceInfo.nickName));
                } else if (getItemViewType(position) == 3) {
                    super.onBindViewHolder(holder, position);
                } else if (getItemViewType(position) == 5) {
                    BaseViewHolder viewHolder = (BaseViewHolder) holder;
                    // The delete button routes through onItemClick2 with the position captured at
                    // bind time, and there it becomes a cancel prompt for that invitation.
                    viewHolder.findView(R.id.ibDeviceShareInvitationDelete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceShareActivity.this.onItemClick2(recyclerView.getChildAt(position), position);
                        }
                    });
                    bindItem(viewHolder, position);
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Row types are 1 header, 2 empty placeholder (only with no accepted shares), 3
                // accepted share, 4 pending-section header and 5 pending invitation. Example with
                // 2 accepted shares: positions 1-2 are type 3, position 3 is type 4, and position
                // 4 onward is type 5.
                if (position == 0) {
                    return 1;
                } else {
                    if (sharedDetails.size() == 0) {
                        if (position == 1) {
                            return 2; //empty View
                        } else if (position == 2) {
                            return 4; //unaccepted items header
                        }
                        return 5; //unaccepted items
                    } else if (position <= sharedDetails.size()) {
                        return 3;
                    } else if (position == sharedDetails.size() + 1) {
                        return 4;
                    }
                    return 5;
                }
            }
        };
        // Row clicks land in onItemClick2, which also serves the pending rows' delete buttons.
        adapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getColor(R.color.line_color)));
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on the share-way and detail screens,
        // such as a new invitation or a revoked share.
        loadInvitations();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void openWaySelect() {
        // The launching intent, with its uid extra, is reused and retargeted, so the share-way
        // screen receives the same extras.
        Intent intent = getIntent();
        intent.setClass(DeviceShareActivity.this, DeviceShareWaySelectActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick2(View childView, int position) {
        // Accepted rows (1..n) open the detail screen with the parcelled share; the uid and extra
        // key must match what DeviceShareDetailActivity reads.
        if (sharedDetails.size() != 0 && position <= sharedDetails.size()) {
            DeviceShareDetail shareDetail = sharedDetails.get(position - 1);
            Intent intent = new Intent(DeviceShareActivity.this, DeviceShareDetailActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("DEVICE_SHARE_INVITATION_INFO", shareDetail);
            startActivity(intent);
        }

        // The two pending branches repeat bindItem's index arithmetic: position - 3 without
        // accepted shares, and position - n - 2 with them.
        if (sharedDetails.size() == 0 && pendingInviters.size() != 0 && position > 2) {

            confirmCancelInvitation(pendingInviters.get(position - 3));
        }
        if (sharedDetails.size() != 0 && pendingInviters.size() != 0 && position > sharedDetails.size() + 1) {
            confirmCancelInvitation(pendingInviters.get(position - sharedDetails.size() - 2));
        }
    }

    private void confirmCancelInvitation(final InvitationInfoInviter inviter) {
        AntsLog.d("DeviceShareActivity", " resolveOnItemClick: " + inviter.nickname);
        // Invitations with status 2 get no prompt, and the dialog's confirm path is the only route
        // to cancelInvitation.
        if (inviter.status != 2) {
            getHelper().showConfirmDialog(R.string.device_share_state_cancel, R.string.cancel, R.string.ok, new SimpleDialogCallback() {
                @Override
                public void onCancel(SimpleDialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    cancelInvitation(inviter.invitationId);
                    fragment.dismiss();
                }
            });
        }
    }

    private void cancelInvitation(String invitationId) {
        showLoading();
        DeviceShareManager.getInstance().removeDeviceShareInvitation(invitationId, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int code, Boolean data) {
                dismissLoading();
                if (success) {
                    AntsLog.d("DeviceShareActivity", " remove invitation successfully");
                    // On success the whole list is reloaded from the server instead of the row
                    // being removed locally; on failure only a log line is written and the list
                    // stays as it was.
                    loadInvitations();
                } else {
                    AntsLog.d("DeviceShareActivity", " remove invitation failed");
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        loadInvitations();
    }

    private void loadInvitations() {
        // With no network only a message is shown, and the current lists stay on screen.
        if (!getHelper().isNetworkConnected()) {
            getHelper().showMessage(R.string.camera_not_network);
        } else {
            showLoading();
            // The two requests run independently, and their callbacks may arrive in either order.
            // Each one dismisses loading, redraws and stops the refresh indicator, so the screen
            // can briefly show one fresh list beside an old one. A failed request keeps the
            // previous list.
            DeviceShareManager.getInstance().getDeviceShareInvitationsByInviter(uid, new DeviceShareManager.ResultCallback<List<InvitationInfoInviter>>() {
                @Override
                public void onResult(boolean success, int code, List<InvitationInfoInviter> data) {
                    dismissLoading();
                    if (success && data != null) {
                        allInviters = data;
                        filterPendingInvitations();
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    refreshLayout.updateRefreshTime();

                }
            });

            DeviceShareManager.getInstance().getDeviceShareDetails(uid, new DeviceShareManager.ResultCallback<List<DeviceShareDetail>>() {
                @Override
                public void onResult(boolean success, int code, List<DeviceShareDetail> data) {
                    dismissLoading();
                    if (success && data != null) {
                        sharedDetails = data;
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    refreshLayout.updateRefreshTime();
                }
            });
        }
    }

    private void filterPendingInvitations() {
        pendingInviters.clear();
        for (InvitationInfoInviter inviter : allInviters) {
            // Pending means any status other than 2 combined with type 2; status 2 is excluded
            // again in confirmCancelInvitation.
            if (inviter.status != 2 && inviter.type == 2) {
                pendingInviters.add(inviter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Date quitTime = new Date();
        // Stay time in milliseconds from onCreate to destruction; it is sent even when the screen
        // closed because the device was missing.
        long stayMillis = quitTime.getTime() - openedTime.getTime();
        StatisticHelper.sendDeviceShareTime(getApplication(), stayMillis);
    }
}
