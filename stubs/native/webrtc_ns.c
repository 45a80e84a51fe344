/* Stand-in for libwebrtc_ns.so, which the app loads: no Java code calls its functions (or a
 * stand-in in stubs/java does their work), so it only needs to load. */
