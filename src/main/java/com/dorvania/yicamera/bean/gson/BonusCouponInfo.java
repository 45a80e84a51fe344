package com.dorvania.yicamera.bean.gson;

import java.io.Serializable;

/**
 * A coupon of a gift pack (field names are its JSON keys). couponDiscount is in cents; serviceTime
 * is in months and subtype the days of loop recording.
 */
public class BonusCouponInfo implements Serializable {
    public int couponType;
    public int couponDiscount;
    public int serviceTime;
    public int subtype;
}
