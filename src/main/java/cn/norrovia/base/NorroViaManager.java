/*
 * Holds the game Activity, the game's message receiver and the SDK modules as static state, and
 * forwards messages from modules to the game. init must run before JsonRpcCall or getGameActivity,
 * because both read fields that init sets. Modules get onInitModule in the order they are passed.
 */
package cn.norrovia.base;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

public class NorroViaManager {

    private static final String TAG = "NorroViaManager";
    private static Activity gameActivity;
    private static JsonRpcReceiver receiver;
    private static ULModuleBaseSdk[] modules;

    /**
     * 游戏引擎一侧：接收模块发给游戏的消息
     */
    public interface JsonRpcReceiver {
        void onJsonRpcCall(String cmd, JsonObject data);
    }

    /**
     * 游戏Activity启动框架：保存Activity、消息接收者和模块，并初始化每个模块
     */
    public static void init(Activity activity, JsonRpcReceiver jsonRpcReceiver, ULModuleBaseSdk... sdkModules) {
        gameActivity = activity;
        receiver = jsonRpcReceiver;
        modules = sdkModules;
        for (ULModuleBaseSdk module : modules) {
            module.onInitModule();
        }
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void JsonRpcCall(String cmd, JsonObject data) {
        ULLog.i(TAG, "JsonRpcCall: " + cmd + " " + data);
        // A null receiver, or a call made before init, throws NullPointerException here, after the
        // log line is written.
        receiver.onJsonRpcCall(cmd, data);
    }
}
