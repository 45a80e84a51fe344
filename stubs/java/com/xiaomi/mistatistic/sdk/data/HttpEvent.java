// Stand-in for Xiaomi MiStat statistics SDK: com.xiaomi.mistatistic.sdk.data.HttpEvent (one
// recorded HTTP request: failed with an exception, or timed, with size and response code).
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
    private final String url;
    private final String exceptionName;
    private final long timeCost;
    private final int flow;
    private final int responseCode;

    public HttpEvent(String url, String exceptionName) {
        this(url, -1L, 0, -1, exceptionName);
    }

    public HttpEvent(String url, long timeCost) {
        this(url, timeCost, 0, -1, null);
    }

    public HttpEvent(String url, long timeCost, int flow, int responseCode) {
        this(url, timeCost, flow, responseCode, null);
    }

    private HttpEvent(String url, long timeCost, int flow, int responseCode, String exceptionName) {
        this.url = url;
        this.timeCost = timeCost;
        this.flow = flow;
        this.responseCode = responseCode;
        this.exceptionName = exceptionName;
    }

    @Override
    public String toString() {
        return "HttpEvent{url=" + url + ", timeCost=" + timeCost + ", flow=" + flow
                + ", responseCode=" + responseCode + ", exception=" + exceptionName + "}";
    }
}
