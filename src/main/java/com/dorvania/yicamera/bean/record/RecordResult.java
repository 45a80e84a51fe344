/*
 * Wraps a result code and a list of RecordUnit entries; toString appends each unit's own text
 * after the code.
 */
package com.dorvania.yicamera.bean.record;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景：返回的一次录像片段列表结果
 **/
public class RecordResult {
    private int code;
    /**
     * Starts as an empty list, so getItems and toString work before setItems. setItems stores the
     * list it is given, and a null list would make toString throw NullPointerException.
     */
    private List<RecordUnit> items = new ArrayList<>();

    public RecordResult() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<RecordUnit> getItems() {
        return items;
    }

    public void setItems(List<RecordUnit> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" code: " + code);
        for (RecordUnit u:items) {
            sb.append(u.toString());
        }
        return sb.toString();
    }
}
