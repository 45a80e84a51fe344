/*
 * Parses a semicolon-separated string into a device id and a list of records, each holding a key
 * and a start and end time.
 */
package com.dorvania.yicamera.bean;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ParsedRecord {
    public String key;
    public int startTime;
    public int endTime;

    public static Pair<String, List<ParsedRecord>> parseRecords(String fileName) {
        String deviceId = "";
        List<ParsedRecord> recordList = new ArrayList<ParsedRecord>();
        try {
            String[] items = fileName.split(";");
            if (items.length > 0) {
                deviceId = items[0];
            }
            for (int i = 1; i < items.length; i++) {
                ParsedRecord rec = new ParsedRecord();
                String[] recItem = items[i].split("_");
                String recId = recItem[0];
                String[] recIdItems = recId.split("\\.");
                // mask the first two parts of a dotted address
                if (recIdItems != null && recIdItems.length == 4) {
                    recId = "*.*." + recIdItems[2] + "." + recIdItems[3];
                }
                rec.key = recId;
                // A part with fewer than three underscore fields, or with a non-numeric time,
                // throws here and ends parsing at that part.
                rec.startTime = Integer.valueOf(recItem[1]);
                rec.endTime = Integer.valueOf(recItem[2]);
                recordList.add(rec);
            }
        } catch (Exception e) {

        }
        return new Pair<>(deviceId, recordList);
    }
}
