/*
 * Holds a default level, starting at LEVEL_NONE (0), on a scale up to LEVEL_HIGH (3), plus three
 * text fields.
 */
package com.dorvania.yicamera.bean.config;

public class LevelConfig {
    public static int LEVEL_HIGH = 3;
    public static int LEVEL_MEDIUM = 2;
    public static int LEVEL_LOW = 1;
    public static int LEVEL_NONE = 0;
    public int defaultLevel = LEVEL_NONE;
    public String firstText;
    public String secondText;
    public String thirdText;
}
