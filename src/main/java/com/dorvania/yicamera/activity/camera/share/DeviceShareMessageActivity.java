/*
 * Shows the device-share invitations the user has received as a list split into day sections, with
 * each day preceded by a header row. The invitations come from the local store at setup, or, when
 * the screen was opened from a push message, from the server in onResume and on pull-to-refresh. A
 * server result is merged with the current read flags, written back to the store, then reread and
 * regrouped by groupByDate. The adapter reads the shared invitees list and the showingEmptyView
 * flag to choose between message rows, header rows and a single empty-state view. Tapping a
 * pending invitation opens the result screen, and a successful result closes this one.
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
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.CircularImageView;
import com.dorvania.yicamera.view.RefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceShareMessageActivity extends SimpleBarRootActivity
        implements BaseRecyclerAdapter.ItemClickListener, RefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private BaseRecyclerAdapter messageAdapter;
    /**
     * Flat list the adapter shows directly: header entries (only dateTitle set) interleaved with
     * invitation entries. It is replaced as a whole, not edited in place, when data is reloaded.
     */
    private List<InvitationInfoInvitee> invitees = new ArrayList<>();
    private View inflatedView;
    private LinearLayoutManager layoutManager;
    /**
     * 1 when the launching intent carried a push-message extra, 0 otherwise. It decides whether
     * data comes from the store at setup or from the server on each resume.
     */
    private int fromPush = 0;
    /**
     * True while the adapter shows its single empty-state view. bindItem skips binding while it is
     * set, and onCreateViewHolder and loadInvitations update it to match whether invitees has
     * rows.
     */
    private boolean showingEmptyView = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.camera_share_device_message_share_title);

        setContentView(R.layout.activity_device_share_message);
        Intent intent = getIntent();

        if (intent != null) {
            // Only the presence of the extra matters; its value is never read.
            if (intent.getSerializableExtra("DEVICE_PUSH_MESSAGE") != null) {
                fromPush = 1;
            }
        }
        setupList();
    }


    private void setupList() {
        // When launched from a push, the list is left empty here, so the first frame shows the
        // empty view until loadInvitations fills it in onResume.
        if (0 == fromPush) {
            invitees = groupByDate(DeviceShareDbManager.getInstance().getAllInvitations());
        }

        refreshLayout = (RefreshLayout) findContentView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findContentView(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        messageAdapter = new BaseRecyclerAdapter(R.layout.item_device_share_message) {

            @Override
            public void bindItem(BaseViewHolder holder, int position) {

                // The empty-state view has no message fields, so nothing is bound while it is
                // shown.
                if (invitees.size() == 0 || holder == null || showingEmptyView) {
                    return;
                }
                if (getItemViewType(position) == 1) {
                    holder.getTextView(R.id.tvDate).setText(invitees.get(position).dateTitle);
                } else if (getItemViewType(position) == 0) {
                    final InvitationInfoInvitee invitee = invitees.get(position);
                    Calendar c = Calendar.getInstance();
                    // timestamp is in seconds; multiplying by 1000 gives the milliseconds Date
                    // expects.
                    c.setTime(new Date(invitee.timestamp * 1000L));

                    // Packs the day as year*10000 + month*100 + day, so day 5 of month 3 in year Y
                    // becomes Y*10000 + 305. Here the value is only logged.
                    int mTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
                    AntsLog.d("DeviceShareMessageActivity", "mTime=" + mTime);

                    holder.getTextView(R.id.tvUserNickName).setText(invitee.nickname);
                    // read 0 marks an unread invitation, and its name is drawn in the unread
                    // colour.
                    if (invitee.read == 0) {
                        holder.getTextView(R.id.tvUserNickName).setTextColor(getResources().getColor(R.color.alert_time_unread));
                    } else {
                        holder.getTextView(R.id.tvUserNickName).setTextColor(getResources().getColor(R.color.black));
                    }

                    //Avatar
                    CircularImageView ivUserIcon = (CircularImageView)holder.findView(R.id.ivUserIcon);
                    loadAvatar(ivUserIcon, invitee.img);

                    // Statuses 2, 3 and 4 show a result text (accepted, canceled, refused) in
                    // place of the indicator. Any other status, including pending 1, hides the
                    // text and shows the indicator.
                    if (invitee.status == 2) {
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.camera_device_message_share_accepted));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else if (invitee.status == 3) {
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.camera_device_message_share_canceled));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else if (invitee.status == 4) {
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.camera_device_message_share_refused));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextView(R.id.tvResult).setVisibility(View.INVISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // The view type alone cannot tell the empty view from a header, since both are
                // type 1, so the list size decides which layout is inflated.
                if (invitees.size() != 0) {
                    showingEmptyView = false;
                    if (viewType == 0) {
                        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_message, parent, false);
                    } else {
                        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_general_date_title, parent, false);
                    }
                } else {
                    showingEmptyView = true;
                    inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_on_message, parent, false);
                    LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Pushes the empty-message image 224 dp down from the top of its layout.
                    flp.setMargins(0, DensityUtil.dpToPx(224.0F), 0, 0);
                    inflatedView.findViewById(R.id.ivNoMessage).setLayoutParams(flp);
                }
                return new BaseViewHolder(inflatedView);
            }

            @Override
            public int getItemCount() {
                // An empty list still reports one item, so the empty-state view gets a row.
                return invitees.size() != 0 ? invitees.size() : 1;
            }

            // 0: message row, 1: date title row
            @Override
            public int getItemViewType(int position) {
                // Entries with a non-empty dateTitle are headers (type 1). On an empty list,
                // position 0 also reports 1, which matches the empty view.
                return invitees.size() != 0 && TextUtils.isEmpty(invitees.get(position).dateTitle) ? 0 : 1;
            }
        };

        messageAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(messageAdapter);
    }

    /**
     * A null or empty URL leaves the view untouched, so it keeps whatever image it already had.
     * Otherwise Glide loads the bitmap with a default-avatar placeholder and no fade.
     */
    private void loadAvatar(ImageView imageView, String iconUrl) {
        if (!TextUtils.isEmpty(iconUrl)) {
            Glide.with(this)
                    .load(iconUrl)
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false in both callbacks lets Glide carry on with its
                            // normal error and result handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            return false;
                        }
                    })
                    .placeholder(R.drawable.ic_user_def)
                    .dontAnimate()
                    .into(imageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the push-launched screen refetches on every resume; otherwise the server is asked
        // only on pull-to-refresh.
        if (1 == fromPush) {
            loadInvitations();
        }
    }

    private void loadInvitations() {
        // The callback writes the server list to the store, then rereads and regroups from the
        // store, so the list shows what was saved rather than the raw response.
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(new DeviceShareManager.ResultCallback<List<InvitationInfoInvitee>>() {
            @Override
            public void onResult(boolean isOk, int errorCode, List<InvitationInfoInvitee> invitations) {
                if (isOk) {
                    // Must run before invitees is replaced, because it copies read flags from the
                    // rows currently shown.
                    persistInvitations(invitations);
                    List<InvitationInfoInvitee> listDB = DeviceShareDbManager.getInstance().getAllInvitations();
                    invitees = groupByDate(listDB);
                    // When leaving the empty state, the empty-state child at index 0 is removed
                    // from the RecyclerView before notifyDataSetChanged rebinds the list.
                    if (showingEmptyView) {
                        if (listDB.size() != 0) {
                            showingEmptyView = false;
                            recyclerView.removeViewAt(0);
                        }
                    }
                    // With nothing stored, all child views are cleared, so the next layout pass
                    // recreates the empty-state view.
                    if (listDB.size() == 0) {
                        layoutManager.removeAllViews();
                        showingEmptyView = true;
                    }
                    messageAdapter.notifyDataSetChanged();
                }
                // Runs on failure too, so the refresh spinner stops and the refresh time is
                // updated either way.
                refreshLayout.setRefreshing(false);
                refreshLayout.updateRefreshTime();
            }
        });
    }

    /**
     * Replaces every stored message with the server list. Non-pending invitations are marked read.
     * Pending ones (status 1) keep the read flag of the row with the same id in the current
     * list, or the server value if no row matches. A null list leaves the database untouched.
     */
    private void persistInvitations(List<InvitationInfoInvitee> invitations) {
        if (null != invitations) {
            for (int i = 0; i < invitations.size(); i++) {
                String mid = invitations.get(i).id;

                if (1 != invitations.get(i).status) {
                    invitations.get(i).read = 1;
                }

                for (int j = 0; j < invitees.size(); j++) {
                    // Date title rows have no id, so mid must not be null for this
                    // comparison.
                    if (mid.equals(invitees.get(j).id)) {
                        if (1 == invitations.get(i).status) {
                            invitations.get(i).read = invitees.get(j).read;
                        }
                    }
                }
            }
            DeviceShareDbManager.getInstance().deleteAllMessages();
            DeviceShareDbManager.getInstance().insertOrUpdateInvitations(invitations);
        }
    }

    /**
     * Builds the sectioned list by walking the stored list from last to first, so the output order
     * is the reverse of the input. A header goes before the first entry and wherever the day key
     * changes from the previous entry. Example: stored a, b, c, with b and c from today and a from
     * two days back, gives [Today, c, b, month/day header, a]. Null or empty input gives an empty
     * list.
     */
    private List<InvitationInfoInvitee> groupByDate(List<InvitationInfoInvitee> listDB) {
        List<InvitationInfoInvitee> list = new ArrayList<>();
        if (null == listDB || listDB.isEmpty() || 0 == listDB.size()) {
            return list;
        }

        InvitationInfoInvitee message = listDB.get(listDB.size() - 1);
        InvitationInfoInvitee copy = new InvitationInfoInvitee();

        Calendar c = Calendar.getInstance();
        // Today's key, built the same way as each entry's key. The difference is 0 for the same
        // day and 1 for the previous day only when both fall in the same month and year; every
        // other gap gets the formatted month and day.
        int mCurrentTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        c.setTimeInMillis(message.timestamp * 1000L);
        int mTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);

        AntsLog.d("DeviceShareMessageActivity", "mTime=" + mTime + " mCurrentTime=" + mCurrentTime);

        if (mCurrentTime - mTime == 0) {
            copy.dateTitle = getString(R.string.album_today);
        } else if (mCurrentTime - mTime == 1) {
            copy.dateTitle = getString(R.string.album_yesterday);
        } else {
            copy.dateTitle = String.format(
                    getString(R.string.camera_device_message_share_data),
                    c.get(Calendar.MONTH) + 1 + "", c.get(Calendar.DAY_OF_MONTH) + "");
        }
        list.add(copy);
        list.add(message);
        for (int i = listDB.size() - 2; i >= 0; i--) {
            InvitationInfoInvitee event = listDB.get(i);
            c.setTimeInMillis(event.timestamp * 1000L);
            int eTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
            // Each entry is compared only with the previous one, so a day that reappears after
            // another day gets a second header.
            if (mTime == eTime) {
                list.add(event);
            } else {
                copy = new InvitationInfoInvitee();
                if (mCurrentTime - eTime == 0) {
                    copy.dateTitle = getString(R.string.album_today);
                } else if (mCurrentTime - eTime == 1) {
                    copy.dateTitle = getString(R.string.album_yesterday);
                } else {
                    copy.dateTitle = String.format(
                            getString(R.string.camera_device_message_share_data),
                            c.get(Calendar.MONTH) + 1 + "", c.get(Calendar.DAY_OF_MONTH) + "");
                }

                list.add(copy);
                list.add(event);
                // Later entries are compared with the day of the most recent header.
                mTime = eTime;
            }
        }

        return list;
    }

    @Override
    public void onRefresh() {
        loadInvitations();
    }

    @Override
    public void onItemClick2(View view, int position) {
        int id = view.getId();
        AntsLog.d("DeviceShareMessageActivity", "R.id.tvDate=" + Integer.toHexString(R.id.tvDate) + " id=" + Integer.toHexString(id));
        // Ignores header rows, taps on the date text, and any position beyond the list, such as
        // the lone empty-state row.
        if (R.id.tvDate != id && position < invitees.size() && TextUtils.isEmpty(invitees.get(position).dateTitle)) {
            // Only pending invitations (status 1) respond to a tap.
            if (invitees.get(position).status == 1) {
                messageAdapter.notifyDataSetChanged();
                InvitationInfoInvitee invitee = invitees.get(position);
                // Marks the invitation read both in memory and in the store, so a later server
                // merge keeps read 1 for this pending row.
                invitee.read = 1;
                DeviceShareDbManager.getInstance().updateMessageRead(invitee.id, invitee.read);
                Intent intent = new Intent(this, DeviceShareResultActivity.class);
                intent.putExtra("DEVICE_SHARE_WAY", "DEVICE_SHARE_WAY_ACCOUNT");
                intent.putExtra("DEVICE_SHARE_MESSAGE_ID", invitee.id);
                intent.putExtra("DEVICE_SHARE_TOKEN", invitee.shareToken);
                intent.putExtra("DEVICE_SHARE_OWNER_NAME", invitee.nickname);
                // Request code 100 is matched in onActivityResult.
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed share action closes the message list; a cancel or any other result keeps it
        // open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
