package com.dorvania.yicamera.bean;

import java.io.Serializable;

/**
 * A cloud storage order or subscription, as the payment server sends it (field names are its JSON
 * keys). The natural order is newest order first.
 */
public class CloudOrderInfo implements Serializable, Comparable<CloudOrderInfo> {
    public String orderId;
    public String orderCode;
    public String userId;
    public String uid;
    public String model;
    public String nickname;
    public int orderType;
    public int orderState;
    public int state;
    public int status;
    public int purchaseType;
    public int paymentType;
    public int payChannel;
    public int subscriptionType;
    public int sku;
    public int productSubtype;
    public int serviceTime;
    public int recordType;
    public int recordCycle;
    public double price;
    public int payPrice;
    public String totalFee;
    public String saveMoneyText;
    public boolean hasDiscount;
    public int discountType;
    public double discountPrice;
    public long discountEndTime;
    public long createTime;
    public long startTime;
    public long endTime;
    public long serviceStartTime;
    public long serviceEndTime;
    public long nextBillingTime;
    public boolean isTrial;
    public int trialPeriod;
    public long trialTime;
    public boolean notUsed;
    public boolean usedUp;
    public int deviceCount;
    public int maxDeviceCount;
    public String deviceList;
    public String deviceIds;
    public String deviceNicknames;
    public String deviceUids;
    public String deviceSns;

    public boolean isTrial() {
        return isTrial;
    }

    public boolean hasFreeTrial() {
        return trialPeriod > 0;
    }

    public boolean isFree() {
        return price == 0;
    }

    @Override
    public int compareTo(CloudOrderInfo another) {
        return Long.compare(another.createTime, createTime);
    }
}
