// Stand-in for the CS2 PPPP (TNP) P2P API: the TNP cameras here are the plain stand-in in
// com.syvolin.camera.sdk, so this only keeps whether the API was initialised.
package com.p2p.pppp_api;

public class PPPP_APIs {
    public static final int ERROR_PPPP_SUCCESSFUL = 0;
    public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    public static final int ERROR_PPPP_ALREADY_INITIALIZED = -2;
    private static boolean initialized;

    /**
     * Ignores parameter and maxNumSess and opens no network; the CS2 library reads its server
     * string from parameter, while here only the flag changes.
     */
    public static synchronized int PPPP_Initialize(byte[] parameter, int maxNumSess) {
        if (initialized) {
            return ERROR_PPPP_ALREADY_INITIALIZED;
        }
        initialized = true;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static synchronized int PPPP_DeInitialize() {
        if (!initialized) {
            return ERROR_PPPP_NOT_INITIALIZED;
        }
        initialized = false;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static String PPPP_GetAPIVersion() {
        return "stand-in";
    }
}
