/*
 * Plain holder for an entry's count, duration, start, end and timestamp, with a toString that
 * lists all five.
 */
package com.dorvania.yicamera.bean.record;

public class RecordSegment {
    private int count;
    private double duration;
    private long start;
    private long end;
    private long timestamp;

    public RecordSegment() {
    }

    @Override
    public String toString() {
        // Produces text such as " duration: 1.5 cnt: 2 start: 10 end: 20 ts: 30", with a leading
        // space on each part so texts can be concatenated directly by RecordUnit.toString.
        StringBuilder sb=new StringBuilder();
        sb.append(" duration: " + duration);
        sb.append(" cnt: " + count);
        sb.append(" start: " + start);
        sb.append(" end: " + end);
        sb.append(" ts: " + timestamp);
        return sb.toString();
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
