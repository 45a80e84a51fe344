/*
 * Stores and reloads configuration pieces as strings through PreferenceHelper under fixed keys.
 * JSON sections are saved through their toString, which writes the raw JSON. They are rebuilt by
 * passing the stored string back to the matching constructor. A value that does not parse
 * therefore comes back as a wrapper with parsed false, or for ConfigJson as one filled with
 * defaults.
 */
package com.dorvania.yicamera.config;

import com.dorvania.yicamera.util.PreferenceHelper;

public class ConfigStore {

    /**
     * Any stored text that does not parse yields a ConfigJson filled with defaults.
     */
    public static ConfigJson getConfig() {
        String configJson = PreferenceHelper.getInstance().getString("CONFIG_JSON");
        return new ConfigJson(configJson);
    }

    public static void saveConfig(ConfigJson configJson) {
        PreferenceHelper.getInstance().putString("CONFIG_JSON", configJson.toString());
    }

    /**
     * A stored value that fails to parse gives parsed false with null lists, and isSameAs then
     * returns false against it.
     */
    public static CloudStorageJson getCloudStorage() {
        String json = PreferenceHelper.getInstance().getString("CLOUD_STORAGE_JSON");
        return new CloudStorageJson(json);
    }

    public static void saveCloudStorage(CloudStorageJson json) {
        PreferenceHelper.getInstance().putString("CLOUD_STORAGE_JSON", json.toString());
    }

    /**
     * An unparseable stored value has no usable times, so isExpired reports false for it.
     */
    public static AdAnimationJson getAdAnimation() {
        String json = PreferenceHelper.getInstance().getString("AD_ANIMATION_JSON");
        return new AdAnimationJson(json);
    }

    public static void saveAdAnimation(AdAnimationJson json) {
        PreferenceHelper.getInstance().putString("AD_ANIMATION_JSON", json.toString());
    }
    /**
     * Holds the path of the downloaded animation image, kept apart from the JSON under
     * AD_ANIMATION_JSON.
     */
    public static String getAdAnimationPic(){
        return PreferenceHelper.getInstance().getString("AD_ANIMATION_PIC");
    }
    public static void  saveAdAnimationPic(String path){
        PreferenceHelper.getInstance().putString("AD_ANIMATION_PIC", path);
    }

    public static void saveAdsAlert(AdsAlertJson json) {
        PreferenceHelper.getInstance().putString("ADS_ALERT_JSON_KEY", json.toString());
    }

    public static void saveAdsAlertPic(String path) {
        PreferenceHelper.getInstance().putString("ADS_ALERT_PIC_KEY", path);
    }

    /**
     * Uses one key per image, made by appending the index; for example, index 3 uses
     * "CLOUD_STORAGE_PIC_KEY3".
     */
    public static void saveCloudStoragePic(int index, String path) {
        PreferenceHelper.getInstance().putString("CLOUD_STORAGE_PIC_KEY" + index, path);
    }

    public static String getCloudStoragePic(int index) {
        return PreferenceHelper.getInstance().getString("CLOUD_STORAGE_PIC_KEY" + index);
    }

    /**
     * Called from CloudStorageJson.parseFields after each successful image read, so every such
     * parse overwrites the previous price link.
     */
    public static void saveCloudStoragePrice(String price) {
        PreferenceHelper.getInstance().putString("CLOUD_STORAGE_INTERNATIONAL_PRICE_KEY", price);
    }

    public static String getCloudStoragePrice() {
        return PreferenceHelper.getInstance().getString("CLOUD_STORAGE_INTERNATIONAL_PRICE_KEY");
    }

    /**
     * P2pResolutionJson(String) logs the stored string on each load.
     */
    public static P2pResolutionJson getP2pResolution() {
        String json = PreferenceHelper.getInstance().getString("P2P_RESOLUTION_JSON");
        return new P2pResolutionJson(json);
    }

    public static void saveP2pResolution(P2pResolutionJson json) {
        PreferenceHelper.getInstance().putString("P2P_RESOLUTION_JSON", json.toString());
    }

    /**
     * Stored as an int, unlike the string entries around it.
     */
    public static void setLogSwitch(int logSwitch) {
        PreferenceHelper.getInstance().putInt("LOG_SWITCH", logSwitch);
    }

    public static int getLogSwitch() {
        return PreferenceHelper.getInstance().getInt("LOG_SWITCH");
    }

    /**
     * Keeps a plain path string, not JSON.
     */
    public static void saveFirmwareManualPath(String path) {
        PreferenceHelper.getInstance().putString("FIRMWARE_UPDATE_MANUAL_PATH_KEY", path);
    }

    public static String getFirmwareManualPath() {
        return PreferenceHelper.getInstance().getString("FIRMWARE_UPDATE_MANUAL_PATH_KEY");
    }

    public static void savePrivilegePages(PrivilegePagesJson json) {
        PreferenceHelper.getInstance().putString("KEY_PRIVILEGE_PAGE", json.toString());
    }

    public static void saveProductPages(ProductPagesJson json) {
        PreferenceHelper.getInstance().putString("KEY_PRODUCT_PAGES", json.toString());
    }
}
