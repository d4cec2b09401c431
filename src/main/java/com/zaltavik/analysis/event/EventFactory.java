package com.zaltavik.analysis.event;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Builds events. A row's value is one whole record, "key|type|value|time\n", with the key and the
 * value URL-encoded, so the records of a batch can be told apart on the server.
 */
public class EventFactory {

    public static AnalysisEvent createEvent(String key, int type, int level, String encodedValue) {
        AnalysisEvent event = new AnalysisEvent();
        event.key = key;
        event.level = level;
        // encodedValue is taken as already encoded. For example, key "a b", type 1, value "x" and
        // time 1700000000000 give "a+b|1|x|1700000000000\n". A "|" in the key becomes %7C, so it
        // cannot split the record.
        event.value = encodeValue(key) + "|" + type + "|" + (encodedValue == null ? "" : encodedValue)
                + "|" + System.currentTimeMillis() + "\n";
        return event;
    }

    /**
     * @return the URL-encoded text, or null when it cannot be encoded
     */
    public static String encodeValue(String value) {
        // UTF-8 is always supported, so null comes from a null value. A null key then shows up as
        // the text "null" in the record.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the encoded JSON array of the maps, or "" when the list holds none
     */
    public static String encodeList(List<Map<String, String>> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Map<String, String> map : list) {
                if (map != null) {
                    array.put(new JSONObject(map));
                }
            }
        }
        // An empty list, or one holding only null maps, gives "" rather than an encoded "[]".
        if (array.length() == 0) {
            return "";
        }
        String encoded = encodeValue(array.toString());
        return encoded == null ? "" : encoded;
    }
}
