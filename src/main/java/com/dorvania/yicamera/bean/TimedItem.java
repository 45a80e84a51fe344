/*
 * A named item with a time and a score, ordered newest first.
 */
package com.dorvania.yicamera.bean;

public class TimedItem implements Comparable {
    public long time;
    public double score;
    public String name;


    @Override
    public int compareTo(Object another) {
        TimedItem obj = (TimedItem) another;
        return compareByTime(obj);
    }

    /**
     * A larger time returns -1, equal times 0, and a smaller time or a null obj 1.
     */
    public int compareByTime(TimedItem obj) {
        if (obj != null && time >= obj.time) {
            if (time > obj.time) {
                return -1;
            } else
                return 0;
        } else
            return 1;
    }
}
