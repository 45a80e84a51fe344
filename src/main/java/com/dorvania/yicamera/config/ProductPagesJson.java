/*
 * Reads two cloud storage product page strings from fixed keys, each empty when its key is absent.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPagesJson extends BaseJson {

    public String productPage1;
    public String productPage2;

    public ProductPagesJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        productPage1 = json.optString("cloudstorage_product_page_1");
        productPage2 = json.optString("cloudstorage_product_page_2");
    }
}
