// Stand-in for the camera SDK's AntsCameraManage: keeps one camera object per uid for the life of
// the process, so the settings a camera keeps outlive the screens that use it.
package com.syvolin.camera.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AntsCameraManage {
    private static final Map<String, AntsCamera> cameras = new LinkedHashMap<>();
    private static int maxSessions = Integer.MAX_VALUE;

    public static synchronized AntsCamera getAntsCamera(P2PDevice device) {
        AntsCamera camera = cameras.get(device.uid);
        if (camera == null) {
            camera = device.type == P2PDevice.TYPE_TNP ? new AntsCameraTnp(device) : new AntsCamera(device);
            cameras.put(device.uid, camera);
        }
        return camera;
    }

    public static synchronized void openAllCamera() {
        for (AntsCamera camera : cameras.values()) {
            camera.connect();
        }
    }

    public static synchronized void closeAllCamera() {
        closeAllCameraExcludeUid(null);
    }

    public static synchronized void closeAllCameraExcludeUid(String uid) {
        for (AntsCamera camera : cameras.values()) {
            if (!camera.getUID().equals(uid)) {
                camera.disconnect();
            }
        }
    }

    /** Keeps the number of connected TNP sessions under the limit by closing the oldest ones. */
    public static synchronized void closeEarliestConnectTnpCamera(String uid) {
        List<AntsCamera> open = new ArrayList<>();
        for (AntsCamera camera : cameras.values()) {
            if (camera instanceof AntsCameraTnp && camera.isConnected() && !camera.getUID().equals(uid)) {
                open.add(camera);
            }
        }
        for (int i = 0; i < open.size() - (maxSessions - 1); i++) {
            open.get(i).disconnect();
        }
    }

    public static synchronized void setMaxSessions(int max) {
        maxSessions = max;
    }
}
