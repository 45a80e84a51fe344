/*
 * Lets the user choose how to share the camera named by the "uid" extra: a QR-code invitation,
 * sharing to an account, or a one-tap invite to a friend fetched from the server. onCreate reads
 * uid, binds the two option rows, then requests the friend list. The result fills a RecyclerView
 * with a title row and at most five friends. A friend's invite button sends a share message for
 * uid to that user, and server error codes become toasts or a dialog. Both option rows forward the
 * original launch intent, extras included, to the next activity.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareUser;
import com.dorvania.yicamera.bean.deviceshare.InvitationLink;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.util.List;

public class DeviceShareWaySelectActivity extends SimpleBarRootActivity {

    /**
     * Device uid from the launch intent; it is used for the device lookup and sent with every
     * one-tap invite.
     */
    String uid;
    /**
     * When true, a successful one-tap invite also finishes this activity.
     */
    boolean closeOnSuccess;
    private DeviceInfo deviceInfo;
    /**
     * Kept so that the option clicks can reuse the same intent and its extras, only switching the
     * target class.
     */
    private Intent launchIntent;

    LinearLayout inviteQrCodeButton;
    LinearLayout shareToYiUserButton;
    private RecyclerView friendsRecyclerView;
    private LinearLayoutManager friendsLayoutManager;
    private BaseRecyclerAdapter friendsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);

        setContentView(R.layout.activity_device_share_way_select);
        setTitle(R.string.camera_share_device_way_select);

        launchIntent = getIntent();
        uid = launchIntent.getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);

        bindViews();
        // Runs after bindViews because a successful result writes into friendsRecyclerView.
        loadShareableUsers();
    }

    private void bindViews() {
        inviteQrCodeButton = (LinearLayout) findView(R.id.llInviteWithQRCode);
        shareToYiUserButton = (LinearLayout) findView(R.id.llShareToYiUser);
        friendsRecyclerView = (RecyclerView) findView(R.id.recyclerView);

        inviteQrCodeButton.setOnClickListener(this);
        shareToYiUserButton.setOnClickListener(this);
    }

    private void loadShareableUsers() {
        showLoading();
        DeviceShareManager.getInstance().getDeviceShareFriends(new DeviceShareManager.ResultCallback<List<DeviceShareUser> >() {
            @Override
            public void onResult(boolean success, int error, List<DeviceShareUser> data) {
                dismissLoading();
                if (success) {
                    showFriendList(data);
                } else {
                    // On failure no adapter is set, so the friend list stays empty.
                    getHelper().showToast(R.string.camera_get_data_fail_from_server);
                }
            }
        });
    }

    private void showFriendList(final List<DeviceShareUser> friends) {
        // A null or empty list leaves the RecyclerView without an adapter, so nothing is shown.
        if (friends != null && friends.size() != 0) {
            friendsLayoutManager = new LinearLayoutManager(this);
            friendsRecyclerView.setHasFixedSize(true);
            friendsRecyclerView.setLayoutManager(friendsLayoutManager);
            // Position 0 is a title row, and each later position p shows friends.get(p - 1).
            friendsAdapter = new BaseRecyclerAdapter(R.layout.item_device_share_friends) {

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder mHolder = null;
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view;
                    // getItemViewType returns only 0 (title layout) or 1 (friend layout), so the
                    // super branch handles any other type.
                    if (viewType == 0) {
                        view = inflater.inflate(R.layout.item_device_share_friends_title, parent, false);
                        mHolder = new BaseViewHolder(view);
                    } else if (viewType == 1) {
                        view = inflater.inflate(R.layout.item_device_share_friends, parent, false);
                        mHolder = new BaseViewHolder(view);
                    } else {
                        return super.onCreateViewHolder(parent, viewType);
                    }
                    return mHolder;
                }

                @Override
                public void bindItem(BaseViewHolder holder, int position) {
                    // The title row at position 0 has no friend data to bind.
                    if (position != 0) {
                        String userNickName = friends.get(position - 1).getNickName();
                        String userUserId = friends.get(position - 1).getUserId();
                        String portraitUrl = friends.get(position - 1).getPortraitUrl();
                        AntsLog.d("DeviceShareWaySelectActivity", "" + friends.get(position - 1));
                        holder.getTextView(R.id.tvUserNickName).setText(userNickName);
                        holder.getTextView(R.id.tvUserId).setText(userUserId);
                        loadUserIcon(holder.getImageView(R.id.ivUserIcon), portraitUrl);
                        // A fresh copy of this friend's fields is built on each bind and captured
                        // by the invite button's listener.
                        final DeviceShareSearchUserInfo shareUserInfo = new DeviceShareSearchUserInfo();
                        shareUserInfo.setPortraitUrl(portraitUrl);
                        shareUserInfo.setUserId(userUserId);
                        shareUserInfo.setNickName(userNickName);
                        holder.getButton(R.id.btnOneKeyInvite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareDeviceToUser(shareUserInfo, uid);
                            }
                        });

                        // The bottom line appears on the row whose position equals friends.size().
                        // With 3 friends that is row 3, the last one. With six or more friends the
                        // rows end at 5, so no row reaches that value.
                        if (position == friends.size()) {
                            holder.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    // One title row plus the friends, capped at five: 3 friends give 4 rows, and 8
                    // friends give 6 rows.
                    return friends.size()<5 ? friends.size() + 1 : 6;
                }

                @Override
                public int getItemViewType(int position) {
                    return position == 0 ? 0 : 1;
                }
            };
            friendsRecyclerView.setAdapter(friendsAdapter);
            friendsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    /**
     * A null or empty URL makes no request and leaves the icon as it is.
     */
    private void loadUserIcon(final ImageView icon, String portraitUrl) {
        if (!TextUtils.isEmpty(portraitUrl)) {
            // Both listener methods return false, which leaves Glide to apply the image or
            // placeholder to the view as usual.
            Glide.with(this).load(portraitUrl).asBitmap().listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).placeholder(R.drawable.ic_user_def).dontAnimate().into(icon);
        }
    }

    private void shareDeviceToUser(DeviceShareSearchUserInfo friend, String uid) {
        showLoading();
        // Sends the device uid with two nulls, the fixed value 2 and the friend's user id, and
        // reports back through the callback.
        DeviceShareManager.getInstance().sendDeviceShareMessage(uid, null, null, 2, friend.getUserId(), new DeviceShareManager.ResultCallback<InvitationLink>() {
            @Override
            public void onResult(boolean success, int error, InvitationLink data) {
                dismissLoading();
                if (success) {
                    getHelper().showToast(R.string.camera_share_device_success);
                    if (closeOnSuccess) {
                        finish();
                    }
                } else {
                    // 41412 opens the already-shared dialog, 41413 shows the message-exists toast,
                    // 41402 shows the max-count toast, and any other code shows the generic
                    // failure toast.
                    if (41412 == error) {
                        showAlreadySharedMessage();
                    } else if (41413 == error) {
                        getHelper().showToast(R.string.camera_share_device_msg_exist);
                    } else if (error == 41402) {
                        getHelper().showToast(R.string.devshare_accept_max_count_exceed);
                    } else {
                        getHelper().showToast(R.string.camera_share_device_fail);
                    }
                }
            }
        });
    }

    private void showAlreadySharedMessage() {
        getHelper().showAlertDialog(R.string.camera_share_device_to_yi_account_share_existing, false, null);
    }

    @Override
    public void onClick(View v) {
        // Passes the click to the base class before handling this screen's two option rows.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llInviteWithQRCode:
                // Retargets the same launch intent, so extras such as uid reach the QR-code screen
                // unchanged.
                launchIntent.setClass(this, DeviceShareQRCodeActivityGen.class);
                startActivity(launchIntent);
                break;
            case R.id.llShareToYiUser:
                // Same reuse of the launch intent, this time opening the account-sharing screen.
                launchIntent.setClass(this, DeviceShare2YiAccountActivity.class);
                startActivity(launchIntent);
                break;
            default:
                break;
        }
    }
}
