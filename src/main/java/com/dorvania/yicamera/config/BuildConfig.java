package com.dorvania.yicamera.config;

/**
 * Build-time switches of the app.
 */
public class BuildConfig {
    /** A new camera bound by QR code opens the bind-success page instead of just closing. */
    public static final boolean BIND_SUCCESS_PAGE_ENABLED = true;
}
