/*
 * Catalog of analytics events: each constant carries the exact event name string sent for it, read
 * through getEventName. Constant names and their strings often differ in spelling, case or
 * underscores, e.g. AIScoreClick maps to AIScore_Click, so logging code must use getEventName
 * rather than name(). The constants fall into groups: the device binding flow, the main tabs, the
 * home score and its detail page, feature usage, feature scenes, the message center, time-lapse
 * and cloud video viewing.
 */
package com.dorvania.yicamera.bean;

public enum YiEvent {

    //绑定设备埋点
    PageCameraTypeSelect("PageCameraTypeSelect"),   //选择设备类型页面
    /**
     * Binding-flow events follow the user through type selection, Wi-Fi setup, QR code pairing and
     * the bind result. Page events use a Page prefix, and actions on a page add an underscore
     * suffix.
     */
    BindTypeQRCodeScan("BindTypeQRCodeScan"),       //二维码扫描绑定方式点击
    BindTypeManual("BindTypeManual"),               //手动配对方式点击
    BindQRCodeScanResult("BindQRCodeScanResult"),   //二维码扫描结果
    PageCameraConfig("PageCameraConfig"),           //打开摄像机配置页面
    PageCameraConfig_NoVoicePrompt("PageCameraConfig_NoVoicePrompt"),           //摄像机红蓝指示灯均不闪烁
    PageCameraConfig_HasVoicePrompt("PageCameraConfig_HasVoicePrompt"),       //摄像机有设置成功语音提示
    PageResetCamera_ResetSuccess("PageResetCamera_ResetSuccess"),   //重置成功，点击下一步
    PageConnectWifi_RequirementsForWiFi("PageConnectWifi_RequirementsForWiFi"),   //Wifi配置要求
    PageConnectWifi_Connect("PageConnectWifi_Connect"),             //wifi选择连接
    PageQRCodeGenerate("PageQRCodeGenerate"),                       //配置密码生成二维码
    PageQRCodeGenerate_NoVoicePrompt("PageQRCodeGenerate_NoVoicePrompt"),       //摄像机无语音提示
    PageQRCodeGenerate_OperationPrompt("PageQRCodeGenerate_OperationPrompt"),   //二维码操作提示
    PageQRCodeGenerate_Next("PageQRCodeGenerate_Next"),             //我已听到“请对准摄像机”语音提示，显示操作提示
    PageQRCodeTips("PageQRCodeTips"),                               //显示操作提示页面
    PageQRCodeTips_IKnow("PageQRCodeTips_IKnow"),                   //我知道了
    PageGetBindResult("PageGetBindResult"),                         //是否绑定成功页
    PageBindSuccess("PageBindSuccess"),                             //绑定成功页面
    PageGetBindResultFail("PageGetBindResultFail"),                 //绑定结果查询失败答复页面
    PageGetBindResult_Reset("PageGetBindResult_Reset"),             //选择了“是，重置摄像机”
    PageGetBindResult_ProblemDiagnosis("PageGetBindResult_ProblemDiagnosis"),   //选中了“问题诊断”

    /**
     * One constant for each diagnosis answer the user can pick, all under the PageProblemDiagnosis
     * prefix.
     */
    PageProblemDiagnosis_DeviceTypeError("PageProblemDiagnosis_DeviceTypeError"),                     //选择“否，我想绑定其他摄像机”
    PageProblemDiagnosis_WifiFailed("PageProblemDiagnosis_WifiFailed"),                     //选择摄像机未配置Wifi答复页面
    PageProblemDiagnosis_BindTimeout("PageProblemDiagnosis_BindTimeout"),                     //选择“超时”
    PageProblemDiagnosis_NoneAbove("PageProblemDiagnosis_NoneAbove"),                     //选择“都不是”
    PageWifiAdvice_ReenterWifiPwd("PageWifiAdvice_ReenterWifiPwd"),             //Wifi配置调整建议页面下点击“重新输入密码”
    PageWifiAdvice_Next("PageWifiAdvice_Next"),                     //Wifi配置调整建议页面下点击“下一步”
    //绑定设备埋点

    PageMessage("PageMessage"),                 //消息（主界面）
    PageConnectWifi("PageConnectWifi"),                 //tab1 tips页
    PageMine("PageMine"),                   //我的（主界面冷启动）
    PageQRCodeGenerate_Resize("PageQRCodeGenerate_Resize"),//配网二维码过大处理埋点
    MainAdCardClick("MainAdCardClick"),       //主界面广告卡片点击
    DeviceCountNone("DeviceCountNone"),       //主界面默认页打开
    CloudBuyCouponInfo("CloudBuyCouponInfo"),          //购买云服务按钮
    PageCloudIntroductionH5("PageCloudIntroductionH5"),       //云服务介绍H5页面
    PageCloudIntroductionH5_BuyCloud("PageCloudIntroductionH5_BuyCloud"), //云服务H5页面点击购买按钮
    GroupCameraView("GroupCameraView"),   // 群组内设备点击

    /**
     * Score events use strings that differ from the constant names, e.g. ScoreInfoClick sends
     * Scoreinfo_Click. _Show events record a display and _Click events record a tap.
     */
    AIScoreClick("AIScore_Click"),//智能管家评分点击
    ShareScoreClick("ShareScore_Click"),//分享好评点击
    ScoreInfoClick("Scoreinfo_Click"),//扣分点击
    DeviceOfflineShow("DeviceOffline_Show"),//安居指数-设备离线显示
    AICloudUnopenedShow("AICloudUnopened_Show"),//安居指数-云服务未开通显示
    MovDetectUnopenedShow("MovDetectUnopened_Show"),//安居指数-移动侦测关闭显示
    MessageUnauthorizedShow("Messageunauthorized_Show"),//安居指数-消息未授权显示
    PwdProtectionUnopenedShow("PwdprotectionUnopened_Show"),//安居指数-密码保护关闭显示
    CameraSaferShow("Camerasafer_Show"),//安居指数-摄像机不安全显示
    DeviceOfflineViewClick("DeviceOffline_View_Click"),//安居指数-设备离线查看点击
    AICloudOpenClick("AICloud_open_Click"),//安居指数-云服务开通点击
    MovDetectOpenClick("MovDetect_open_Click"),//安居指数-移动侦测开启点击
    MessageOpenClick("Message_open_Click"),//安居指数-消息授权点击
    PwdProtectionOpenClick("Pwdprotection_open_Click"),//安居指数-密码保护修改点击
    CameraSaferViewClick("Camerasafer_View_Click"),//安居指数-摄像机安全查看
    /**
     * Unlike the others, this constant name starts lower case; name() and valueOf use it as
     * written, while the string sent stays noDevice_Show.
     */
    noDeviceShow("noDevice_Show"),//无设备显示

    PageStayScoreInfo("PageStay_Scoreinfo"),//评分详情页停留
    ScoreInfoSmartClick("Scoreinfo_smart_Click"),//评分详情页-智能点击
    ScoreInfoGuardClick("Scoreinfo_guard_Click"),//评分详情页-安防点击
    ScoreInfoAttentionClick("Scoreinfo_attention_Click"),//评分详情页-关注点击
    ScoreInfoServiceClick("Scoreinfo_service_Click"),//评分详情页-服务点击
    ScoreInfoActionClick("Scoreinfo_action_Click"),//评分详情页-活动点击


    /**
     * Feature-usage events, most ending in _Click; Timelapsephotography has no suffix.
     */
    AIUseListClick("AIuselist_Click"),//AI使用意向率点击
    PageStayAIFunction("PageStay_AIfunction"),//Ai功能页停留
    MyAICloudClick("myAICloud_Click"),//我的AI云点击
    AkeyaAlarmClick("Akeyalarm_Click"),//一键报警
    AddEmergencyContactClick("addEmergencyContact_Click"),//添加紧急联系人
    ServiceUseListClick("Serviceuselist_Click"),//服务使用率点击
    Timelapsephotography("Timelapsephotography"),//延时摄影使用点击
    ProfileMessageClick("Profile_Message_Click"),//消息
    ProfilePhotosClick("Profile_Photos_Click"),//照片
    ProfileGroupShow("Profile_Group_Show"),//群组显示
    ProfileGroupClick("Profile_Group_Click"),//群组点击
    ProfileScoreClick("Profile_Score_Click"),//评分点击
    ProfileNoticeClick("Profile_Notice_Click"),//通知点击
    ProfileCouponClick("Profile_Coupon_Click"),//优惠券点击
    ProfileFirmwareClick("Profile_Firmware_Click"),//固件升级
    ProfilePrizeClick("Profile_Prize_Click"),//粉丝中奖
    ProfileForumClick("Profile_Forum_Click"),//社区点击
    ProfileHelpClick("Profile_Help_Click"),//帮助中心
    ProfileAboutClick("Profile_About_Click"),//关于
    ProfileScanClick("Profile_Scan_Click"),//摄像机扫描
    ProfileSettingClick("Profile_Setting_Click"),//设置
    YiAICloudClick("YiAICloud_Click"),//AI云点击
    TimesLapseClick("TimesLapse_Click"),//延时摄影服务点击
    AICloudsSearchClick("AICloudsearch_Click"),//AI云搜索点击
    AIVoiceCommandClick("AIVoiceCommand_Click"),//AI语音指令点击
    GestureRegClick("GestureReg_Click"),//手势识别点击
    MovDetectClick("MovDetect_Click"),//移动侦测点击
    HumanDetectClick("HumanDetect_Click"),//人形检测点击
    AbnormalSoundClick("Abnormalsound_Click"),//异音侦测点击
    SmartBellClick("Smartbell_Click"),//智能门铃点击
    /**
     * Sends Timerswitch_Click, a different string from TimeSwitchClick's TimeSwitch_Click, so the
     * two are counted apart.
     */
    TimerSwitchClick("Timerswitch_Click"),//定时开关点击
    FlowDetectionClick("Flowdetection_Click"),//流量检测点击
    SaveTrafficClick("Savetraffic_Click"),//省流模式点击
    TwoWayPhoneClick("Twowayphone_Click"),//双向语音点击
    FastForwardClick("Fastforward_Click"),//快进快退点击
    SmartTourClick("Smarttour_Click"),//智能巡航点击
    MovTrackClick("movtrack_Click"),//运动追踪点击

    //场景
    YiAICloudOpenShow("YiAICloud_opened_Show"),//新云服务开通展示
    /**
     * Pairs with YiAICloudOpenShow above: scene events come as a _Show when a card is displayed
     * and a _Click or _use_Click when it is tapped.
     */
    YiAICloudOpenClick("YiAICloud_open_Click"),//新云服务开通点击
    TimesLapseCanUseShow("TimesLapse_canuse_Show"),//延时摄影可用展示
    TimesLapseToUseClick("TimesLapse_touse_Click"),//延时摄影可用点击
    /**
     * The string is spelled nopened, as in MovDetect_nopened_Show and Flowdetection_nopened_Show;
     * changing any of these strings changes the event name that is sent.
     */
    AICloudSearchOpenShow("AICloudsearchnopened_Show"),//AI云搜索未开通展示
    AICloudSearchOpenClick("AICloudsearch_open_Click"),//AI云搜索开通点击
    VoiceCommandCanUseShow("VoiceCommand_canuse_Show"),//语音云搜索可用展示
    VoiceCommandUseClick("VoiceCommand_use_Click"),//语音云搜索使用点击
    GestureRegCauseShow("GestureReg_canuse_Show"),//手势识别使用展示
    GestureRegUseClick("GestureReg_use_Click"),//手势识别使用点击
    MovDetectOpenShow("MovDetect_nopened_Show"),//移动侦测未开启展示
    /**
     * Sends the same string as MovDetectOpenClick, so both constants are recorded under one event
     * name.
     */
    MovDetectOpenedClick("MovDetect_open_Click"),//移动侦测开启点击
    HumanDetectCauseShow("HumanDetect_canuse_Show"),//人形侦测可引导开启展示
    HumanDetectUseClick("HumanDetect_use_Click"),//人形侦测使用点击
    AbnormalSoundCauseShow("Abnormalsound_canuse_Show"),//异常声音可使用展示
    AbnormalSoundUseClick("Abnormalsound_use_Click"),//异常声音使用点击
    SmartBellCauseShow("Smartbell_canuse_Show"),//智能门铃可使用展示
    SmartBellUseClick("Smartbell_use_Click"),//智能门铃使用点击
    TimerSwitchCauseShow("Timerswitch_canuse_Show"),//定时开关可使用展示
    TimerSwitchUseClick("Timerswitch_use_Click"),//定时开关使用点击
    FlowDetectionOpenShow("Flowdetection_nopened_Show"),//流量检测未开启展示
    FlowDetectionOpenClick("Flowdetection_open_Click"),//流量检测开启点击
    SaveTrafficCauseShow("Savetraffic_canuse_Show"),//省流模式可以使用展示
    SaveTrafficUseClick("Savetraffic_use_Click"),//省流模式可使用点击
    PhoneModeShow("PhoneMode_Show"),//手机模式展示
    PhoneModeClickShow("PhoneModeclick_Show"),//手机模式点击展示
    MovTrackUseShow("movtrack_use_Show"),//运动跟踪可使用展示
    MovTrackUseClick("movtrack_use_Click"), //运动跟踪使用点击

    //消息中心
    MessageFullScreenClick("Message_fullscreen_Click"),//全屏点击
    /**
     * Each action on a message in the message center has its own click event: playback, full
     * screen, all videos, voice, download, share and delete.
     */
    MessageReplayClick("Message_replay_Click"),//回放
    MessageAllVideosClick("Message_allvideos_Click"),//全部视频
    MessageVoiceClick("Message_voice_Click"),//语音
    MessageDownloadClick("Message_download_Click"),//下载
    MessageShareClick("Message_share_Click"),//分享
    MessageDeleteClick("Message_delete_Click"),//删除
    MessageListClick("MessageList_Click"),//消息列表添加的点击点

    //延时摄影
    TimesLapseGuide_Click("Timeslapse_Guide_Click"), //点击延时摄影顾问头像
    /**
     * Time-lapse events cover the guide avatar, the video list, starting and stopping capture,
     * editing and sharing; a finished share is logged separately as TimesLapseShareSuccess.
     */
    TimesLapseVideosClick("Timeslapse_Videos_Click"), //点击延时摄影“所有视频”
    TimesLapseBeginClick("Timeslapse_Begin_Click"),//点击“开始拍摄”
    TimesLapseCloseClick("Timeslapse_Close_Click"), //点击“结束拍摄”
    TimesLapseEditClick("Timeslapse_Edit_Click"),  //延时摄影编辑点击
    TimesLapseShareClick("Timeslapse_Share_Click"),//点击“分享”
    /**
     * Differs from AIVoiceCommandClick's AIVoiceCommand_Click, so the two are separate events.
     */
    VoiceCommandClick("VoiceCommand_Click"),   //语音指令点击
    /**
     * TimeSwitch_Click is not the same string as TimerSwitchClick's Timerswitch_Click.
     */
    TimeSwitchClick("TimeSwitch_Click"),   //定时开关点击

    //云录像查看
    CloudViewThumbnailClick("CloudView_Thumbnail_Click"), //缩略图点击

    /**
     * ChangeTo1H and ChangeTo6H send their constant names unchanged as event strings.
     */
    ChangeTo1H("ChangeTo1H"), //点击1小时变成15分钟
    ChangeTo6H("ChangeTo6H"),

    TimesLapseShareSuccess("Timeslapse_Sharesuccess"), //分享延时摄影完成
    ThumbnailListPvuvstay("ThumbnailList_pvuvstay"),//进入1H访问量
    ThumbnailListHourchangeClick("ThumbnailList_hourchange_Click"),//点击1H更多时间
    /**
     * The semicolon after this last constant closes the list before the field and the constructor;
     * a new event goes before it, followed by a comma.
     */
    TimesLapseGuideExamClick("Timeslapse_Guideexam_Click"); //点击顾问示例,和首页
    /**
     * Written only by the constructor, from each constant's argument.
     */
    private String eventName;

    /**
     * Enum constructors are implicitly private; this one only stores the string given in each
     * constant's declaration.
     */
    private YiEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns the string to send, e.g. AIScoreClick gives AIScore_Click rather than its constant
     * name.
     */
    public String getEventName() {
        return eventName;
    }
}
