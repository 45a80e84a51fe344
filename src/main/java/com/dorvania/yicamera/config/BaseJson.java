/*
 * Base for the small JSON wrappers. A constructor stores or parses the JSON, calls the subclass's
 * parseFields, and records in parsed whether that finished without an exception, calling
 * onParseError when it did not. It also offers a date parser that accepts two layouts.
 */
package com.dorvania.yicamera.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJson {
    public boolean parsed;
    public JSONObject json;

    /**
     * Any exception, including one from a null or malformed string, ends in parsed false.
     * parseFields runs before subclass field initializers, so fields it sets must not carry
     * initializers, or these would overwrite the parsed values.
     */
    public BaseJson(String jsonStr) {
        try {
            json = new JSONObject(jsonStr);
            parseFields();
            parsed = true;
        } catch (Exception e) {
            parsed = false;
            onParseError();
        }
    }

    /**
     * A null object is kept as is; whether parsing then fails depends on the subclass's
     * parseFields.
     */
    public BaseJson(JSONObject json) {
        try {
            this.json = json;
            parseFields();
            parsed = true;
        } catch (Exception e) {
            parsed = false;
            onParseError();
        }
    }

    protected void onParseError(){}

    protected abstract void parseFields() throws JSONException;

    @Override
    public String toString() {
        // Returns the raw JSON, not the parsed fields, or an empty string when no object exists.
        return json == null ? "" : json.toString();
    }

    /**
     * Tries "yyyy/MM/dd HH:mm:ss" and then "yyyy-MM-dd HH:mm:ss" in the given zone, and returns
     * null when both fail, as they do for null or empty input.
     */
    public Date parseDate(String strDate, TimeZone timeZone) {
        String dataFormat = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
        sdf.setTimeZone(timeZone);

        Date date = null;
        try {
            date = sdf.parse(strDate);
        } catch (Exception e) {
            dataFormat = "yyyy-MM-dd HH:mm:ss";
            sdf = new SimpleDateFormat(dataFormat);
            sdf.setTimeZone(timeZone);
            try {
                date = sdf.parse(strDate);
            } catch (Exception e0) {
            }
        }
        return date;
    }

}
