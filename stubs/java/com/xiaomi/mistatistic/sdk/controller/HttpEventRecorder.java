// Stand-in for Xiaomi MiStat statistics SDK: com.xiaomi.mistatistic.sdk.controller.HttpEventRecorder.
// Keeps the recorded events in memory; nothing is uploaded.
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.util.ArrayList;
import java.util.List;

public class HttpEventRecorder {
    private static final HttpEventRecorder instance = new HttpEventRecorder();
    private final List<HttpEvent> events = new ArrayList<>();

    public static HttpEventRecorder getInstance() {
        return instance;
    }

    public synchronized void addEvent(HttpEvent event) {
        events.add(event);
    }
}
