/*
 * Holds one camera's record: identity keyed by uid, connection data, cloud and sharing flags, and
 * an abilities map of PushConfig entries plus several string lists. The model string is set
 * directly or derived by getModelFromSn or getModelFromType. It drives the isModel predicates,
 * which choose the P2P model name in toP2PDevice and feed trait checks such as
 * supportsCloudStorage and isNewPtzCamera. Ability getters read the map and give false for absent
 * keys, so their answers depend on the map being filled first. Equality, hashing and copyFrom all
 * key on uid, and sorting goes through compareTo to compareOnline.
 */
package com.dorvania.yicamera.bean;

import android.os.Environment;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.deviceshare.PermissionFlags;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparable is the raw type, so compareTo receives Object and casts it.
 */
public class DeviceInfo implements Serializable, Comparable {

    public String uuid;
    public String did;
    public long createdAt;
    /**
     * Identity key: equals and hashCode compare only this field, and the snapshot file names and
     * the P2P device are built from it.
     */
    public String uid;
    public String sn;
    /**
     * Exact-match key for every isModel predicate. A null or unlisted value matches none of them,
     * and toP2PDevice then falls back to yunyi.camera.v1.
     */
    public String model;
    public String password = "";
    public String regionCode;
    public String description;
    public String coverUrl = "";
    public String coverTag;
    public boolean autoRecord;

    public String nickName;

    /**
     * Defaults to true; compareOnline sorts favorites after non-favorites.
     */
    public boolean favorite = true;
    public String coverImage;
    public int orderIndex;

    /**
     * Starts true and is forced to true by the full constructor. copyFrom overwrites it only for
     * models where supportsCloudStorage holds.
     */
    public boolean online = true;

    /**
     * -1 until known; getOfflineDeadline adds five minutes to it, so the unset value yields
     * 299999.
     */
    public long lastOnlineTime = -1;

    public String ipAddress;
    /**
     * -1 until set; passed unchanged to P2PDevice by toP2PDevice.
     */
    public int port = -1;

    public boolean lightOn = true;
    public boolean liveOn = true;

    public boolean upgrading = false;
    public boolean dirty = false;

    public int typeCode;

    public boolean isPublic;
    public boolean hasCloud;
    public boolean isLocal;

    /**
     * Together with cloudEndTime, this is the window getNetworkType hands to
     * CloudApi2.getCloudState for devices that are not shared.
     */
    public long cloudStartTime;
    public long cloudEndTime;

    /**
     * May be null; getValidFreeCloud treats null as having no free cloud.
     */
    public List<CloudFreeInfo> cloudFreeList;

    /**
     * Colon-separated; only the part before the first colon reaches the P2P layer, through
     * getLicenseDeviceKey.
     */
    public String licenseKey = "";
    public double latitude = 0;
    public double longitude = 0;

    public String ssid = "";
    public String mac = "";
    public String productId;

    public String sdStatus = "";
    public int signalLevel = 0;

    public String hardwareVersion;
    public String softwareVersion;
    public String firmwareVersion = "";
    public boolean hasLicense;

    public String timezone;
    public boolean visible = true;

    public boolean upgradeAvailable = false;
    public String apiVersion;
    public int accessLevel;

    public int rawStatus = -1;

    public int alarmStatus = -1;

    public String language;
    public int shareType;
    public int deviceType;
    public String region;

    public boolean shareWithOthers = false;

    /**
     * Also read as permission bits by isFunctionAvailable, through PermissionFlags.fromBits.
     */
    public int modelCode;
    public int sensorType;
    public int cameraType;

    public int cloudStatus;
    public int bindStatus;

    /**
     * When true, setAutoRecord always stores true, and getNetworkType returns 2 without consulting
     * the cloud window.
     */
    public boolean shared = false;

    public int shareLevel;
    public int shareCount;

    public boolean deleting = false;

    public int usageCount = 0;

    public int resolution;
    public boolean ready = false;

    // talk mode kept for the device (stored by DeviceDbManager, switched by the player)
    public boolean talkMode;
    // link quality in percent from the camera to the router, -1 before it is known
    public int routerConnectPercent = -1;
    public boolean abilityLimited;
    public boolean busy = false;

    /**
     * Leaves every field at its declared default. The abilities map and lists still exist, because
     * field initializers run before any constructor body.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(long createdAt, String uuid, String nickName, String uid,
                      String did, String regionCode, String sn, String description,
                      String coverImage, String ipAddress, boolean hasCloud, boolean isPublic, boolean isLocal,
                      boolean favorite, int port, String password, String licenseKey, double latitude, double longitude,
                      String model, String ssid, String productId, String mac,
                      String hardwareVersion, String softwareVersion, boolean visible,
                      boolean upgradeAvailable, int resolution, String timezone,
                      String language, int shareType, int deviceType, String region,
                      boolean shareWithOthers, int modelCode, int sensorType,
                      int cameraType, int cloudStatus, int bindStatus, boolean shared, int usageCount) {
        this.createdAt = createdAt;
        this.uuid = uuid;
        this.nickName = nickName;
        this.uid = uid;
        this.did = did;
        this.regionCode = regionCode;
        this.sn = sn;
        this.description = description;
        this.coverImage = coverImage;
        this.ipAddress = ipAddress;

        // Reachability is not a parameter, so every instance built here starts online with no
        // last-online time.
        this.online = true;
        this.lastOnlineTime = -1;

        this.isPublic = isPublic;
        this.hasCloud = hasCloud;
        this.isLocal = isLocal;
        this.favorite = favorite;

        this.port = port;
        this.password = password;

        this.licenseKey = licenseKey;
        this.latitude = latitude;
        this.longitude = longitude;
        this.model = model;

        this.ssid = ssid;
        this.productId = productId;
        this.mac = mac;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        this.visible = visible;

        this.upgradeAvailable = upgradeAvailable;
        this.resolution = resolution;
        this.timezone = timezone;
        this.language = language;
        this.shareType = shareType;
        this.deviceType = deviceType;
        this.region = region;
        this.shareWithOthers = shareWithOthers;

        this.modelCode = modelCode;
        this.sensorType = sensorType;
        this.cameraType = cameraType;
        this.cloudStatus = cloudStatus;
        this.bindStatus = bindStatus;
        this.shared = shared;
        this.usageCount = usageCount;
    }

    /**
     * Drops per-connection state: ready, busy, apiVersion and coverTag return to idle values. The
     * map and lists are emptied rather than nulled, so every ability getter answers false until
     * abilities are filled again. Identity, connection and cloud fields are kept.
     */
    public void reset() {
        ready = false;
        apiVersion = "";
        coverTag = "";
        busy = false;
        abilities.clear();
        tagList.clear();
        groupList.clear();
        labelList.clear();
        extraList.clear();
    }

    /**
     * The file sits under external storage and is named by uid; a null uid gives the file name
     * null.jpg through string concatenation.
     */
    public String getSnapshotPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/device_last_snapshot/" + uid + ".jpg";
    }

    /**
     * Same folder as getSnapshotPath with Blur appended to the uid, so the two files for one
     * device sit side by side.
     */
    public String getBlurSnapshotPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/device_last_snapshot/" + uid + "Blur.jpg";
    }

    /**
     * Maps the model string to the name the P2P layer expects. The first matching check wins, and
     * an unknown or null model keeps the initial yunyi.camera.v1. The local model variable hides
     * the field of the same name here.
     */
    public P2PDevice toP2PDevice() {
        String model = "yunyi.camera.v1";
        if (isModelV1()) model = "yunyi.camera.v1";
        else if (isModelH19()) model = "h19";
        else if (isModelHtwo1()) model = "yunyi.camera.htwo1";
        else if (isModelMj1()) model = "yunyi.camera.mj1";
        else if (isModelH20()) model = "h20";
        else if (isModelY20()) model = "yunyi.camera.y20";
        else if (isModelY10()) model = "y10";
        else if (isModelY19()) model = "y19";
        else if (isModelH30()) model = "h30";
        else if (isModelCommon()) {
            model = "common";
            // A common-model device that reports the image_index ability is sent as mStar, the
            // same pair of checks isMstar makes.
            if (isImageIndex()) {
                model = "mStar";
            }
        } else if (isModelY30()) model = "y30";
        else if (isModelY31()) model = "y31";
        else if (isModelY25()) model = "y25";
        else if (isModelH307()) model = "h307";
        // Only the part of the license before the first colon is passed, and shareWithOthers is
        // converted by TimeUtil.toFlag first.
        return new P2PDevice(((uid)), regionCode,
                "", ipAddress, port, password, getLicenseDeviceKey(), model, visible, TimeUtil.toFlag(shareWithOthers));
    }

    /**
     * Example: a licenseKey of abc:def gives abc, and a key without a colon is returned whole. A
     * null licenseKey throws inside the try, is logged, and the method returns the initial value.
     */
    public String getLicenseDeviceKey() {
        String tnpLicenseDeviceKey = "";
        try {
            tnpLicenseDeviceKey = licenseKey.split(":")[0];
        } catch (Exception e) {
            AntsLog.d("DeviceInfo", "getTnpLicenseDeviceKey exception:" + e.getMessage());
        }
        return tnpLicenseDeviceKey;
    }

    /**
     * Each isModel predicate calls equals on the literal, so a null model yields false instead of
     * throwing.
     */
    public boolean isModelHtwo1() {
        return "yunyi.camera.htwo1".equals(model);
    }

    public boolean isModelV1() {
        return "yunyi.camera.v1".equals(model);
    }

    public boolean isModelH19() {
        return "h19".equals(model);
    }

    public boolean isModelMj1() {
        return "yunyi.camera.mj1".equals(model);
    }

    public boolean isModelH20() {
        return "h20".equals(model);
    }

    public boolean isModelY10() {
        return "y10".equals(model);
    }

    public boolean isModelY20() {
        return "yunyi.camera.y20".equals(model);
    }

    public boolean isModelH30() {
        return "h30".equals(model);
    }

    public boolean isModelY31() {
        return "y31".equals(model);
    }

    public boolean isModelY30() {
        return "y30".equals(model);
    }

    public boolean isModelY25() {
        return "y25".equals(model);
    }

    public boolean isModelY19() {
        return "y19".equals(model);
    }

    public boolean isModelCommon() {
        return "common".equals(model);
    }

    public boolean isModelH307() {
        return "h307".equals(model);
    }

    /**
     * True only for the v1 and mj1 models, and only while RegionHelper reports China. copyFrom
     * uses it to decide whether to copy online state.
     */
    public boolean supportsCloudStorage() {
        return (isModelV1() || isModelMj1()) && RegionHelper.isChina();
    }

    /**
     * Shared devices are always stored with auto-record on, whatever is passed. Set shared before
     * calling, or the argument is kept.
     */
    public void setAutoRecord(boolean autoRecord) {
        if (shared) {
            this.autoRecord = true;
        } else {
            this.autoRecord = autoRecord;
        }
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isNotY10() {
        return !"y10".equals(model);
    }

    /**
     * Returns true for every device.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * True for h19, h20, y19, y30 and h307; y31 and y25 are not included.
     */
    public boolean isSpecialModel() {
        return isModelH19() || isModelH20() || isModelY19() || isModelY30() || isModelH307();
    }

    /**
     * Static, so it can test a model string before any instance exists. Only y30, y25 and h307
     * count, and a null model gives false.
     */
    public static boolean isNewModel(String model) {
        return "y30".equals(model) || "y25".equals(model) || "h307".equals(model);

    }

    /**
     * Shared devices get 2 directly; others get whatever CloudApi2.getCloudState derives from the
     * cloud start and end times.
     */
    public int getNetworkType() {
        if (shared) {
            return 2;
        }
        return CloudApi2.getCloudState(cloudStartTime, cloudEndTime);
    }

    public boolean supportsMjCloud() {
        return isModelMj1() && RegionHelper.isChina();
    }

    /**
     * 获取一个有效的免费云
     */
    public CloudFreeInfo getValidFreeCloud() {
        // Compares each expireTime with the current wall clock in milliseconds. The first match is
        // returned, so list order decides among several valid entries. A null list or no unexpired
        // entry gives null.
        if (cloudFreeList != null) {
            for (CloudFreeInfo cloudFreeInfo : cloudFreeList) {
                if (cloudFreeInfo.expireTime > System.currentTimeMillis()) {
                    return cloudFreeInfo;
                }

            }
        }
        return null;
    }

    /**
     * Acts only when other has the same class and uid; otherwise nothing changes. uid, uuid,
     * password, licenseKey, port, createdAt and autoRecord are never copied, so identity and
     * credentials stay as this instance had them.
     */
    public void copyFrom(DeviceInfo other) {
        if (!equals(other)) return;

        did = other.did;
        model = other.model;
        nickName = other.nickName;
        favorite = other.favorite;
        isLocal = other.isLocal;
        isPublic = other.isPublic;
        hasCloud = other.hasCloud;
        coverImage = other.coverImage;
        description = other.description;
        sdStatus = other.sdStatus;

        latitude = other.latitude;
        longitude = other.longitude;
        ssid = other.ssid;
        mac = other.mac;
        productId = other.productId;
        hardwareVersion = other.hardwareVersion;
        softwareVersion = other.softwareVersion;
        deviceType = other.deviceType;
        shareType = other.shareType;
        region = other.region;
        upgradeAvailable = other.upgradeAvailable;

        signalLevel = other.signalLevel;
        firmwareVersion = other.firmwareVersion;
        upgradeAvailable = other.upgradeAvailable;
        visible = other.visible;
        shareCount = other.shareCount;
        resolution = other.resolution;
        modelCode = other.modelCode;
        sensorType = other.sensorType;
        bindStatus = other.bindStatus;
        cloudStatus = other.cloudStatus;
        cameraType = other.cameraType;
        shared = other.shared;

        // An empty or null address in other does not wipe a known one.
        if (!TextUtils.isEmpty(other.ipAddress)) {
            ipAddress = other.ipAddress;
        }

        // This check runs after model was copied above, so the decision uses other's model. For
        // other models, online and lastOnlineTime stay local.
        if (supportsCloudStorage()) {
            online = other.online;
            lastOnlineTime = other.lastOnlineTime;
        }
    }

    /**
     * 设备的离线判断
     * lastOnlineTime 加 5分钟偏移量
     *
     * @return 离线判断截至时间
     */
    public long getOfflineDeadline() {
        // Example: a lastOnlineTime of 1000000 gives 1300000.
        return lastOnlineTime + 300000;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built from uid alone to agree with equals: 31 plus the uid hash, or 31 when uid is null.
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes only identity, reachability and a few flags; password and licenseKey are left
        // out.
        StringBuilder sb = new StringBuilder();
        sb.append("UID=" + uid + ";");
        sb.append("DID=" + did + ";");
        sb.append("UUID=" + uuid + ";");
        sb.append("nickName=" + nickName + ";");
        sb.append("description=" + description + ";");
        sb.append("isOnLine=" + online + ";");
        sb.append("mac=" + mac + ";");
        sb.append("productId=" + productId + ";");
        sb.append("isPublic=" + isPublic + ";");
        sb.append("isLightOn=" + lightOn + ";");
        sb.append("isLiveOn=" + liveOn + ";");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a DeviceInfo, even with the same
        // uid.
        if (getClass() != obj.getClass())
            return false;
        DeviceInfo other = (DeviceInfo) obj;
        // Two records with null uid count as equal.
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    /**
     * Orders non-favorites before favorites, then online before offline, then by nickName.
     * Example: if this is a favorite and another is not, it returns 1, so another sorts first.
     * Both nickName values must be non-null here, as String.compareTo is called on them.
     */
    public int compareOnline(DeviceInfo another) {
        if (another != null) {
            if (favorite != another.favorite) {
                return favorite ? 1 : -1;
            }

            if (online != another.online) {
                return online ? -1 : 1;
            }
            return (nickName.compareTo(another.nickName));
        }
        // A null argument makes this compare greater.
        return 1;
    }

    /**
     * Needs an sn of at least 15 characters, since it reads characters 11 to 14 first; a shorter
     * or null sn throws. If those four characters are 2015, the model is v1 whatever the rest
     * says. Otherwise the second character picks the model, case-sensitively, and any unlisted
     * character gives v1.
     */
    public static String getModelFromSn(String sn) {
        if (sn.substring(11, 15).equals("2015")) return "yunyi.camera.v1";
        char snBit2 = sn.charAt(1);
        String model;
        switch (snBit2) {
            case '0':
            case '1':
            case '2':
            case '7':
            case 'a':
                model = "yunyi.camera.v1";
                break;
            case '3':
                model = "h19";
                break;
            case '4':
                model = "yunyi.camera.htwo1";
                break;
            case '5':
                model = "h20";
                break;
            case '6':
                model = "yunyi.camera.mj1";
                break;
            case '8':
            case '9':
                model = "yunyi.camera.y20";
                break;
            case 'C':
                model = "h30";
                break;
            case 'E':
                model = "y10";
                break;
            case 'F': {
                // For F, characters 5 and 6 choose among the newer models. Example: an sn whose
                // second character is F and whose characters 5 and 6 read 0D maps to y25; any pair
                // not listed maps to v1.
                String snSpecial = sn.substring(5, 7);
                if (!TextUtils.isEmpty(snSpecial)) {
                    if (snSpecial.equals("02")) {
                        model = "y30";
                    } else if (snSpecial.equals("03")) {
                        model = "y31";
                    } else if (snSpecial.equals("04")) {
                        model = "y19";
                    } else if (snSpecial.equals("0D")) {
                        model = "y25";
                    } else if (snSpecial.equals("0E")) {
                        model = "yunyi.camera.y20";
                    } else if (snSpecial.equals("19")) {
                        model = "h307";
                    } else {
                        model = "yunyi.camera.v1";
                    }
                } else {
                    model = "yunyi.camera.v1";
                }
            }
            break;
            default:
                model = "yunyi.camera.v1";
                break;
        }
        return model;
    }

    /**
     * Type code 10000 is the only one that maps to common.
     */
    public static boolean isCommonTypeCode(int typeCode) {
        return typeCode == 10000;
    }

    /**
     * Example: 14 gives y19 and 10000 gives common; codes not listed, such as 1 or 8, keep the
     * default yunyi.camera.v1.
     */
    public static String getModelFromType(int typeCode) {
        String model = "yunyi.camera.v1";
        if (typeCode == 2)
            model = "yunyi.camera.htwo1";
        else if (typeCode == 3)
            model = "h19";
        else if (typeCode == 4)
            model = "yunyi.camera.mj1";
        else if (typeCode == 5)
            model = "h20";
        else if (typeCode == 6)
            model = "yunyi.camera.y20";
        else if (typeCode == 7)
            model = "h30";
        else if (typeCode == 9)
            model = "y10";
        else if (typeCode == 14)
            model = "y19";
        else if (isCommonTypeCode(typeCode))
            model = "common";
        else if (typeCode == 12)
            model = "y30";
        else if (typeCode == 13)
            model = "y31";
        else if (typeCode == 15)
            model = "y25";
        else if (typeCode == 18)
            model = "h307";
        return model;

    }

    /**
     * 宿主是否可以用这个设备。
     */
    public boolean isFunctionAvailable() {
        // True for shareType 0, or when bit1 of the flags built from modelCode is 1. Any other
        // shareType with bit1 not set gives false.
        PermissionFlags permissionFlags = PermissionFlags.fromBits(modelCode);
        if (shareType == 0 || permissionFlags.bit1 == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sized to the number of PlatformConst.Abilities values. Keys are ability name strings, and
     * values must be non-null, because each getter dereferences the entry once containsKey
     * succeeds.
     */
    public Map<String, PushConfig> abilities = new HashMap<>(PlatformConst.Abilities.values().length);
    /**
     * These lists, like abilities, are emptied by reset rather than replaced.
     */
    public List<String> tagList = new ArrayList<>();
    public List<String> groupList = new ArrayList<>();
    public List<String> labelList = new ArrayList<>();
    public List<String> extraList = new ArrayList<>();

    public boolean isIpcamOnoff() {
        // Each ability getter returns that entry's pushEnabled flag, or false when the key is
        // absent.
        return abilities.containsKey("ipcam_onoff") ? abilities.get("ipcam_onoff").pushEnabled : false;
    }

    public boolean isStatusLed() {
        return abilities.containsKey("status_led") ? abilities.get("status_led").pushEnabled : false;
    }

    public boolean isImageRotation() {
        return abilities.containsKey("image_rotation") ? abilities.get("image_rotation").pushEnabled : false;
    }

    public boolean isLdc() {
        // Keys are case-sensitive: this one is LDC in capitals, as are H265 and the OTA in
        // OTA_update.
        return abilities.containsKey("LDC") ? abilities.get("LDC").pushEnabled : false;
    }

    public boolean isMic() {
        return abilities.containsKey("mic") ? abilities.get("mic").pushEnabled : false;
    }

    public boolean isNightLed() {
        return abilities.containsKey("night_led") ? abilities.get("night_led").pushEnabled : false;
    }

    public boolean isTalkSingle() {
        return abilities.containsKey("talk_single") ? abilities.get("talk_single").pushEnabled : false;
    }

    public boolean isTalkTwo() {
        return abilities.containsKey("talk_two") ? abilities.get("talk_two").pushEnabled : false;
    }

    public boolean isOtaUpdate() {
        return abilities.containsKey("OTA_update") ? abilities.get("OTA_update").pushEnabled : false;
    }

    public boolean isMoveControl() {
        return abilities.containsKey("move_control") ? abilities.get("move_control").pushEnabled : false;
    }

    public boolean isPanoramaPhoto() {
        return abilities.containsKey("panorama_photo") ? abilities.get("panorama_photo").pushEnabled : false;
    }

    public boolean isPreset() {
        return abilities.containsKey("preset") ? abilities.get("preset").pushEnabled : false;
    }

    public boolean isMotionTrack() {
        return abilities.containsKey("motion_track") ? abilities.get("motion_track").pushEnabled : false;
    }

    public boolean isPanoramaCruise() {
        return abilities.containsKey("panorama_cruise") ? abilities.get("panorama_cruise").pushEnabled : false;
    }

    public boolean isPresetCruise() {
        return abilities.containsKey("preset_cruise") ? abilities.get("preset_cruise").pushEnabled : false;
    }

    public boolean isAlldayCruise() {
        return abilities.containsKey("allday_curise") ? abilities.get("allday_curise").pushEnabled : false;
    }

    public boolean isDefinedCruise() {
        return abilities.containsKey("defined_curise") ? abilities.get("defined_curise").pushEnabled : false;
    }

    public boolean isMotionDetectRecord() {
        return abilities.containsKey("motion_detect_record") ? abilities.get("motion_detect_record").pushEnabled : false;
    }

    public boolean isStorageStatus() {
        return abilities.containsKey("storage_status") ? abilities.get("storage_status").pushEnabled : false;
    }

    public boolean isResolutionSwitch() {
        return abilities.containsKey("resolution_switch") ? abilities.get("resolution_switch").pushEnabled : false;
    }

    public boolean isNetworkInfo() {
        return abilities.containsKey("network_info") ? abilities.get("network_info").pushEnabled : false;
    }

    public boolean isBackupMi() {
        return abilities.containsKey("backup_mi") ? abilities.get("backup_mi").pushEnabled : false;
    }

    public boolean isTimePoweron() {
        return abilities.containsKey("time_poweron") ? abilities.get("time_poweron").pushEnabled : false;
    }

    public boolean isFastVideo() {
        return abilities.containsKey("fast_video") ? abilities.get("fast_video").pushEnabled : false;
    }

    public boolean isLapseVideo() {
        return abilities.containsKey("lapse_video") ? abilities.get("lapse_video").pushEnabled : false;
    }

    public boolean isFastVideoPlayback() {
        return abilities.containsKey("fast_video_playback") ? abilities.get("fast_video_playback").pushEnabled : false;
    }

    public boolean isMotionDetect() {
        return abilities.containsKey("motion_detect") ? abilities.get("motion_detect").pushEnabled : false;
    }

    public boolean isMotionArea() {
        return abilities.containsKey("motion_area") ? abilities.get("motion_area").pushEnabled : false;
    }

    public boolean isMotionSensitivity() {
        return abilities.containsKey("motion_sensitivity") ? abilities.get("motion_sensitivity").pushEnabled : false;
    }

    public boolean isBabyCry() {
        return abilities.containsKey("baby_cry") ? abilities.get("baby_cry").pushEnabled : false;
    }

    public boolean isHumanDetect() {
        return abilities.containsKey("human_detect") ? abilities.get("human_detect").pushEnabled : false;
    }

    public boolean isGestures() {
        return abilities.containsKey("gestures") ? abilities.get("gestures").pushEnabled : false;
    }

    public boolean isVoiceCmd() {
        return abilities.containsKey("voice_cmd") ? abilities.get("voice_cmd").pushEnabled : false;
    }

    public boolean isAbnormalVoice() {
        return abilities.containsKey("abnormal_voice") ? abilities.get("abnormal_voice").pushEnabled : false;
    }

    public boolean isImageIndex() {
        return abilities.containsKey("image_index") ? abilities.get("image_index").pushEnabled : false;
    }

    public boolean isH265() {
        return abilities.containsKey("H265") ? abilities.get("H265").pushEnabled : false;
    }

    public boolean isLightSwitch() {
        return abilities.containsKey("light_switch") ? abilities.get("light_switch").pushEnabled : false;
    }

    public boolean isVoiceWarning() {
        return abilities.containsKey("voice_warning") ? abilities.get("voice_warning").pushEnabled : false;
    }

    /**
     * Same test as isMoveControl, offered as a positive and negated pair; isPtzCamera below is a
     * third form of it.
     */
    public boolean hasMoveControl() {
        return isMoveControl();
    }

    public boolean lacksMoveControl() {
        return !isMoveControl();
    }

    /**
     * Same lookup as the public getters, used by traits whose keys have no getter of their own,
     * such as cover_warning and ROI.
     */
    private boolean isAbility(String key) {
        return abilities.containsKey(key) ? abilities.get(key).pushEnabled : false;
    }

    // Device traits asked for by the player and setting screens, from the model and abilities.

    /**
     * The chip the P2P layer calls "mStar" (see toP2PDevice), whose talk needs the AEC check.
     */
    public boolean isMstar() {
        // Matches the condition toP2PDevice uses to pick the mStar name.
        return isModelCommon() && isImageIndex();
    }

    public boolean isV2Device() {
        // True for the common model or any model isNewModel accepts.
        return isModelCommon() || isNewModel(model);
    }

    public boolean supportsCloud() {
        return hasCloud;
    }

    public boolean getRegion() {
        // Returns whether cloud storage is supported, not a region value.
        return supportsCloudStorage();
    }

    public boolean ignoresCover() {
        // True when cover_warning is absent or not push-enabled.
        return !isAbility("cover_warning");
    }

    public boolean supportsRoi() {
        return isAbility("ROI");
    }

    public boolean isResolutionFixed() {
        // True unless resolution_switch is present and push-enabled.
        return !isResolutionSwitch();
    }

    public boolean isPtzCamera() {
        return isMoveControl();
    }

    /**
     * A pan-tilt camera of the newer models, whose panorama and preset come as abilities.
     */
    public boolean isNewPtzCamera() {
        // Only y30, y25 and h307 can qualify, because isNewModel limits the models.
        return isPtzCamera() && isNewModel(model);
    }

    public boolean isPanoramaCamera() {
        // Older pan-tilt cameras with panorama_photo are split by the preset ability: preset on
        // gives this type, while preset off makes isPresetPanoramaCamera true instead.
        return isPtzCamera() && !isNewPtzCamera() && isPanoramaPhoto() && isPreset();
    }

    public boolean isPresetPanoramaCamera() {
        // Example: an h19 with move_control and panorama_photo on and preset absent gives true
        // here and false in isPanoramaCamera.
        return isPtzCamera() && !isNewPtzCamera() && isPanoramaPhoto() && !isPreset();
    }

    /**
     * 2 when the camera is powered by its schedule, as the time_poweron ability's ex flag says.
     */
    public int getTimePowerOnState() {
        // Reads through hasAbility, which uses the entry's audioEnabled flag rather than
        // pushEnabled; any result other than true gives 0.
        return hasAbility(PlatformConst.Abilities.TIME_POWERON) ? 2 : 0;
    }

    public boolean hasAbility(PlatformConst.Abilities ability) {
        // Keys by ability.toString() and, unlike the other getters, returns the entry's
        // audioEnabled; an absent key gives false.
        return abilities.containsKey(ability.toString()) ? abilities.get(ability.toString()).audioEnabled : false;
    }

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so anything but a DeviceInfo throws ClassCastException; null
        // reaches compareOnline and gives 1.
        return compareOnline((DeviceInfo) another);
    }

}
