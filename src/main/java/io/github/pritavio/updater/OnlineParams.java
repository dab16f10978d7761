/*
 * Holds one process-wide JSON object of remote parameters and reads string values from it.
 */
package io.github.pritavio.updater;

import org.json.JSONObject;

/**
 * 远程参数
 */
public class OnlineParams {
    private static JSONObject mParams;
    public static String get(String key, String defValue) {
        if (mParams != null) {
            // Until setParams is called, every lookup returns the caller's default.
            return mParams.optString(key, defValue);
        } else {
            return defValue;
        }
    }

    public static JSONObject getParams() {
        return mParams;
    }

    public static void setParams(JSONObject params) {
        mParams = params;
    }
}
