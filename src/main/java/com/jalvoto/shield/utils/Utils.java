package com.jalvoto.shield.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Returns the "data" object as text, or "{}" when the response cannot be parsed or has no
     * "data" object.
     */
    public static String getJsonObjectStringFromResponseForSave(String response) {
        String listModulesResponse = null;
        try {
            JSONObject json = new JSONObject(response);
            listModulesResponse = json.getJSONObject("data").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            listModulesResponse = new JSONObject().toString();
        }
        return listModulesResponse;
    }
}
