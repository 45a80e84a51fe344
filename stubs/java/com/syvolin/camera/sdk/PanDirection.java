// Stand-in for the camera SDK's PanDirection: pan-tilt directions and their command codes.
package com.syvolin.camera.sdk;

public enum PanDirection {
    PTZ_DIRECTION_UP(1), PTZ_DIRECTION_DOWN(2), PTZ_DIRECTION_LEFT(3), PTZ_DIRECTION_RIGHT(4);

    private final int directionCode;

    PanDirection(int directionCode) {
        this.directionCode = directionCode;
    }

    public int getDirectionCode() {
        return directionCode;
    }
}
