/*
 * Turns an "ads" array into a list of items, each carrying a position, id, type, two URLs and two
 * date strings, and looks items up by position. A failed parse still leaves an empty list, so
 * getAdByPosition works either way.
 */
package com.dorvania.yicamera.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsAlertJson extends BaseJson {
    public List<AdItem> ads;


    public AdsAlertJson(String json) {
        super(json);
    }

    public AdsAlertJson(JSONObject json) {
        super(json);
    }

    /**
     * Replaces any partly filled list with an empty one, so callers see no ads after a failure
     * rather than a prefix of them.
     */
    @Override
    protected void onParseError() {
        super.onParseError();
        ads = new ArrayList<>();
    }

    @Override
    protected void parseFields() throws JSONException {
        ads = new ArrayList<>();
        // A missing "ads" key gives null here, and the length call then throws; BaseJson catches
        // that and marks the object unparsed.
        JSONArray array = json.optJSONArray("ads");
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object also yields null and aborts the whole parse the
            // same way.
            JSONObject object = array.optJSONObject(i);
            int position = object.optInt("position", 0);
            int id = object.optInt("id",0);
            int type = object.optInt("type",0);
            String imgUrl = object.optString("imgUrl");
            String adsUrl = object.optString("adsUrl");
            String startDate = object.optString("startDate");
            String expireDate = object.optString("expireDate");
            AdItem item = new AdItem(position, id, type, adsUrl,imgUrl,startDate,expireDate);
            ads.add(item);
        }
    }

    /**
     * Returns the first item whose position matches, or null when none does or the list is empty.
     */
    public AdItem getAdByPosition(int pos) {
        if (ads == null || ads.size() == 0)
            return null;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getPosition() == pos)
                return ads.get(i);
        }
        return null;
    }

    /**
     * Only the position and image URL can be read from outside.
     */
    public class AdItem {
        private int position;
        private int id;
        private int type;
        private String adsUrl;
        private String imgUrl;
        private String startDate;
        private String expireDate;

        public AdItem(int position, int id,  int type, String adsUrl,String imgUrl,String startDate, String expireDate) {
            this.position = position;
            this.id = id;
            this.type = type;
            this.adsUrl = adsUrl;
            this.imgUrl = imgUrl;
            this.startDate = startDate;
            this.expireDate = expireDate;
        }

        public int getPosition() {
            return position;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }

}
