/*
 * Describes one purchasable cloud-storage plan, with its price, discount, service length and
 * device limit, serializable for passing between screens. Sorting orders plans by service length,
 * shortest first. Two helpers derive a discount ratio and a price per unit of service time, and
 * toString dumps the fields for logging.
 */
package com.dorvania.yicamera.bean;

import java.io.Serializable;

public class CloudStorageInfo implements Serializable, Comparable {
    public int serviceTime;
    public int productId;
    public int productSubtype;
    public double productPrice;
    public int productType;
    public double discountRate;
    public double discountPrice;
    public int coupon;
    public int sku;
    public int maxDeviceCount;
    public String currency;
    public boolean isDiscount;
    public boolean isSupportAllDay;

    @Override
    public int compareTo(Object o) {
        return compareByServiceTime(((CloudStorageInfo) o));
    }

    /**
     * Compares only serviceTime, so plans of equal length compare as 0 whatever their price. A
     * null argument gives 1.
     */
    public int compareByServiceTime(CloudStorageInfo cloudStorageInfo) {
        int result = 0;
        if (cloudStorageInfo == null) {
            result = 1;
        } else if (serviceTime < cloudStorageInfo.serviceTime) {
            result = -1;
        } else if (serviceTime > cloudStorageInfo.serviceTime) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Gives the price as tenths of the pre-discount total: a productPrice of 80 with a
     * discountPrice of 20 gives 80 * 10 / 100 = 8.0. When the sum is zero, it returns productPrice
     * instead of dividing.
     */
    public double getDiscountRatio() {
        if (productPrice + discountPrice != 0) {
            return productPrice * 10 / (productPrice + discountPrice);
        } else {
            return productPrice;
        }
    }

    /**
     * Spreads the price over serviceTime, so 120 over 12 gives 10. A zero serviceTime returns the
     * whole price to avoid dividing by zero.
     */
    public double getUnitPrice() {
        if (serviceTime != 0) {
            return productPrice / serviceTime;
        } else {
            return productPrice;
        }
    }

    @Override
    public String toString() {
        return "CloudStorageInfo{" +
                "productId=" + productId +
                ", productType=" + productType +
                ", productSubtype=" + productSubtype +
                ", serviceTime=" + serviceTime +
                ", productPrice=" + productPrice +
                ", discountPrice=" + discountPrice +
                ", discountRate=" + discountRate +
                ", coupon=" + coupon +
                ", sku=" + sku +
                ", maxDeviceCount=" + maxDeviceCount +
                ", currency='" + currency + '\'' +
                ", isDiscount=" + isDiscount +
                ", isSupportAllDay=" + isSupportAllDay +
                '}';
    }
}
