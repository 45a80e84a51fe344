/*
 * Shows the home list of cameras and keeps it current. The device list is copied from
 * DevicesManager into deviceList, and a RecyclerView adapter built in onViewCreated maps it onto
 * three view types, adding an optional ad banner row, or a help row when there are no devices.
 * requestServerData refreshes devices and alerts from the server at view creation, on
 * pull-to-refresh and on each ExitEvent, then re-copies the list and redraws; the cloud and
 * free-cloud queries redraw again when they finish. RxBus subscriptions opened in onCreate and the
 * connectivity receiver registered in onViewCreated are released in onDestroy. Row buttons and
 * item taps lead to player, settings, sharing, cloud and pairing screens, and a TextEvent arms a
 * one-shot popup offering free cloud activation for one camera.
 */
package com.dorvania.yicamera.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.AlertMessageState;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.CouponReminder;
import com.dorvania.yicamera.base.LinkRouter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.camera.connection.WaitConnectionActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSharedSettingActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareActivity;
import com.dorvania.yicamera.activity.cloud.CloudActivateStorageActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalChooseProductActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyActivity;
import com.dorvania.yicamera.activity.cloud.CloudServiceChooseActivity;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.AdAnimationJson;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.ads.AdsManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ExitEvent;
import com.dorvania.yicamera.event.model.RefreshEvent;
import com.dorvania.yicamera.event.model.TextEvent;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.BannerView;
import com.dorvania.yicamera.view.ColorDividerDecoration;
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.keien.mxupdateandroidmodule.MxBannerManage;
import com.keien.mxupdateandroidmodule.activity.WabActivity;
import com.keien.mxupdateandroidmodule.utils.Backbean;
import com.keien.mxupdeteandroid.FlyBanner;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Serves as its own listener in three roles: click listener for the add-camera, coupon-close and
 * popup-close buttons, item listener for the adapter, and pull-to-refresh listener. Each of those
 * callbacks therefore lands in this class.
 */
public class CameraListFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener, RecyclerViewPullToRefresh.HeaderRefreshListener {
    private static final String TAG = "CameraListFragment";
    /**
     * Holds what registerReceiver returned. onDestroy unregisters the receiver only while this is
     * non-null, then clears it.
     */
    private Intent connectivityIntent;
    private ConnectivityReceiver connectivityReceiver;

    private RecyclerViewPullToRefresh refreshLayout;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter cameraAdapter;
    private final int spanCount = 3;
    private ImageView promImage;
    private BannerView bannerView;

    /**
     * One list instance shared with the adapter. reloadDevices clears and refills it in place, so
     * the adapter keeps the same reference and only needs notifyDataSetChanged to see new data.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();
    /**
     * Built once in onCreate. Null or empty means there is no banner row at position 0; otherwise
     * every device row sits one position lower than its index in deviceList.
     */
    private List<BannerView.BannerItem> bannerItems;

    private CouponReminder statusBarHelper;
    /**
     * Handles to the three RxBus streams opened in subscribeRxEvents and released in
     * unsubscribeRxEvents.
     */
    rx.Subscription devicePicSubscription, alertSubscription, refreshSubscription;
    /**
     * Set together with pendingUid by a TextEvent. A later bind of that uid's own-camera row in
     * China that has a valid free cloud offer clears the flag and shows the guide, so each event
     * shows it at most once.
     */
    private boolean awaitingCloudGuide;
    private String pendingUid;
    /**
     * Created lazily on the first showCloudGuide call and reused afterwards; the close button
     * reaches it through onClick.
     */
    private PopupWindow cloudGuidePopup;

    public CameraListFragment() {
    }

    /**
     * Adds a second, library-driven banner into the mxcounent container: a full-width FlyBanner
     * 180dp tall. Its image URLs and click-through links arrive asynchronously from
     * MxBannerManage.update. The two lists are matched by index, so tapping image pos opens
     * WabActivity with the link at the same pos.
     */
    private void initmx(View view) {
        LinearLayout mContainer = (LinearLayout) view.findViewById(com.hzaizb.live.R.id.mxcounent);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.setLayoutParams(lp);

        FlyBanner flyBanner = new FlyBanner(getActivity());

        LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(getActivity(), 180));
        mContainer.addView(flyBanner, lll);

        String mmAppId = "123";

        // Filled by the update callback and read by the click listener; declared final so both
        // anonymous classes share this one list.
        final List<String> urlist = new ArrayList<>();
        new MxBannerManage(getActivity()).update(mmAppId, new Backbean() {
            @Override
            public void Callblackbean(List<String> blackbeanImagelist, List<String> blackbeandownlist) {
                flyBanner.setImagesUrl(blackbeanImagelist);
                urlist.addAll(blackbeandownlist);
            }
        });


        flyBanner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Until the callback has filled urlist, taps are ignored.
                if (urlist.size() > 0) {
                    String wap_url = urlist.get(pos);
                    Intent book = new Intent(getActivity(), WabActivity.class);
                    book.putExtra("url", wap_url);
                    startActivity(book);
                }
            }
        });


    }

    /**
     * Converts dp to pixels by scaling with screen density and adding 0.5 before the int cast,
     * which rounds to the nearest pixel. At density 2.0 the 180dp banner gives 180*2+0.5 = 360.5,
     * cast to 360; at density 1.5 a value of 3 gives 4.5+0.5 = 5.
     */
    public static int dip2px(Context context, int dipValue) {
        float fontScale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * fontScale + 0.5f);
    }


    /**
     * Runs before any view exists. It fills deviceList from the in-memory DevicesManager copy,
     * opens the RxBus subscriptions, and builds the banner items that decide whether the adapter
     * has a banner row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadDevices();
        subscribeRxEvents();
        bannerItems = AdsManager.getInstance().buildBannerItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_list, container, false);
    }


    /**
     * Stops the ad banner's auto-scroll while paused. bannerView stays null until the banner row
     * has been bound, hence the check.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bannerView != null) {
            bannerView.stopAutoScroll();
        }
    }

    /**
     * Wires the screen in a fixed order: the mx banner, the page-view statistic, the connectivity
     * receiver, the buttons, then the adapter. requestServerData starts only after the adapter is
     * attached, because its callbacks call notifyDataSetChanged on it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initmx(view);
        StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.PAGE_HOME);
        registerConnectivityReceiver();
        findViewById(R.id.ivPopClose).setOnClickListener(this);
        findViewById(R.id.ivAddCamera).setOnClickListener(this);
        promImage = (ImageView) findViewById(R.id.ivPromActivity);
        // The cast requires the host activity to be a BaseActivity.
        statusBarHelper = new CouponReminder(getActivity().getWindow().getDecorView(), (BaseActivity) getActivity(), true);

        refreshLayout = (RecyclerViewPullToRefresh) findViewById(R.id.recyclerRefresh);
        refreshLayout.setOnHeaderRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so it can skip a full relayout on each update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new ColorDividerDecoration(getResources().getColor(R.color.line_color)));

        // Anonymous adapter with three view types: 0 is the help row used when there are no
        // devices, 1 is the ad banner, and 2 is a device card.
        cameraAdapter = new BaseRecyclerAdapter(R.layout.item_camera_list) {
            // Types 0 and 1 inflate their own layouts. Every other type falls back to the base
            // adapter's onCreateViewHolder.
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 0) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_help, parent, false);
                    return new BaseViewHolder(view);

                } else if (viewType == 1) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_card, parent, false);
                    return new BaseViewHolder(view);

                } else {
                    return super.onCreateViewHolder(parent, viewType);
                }
            }

            // Fills one row according to its view type. A device row gets, in order: its name, the
            // cloud label and hint, the shared-camera and share controls, the message dot, the
            // click handlers, an optional drop-in animation, the snapshot image, and the online or
            // offline overlay.
            @Override
            public void bindItem(final BaseViewHolder holder, final int position) {

                if (getItemViewType(position) == 0) {
                    //显示帮助信息
                    ConfigStore.getConfig();
                    if (0 != 0 && ((ConfigJson) null).helpVideo != null && ((ConfigJson) null).helpVideo.parsed) {
                        holder.getImageView(R.id.cameraPlayImage).setVisibility(View.VISIBLE);
                    } else {
                        holder.getTextView(R.id.tvCameraName).setText(getString(R.string.noplay_help_title));
                        holder.getTextView(R.id.tvCameraStatus).setText(getString(R.string.noplay_help_subtitle));
                        holder.getImageView(R.id.cameraPlayImage).setVisibility(View.GONE);
                    }


                } else if (getItemViewType(position) == 1) {
                    // Remembers the bound banner so onPause can stop its auto-scroll. Each banner
                    // tap passes the item's link to AdsManager.handleUrl.
                    bannerView = (BannerView) holder.findView(R.id.bannerView);
                    bannerView.setBannerItems(bannerItems);
                    bannerView.setOnPagerItemClickListener(new BannerView.OnPagerItemClickListener() {
                        @Override
                        public void onPagerItemClick(View view, int position, BannerView.BannerItem bannerItem) {
                            AdsManager.handleUrl(getActivity(), bannerItem.linkUrl);
                        }
                    });

                } else {
                    // Resolved through getItem, which corrects the position for the banner row.
                    final DeviceInfo info = (DeviceInfo) getItem(position);
                    holder.getTextView(R.id.tvCameraName).setText(info.nickName);

                    // The cloud label appears only when cloud is enabled app-wide and the device
                    // reports support. shareType 1 or auto-recording cameras get the watch text;
                    // the rest get an open or subscribe prompt. China and other regions use
                    // separate strings.
                    if (AppConfig.cloudEnabled && info.isSupported()) {
                        if (info.shareType == 1 || info.autoRecord) {
                            if (RegionHelper.isChina()) {
                                holder.getTextView(R.id.tvCameraCloud).setText(R.string.camera_list_watch_cloud);
                            } else {
                                holder.getTextView(R.id.tvCameraCloud).setText(R.string.camera_list_watch_cloud_international);
                            }
                        } else {
                            if (RegionHelper.isChina()) {
                                holder.getTextView(R.id.tvCameraCloud).setText(R.string.camera_list_open_cloud);
                            } else {
                                holder.getTextView(R.id.tvCameraCloud).setText(R.string.camera_list_subscribe_cloud_international);
                            }
                        }

                        holder.getTextView(R.id.tvCameraCloud).setVisibility(View.VISIBLE);
                    } else {
                        holder.getTextView(R.id.tvCameraCloud).setVisibility(View.GONE);
                        holder.getTextView(R.id.tvCameraCloudMsg).setVisibility(View.GONE);
                    }
                    // For shareType 1, the share icon and cloud hint are hidden, and the shared-by
                    // line is built by formatting info.region into its template.
                    if (info.shareType == 1) {
                        //他人分享
                        holder.getImageView(R.id.ivShare).setVisibility(View.GONE);

                        String sharedCamera = String.format(getString(R.string.devshare_shared_cam_name), info.region);
                        holder.getTextView(R.id.tvCameraSharedName).setText(sharedCamera);
                        holder.getTextView(R.id.tvCameraSharedName).setVisibility(View.VISIBLE);
                        holder.findView(R.id.rlOtherLayout).setVisibility(View.VISIBLE);
                        holder.getTextView(R.id.tvCameraCloudMsg).setVisibility(View.GONE);
                    } else {
                        //自己添加的摄像机
                        if (info.supportsCloudStorage()){
                            // Among cloud-capable cameras, only V1 models keep the lower bar,
                            // showing the cloud label without the share icon or shared name. Other
                            // cloud-capable models hide the bar entirely.
                            if (info.isModelV1()) {
                                holder.findView(R.id.rlOtherLayout).setVisibility(View.VISIBLE);
                                holder.getImageView(R.id.ivShare).setVisibility(View.GONE);
                                holder.getTextView(R.id.tvCameraSharedName).setVisibility(View.GONE);
                                holder.getTextView(R.id.tvCameraCloud).setVisibility(View.VISIBLE);
                            }else{
                                holder.findView(R.id.rlOtherLayout).setVisibility(View.GONE);
                            }
                        }else{
                            // Cameras without cloud storage always show the lower bar. The share
                            // icon is hidden when isShared is true.
                            holder.findView(R.id.rlOtherLayout).setVisibility(View.VISIBLE);
                            if (info.isShared()){
                                holder.getImageView(R.id.ivShare).setVisibility(View.GONE);
                            }else{
                                holder.getImageView(R.id.ivShare).setVisibility(View.VISIBLE);
                            }
                            holder.getTextView(R.id.tvCameraSharedName).setVisibility(View.GONE);
                        }
                        // In China the hint under the cloud label is chosen in priority order: an
                        // unactivated free offer first, then a subscription ending within 1 to 7
                        // days, otherwise hidden. With no free offer, 3 remaining days shows the
                        // remaining-days text, while 0 or 8 hides it.
                        if (RegionHelper.isChina()) {
                            int cloudRemainedDays = TimeUtil.daysBetween(System.currentTimeMillis(), info.cloudEndTime);
                            AntsLog.d(TAG, " info.nickName: " + info.nickName + " info.cloudEndTime: " + info.cloudEndTime + " distanceDays: " + cloudRemainedDays);
                            CloudFreeInfo freeInfo = info.getValidFreeCloud();
                            TextView tvCameraCloudMsg = holder.getTextView(R.id.tvCameraCloudMsg);
                            if (freeInfo != null) {
                                tvCameraCloudMsg.setText(R.string.cloud_activate_storage_not_activate);
                                tvCameraCloudMsg.setVisibility(View.VISIBLE);
                            } else if (cloudRemainedDays > 0 && cloudRemainedDays <= 7) {
                                tvCameraCloudMsg.setText(R.string.cloud_service_remained_days);
                                tvCameraCloudMsg.setVisibility(View.VISIBLE);
                            } else {
                                tvCameraCloudMsg.setVisibility(View.GONE);
                            }

                            // Consumes the flag armed by a TextEvent. The guide opens on the first
                            // bind of the matching uid that has a valid free offer, and clearing
                            // the flag first stops rebinding from reopening it.
                            if (awaitingCloudGuide && pendingUid.equals(info.uid) && freeInfo != null) {
                                awaitingCloudGuide = false;
                                showCloudGuide(freeInfo);
                            }

                        }
                    }
                    holder.findView(R.id.rlCameraHeader).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    holder.findView(R.id.rlOtherLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    AntsLog.d(TAG, "test onBindViewData:" + info.model);

                    // Shared cameras get no message button. For the rest, a red-dot icon marks an
                    // unread alert recorded in AlertMessageState for this uid.
                    if (info.isShared()) {
                        holder.getTextView(R.id.tvCameraMsg).setVisibility(View.GONE);
                    } else {
                        holder.getTextView(R.id.tvCameraMsg).setVisibility(View.VISIBLE);
                        if (AlertMessageState.contains(info.uid)) {
                            holder.getTextView(R.id.tvCameraMsg).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_list_camera_msg_red_dot, 0, 0);
                        } else {
                            holder.getTextView(R.id.tvCameraMsg).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_list_camera_msg, 0, 0);
                        }
                    }

                    // Opening messages does four things in order: it clears this camera's dot and
                    // alert entry, stores its did under ALERT_MESSAGE_DEVICE_DID for the message
                    // tab, switches tabs, and refreshes the tab dot. The null check skips all of
                    // it once the fragment is detached.
                    holder.getTextView(R.id.tvCameraMsg).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.CAMERA_LIST_MESSAGE);
                                holder.getTextView(R.id.tvCameraMsg).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_list_camera_msg, 0, 0);
                                AlertMessageState.removeAlert(info.uid);
                                MainActivity activity = (MainActivity) getActivity();
                                PreferenceHelper.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", info.did);
                                activity.switchTab(R.id.rbMessageTab);
                                activity.updateMessageDot();
                            }
                        }
                    });

                    // shareType 1 opens the shared-settings screen. Every other value opens full
                    // settings with is_need_pin_code set.
                    holder.getTextView(R.id.tvCameraSetting).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.CAMERA_LIST_SETTING);
                            Intent intent = new Intent();
                            intent.putExtra("uid", info.uid);
                            if (info.shareType == 1) {
                                intent.setClass(getActivity(), CameraSharedSettingActivity.class);
                            } else {
                                intent.putExtra("is_need_pin_code", true);
                                intent.setClass(getActivity(), CameraSettingActivity.class);
                            }
                            startActivity(intent);
                        }
                    });
                    // Routing for the cloud label. Auto-recording cameras go straight to the cloud
                    // video screen. Otherwise, shareType 1 opens the cloud page, reusing an
                    // existing instance through CLEAR_TOP and SINGLE_TOP. Other cameras go to
                    // activation when a valid free offer exists in China, to plan choice elsewhere
                    // in China, or to the international product list outside China.
                    holder.getTextView(R.id.tvCameraCloud).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            if (info.autoRecord) {
                                StatisticHelper.sendStringResult(getActivity(), "EnterCloud", "CamListCloud");
                                StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.CAMERA_LIST_CLOUD);
                                Intent intent = new Intent(getActivity(), CloudVideoActivity.class);
                                intent.putExtra("uid", info.uid);
                                intent.putExtra("chooseDeviceNickname", info.nickName);
                                intent.putExtra("is_need_pin_code", true);
                                startActivity(intent);
                                StatisticHelper.sendWatchCloudStorageClick(getActivity(), info.getNetworkType());
                            } else {

                                Intent intent;
                                if (info.shareType == 1) {
                                    intent = new Intent(getActivity(), CloudMyActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("is_need_pin_code", true);
                                } else {
                                    if (RegionHelper.isChina()) {
                                        CloudFreeInfo freeInfo = info.getValidFreeCloud();
                                        if (freeInfo != null) {
                                            intent = new Intent(getActivity(), CloudActivateStorageActivity.class);
                                            intent.putExtra("cschargeinfo", freeInfo);
                                            StatisticHelper.sendBuyOrActivateClick(getActivity(), false);
                                        } else {
                                            intent = new Intent(getActivity(), CloudServiceChooseActivity.class);
                                            StatisticHelper.sendBuyOrActivateClick(getActivity(), true);
                                        }
                                    } else {
                                        intent = new Intent(getActivity(), CloudInternationalChooseProductActivity.class);
                                        StatisticHelper.sendBuyOrActivateClick(getActivity(), true);
                                    }
                                }

                                // Every non-recording branch passes the uid the same way.
                                intent.putExtra("uid", info.uid);
                                startActivity(intent);
                            }
                        }
                    });
                    // The share statistic is sent only for deviceType 0, and only while sharing
                    // statistics are enabled.
                    holder.getImageView(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DeviceShareActivity.class);
                            intent.putExtra("uid", info.uid);
                            startActivity(intent);
                            StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.CAMERA_LIST_SHARE);

                            if (info.deviceType == 0 && AppConfig.shareStatEnabled) {
                                StatisticHelper.sendShareClick(getActivity(), StatisticHelper.ShareClickEvent.SHARE);
                            }
                        }
                    });

                    //添加设备后下降动画
                    if (DevicesManager.getInstance().currentDeviceIndex != -1 && DevicesManager.getInstance().currentDeviceIndex == position) {
                        // DevicesManager marks a newly added device by its adapter position.
                        // Resetting the index to -1 before animating makes the drop-in run once:
                        // the row slides from one row-height above down to rest over 1000 ms with
                        // a bounce.
                        DevicesManager.getInstance().currentDeviceIndex = -1;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", -holder.itemView.getMeasuredHeight(), 0);
                        animator.setDuration(1000);
                        animator.setInterpolator(new BounceInterpolator());
                        animator.start();
                    }

                    // Both snapshot paths become file URLs for Glide. The matching File objects
                    // decide whether to load the picture or show a default drawable.
                    final String snapshotFilePath = info.getSnapshotPath();
                    final String blurSnapshotFilePath = info.getBlurSnapshotPath();

                    final String snapshotUrl = "file://" + snapshotFilePath;
                    final String blurSnapshotUrl = "file://" + blurSnapshotFilePath;

                    final File snapshotFile = new File(snapshotFilePath);
                    final File blurSnapshotFile = new File(blurSnapshotFilePath);

                    // resolution 1 shows the blurred snapshot with the blur placeholder; any other
                    // value shows the normal snapshot. Both loads skip Glide's disk and memory
                    // caches, so a snapshot rewritten at the same path is read afresh. Both
                    // request a half-size thumbnail first and set the bitmap on the holder's image
                    // view by hand.
                    if (info.resolution == 1) {
                        if (blurSnapshotFile.exists()) {
                            com.bumptech.glide.Glide.with(CameraListFragment.this).load(blurSnapshotUrl).asBitmap().thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.img_camera_blur_pic_def).error(R.drawable.img_camera_blur_pic_def).dontAnimate().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.getImageView(R.id.ivCameraPic).setImageBitmap(resource);
                                }
                            });
                        } else {
                            holder.getImageView(R.id.ivCameraPic).setImageResource(R.drawable.img_camera_blur_pic_def);
                        }
                    } else {
                        if (snapshotFile.exists()) {
                            com.bumptech.glide.Glide.with(CameraListFragment.this).load(snapshotUrl).asBitmap().thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.img_camera_pic_def).dontAnimate().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.getImageView(R.id.ivCameraPic).setImageBitmap(resource);
                                }
                            });
                        } else {
                            holder.getImageView(R.id.ivCameraPic).setImageResource(R.drawable.img_camera_pic_def);
                        }
                        // Runs only for non-blurred cards. It clears this camera's stored PIN
                        // fingerprint and freeze counters.
                        resetFreezeState(info.uid);
                    }

                    // Overlay rules. An online blurred card gets a light tint with alpha 0x19 and
                    // a lock icon, with no offline text. An online clear card has no overlay. An
                    // offline card gets a half-opaque black tint with alpha 0x80, the offline
                    // icon, and a status line.
                    if (info.online) {
                        if (info.resolution == 1) {
                            holder.findView(R.id.viewOffline).setBackgroundColor(0x19000000);
                            holder.findView(R.id.viewOffline).setVisibility(View.VISIBLE);
                            holder.getImageView(R.id.ivCameraState).setImageResource(R.drawable.img_camera_need_pin_lock);
                            holder.getTextView(R.id.tvCameraStatusOffline).setVisibility(View.GONE);
                        } else {
                            holder.findView(R.id.viewOffline).setVisibility(View.GONE);
                        }

                    } else {
                        holder.findView(R.id.viewOffline).setBackgroundColor(0x80000000);
                        holder.findView(R.id.viewOffline).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivCameraState).setImageResource(R.drawable.off_line_icon);
                        holder.getTextView(R.id.tvCameraStatusOffline).setVisibility(View.VISIBLE);

                        // Cloud-capable cameras, and those with lastOnlineTime -1, show plain
                        // offline text. Others append when they went offline: hour and minute if
                        // the deadline falls at or after the start of today, otherwise month and
                        // day.
                        if (info.supportsCloudStorage() || info.lastOnlineTime == -1) {
                            holder.getTextView(R.id.tvCameraStatusOffline).setText(R.string.camera_status_offline);
                        } else {
                            long deadLineMillis = info.getOfflineDeadline();
                            String deadLine = deadLineMillis >= TimeUtil.getTodayStartMillis() ? TimeUtil.formatHourMinute(deadLineMillis) : TimeUtil.formatMonthDay(deadLineMillis);
                            holder.getTextView(R.id.tvCameraStatusOffline).setText(getString(R.string.camera_status_offline_time) + " " + deadLine);
                        }

                    }
                    // The whole cloud area follows the app-wide cloud switch, whatever the
                    // per-device state set above.
                    if (AppConfig.cloudEnabled) {
                        holder.findView(R.id.rlCloudContainer).setVisibility(View.VISIBLE);
                    } else {
                        holder.findView(R.id.rlCloudContainer).setVisibility(View.GONE);
                    }
                }
            }

            // Maps an adapter position back to data. The banner row returns the whole banner list,
            // and the help row returns null. Device rows return deviceList entries, shifted by one
            // when a banner occupies position 0: with a banner and three devices, position 2
            // yields deviceList.get(1).
            @Override
            public Object getItem(int position) {
                int viewType = getItemViewType(position);
                if (viewType == 1) {
                    return bannerItems;

                } else if (viewType == 2) {
                    if (bannerItems != null && !bannerItems.isEmpty()) {
                        return deviceList.get(position - 1);
                    } else {
                        return deviceList.get(position);
                    }
                } else {
                    return null;
                }
            }

            // Position 0 is the banner whenever bannerItems is non-empty. Every other position is
            // a help row (type 0) when there are no devices, or a device row (type 2) otherwise.
            // With no devices and a banner, positions 0 and 1 are types 1 and 0.
            @Override
            public int getItemViewType(int position) {
                if (deviceList.isEmpty()) {
                    if (bannerItems == null || bannerItems.isEmpty() || position != 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    if (bannerItems == null || bannerItems.isEmpty() || position != 0) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }

            // Counts rows to match getItemViewType: one help row when there are no devices,
            // otherwise one per device, plus one row if a banner exists. Three devices with a
            // banner give 4; no devices and no banner give 1.
            @Override
            public int getItemCount() {
                if (deviceList.isEmpty()) {
                    return bannerItems == null || bannerItems.isEmpty() ? 1 : 2;
                } else {
                    return bannerItems == null || bannerItems.isEmpty() ? deviceList.size() : deviceList.size() + 1;
                }
            }
        };

        cameraAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(cameraAdapter);

        // The pull-to-refresh header takes the configured ad picture only while the animation
        // config exists, has not expired, and has a non-empty picture URL.
        AdAnimationJson adAnimationJson = ConfigStore.getAdAnimation();
        String picUrl = ConfigStore.getAdAnimationPic();
        if (adAnimationJson != null && !adAnimationJson.isExpired()) {
            if (!TextUtils.isEmpty(picUrl)) {
                refreshLayout.setHeaderImageBackground(picUrl);
            }
        }
        statusBarHelper.init();
        // First server refresh. It starts only here because its callbacks notify the adapter
        // created above.
        requestServerData();
    }

    /**
     * Listens for connectivity broadcasts on the host activity, not the fragment. Each broadcast
     * re-checks the network to show or hide the no-network bar. The returned intent is kept as the
     * marker onDestroy checks before unregistering.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filterConnectivity = new IntentFilter();
        filterConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filterConnectivity.setPriority(1000);
        connectivityIntent = getActivity().registerReceiver(connectivityReceiver, filterConnectivity);
    }

    /**
     * Shows a centered popup offering free cloud activation. It dims the activity background to
     * 0.5 while open and restores 1.0 on dismiss. The view, its texts and its listeners are built
     * only on the first call; later calls show the same popup again.
     */
    private void showCloudGuide(final CloudFreeInfo info) {
        if (cloudGuidePopup == null) {
            View cloudGuidePopView = getActivity().getLayoutInflater().inflate(R.layout.pop_activate_cloud_guide, null);
            cloudGuidePopView.findViewById(R.id.toActivate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CloudActivateStorageActivity.class);
                    intent.putExtra("cschargeinfo", info);
                    startActivity(intent);
                    cloudGuidePopup.dismiss();
                }
            });
            cloudGuidePopView.findViewById(R.id.closePopWindow).setOnClickListener(this);
            TextView activateServiceType = (TextView) cloudGuidePopView.findViewById(R.id.activateServiceType);
            TextView serviceDeadLine = (TextView) cloudGuidePopView.findViewById(R.id.serviceDeadLine);
            // The texts show the free quota, formatted by CloudApi2.formatServiceTime, and the
            // offer's expiry date.
            String serviceType = String.format(getString(R.string.cloud_my_cloud_activated_free), CloudApi2.formatServiceTime(getActivity(), info.quota));
            String deadline = getString(R.string.cloud_my_cloud_activated_deadline) + TimeUtil.formatDate(info.expireTime);
            activateServiceType.setText(serviceType);
            serviceDeadLine.setText(deadline);
            cloudGuidePopup = new PopupWindow(cloudGuidePopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cloudGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getActivityHelper().setBackgroundAlpha(1.0f, true);
                }
            });
        }
        // Focusable lets the popup receive key events, including back, instead of the activity
        // behind it.
        cloudGuidePopup.setFocusable(true);
        cloudGuidePopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        getActivityHelper().setBackgroundAlpha(0.5f, true);
    }


    /**
     * Sends device counts at most once per calendar day. It compares TimeUtil.today() with the
     * date stored under CURRENT_DATE and, on a change, counts shareType 0 as the user's own and
     * any other value as shared. Devices with shareType 0, 0 and 1 report 2 own and 1 shared. The
     * date is saved even when the activity is gone and nothing was sent.
     */
    private void reportDailyStats() {
        String currentDate = PreferenceHelper.getInstance().getString("CURRENT_DATE");
        String today = TimeUtil.today();
        if (!today.equals(currentDate)) {
            int sharedCount = 0;
            int myCount = 0;

            if (deviceList != null && deviceList.size() != 0) {
                for (DeviceInfo info : deviceList) {
                    if (info.shareType == 0) {
                        myCount++;
                    } else {
                        sharedCount++;
                    }
                }
            }
            if (getActivity() != null) {
                StatisticHelper.sendDeviceCount(getActivity(), myCount, sharedCount);
            }

            PreferenceHelper.getInstance().putString("CURRENT_DATE", today);
        }
    }

    /**
     * Starts two independent requests: a device refresh and an alert fetch. The device callback
     * ends the pull-to-refresh animation whatever the outcome. On success it re-copies the list,
     * reports daily stats, redraws, may show list tips, backfills missing device details, then
     * queries cloud status and, in China, free cloud offers, each redrawing again on success.
     */
    private void requestServerData() {
        AntsLog.d(TAG, "requestData from server, update camera and alert");
        DevicesManager.getInstance().refreshDevices(getActivity().getApplicationContext(), new DevicesManager.OperationCallback() {
            @Override
            public void onComplete(boolean success, int resultCode, Object userData) {
                refreshLayout.finishRefresh();
                if (success) {

                    reloadDevices();

                    reportDailyStats();

                    cameraAdapter.notifyDataSetChanged();

                    // List tips are shown only with at least one device, while SHOW_LIST_TIPS is
                    // unset or true, and while attached.
                    if (!deviceList.isEmpty() && PreferenceHelper.getInstance().getBoolean("SHOW_LIST_TIPS", true) && getActivity() != null) {
                        ((MainActivity) getActivity()).showListTips();
                    }

                    fetchMissingDeviceInfo(deviceList, null);
                    if (AppConfig.cloudEnabled) {
                        DevicesManager.getInstance().queryCloudDevices(new CloudCallback() {
                            @Override
                            public void onSuccess(int resultCode, Object userData) {
                                cameraAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(int resultCode, Bundle data) {

                            }
                        });
                    }

                    if (RegionHelper.isChina()) {
                        DevicesManager.getInstance().queryCloudFreeInfo(new CloudCallback() {
                            @Override
                            public void onSuccess(int resultCode, Object userData) {
                                cameraAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(int resultCode, Bundle data) {

                            }
                        });
                    }
                }
            }
        });
        // Fetches new alerts for the user name the activity helper stores; the results go to
        // handleAlerts.
        AlertManager.getInstance().getDeltaRefresh(getActivityHelper().getString("USER_NAME"), new ResultCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(List<AlertInfo> result) {
                AntsLog.d(TAG, " getDeltaRefresh success ! " + result.size());
                for (AlertInfo info : result) {
                    AntsLog.d(TAG, " info list: " + info.uid + " time: " + info.timestamp);
                }
                handleAlerts(result);
            }

            @Override
            public void onStart() {
                AntsLog.d(TAG, " getDeltaRefresh failed: ");
            }
        });
    }

    /**
     * Merges new alerts into AlertMessageState and redraws. A did left in
     * AlertMessageState.placeholder by a push message has its alert removed and the placeholder
     * emptied, so it is handled once. The tab's message dot is refreshed last, and nothing runs
     * once detached.
     */
    private void handleAlerts(List<AlertInfo> result) {
        if (getActivity() != null) {
            if (result != null && result.size() > 0) {
                AlertMessageState.addAlerts(result);

                cameraAdapter.notifyDataSetChanged();
            }
            String did = AlertMessageState.placeholder;
            AntsLog.d(TAG, " did from push message : " + did);
            if (!TextUtils.isEmpty(did) && AlertMessageState.contains(did)) {
                AlertMessageState.removeAlert(did);
                AlertMessageState.placeholder = "";
                cameraAdapter.notifyDataSetChanged();
            }
            ((MainActivity) getActivity()).updateMessageDot();
        }
    }

    /**
     * Redraws rows from the current deviceList without reloading it from DevicesManager.
     */
    public void refreshList() {
        cameraAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the sum of the measured heights of the no-network bar and the coupon reminder.
     * Measured heights only hold after a layout pass.
     */
    public int getListHeadHeight() {
        int mListHeadHeight;
        int networkRelativeHeight = findViewById(R.id.noNetworkRelative).getMeasuredHeight();
        int llCloudCouponReminderHeight = findViewById(R.id.llCloudCouponReminder).getMeasuredHeight();
        mListHeadHeight = networkRelativeHeight + llCloudCouponReminderHeight;
        AntsLog.d(TAG, "NetworkRelative height:" + networkRelativeHeight + "\n llCloudCouponReminder height:" + llCloudCouponReminderHeight + "\n mListHeadHeight:" + mListHeadHeight);
        return mListHeadHeight;
    }

    /**
     * Picks up device changes made while another screen was on top. The reload is skipped while
     * the fragment is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            reloadDevices();
            cameraAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Adding a camera disables FirmwareChecker and resets LinkRouter before opening the
     * connection-wait screen. closePopWindow comes from the cloud guide popup, which exists by
     * then because building its view registered this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPopClose:
                findViewById(R.id.llCloudCouponReminder).setVisibility(View.GONE);
                break;
            case R.id.ivAddCamera:
                FirmwareChecker.enabled = false;
                LinkRouter.getInstance().reset();

                activity.launchActivity(WaitConnectionActivity.class);
                break;
            case R.id.closePopWindow:
                cloudGuidePopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick2(View view, int position) {

        // The help row's fallback branch resets LinkRouter and opens pairing, the same screen as
        // the add-camera button.
        if (cameraAdapter.getItemViewType(position) == 0) {
            //显示帮助视频时
            ConfigStore.getConfig();
            if (0 != 0 && ((ConfigJson) null).helpVideo != null && ((ConfigJson) null).helpVideo.parsed) {
                String mp4Path = ((ConfigJson) null).helpVideo.getVideoEnglish();
                if (RegionHelper.resolveLocale().equals("zh-CN")) {
                    mp4Path = ((ConfigJson) null).helpVideo.getVideoSimplifiedChinese();
                } else if (RegionHelper.resolveLocale().equals("en-US")) {
                    mp4Path = ((ConfigJson) null).helpVideo.getVideoEnglish();
                } else if (RegionHelper.resolveLocale().equals("ko-KR")) {
                    mp4Path = ((ConfigJson) null).helpVideo.getVideoKorean();
                } else if (RegionHelper.resolveLocale().equals("zh-TW")) {
                    mp4Path = ((ConfigJson) null).helpVideo.getVideoTraditionalChinese();
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(mp4Path), "video/mp4");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatisticHelper.sendWatchGuideVideo(getActivity());
            } else {
                //去配对
                LinkRouter.getInstance().reset();
                activity.launchActivity(WaitConnectionActivity.class);
            }

        } else if (cameraAdapter.getItemViewType(position) == 2) {
            // Only device rows reach this branch. A banner row's getItem returns the banner list,
            // not a DeviceInfo, so banner rows are skipped here.
            final DeviceInfo info = (DeviceInfo) cameraAdapter.getItem(position);
            // Online cameras open a player with the uid and is_need_pin_code false. H19, H20, Y19
            // and common models use CameraPlayerV2Activity; all other models use
            // CameraPlayerActivity.
            if (info.online) {
                Intent devicePlayerIntent;
                final boolean isNeedPinCode = false;
                if (!info.isModelH19() && !info.isModelH20() && !info.isModelY19() && !info.isModelCommon()) {
                    devicePlayerIntent = new Intent(getActivity(), CameraPlayerActivity.class);
                    devicePlayerIntent.putExtra("is_need_pin_code", isNeedPinCode);
                } else {
                    devicePlayerIntent = new Intent(getActivity(), CameraPlayerV2Activity.class);
                    devicePlayerIntent.putExtra("is_need_pin_code", isNeedPinCode);
                }
                StatisticHelper.sendDeviceCardClick(getActivity(), StatisticHelper.DeviceCardState.ONLINE);

                devicePlayerIntent.putExtra("uid", info.uid);
                startActivity(devicePlayerIntent);
            } else {
                // Offline cameras log the tap and show a dialog. Its cancel button, labelled with
                // the remove text, opens the matching settings screen flagged fromOfflineDialog.
                // Its confirm button, labelled refresh, starts the pull-to-refresh.
                StatisticHelper.sendDeviceCardClick(getActivity(), StatisticHelper.DeviceCardState.OFFLINE);
                getActivityHelper().showDialog(R.string.camera_not_connection, R.string.camera_remove, R.string.camera_refresh, true, new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment dialog) {
                        Intent intent;
                        if (info.shareType == 0) {
                            intent = new Intent(getActivity(), CameraSettingActivity.class);
                        } else {
                            intent = new Intent(getActivity(), CameraSharedSettingActivity.class);
                        }
                        intent.putExtra("uid", info.uid);
                        intent.putExtra("fromOfflineDialog", true);
                        startActivity(intent);
                        StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.OFFLINE_DELETE);
                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment dialog) {
                        //刷新
                        refreshLayout.refresh();
                    }
                });
            }
        }
    }

    /**
     * Pull-to-refresh hands off to requestServerData, whose device callback calls finishRefresh.
     */
    @Override
    public void onRefresh(RecyclerViewPullToRefresh layout) {
        AntsLog.d(TAG, "-----onHeaderRefresh------");
        requestServerData();
    }

    /**
     * Releases what onCreate and onViewCreated acquired: the three RxBus subscriptions and the
     * connectivity receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeRxEvents();
        if (connectivityIntent != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityIntent = null;
        }
    }

    /**
     * Collects uids whose cached DeviceInfo lacks a serial number or language and asks the server
     * for just those; uids unknown to DevicesManager are skipped. A callback, when given, gets
     * 20000 on success or when nothing needs fetching, and -10002 on failure. requestServerData
     * passes null, so the result is not observed there.
     */
    private void fetchMissingDeviceInfo(List<DeviceInfo> deviceList, final CloudCallback callback) {
        List<String> fetchList = new ArrayList<>();
        for (DeviceInfo info : deviceList) {
            DeviceInfo localInfo = DevicesManager.getInstance().findDeviceByUid(info.uid);
            if (localInfo == null) {
                continue;
            }
            if (TextUtils.isEmpty(localInfo.sn) || TextUtils.isEmpty(localInfo.language)) {
                fetchList.add(info.uid);
            }
        }
        if (fetchList.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(20000, null);
            }
        } else {
            DevicesManager.getInstance().refreshServerDeviceInfos(fetchList, new CloudCallback<Object>() {
                @Override
                public void onSuccess(int resultCode, Object userData) {
                    if (callback != null) {
                        callback.onSuccess(20000, null);
                    }
                }

                @Override
                public void onError(int resultCode, Bundle data) {
                    if (callback != null) {
                        callback.onError(-10002, null);
                    }
                }
            });
        }
    }

    /**
     * Hides the no-network bar when connected. Otherwise it shows the bar with its delete image
     * hidden.
     */
    private void updateNoNetworkView() {
        if (getActivityHelper().isNetworkConnected()) {
            findViewById(R.id.noNetworkRelative).setVisibility(View.GONE);
        } else {
            findViewById(R.id.noNetworkRelative).setVisibility(View.VISIBLE);
            findViewById(R.id.noNetworkDeleteImage).setVisibility(View.GONE);
        }
    }

    /**
     * Clears this camera's PIN fingerprint preference and resets its freeze state. The defaults, 1
     * try and start -1, mean not frozen, so the counters are rewritten only when a start of 0 or
     * more, or more than one try, is stored.
     */
    private void resetFreezeState(String uid) {
        int freezeTryTimes = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
        long freezeTimeStart = PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, -1L);
        if (!TextUtils.isEmpty(PreferenceHelper.getInstance().getString("PINCODE_FINGERPRINT" + uid))) {
            PreferenceHelper.getInstance().remove("PINCODE_FINGERPRINT" + uid);
        }

        if (freezeTimeStart >= 0 || freezeTryTimes > 1) {
            PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1L);
            PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
        }
    }

    /**
     * Copies in place rather than replacing the list, because the adapter reads this same
     * instance.
     */
    private void reloadDevices() {
        deviceList.clear();
        deviceList.addAll(DevicesManager.getInstance().getDevices());
    }

    /**
     * Filters on the action, so only connectivity changes refresh the no-network bar.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateNoNetworkView();
            }
        }
    }

    /**
     * All three events are handled on the Android main thread. A TextEvent only arms the cloud
     * guide; it appears on the next bind of the matching row. ExitEvent passes through onBackpressureBuffer() before
     * re-requesting server data.
     */
    private void subscribeRxEvents() {
        // RefreshEvent only redraws the rows; it does not reload deviceList.
        devicePicSubscription = RxBus.getInstance().observe(RefreshEvent.class).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<RefreshEvent>() {
            @Override
            public void call(RefreshEvent event) {
                AntsLog.d(TAG, "rxbus call RefreshDevicePicEvent");
                cameraAdapter.notifyDataSetChanged();
            }
        });
        alertSubscription = RxBus.getInstance().observe(TextEvent.class).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<TextEvent>() {
            @Override
            public void call(TextEvent event) {
                pendingUid = event.getValue();
                awaitingCloudGuide = true;
            }
        });
        refreshSubscription = RxBus.getInstance().observe(ExitEvent.class).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<ExitEvent>() {
            @Override
            public void call(ExitEvent event) {
                // Refreshes the same way as a pull-to-refresh, ending with finishRefresh on the
                // header.
                requestServerData();
            }
        });
    }

    /**
     * Each subscription is checked for null and for a previous unsubscribe, so a repeated call
     * does nothing.
     */
    private void unsubscribeRxEvents() {
        if (devicePicSubscription != null && !devicePicSubscription.isUnsubscribed()) {
            devicePicSubscription.unsubscribe();
        }
        if (alertSubscription != null && !alertSubscription.isUnsubscribed()) {
            alertSubscription.unsubscribe();
        }
        if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
            refreshSubscription.unsubscribe();
        }
    }
}
