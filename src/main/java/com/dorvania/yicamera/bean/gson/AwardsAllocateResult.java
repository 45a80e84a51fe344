/*
 * Holds one won award parsed from JSON; compareTo and toString let a list of awards be sorted and
 * logged.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * An award won in a campaign (field names are its JSON keys). expireTime is in seconds. The
 * natural order is newest award first.
 */
public class AwardsAllocateResult implements Comparable<AwardsAllocateResult> {
    public int id;
    public int awardId;
    public String awardName;
    public int awardType;
    public int awardSubType;
    public String awardReferId;
    public long expireTime;
    public String deliveryName;
    public String deliveryMobile;
    public String deliveryAddress;

    @Override
    public int compareTo(AwardsAllocateResult another) {
        // The arguments are swapped so a higher id sorts first: with this.id 7 and another.id 3,
        // compare(3, 7) is -1, which places 7 before 3.
        return Integer.compare(another.id, id);
    }

    @Override
    public String toString() {
        // Leaves out awardReferId and the delivery name, mobile and address.
        return "AwardsAllocateResult{id=" + id + ", awardId=" + awardId + ", awardName='" + awardName
                + "', awardType=" + awardType + ", awardSubType=" + awardSubType + ", expireTime=" + expireTime + '}';
    }
}
