/*
 * Carries a device's firmware update state, from whether an update is needed, through OTA progress
 * and failure details, to the previous version that can be restored. It crosses component
 * boundaries as a Parcelable. writeToParcel and CREATOR must handle the same fields in the same
 * order, since a Parcel has no field names, and booleans travel as the ints 1 and 0. pendingText
 * is not written, so a copy rebuilt from a parcel holds its default value.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceUpdateInfo implements Parcelable {

    public boolean needUpdate = false;
    public boolean forceUpdate = false;
    public String newVersion = "";
    public String newMessage = "";
    public String multiMessage = "";        //多语言升级消息
    public String downloadPath = "";
    public String pendingText = "";

    //设备是否正在升级
    public boolean updating = false;

    /**
     * -1 means no progress has been reported yet; it is parcelled as a plain int.
     */
    public int otaProgress = -1;
    public String otaStatus = "";
    //升级失败的code
    public int otaFailedCode = 0;
    //升级失败的原因
    public String otaFailedReason = "";

    public String sname = "";
    public String protocol = "";

    public String currentVersion = "";


    public String preVersion = "";

    // 是否支持 恢复上一个版本
    public boolean supportRecover = false;

    /**
     * An int rather than a boolean, parcelled as-is.
     */
    public int silentUpgrade = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here is the wire format. A new field must be written and read at the same
        // position in both methods, or every later field is read shifted.
        out.writeInt(needUpdate ? 1 : 0);
        out.writeInt(forceUpdate ? 1 : 0);
        out.writeString(newVersion);
        out.writeString(newMessage);
        out.writeString(multiMessage);
        out.writeString(downloadPath);
        out.writeInt(updating ? 1 : 0);
        out.writeInt(otaProgress);
        out.writeString(otaStatus);
        out.writeInt(otaFailedCode);
        out.writeString(otaFailedReason);
        out.writeString(sname);
        out.writeString(protocol);
        out.writeString(currentVersion);
        out.writeString(preVersion);
        out.writeInt(supportRecover ? 1 : 0);
        out.writeInt(silentUpgrade);
    }

    public static final Creator<DeviceUpdateInfo> CREATOR = new Creator<DeviceUpdateInfo>() {
        public DeviceUpdateInfo createFromParcel(Parcel in) {
            DeviceUpdateInfo deviceUpdateInfo = new DeviceUpdateInfo();
            // Any int other than 1 reads back as false.
            deviceUpdateInfo.needUpdate = in.readInt() == 1;
            deviceUpdateInfo.forceUpdate = in.readInt() == 1;
            deviceUpdateInfo.newVersion = in.readString();
            deviceUpdateInfo.newMessage = in.readString();
            deviceUpdateInfo.multiMessage = in.readString();
            deviceUpdateInfo.downloadPath = in.readString();
            deviceUpdateInfo.updating = in.readInt() == 1;
            deviceUpdateInfo.otaProgress = in.readInt();
            deviceUpdateInfo.otaStatus = in.readString();
            deviceUpdateInfo.otaFailedCode = in.readInt();
            deviceUpdateInfo.otaFailedReason = in.readString();
            deviceUpdateInfo.sname = in.readString();
            deviceUpdateInfo.protocol = in.readString();
            deviceUpdateInfo.currentVersion = in.readString();
            deviceUpdateInfo.preVersion = in.readString();
            deviceUpdateInfo.supportRecover = in.readInt() == 1;
            deviceUpdateInfo.silentUpgrade = in.readInt();
            return deviceUpdateInfo;
        }

        // Required by Parcelable for typed arrays; the elements start null.
        public DeviceUpdateInfo[] newArray(int size) {
            return new DeviceUpdateInfo[size];
        }
    };

    @Override
    public String toString() {
        // The m, x and n prefixes are display text only and do not match the field names.
        return "DeviceUpdateInfo" +
                ", mNeedUpdate:" + needUpdate +
                ", mForceUpdate:" + forceUpdate +
                ", mNewVersion:" + newVersion +
                ", mNewMessage:" + newMessage +
                ", multiMessage:" + multiMessage +
                ", mDownloadPath:" + downloadPath +
                ", xUpdating:" + updating +
                ", xOtaProgress:" + otaProgress +
                ", xOtaStatus:" + otaStatus +
                ", xOtaFailedCode:" + otaFailedCode +
                ", xOtaFailedReason:" + otaFailedReason +
                ", nSname:" + sname +
                ", nProtocol:" + protocol +
                ", nCurrentVersion:" + currentVersion +
                ", nPreVersion:" + preVersion +
                ", nSupportRecover:" + supportRecover +
                ", nSilentUpgrade:" + silentUpgrade;
    }
}
