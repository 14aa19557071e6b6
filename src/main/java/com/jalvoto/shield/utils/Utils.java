/*
 * Extracts the "data" object of a server JSON response as text for saving, and returns an empty
 * object when the response fails to parse or has no such object.
 */
package com.jalvoto.shield.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static String getJsonObjectStringFromResponseForSave(String response) {
        String data = null;
        try {
            JSONObject json = new JSONObject(response);
            data = json.getJSONObject("data").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            data = new JSONObject().toString();
        }
        return data;
    }
}
