/*
 * Splits the raw payment result on semicolons and keeps only the resultStatus value, with one pair
 * of surrounding braces removed. Null input leaves the status null.
 */
package com.dorvania.yicamera.util;

/**
 * Reads a payment SDK result of the form "resultStatus={9000};memo={...};result={...}".
 */
public class PayResultParser {
    private String resultStatus;

    public PayResultParser(String raw) {
        if (raw == null) {
            return;
        }
        for (String part : raw.split(";")) {
            if (part.trim().startsWith("resultStatus=")) {
                String value = part.substring(part.indexOf('=') + 1).trim();
                if (value.startsWith("{") && value.endsWith("}")) {
                    value = value.substring(1, value.length() - 1);
                }
                // When there is more than one resultStatus part, the last one wins;
                // "resultStatus={9000}" yields "9000".
                resultStatus = value;
            }
        }
    }

    /** The status code, e.g. "9000" paid, "8000" being processed, "6001" cancelled; null if absent. */
    public String getResultStatus() {
        return resultStatus;
    }
}
