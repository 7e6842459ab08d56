/*
 * Base class for channel SDK modules. Subclasses implement the on* hooks, and the concrete
 * payResult and exitGameResult methods first call the matching hook, then either report to the
 * game through NorroViaManager or end its Activity. Pay info is looked up by key in the merged
 * config that ULTool reads. NorroViaManager.init must have run before either result method, since
 * both reach its static state.
 */
package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public abstract class ULModuleBaseSdk {

    public static final int PAY_PRIORITY_CHANNEL = 1;
    public static final int EXIT_PRIORITY_CHANNEL = 1;

    public enum payState {paySuccess, payFailed, payCancel}

    public enum exitState {exitConfirm}

    public enum sortLoopLevel {levelThird}

    public static class ULPriority {
        private int payPriority;
        private int exitPriority;

        public void setPayPriority(int priority) {
            payPriority = priority;
        }

        public void setExitPriority(int priority) {
            exitPriority = priority;
        }
    }

    /**
     * Each module instance gets its own priority holder, which subclasses fill through
     * setPayPriority and setExitPriority.
     */
    protected final ULPriority ulPriority = new ULPriority();

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract void onOpenPay(JsonValue parms);

    public abstract void onOpenMoreGame(JsonValue parms);

    public abstract void onExitGame(JsonValue parms);

    public abstract void onPayResult(payState state);

    public abstract void onExitGameResult(exitState state);

    public abstract String onJsonRpcCall(String sParamJson);

    public abstract String onJsonAPI(String sParamJson);

    public abstract sortLoopLevel getSortLevel();

    public abstract JsonObject onResultChannelInfo(JsonObject channelInfo);

    public abstract String getChannelPayInfoObjKey();

    /**
     * 支付结果：通知模块，除非isStopDispatch，发给游戏 /c/payResult（code 1成功，0失败，2取消）
     */
    public void payResult(payState state, JsonObject parms, boolean isStopDispatch) {
        onPayResult(state);
        // The module hook has already run at this point, so isStopDispatch only keeps the message
        // from reaching the game.
        if (isStopDispatch) {
            return;
        }
        JsonObject result = new JsonObject();
        // A null parms, or a value that is neither a string nor a number, gives an empty string
        // for userData and payId.
        result.add("userData", ULTool.GetJsonVal(parms, "userData", ""));
        result.add("payId", ULTool.GetJsonVal(parms, "payId", ""));
        // paySuccess maps to 1, payFailed to 0 and payCancel to 2, and msg holds the enum name. A
        // cancel therefore sends {"userData":..,"payId":..,"code":2,"msg":"payCancel"}.
        result.add("code", state == payState.paySuccess ? 1 : state == payState.payFailed ? 0 : 2);
        result.add("msg", state.name());
        NorroViaManager.JsonRpcCall("/c/payResult", result);
    }

    public void exitGameResult(exitState state, JsonValue parms) {
        onExitGameResult(state);
        // onExitGameResult runs first, so the hook still sees a live Activity.
        if (state == exitState.exitConfirm) {
            NorroViaManager.getGameActivity().finish();
        }
    }

    public JsonObject getPayInfoObj(String key) {
        // Returns null when the key is absent or its value is not an object. The first call in the
        // process parses the config resource.
        return ULTool.GetJsonValObject(ULTool.getMergeJsonObjectByCopAndConfig(), key, null);
    }
}
