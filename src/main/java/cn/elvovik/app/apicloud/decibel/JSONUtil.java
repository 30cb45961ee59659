/*
 * A static helper that lets callers add values to a JSONObject without handling the checked
 * JSONException themselves.
 */
package cn.elvovik.app.apicloud.decibel;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * 放入一个值；JSONException（例如静音时 -Infinity 的分贝值）只打印，该键不放入。
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
