/*
 * A saved preset position with its image path and a delete mark, sortable by preset number.
 */
package com.dorvania.yicamera.bean;

public class PresetItem implements Comparable {
    public int preset;
    public String filePath;
    public boolean isDelete;

    @Override
    public int compareTo(Object another) {
        PresetItem obj = (PresetItem) another;
        return compareByPreset(obj);
    }

    /**
     * Ascending by preset: -1 if this preset is smaller, 0 if equal, 1 if larger or if obj is
     * null; e.g. 2 against 5 gives -1.
     */
    public int compareByPreset(PresetItem obj) {
        int result = 1;
        if (obj != null) {
            if (obj.preset > this.preset) {
                result = -1;
            } else if (obj.preset >= this.preset) {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "preset:" + preset + ", isDelete:" + isDelete + ", filePath:" + filePath;
    }
}
