package com.lorlavan.tpvvinapplibrary.extras;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the merchant's extra parameters, a flat JSON object of texts.
 */
public final class ExtraParamsCodec {
    /** Text that is not a JSON object gives no values. */
    public static HashMap<String, String> parse(String text) {
        HashMap<String, String> values = new HashMap<>();
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return values;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.optString(key));
        }
        return values;
    }

    public static String encode(Map<String, String> values) {
        return new Gson().toJson(values);
    }

    public static JSONObject toJsonObject(Map<String, String> map) {
        return new JSONObject(map);
    }

    public static String serialize(Map<String, String> extraParams) {
        return extraParams == null ? null : new Gson().toJson(extraParams);
    }
}
