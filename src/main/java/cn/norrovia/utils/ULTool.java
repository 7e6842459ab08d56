/*
 * JSON lookup helpers that fall back to a default for missing objects, missing keys and wrong
 * types, plus access to the bundled config that every config lookup goes through. The config is
 * parsed from a classpath resource on first use and cached in a static field for the rest of the
 * process. mergeJson builds its result as a new object.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Scanner;

public class ULTool {

    private static final String CONFIG_FILE = "norrovia_config.json";
    private static JsonObject config;

    /**
     * 字符串值，数字取其文本，否则（含obj为null）返回默认值
     */
    public static String GetJsonVal(JsonObject obj, String key, String defaultVal) {
        JsonValue value = obj == null ? null : obj.get(key);
        if (value != null && value.isString()) {
            return value.asString();
        }
        // A number returns its JSON text, so {"n":600} with key n gives "600". A boolean, object,
        // array or null value gives defaultVal.
        return value != null && value.isNumber() ? value.toString() : defaultVal;
    }

    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean defaultVal) {
        JsonValue value = obj == null ? null : obj.get(key);
        return value != null && value.isBoolean() ? value.asBoolean() : defaultVal;
    }

    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject defaultVal) {
        JsonValue value = obj == null ? null : obj.get(key);
        return value != null && value.isObject() ? value.asObject() : defaultVal;
    }

    /**
     * 在线参数与配置合并后的结果；本模块不拉取在线参数，即配置文件，只读一次
     */
    public static JsonObject getMergeJsonObjectByCopAndConfig() {
        if (config == null) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // file as one token. If the resource is missing, getResourceAsStream returns null and
            // the Scanner constructor throws. There is no locking around this one-time read.
            config = JsonObject.readFrom(new Scanner(ULTool.class.getClassLoader()
                    .getResourceAsStream(CONFIG_FILE), "UTF-8").useDelimiter("\\A").next());
        }
        return config;
    }

    public static String getCopOrConfigString(String key, String defaultVal) {
        return GetJsonVal(getMergeJsonObjectByCopAndConfig(), key, defaultVal);
    }

    /**
     * a加上b的成员；override时b的值覆盖a中同名的值；b可为null
     */
    public static JsonObject mergeJson(JsonObject a, JsonObject b, boolean override) {
        JsonObject merged = new JsonObject(a);
        if (b != null) {
            for (JsonObject.Member member : b) {
                // Without override, a key already in a keeps its value: merging a {x:1,y:1} with b
                // {y:2,z:2} gives {x:1,y:1,z:2}. With override, y becomes 2 at its existing
                // position, because set replaces an existing name in place.
                if (override || merged.get(member.getName()) == null) {
                    merged.set(member.getName(), member.getValue());
                }
            }
        }
        return merged;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String[] getStrArray(String... strs) {
        // Returns the varargs array that Java built for the call.
        return strs;
    }
}
