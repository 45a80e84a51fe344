/*
 * Reads an "images" array into two parallel lists, indexes and urls, in array order, and as a side
 * effect stores the "price_link" value through ConfigStore. isSameAs and needsRefresh compare two
 * parses by their url lists to tell whether locally kept images must be fetched again.
 */
package com.dorvania.yicamera.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorageJson extends BaseJson {

    public List<Integer> indexes;
    public List<String> urls;

    public CloudStorageJson(String json) {
        super(json);
    }

    public CloudStorageJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        // If "images" is missing, the loop throws after both lists were created, so they stay
        // empty, parsed ends false and the price link is not saved.
        JSONArray array = json.optJSONArray("images");
        indexes = new ArrayList<>();
        urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            int index = object.optInt("index");
            String url = object.optString("url");
            urls.add(url);
            indexes.add(index);
        }
        // Runs only after every image entry was read. A missing key saves an empty string.
        ConfigStore.saveCloudStoragePrice(json.optString("price_link"));
    }

    /**
     * Compares urls position by position and ignores indexes. Any unparsed side, null list or
     * length difference gives false.
     */
    public boolean isSameAs(CloudStorageJson cloudStorageJson) {
        if (cloudStorageJson == null || urls == null || !parsed || !cloudStorageJson.parsed || urls.size() != cloudStorageJson.urls.size()) {
            return false;
        }
        for (int i = 0; i < urls.size(); i++) {
            if (!urls.get(i).equals(cloudStorageJson.urls.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when json1 parsed and json2 is unparsed or holds different urls, or when folderPath
     * does not exist.
     */
    public static boolean needsRefresh(CloudStorageJson json1, CloudStorageJson json2, String folderPath) {
        boolean urlsChanged = json1.parsed && (!json2.parsed || json2.parsed && !json2.isSameAs(json1));
        boolean localFilesDeleted = !new File(folderPath).exists();
        return urlsChanged || localFilesDeleted;
    }

}
