/*
 * A list item with display fields and permission flags, sorted by sortOrder with higher values
 * first. It also has a helper that checks one model name.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;

public class SortableItem implements Comparable {
    public String id;
    public String title;
    public String description;
    public String url;
    public boolean selected;
    public int sortOrder;
    public boolean visible;
    public boolean locked;
    public boolean deletable;
    public boolean shareable;

    public int level;

    @Override
    public int compareTo(Object another) {
        SortableItem obj = (SortableItem) another;
        return compareByOrder(obj);
    }

    /**
     * Descending: a larger sortOrder returns -1, equal 0, and a smaller one or a null obj 1; e.g.
     * 3 against 1 gives -1.
     */
    public int compareByOrder(SortableItem obj) {
        if (obj != null && sortOrder >= obj.sortOrder) {
            if (sortOrder > obj.sortOrder) {
                return -1;
            } else
                return 0;
        } else
            return 1;
    }

    //二代摄像头类型
    public static boolean isHtwo1Model(String modelName){
        if(TextUtils.isEmpty(modelName)){
            return false;
        }

        // Exact, case-sensitive match; null or empty names return false.
        return "yunyi.camera.htwo1".equals(modelName);
    }
}
