/*
 * Shows the account's login history as a list of day headers followed by login entries, inside a
 * pull-to-refresh layout holding a RecyclerView. A header pull calls refreshMessages, which sets
 * the time window and starts requestLoginMessages. That method fetches 15-row pages from
 * LoginInfoManager recursively until a short page arrives, writes them all to the message
 * database, then reads the first 15 rows back. A footer pull calls loadMoreMessages, which reads
 * the next 15 rows from the database only. Both paths keep raw rows in allMessages and rebuild
 * loginMessages with buildGroupedList for the adapter, while isEmptyShown tracks whether the
 * adapter's single placeholder row is in use.
 */
package com.dorvania.yicamera.activity.message;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.MessageDbManager;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.base.LoginInfoManager;
import com.dorvania.yicamera.bean.LoginDevice;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DeviceLoginMessageActivity extends SimpleBarRootActivity {

    private RecyclerView recyclerView;

    private BaseRecyclerAdapter adapter;

    private AlertPullToRefresh refreshLayout;

    /**
     * What the adapter displays: raw login rows interleaved with header entries whose only content
     * is a remark. Each rebuild replaces this list rather than changing it in place.
     */
    private List<LoginDevice> loginMessages = new LinkedList<>();
    /**
     * Raw rows read back from the database in display order; its size is the offset for the next
     * footer load.
     */
    private List<LoginDevice> allMessages = new ArrayList<>();
    /**
     * Rows gathered across recursive page requests; they are written to the database in one insert
     * once the last page arrives, then cleared.
     */
    private List<LoginDevice> pendingMessages = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    /**
     * True while the placeholder row is the bound view; starts true because the list begins empty.
     */
    private boolean isEmptyShown = true;
    private View noMessageView;
    /**
     * Read once when the activity is constructed; every database query here filters by this user's
     * name.
     */
    private UserInfo userAccount = AccountManager.getInstance().getUser();

    private int pageIndex = 0;
    /**
     * Window bounds are in seconds. The default start is 92 days back: 92 * 24 * 3600 = 7,948,800
     * seconds before endTime, and refreshMessages may move it forward.
     */
    private long endTime = System.currentTimeMillis() / 1000;
    private long startTime = endTime - 92 * 24 * 3600;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.camera_device_message_login_title);
        setContentView(R.layout.activity_device_login_message);
        initView();
    }


    private void initView() {
        refreshLayout = (AlertPullToRefresh) this.findView(R.id.recyclerRefresh);
        refreshLayout.setOnFooterRefreshListener(new AlertPullToRefresh.FooterRefreshListener() {
            @Override
            public void onFooterRefresh(AlertPullToRefresh view) {
                loadMoreMessages();
            }
        });
        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(AlertPullToRefresh view) {
                refreshMessages();
            }
        });
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseRecyclerAdapter(R.layout.item_device_login_message) {
            @Override
            public void onBindViewData(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
                // Nothing is bound while the list is empty or the placeholder is in use, since
                // only the placeholder row exists then.
                if (loginMessages.isEmpty() || isEmptyShown) {
                    return;
                }
                if (getItemViewType(position) == 1) {
                    holder.getTextView(R.id.tvDate).setText(loginMessages.get(position).remark);
                } else if (getItemViewType(position) == 0) {
                    LoginDevice mLoginInfo = loginMessages.get(position);
                    Calendar mUTCCalendar = Calendar.getInstance();
                    // loginTime holds seconds; multiplying by 1000L gives milliseconds computed in
                    // long.
                    mUTCCalendar.setTime(new Date(mLoginInfo.loginTime * 1000L));
                    AntsLog.d("DeviceLoginMessageActivity", "mTime=" + (mUTCCalendar.get(Calendar.YEAR) * 10000 + (mUTCCalendar.get(Calendar.MONTH) + 1) * 100 + mUTCCalendar.get(Calendar.DAY_OF_MONTH)) + " position=" + position);
                    String mMinutes = "" + mUTCCalendar.get(Calendar.MINUTE);
                    String mTypeString = "";
                    // Pads single-digit minutes so 9 hours 5 minutes renders as 9:05 rather than
                    // 9:5; hours stay unpadded.
                    if(mUTCCalendar.get(Calendar.MINUTE) < 10){
                        mMinutes = "0" + mUTCCalendar.get(Calendar.MINUTE);
                    }

                    String tempDevName = mLoginInfo.devName;
                    String tempDevType = mLoginInfo.devType;
                    String contentString = "";

                    AntsLog.d("DeviceLoginMessageActivity", "mLoginInfo.isMobile=" + mLoginInfo.mobile);

                    // Name and type must both be present; if either is empty the row reads as an
                    // unknown device and the mobile/PC label stays blank.
                    if(TextUtils.isEmpty(tempDevName) || TextUtils.isEmpty(tempDevType)){
                        contentString = getString(R.string.camera_device_message_unknown_dev);
                        mTypeString = "";
                    }else {
                        contentString = tempDevName + "(" + tempDevType + ")";
                        if(mLoginInfo.mobile){
                            mTypeString = getString(R.string.camera_device_message_mobile);
                        }else
                            mTypeString = getString(R.string.camera_device_message_pc);
                    }

                    String messageString = "";
                    // Arguments fill the format resource in order: month (Calendar months are
                    // 0-based, hence +1), day, H:mm time, device text, device kind.
                    messageString = String.format(getString(R.string.camera_device_message_login_content),
                            "" + (mUTCCalendar.get(Calendar.MONTH) + 1),
                            mUTCCalendar.get(Calendar.DAY_OF_MONTH) + "",
                            mUTCCalendar.get(Calendar.HOUR_OF_DAY) + ":" + mMinutes,
                            contentString,
                            mTypeString);
                    holder.getTextView(R.id.tvMessage).setText(messageString);
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // An empty list means the single row from getItemCount is the placeholder, so this
                // branch also records which kind of view now exists.
                if (loginMessages.size() != 0) {
                    isEmptyShown = false;
                    if (viewType == 0) {
                        noMessageView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device_login_message, viewGroup, false);
                    } else if (viewType == 1) {
                        noMessageView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device_general_date_title, viewGroup, false);
                    }
                } else {
                    isEmptyShown = true;
                    noMessageView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_notification_on_message, viewGroup, false);
                    int h = recyclerView.getHeight();
                    noMessageView.findViewById(R.id.ivNoMessage).measure(0, 0);
                    noMessageView.findViewById(R.id.tvNoMessage).measure(0, 0);
                    int ivHeight = noMessageView.findViewById(R.id.ivNoMessage).getMeasuredHeight();
                    int tvHeight = noMessageView.findViewById(R.id.tvNoMessage).getMeasuredHeight();
                    // Top margin that roughly centres the placeholder image: with a list height of
                    // 1000, image 200 and text 50 px, margin = 500 - 100 - 50 = 350. measure(0, 0)
                    // passes an UNSPECIFIED spec so both views report their natural size.
                    int margin = h / 2 - ivHeight / 2 - tvHeight;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, margin, 0, 0);
                    noMessageView.findViewById(R.id.ivNoMessage).setLayoutParams(params);
                }
                return new BaseViewHolder(noMessageView);
            }

            @Override
            public int getItemCount() {
                // Reports one row when empty so the placeholder can be created.
                return loginMessages.size() != 0 ? loginMessages.size() : 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is a login row, told apart only by an empty remark; type 1 is a date
                // header, or the placeholder when the list is empty.
                return loginMessages.size() != 0 && TextUtils.isEmpty(loginMessages.get(position).remark) ? 0 : 1;
            }
        };
        recyclerView.setAdapter(adapter);
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(true);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);
        refreshLayout.headerRefreshing();
    }

    /**
     * 递归分页请求登录信息并存入数据库,然后从数据库取出组装成adapter需要的数据
     */
    private void requestLoginMessages() {

        // Offsets grow by 15 per page, so pageIndex 2 asks for 30 to 45. The startTime/endTime
        // window is passed unchanged on every page.
        LoginInfoManager.getInstance().getLoginInfos("", startTime, endTime, (pageIndex * 15), (pageIndex + 1) * 15,
                new LoginInfoManager.LoginInfosCallback<List<LoginDevice>>() {
                    @Override
                    public void onResult(boolean success, int code, List<LoginDevice> result) {
                        if (success) {
                            pendingMessages.addAll(result);
                            AntsLog.d("requestUserLoginMessage", "requestUserLoginMessage size:" + result.size());
                            //login end
                            if (result.size() < 15) {
                                pageIndex = 0;
                                MessageDbManager.getInstance().getMessageDao().insertLoginInfos(pendingMessages);
                                pendingMessages.clear();
                                refreshLayout.onHeaderRefreshComplete();
                                // Display restarts from the first 15 stored rows for this user, so
                                // rows shown before are replaced and the next footer load
                                // continues from offset 15.
                                allMessages = MessageDbManager.getInstance().getMessageDao().queryLoginInfos(userAccount.getUserName(),
                                        0, 15);
                                MessageDbManager.getInstance().getMessageDao().updateLoginInfos(allMessages);
                                loginMessages = buildGroupedList(allMessages);
                                if (loginMessages.isEmpty()) {
                                    refreshLayout.setIsFooterLoad(true);
                                } else if (isEmptyShown) {
                                    isEmptyShown = false;
                                    recyclerView.removeViewAt(0);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                pageIndex++;
                                requestLoginMessages();
                            }
                        } else {
                            // On failure only the refresh indicator is stopped; pageIndex and
                            // pendingMessages keep whatever earlier pages of this round set.
                            AntsLog.E("get login failed, code = " + code);
                            refreshLayout.onHeaderRefreshComplete();
                        }
                    }
                });
    }

    /**
     * Inserts a header before each run of rows sharing a calendar day, keyed as year*10000 +
     * month*100 + day with a 1-based month. Rows A1, A2 on one day then B1 on another give [header
     * A, A1, A2, header B, B1]; a day recurring after another day gets a second header, so input
     * must be ordered by time. A key difference from today of 0 is labelled today, 1 yesterday,
     * anything else month/day. Null or empty input returns an empty list.
     */
    private List<LoginDevice> buildGroupedList(List<LoginDevice> alertInfoList) {
        List<LoginDevice> loginDeviceList = new LinkedList<>();
        if (alertInfoList != null && !alertInfoList.isEmpty()) {
            LoginDevice loginInfo = alertInfoList.get(0);
            LoginDevice item = new LoginDevice();
            Calendar calendar = Calendar.getInstance();
            // today is taken before the same calendar is reused for row times.
            int today = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
            calendar.setTimeInMillis(loginInfo.loginTime * 1000L);
            int time = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
            if (today - time == 0) {
                item.remark = getString(R.string.album_today);
            } else if (today - time == 1) {
                item.remark = getString(R.string.album_yesterday);
            } else {
                item.remark = String.format(getString(R.string.camera_device_message_share_data),
                        "" + (calendar.get(Calendar.MONTH) + 1),
                        calendar.get(Calendar.DAY_OF_MONTH) + "");
            }
            loginDeviceList.add(item);
            loginDeviceList.add(loginInfo);
            for (int i = 1; i < alertInfoList.size(); i++) {
                loginInfo = alertInfoList.get(i);
                calendar.setTimeInMillis(loginInfo.loginTime * 1000L);
                int itemTime = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
                if (time == itemTime) {
                    loginDeviceList.add(loginInfo);
                } else {
                    item = new LoginDevice();
                    if (today - itemTime == 0) {
                        item.remark = getString(R.string.album_today);
                    } else if (today - itemTime == 1) {
                        item.remark = getString(R.string.album_yesterday);
                    } else {
                        item.remark = String.format(getString(R.string.camera_device_message_share_data),
                                "" + (calendar.get(Calendar.MONTH) + 1),
                                calendar.get(Calendar.DAY_OF_MONTH) + "");
                    }
                    loginDeviceList.add(item);
                    loginDeviceList.add(loginInfo);
                    time = itemTime;
                }
            }
        }

        return loginDeviceList;
    }

    /**
     * Pages from the local database only, with no network call: with 15 rows held it reads the
     * window 15 to 30, appends it and regroups the whole list. An empty read still completes the
     * footer refresh.
     */
    private void loadMoreMessages() {
        List<LoginDevice> alertList = null;
        int startIndex = allMessages.size();
        alertList = MessageDbManager.getInstance().getMessageDao().queryLoginInfos(userAccount.getUserName(),
                startIndex, startIndex + 15);
        MessageDbManager.getInstance().getMessageDao().updateLoginInfos(alertList);
        allMessages.addAll(alertList);
        loginMessages = buildGroupedList(allMessages);
        refreshLayout.onFooterRefreshComplete();
        adapter.notifyDataSetChanged();
    }

    private void refreshMessages() {
        // Only newer logins are fetched: the latest stored login time becomes the window start. A
        // value of 0 or less means nothing is stored, and the previous startTime (at first the
        // 92-day default) stays.
        long lastestTime = MessageDbManager.getInstance().getMessageDao().queryLatestLoginTime(userAccount.getUserName());
        if (lastestTime > 0)
            startTime = lastestTime;
        endTime = System.currentTimeMillis() / 1000;
        requestLoginMessages();
    }
}
