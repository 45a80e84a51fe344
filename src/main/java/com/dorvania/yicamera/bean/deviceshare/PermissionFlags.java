/*
 * Converts between an int bit mask and separate 0/1 flags for bits 3, 2 and 1, with bit 0 fixed at
 * 1.
 */
package com.dorvania.yicamera.bean.deviceshare;

public class PermissionFlags {
    public final int alwaysOne;
    public int bit3;
    public int bit2;
    public int bit1;

    public PermissionFlags() {
        this.alwaysOne = 1;
    }

    public static PermissionFlags fromBits(int bits) {
        PermissionFlags permissionFlags = new PermissionFlags();
        // For bits 10 (binary 1010), bit3 is 1, bit2 is 0 and bit1 is 1, and toBits turns that
        // back into 8+2+1 = 11. Bit 0 of the input is ignored here and always set on the way out.
        permissionFlags.bit3 = (bits >> 3) & 1;
        permissionFlags.bit2 = (bits >> 2) & 1;
        permissionFlags.bit1 = (bits >> 1) & 1;
        return permissionFlags;
    }

    // the lowest bit is always set
    public static int toBits(PermissionFlags permissionFlags) {
        return permissionFlags.bit3 << 3 | permissionFlags.bit2 << 2 | permissionFlags.bit1 << 1 | permissionFlags.alwaysOne << 0;
    }
}
