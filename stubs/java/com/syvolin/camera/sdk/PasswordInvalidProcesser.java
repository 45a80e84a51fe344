// Stand-in for the camera SDK's PasswordInvalidProcesser: the app-wide handler a camera calls when
// its password is refused, and the statistics events the SDK reports through it.
package com.syvolin.camera.sdk;

import java.util.HashMap;

public interface PasswordInvalidProcesser {
    void onPasswordInvalid(AntsCamera camera);

    void onUmengEvent(String eventID, HashMap<String, String> params);

    void onUmengTimeEvent(String eventID, int costTimes, HashMap<String, String> params);
}
