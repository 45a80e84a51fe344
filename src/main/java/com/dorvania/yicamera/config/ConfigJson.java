/*
 * Holds the whole remote configuration: a few integer and boolean switches read directly, plus one
 * wrapper object per sub-section, each built from the matching nested JSON object. Parsing does
 * not throw on bad or missing input; the defaults stay in place, and every wrapper is still built
 * even when its key is absent. toString returns the stored JSON, so the whole configuration can be
 * saved and read back.
 */
package com.dorvania.yicamera.config;

import org.json.JSONObject;

public class ConfigJson {

    public CloudStorageJson cloudStorage;
    public AdAnimationJson adAnimation;
    public P2pResolutionJson p2pResolution;
    public AdCardJson adCard;
    /**
     * The default of 1 is also the fallback used when the key is absent.
     */
    public int weixinFlag = 1;
    public UpgradeJson upgrade;
    public HelpVideoJson helpVideo;
    public int bindSwitch;
    public int disableNonMiNewAccount;
    public int disableNonMiBind;
    public GestureVideoJson gestureVideo;
    public PromActivitiesJson promActivities;
    public GiftPackJson giftPack;
    public ProductPagesJson productPages;
    public PrivilegePagesJson privilegePages;
    public boolean premiumUser; //尊享版用户

    /**
     * Starts as an empty object, so both constructors can fall back to it and still fill every
     * field with defaults.
     */
    private JSONObject json = new JSONObject();

    public ConfigJson(JSONObject json) {
        if (json != null) {
            this.json = json;
        }
        parseFields();
    }

    /**
     * When the string does not parse, json keeps its empty-object value, which was set before this
     * body runs.
     */
    public ConfigJson(String jsonStr) {
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {

        }
        parseFields();
    }

    private void parseFields() {
        bindSwitch = json.optInt("bindSwitch", 0);
        disableNonMiNewAccount = json.optInt("disableNonMiNewAccount", 0);
        disableNonMiBind = json.optInt("disableNonMiBind", 0);

        weixinFlag = json.optInt("weixinFlag", 1);

        // Each nested object is fetched with optJSONObject, so an absent key passes null and most
        // wrappers then end with parsed false. P2pResolutionJson instead accepts null.
        upgrade = new UpgradeJson(json.optJSONObject("androidUpgrate"));

        helpVideo = new HelpVideoJson(json.optJSONObject("help_video"));

        adCard = new AdCardJson(json.optJSONObject("ad_card"));

        adAnimation = new AdAnimationJson(json.optJSONObject("ad_animation"));

        cloudStorage = new CloudStorageJson(json.optJSONObject("cloud_storage"));

        gestureVideo = new GestureVideoJson(json.optJSONObject("gesture_video"));

        p2pResolution = new P2pResolutionJson(json.optJSONObject("p2p_resolution"));

        promActivities = new PromActivitiesJson(json.optJSONObject("prom_activities"));

        giftPack = new GiftPackJson(json.optJSONObject("giftpack"));

        productPages = new ProductPagesJson(json.optJSONObject("h5productpages"));

        privilegePages = new PrivilegePagesJson(json.optJSONObject("csprivilegepages"));

        premiumUser = json.optBoolean("premium_user", false);
    }

    @Override
    public String toString() {
        // Includes keys this class does not read, so saving and reloading keeps them.
        return json.toString();
    }

}
