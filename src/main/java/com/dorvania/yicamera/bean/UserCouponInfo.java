/*
 * Holds one coupon's data for display and selection, with isSelect tracking whether the user
 * picked it. Coupons sort ascending by lastModifiedDate, with createTime breaking ties.
 */
package com.dorvania.yicamera.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class UserCouponInfo implements Serializable, Comparable {

    public String couponCode;//券ID
    public int skuId;//券代表的商品id
    public int skuGroupId;//券代表的商品大类
    public int couponType;//券类型
    public int cloudProductSubtype;//券中商品的子类型
    public int couponTime;
    public int maxDeviceCount;//券支持的设备数
    public long createTime;//创建时间
    public long expiredTime;//过期时间
    public boolean isUsed;
    public boolean isExpired;
    public boolean isSupportAllDay;//是否支持全天覆盖

    public int cloudServiceTime;//云服务时长
    public double couponDiscount;//折扣数
    public long lastModifiedDate;
    public int status;//状态
    /**
     * Starts as true, so a coupon counts as usable until something clears the flag.
     */
    public boolean isAvailable=true;//是否可用

    public boolean isSelect;//是否已选择

    @Override
    public int compareTo(@NonNull Object another) {
        // The cast throws ClassCastException if another is not a UserCouponInfo.
        UserCouponInfo bean = (UserCouponInfo) another;
        return compareCoupon(bean);
    }


    public UserCouponInfo() {
    }

    /**
     * Only sets the group id; every other field keeps its default.
     */
    public UserCouponInfo(int skuGroupId){
        this.skuGroupId=skuGroupId;
    }

    public int compareCoupon(@NonNull UserCouponInfo another) {
        // A null argument compares as equal (0). Example: lastModifiedDate 5 against 5 falls
        // through to createTime, and 3 against 7 returns -1, so the older coupon sorts first; if
        // both fields are equal the result is 0.
        if (another != null) {
            if (this.lastModifiedDate > another.lastModifiedDate) {
                return 1;
            } else if (this.lastModifiedDate < another.lastModifiedDate) {
                return -1;
            } else if (this.createTime < another.createTime) {
                return -1;
            } else if (this.createTime > another.createTime) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "UserCouponInfo{" +
                "CouponCode='" + couponCode + '\'' +
                ", skuId=" + skuId +
                ", skuGroupId=" + skuGroupId +
                ", couponType=" + couponType +
                ", cloudProductSubtype=" + cloudProductSubtype +
                ", cloudServiceTime=" + cloudServiceTime +
                ", couponTime=" + couponTime +
                ", maxDeviceCount=" + maxDeviceCount +
                ", createTime=" + createTime +
                ", expiredTime=" + expiredTime +
                ", isUsed=" + isUsed +
                ", isExpired=" + isExpired +
                ", isSupportAllDay=" + isSupportAllDay +
                ", isSelect=" + isSelect +
                ", couponDiscount=" + couponDiscount +
                ", lastModifiedDate=" + lastModifiedDate +
                ", status=" + status +
                ", isAvailable=" + isAvailable +
                '}';
    }
}
