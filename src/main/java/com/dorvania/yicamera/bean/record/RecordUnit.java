/*
 * Pairs a uid with its list of RecordSegment entries; toString appends each segment's text after
 * the uid.
 */
package com.dorvania.yicamera.bean.record;

import java.util.ArrayList;
import java.util.List;

public class RecordUnit {
    private String uid;
    /**
     * Starts empty, so toString works before setSegments. setSegments stores the list it receives,
     * and a null list would make toString throw NullPointerException.
     */
    private List<RecordSegment> segments = new ArrayList<>();

    public RecordUnit() {
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public List<RecordSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<RecordSegment> _segments) {
        this.segments = _segments;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" uid: " + uid);
        for(RecordSegment s:segments) {
            sb.append(s.toString());
        }
        return sb.toString();
    }
}
