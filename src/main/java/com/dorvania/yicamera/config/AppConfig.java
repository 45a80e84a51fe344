/*
 * Holds app-wide settings as mutable static fields that any code reads directly. reset() returns
 * only the region flags to false and timeZoneOffset to 0. The feature and date-format fields are
 * not touched by it and keep whatever was last assigned.
 */
package com.dorvania.yicamera.config;

/**
 * App-wide feature and display flags. The region flags and the hour offset are set by
 * RegionHelper from the selected country, after reset(); the others keep the values below.
 */
public class AppConfig {
    // region flags, set by RegionHelper
    public static boolean usaEnabled;
    public static boolean isrEuSeaEnabled;
    public static boolean regionEnabled;
    public static boolean regionExtraEnabled;
    public static boolean nonChinaEnabled;
    public static boolean nonChinaExtraEnabled;
    /** Hour offset of the region: 8 for China and Taiwan, 9 for Korea, 0 for the others. */
    public static int timeZoneOffset;

    // features
    public static boolean cloudEnabled = true;
    public static boolean timeZoneEnabled = true;
    public static boolean checkCloudBeforeDelete = true;
    public static boolean shareStatEnabled = true;
    /** Device lists come from the platform API client rather than the plain base client. */
    public static boolean usePlatformApi = true;

    // date and time display: month before day and a 24-hour clock unless set
    public static boolean dayBeforeMonth;
    /**
     * Each date-order flag is a separate field with no link to the others; setting one does not
     * change the rest.
     */
    public static boolean dayFirst;
    public static boolean isDayFirstDate;
    public static boolean isDayFirstDateFormat;
    public static boolean isDayFirstFormat;
    public static boolean monthDayFirst;
    public static boolean is12HourFormat;

    /** Clears the region flags and the offset before RegionHelper applies a country. */
    public static void reset() {
        usaEnabled = false;
        isrEuSeaEnabled = false;
        regionEnabled = false;
        regionExtraEnabled = false;
        nonChinaEnabled = false;
        nonChinaExtraEnabled = false;
        timeZoneOffset = 0;
    }
}
