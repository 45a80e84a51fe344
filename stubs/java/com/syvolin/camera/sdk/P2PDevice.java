// Stand-in for the camera SDK's P2PDevice: how to reach one camera (TUTK uid or TNP did).
package com.syvolin.camera.sdk;

public class P2PDevice {
    /** Connection types: TUTK and TNP (CS2 PPPP). */
    public static final int TYPE_TUTK = 1;
    public static final int TYPE_TNP = 2;

    public String uid;
    public String p2pid;
    public String account;
    public String password;
    public int type;
    public String tnpServerString;
    public String tnpLicenseKey;
    public String model;
    public boolean visible;
    public boolean shared;
    public String p2pMode;
    public int relayRatio;
    public String netType;

    public P2PDevice(String uid, String p2pid, String account, String password, int type, String tnpServerString,
                     String tnpLicenseKey, String model, boolean visible, boolean shared) {
        this.uid = uid;
        this.p2pid = p2pid;
        this.account = account;
        this.password = password;
        this.type = type;
        this.tnpServerString = tnpServerString;
        this.tnpLicenseKey = tnpLicenseKey;
        this.model = model;
        this.visible = visible;
        this.shared = shared;
    }

    /**
     * TNP ids read PREFIX-NUMBER-CHECK (e.g. "ABCD-123456-EFGHI"); anything else is a TUTK uid.
     */
    public static int getDeviceType(String id) {
        return id != null && id.matches("[A-Za-z]+-\\d+-[A-Za-z]+") ? TYPE_TNP : TYPE_TUTK;
    }

    public String getTypeDes() {
        return type == TYPE_TNP ? "TNP" : "TUTK";
    }
}
