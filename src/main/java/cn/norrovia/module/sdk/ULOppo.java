/*
 * Connects the game to the game-center SDK for login, payment and exit, and relays the results
 * into the framework's event and JSON-RPC layers. onInitModule registers the event listeners,
 * initialises the SDK with a secret read from config, and starts login. A successful login fans
 * out into a verified-info query, a user report, and a token/ssoid request that then feeds
 * getUserInfo. Pay events reach onOpenPay, which runs on the main thread and uses the static
 * isPaying flag to allow one payment at a time. A pending-order cache lets checkPayResult report
 * orders again once the server confirms them.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.schedule.Job;
import cn.norrovia.utils.timer.schedule.ScheduledManager;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;
import cn.norrovia.utils.timer.trigger.Trigger;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Registers as a channel module whose pay and exit handling take priority. The module state used
 * across callbacks is the static isPaying and mParms, plus the per-instance user.
 */
public class ULOppo extends ULModuleBaseSdk {

    /**
     * Static, so it is shared by every instance. It is true from the moment a pay request passes
     * the guard until the SDK calls back or the product lookup fails.
     */
    private static boolean isPaying = false;
    private static final String TAG = "ULOppo";
    /**
     * Shared-info store for pending orders. Each key is an order number and each value is the
     * pay-parameter JSON that checkPayResult reads.
     */
    private static final String PAY_SHARED_NAME = "payCacheInfo";
    /**
     * Written at the start of every main-thread pay run, including runs that are rejected. The pay
     * callbacks read it when they report a result.
     */
    private static JsonObject mParms;


    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // 设置通道支付顺序优先级
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        // 设置通道关闭后调用
        ulPriority.setExitPriority(EXIT_PRIORITY_CHANNEL);
        // Listeners are added before SDK init and login, so pay events can be routed as soon as
        // the module is initialised.
        addListener();
        // The secret comes from the merged cop/config JSON, with a fallback when the key is
        // absent.
        String appSecretKey = ULTool.GetJsonVal(ULTool.getMergeJsonObjectByCopAndConfig(),
                "s_sdk_pay_oppo_app_secret", "000000");
        //OPPO SDK初始化
        GameCenterSDK.init(appSecretKey, NorroViaManager.getGameActivity());
        // 用户登陆
        login(NorroViaManager.getGameActivity());
    }

    /**
     * Empty until getUserTokenAndSsoid succeeds. getUserInfo sends whatever token and ssoid it
     * holds at that moment.
     */
    private User user = new User();

    /**
     * oppo用户登陆
     * @param context
     */
    private void login(Context context) {
        // On both success and failure the game activity is told it has focus again, so the outcome
        // of the login UI never leaves that call out.
        GameCenterSDK.getInstance().doLogin(context, new ApiCallback() {
            public void onSuccess(String msg) {
                ULLog.i(TAG, "login----onSuccess:" + msg);
                // These three requests are issued one after another without waiting for each
                // other. Only the token/ssoid request chains into a further call (getUserInfo).
                getVerifiedInfo();
                onPostGameUserInfo();
                getUserTokenAndSsoid();
                NorroViaManager.getGameActivity().onWindowFocusChanged(true);
            }

            public void onFailure(String msg, int code) {
                ULLog.i(TAG, "login----onFailure: msg = " + msg + "; code = " + code);
                NorroViaManager.getGameActivity().onWindowFocusChanged(true);
            }
        });
    }

    /**
     * 获取最新的versionCode
     */
    private void getNewestVersionCode() {
        // The result is only logged. A failure is formatted as "code=<n>;msg=<text>".
        GameCenterSDK.getInstance().getNewestVersionCode(new ApiCallback() {
            public void onSuccess(String msg) {
                ULLog.i(TAG, "getNewestVersionCode:onSuccess:" + msg);
            }

            public void onFailure(String msg, int resultCode) {
                String callbackMsg = String.format("code=%d;msg=%s", resultCode, msg);
                ULLog.e(TAG, "onFailure:errMsg:" + callbackMsg);
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Relies on user already holding the token and ssoid. That is why it is called only from
        // the success path of getUserTokenAndSsoid.
        GameCenterSDK.getInstance().doGetUserInfo(new ReqUserInfoParam(user.getToken(), user.getSsoid()), new ApiCallback() {

            @Override
            public void onSuccess(String msg) {
                ULLog.i(TAG, "getUserInfo----onSuccess: " + msg);
            }

            @Override
            public void onFailure(String msg, int code) {
                ULLog.i(TAG, "getUserInfo----onFailure: msg = " + msg + "; code = " + code);
            }
        });
    }

    /**
     * 判断游戏是否第一次安装
     */
    private boolean checkIsFirstInstalled() {
        // Returns true only the first time it runs for this preference store, because it
        // immediately writes false. apply() updates the in-memory value at once, so a second call
        // in the same process already returns false.
        SharedPreferences installedSp = NorroViaManager.getGameActivity().getSharedPreferences("installed_sp", Context.MODE_PRIVATE);
        boolean isFirstInstalled = installedSp.getBoolean("isFirstInstalled", true);
        if (isFirstInstalled) {
            ULLog.i(TAG, "应用第一次安装");
            SharedPreferences.Editor editor = installedSp.edit();
            editor.putBoolean("isFirstInstalled", false);
            editor.apply();// 提交修改
        } else {
            ULLog.i(TAG, "应用非第一次安装");
        }
        return isFirstInstalled;
    }

    /**
     * 检测是否已实名
     */
    private boolean checkIsVerified() {
        // Returns false if changeVerifiedStatus has never written the flag.
        SharedPreferences verifiedSp = NorroViaManager.getGameActivity().getSharedPreferences("verified_sp", Context.MODE_PRIVATE);
        return verifiedSp.getBoolean("isVerified", false);
    }

    private void changeVerifiedStatus(boolean status) {
        SharedPreferences verifiedSp = NorroViaManager.getGameActivity().getSharedPreferences("verified_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = verifiedSp.edit();
        editor.putBoolean("isVerified", status);
        editor.apply();// 提交修改
    }

    /**
     * Plain holder for the login credentials that the token/ssoid callback fills and getUserInfo
     * reads.
     */
    class User {
        private String token;
        private String ssoid;

        public User() {

        }

        public User(String token, String ssoid) {
            this.token = token;
            this.ssoid = ssoid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getSsoid() {
            return ssoid;
        }

        public void setSsoid(String ssoid) {
            this.ssoid = ssoid;
        }
    }

    /**
     * 获取用户的token和ssoid
     */
    private void getUserTokenAndSsoid() {
        GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
            public void onSuccess(String msg) {
                ULLog.i(TAG, "getUserTokenAndSsoid----onSuccess:" + msg);
                // msg must be a JSON object. readFrom throws on other text, and a missing token or
                // ssoid becomes an empty string.
                JsonObject tokenAndSsoid = JsonObject.readFrom(msg);
                String token = ULTool.GetJsonVal(tokenAndSsoid, "token", "");
                String ssoid = ULTool.GetJsonVal(tokenAndSsoid, "ssoid", "");
                user.setToken(token);
                user.setSsoid(ssoid);
                // Called only after both fields are set, so the user-info request carries the
                // freshly received credentials.
                getUserInfo();
            }

            public void onFailure(String msg, int resultCode) {
                ULLog.i(TAG, "getUserTokenAndSsoid----onFailure: msg = " + msg + "; code = " + resultCode);
            }
        });
    }

    /**
     * 上报登录游戏的用户信息
     */
    private void onPostGameUserInfo() {
        // Reports fixed values ("default" strings, 0 and null) rather than real player data. The
        // result is only logged.
        GameCenterSDK.getInstance().doReportUserGameInfoData(new ReportUserGameInfoParam("default",
                "default",
                0,
                "default",
                "default",
                "default",
                null), new ApiCallback() {
            public void onSuccess(String msg) {
                ULLog.i(TAG, "onPostGameUserInfo----onSuccess");
            }

            public void onFailure(String msg, int resultCode) {
                ULLog.i(TAG, "onPostGameUserInfo----onFailure: msg = " + msg + "; code = " + resultCode);
            }
        });
    }

    /**
     * 获取实名信息
     */
    private void getVerifiedInfo() {
        GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
            public void onSuccess(String msg) {
                try {
                    // The success message is expected to be the player's age as an integer.
                    // Non-numeric text is caught and printed, and the age is only logged.
                    int age = Integer.parseInt(msg);
                    ULLog.i(TAG, "getVerifiedInfo----age:" + age);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(String msg, int resultCode) {
                ULLog.i(TAG, "getVerifiedInfo----onFailure: msg = " + msg + "; code = " + resultCode);
            }
        });
    }

    /**
     * Both pay events call stopImmediatePropagation, so listeners registered after this one never
     * see them. The two remaining listeners have empty bodies.
     */
    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventOpenOppoPay", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventHasThirdExit", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventSetVersion", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                    }
                });
    }

    @Override
    public void onDisposeModule() {
        ULLog.e(TAG, "onDisposeModule");
    }

    @Override
    public void onOpenPay(final JsonValue parms) {
        ULLog.i("thrChannel", "pay!!");
        // The work is posted to the main looper because it shows Toasts and opens the SDK pay UI.
        // onOpenPay therefore returns before any result exists.
        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                mParms = parms.asObject();
                boolean isStopDispatch = ULTool.GetJsonValBoolean(mParms, "isStopDispatch", false);
                // A second request while one is in flight is reported as a cancel, not a failure,
                // and the in-flight payment is left alone.
                if (isPaying) {
                    Toast.makeText(NorroViaManager.getGameActivity(), "已有支付请求进行中", Toast.LENGTH_SHORT).show();
                    payResult(payState.payCancel, mParms, isStopDispatch);
                } else {
                    // The flag is set before the product lookup. Every path below, including the
                    // missing-config return, clears it again.
                    isPaying = true;
                    String payId = ULTool.GetJsonVal(mParms, "payId", "");
                    JsonObject payInfoObjCop = getPayInfoObj(getChannelPayInfoObjKey());
                    // The product config is looked up by payId inside the channel pay-info object
                    // stored under getChannelPayInfoObjKey().
                    JsonObject curPayInfoObj = ULTool.GetJsonValObject(payInfoObjCop, payId, null);
                    if (curPayInfoObj == null) {
                        isPaying = false;
                        payResult(payState.payFailed, mParms, isStopDispatch);
                        ULTool.showToast(NorroViaManager.getGameActivity(), "商品配置不存在");
                        return;
                    }
                    // 计费代码
                    String price = ULTool.GetJsonVal(curPayInfoObj, "price", "0");
                    String proInfo = ULTool.GetJsonVal(curPayInfoObj, "proName", "");
                    // The long and the int are added before the string concatenation. For example,
                    // 1700000000000 + 345 gives "1700000000345", not the two numbers joined.
                    String orderNo = System.currentTimeMillis() + new Random().nextInt(1000) + "";
                    ULLog.i(TAG, "orderId:" + orderNo);
                    PayInfo payInfo = new PayInfo(orderNo, "extinfo", Integer.parseInt(price));
                    payInfo.setProductDesc(proInfo);
                    payInfo.setProductName(proInfo);
                    payInfo.setShowCpSmsChannel(true);
                    payInfo.setUseCachedChannel(true);
                    GameCenterSDK.getInstance().doSinglePay(NorroViaManager.getGameActivity(), payInfo, new SinglePayCallback() {
                        public void onSuccess(String msg) {
                            ULLog.i(TAG, "doSinglePay:onSuccess:" + msg);
                            isPaying = false;
                            payResult(payState.paySuccess, mParms, isStopDispatch);
                            Toast.makeText(NorroViaManager.getGameActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                        }

                        // The cancel code is reported as payCancel. Any other code is reported as
                        // payFailed and also broadcasts the SDK message as
                        // eventOpenOppoPayCallBack.
                        public void onFailure(String msg, int resultCode) {
                            String callbackMsg = String.format("doSinglePay:onFailure:code=%d;msg=%s", resultCode, msg);
                            ULLog.i(TAG, callbackMsg);
                            isPaying = false;
                            if (1004 != resultCode) {// 1004 视为取消支付
                                payResult(payState.payFailed, mParms, isStopDispatch);
                                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenOppoPayCallBack", msg);
                            } else {
                                payResult(payState.payCancel, mParms, isStopDispatch);
                            }
                        }

                        @Override
                        public void onCallCarrierPay(PayInfo payInfo, boolean b) {
                            // Only the flag is cleared here. No payResult is sent on this path.
                            isPaying = false;
                        }
                    });
                }
            }
        };
        mainThread.post(myRunnable);
    }

    /**
     * 对缓存中的订单，在服务器查询支付结果
     */
    private void checkPayResult() {
        ULLog.i(TAG, "查询订单");
        Map<String, String> allPayCacheInfo = getAllPayCacheInfo(NorroViaManager.getGameActivity());
        Set<Map.Entry<String, String>> entries = allPayCacheInfo.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String cpOrderNumber = entry.getKey();
            String payParamStr = entry.getValue();
            ULLog.i(TAG, "cpOrderNumber:" + cpOrderNumber);
            ULLog.i(TAG, "payParamStr:" + payParamStr);
            if (payParamStr == null || payParamStr.equals("")) {
                ULLog.i(TAG, cpOrderNumber + "订单已消失，清除");
                removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                continue;
            }
            GameCenterSDK.getInstance().checkPayResult(cpOrderNumber, new ApiCallback() {
                public void onSuccess(String msg) {
                    ULLog.i(TAG, "checkPayResult:onSuccess:" + msg);
                    // The cached value must be JSON carrying payId and the pass-through userData.
                    JsonObject payParamObj = JsonObject.readFrom(payParamStr);
                    String payId = ULTool.GetJsonVal(payParamObj, "payId", "");
                    // 透传参数
                    String userData = ULTool.GetJsonVal(payParamObj, "userData", "");
                    JsonObject payInfoObjCop = getPayInfoObj(getChannelPayInfoObjKey());
                    JsonObject curPayInfoObj = ULTool.GetJsonValObject(payInfoObjCop, payId, null);
                    String priceCop = ULTool.GetJsonVal(curPayInfoObj, "price", "0");
                    // Converts hundredths to units: price "600" gives 6.0, and the default "0"
                    // gives 0.0.
                    float amount = Float.parseFloat(priceCop) / 100;
                    JsonObject finObj = new JsonObject();
                    finObj.add("userData", userData);
                    finObj.add("payId", payId);
                    // Code 1 marks success, the same value the leisure-jump result uses.
                    finObj.add("code", 1);
                    finObj.add("msg", "补发成功");
                    ULLog.i(TAG, "补发成功");
                    NorroViaManager.JsonRpcCall("/c/prePayResult", finObj);
                    // The account-task event carries the string array "2", the module tag, an
                    // empty string, the amount, and "success".
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                            ULTool.getStrArray(String.valueOf(2), TAG, "", String.valueOf(amount), "success"));
                    // The entry is removed only after success, so a failed check keeps it queued.
                    removePayCacheInfo(NorroViaManager.getGameActivity(), cpOrderNumber);
                }

                public void onFailure(String msg, int resultCode) {
                    String callbackMsg = String.format("checkPayResult:onFailure:code=%d;msg=%s", resultCode, msg);
                    ULLog.i(TAG, callbackMsg);
                }
            });
        }
    }

    @Override
    public void onOpenMoreGame(JsonValue parms) {
    }

    @Override
    public void onExitGame(final JsonValue parms) {
        // Posted to the main looper so the SDK exit dialog opens on the UI thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                GameCenterSDK.getInstance().onExit(NorroViaManager.getGameActivity(), new GameExitCallback() {
                    public void exitGame() {
                        // OPPO GameCenterSDK 的退出，游戏的结束点
                        NorroViaManager.JsonRpcCall("/c/pauseSound", new JsonObject());
                        // Sound is paused first. The exit result is then reported by delayExit
                        // through the scheduler, not from within this callback.
                        delayExit(parms);
                    }
                });
            }
        };
        mainThread.post(myRunnable);
    }

    // 在close之后延时一段之后才执行exitGameResult
    private void delayExit(final JsonValue parms) {
        // Any pending job with the same name is cancelled first, so repeated exits leave exactly
        // one scheduled job. The job also cancels itself by name after it runs.
        ScheduledManager.getInstance().cancel("delayExit1");
        String strAppName = "delayExit1";
        // Fires about 100 ms after scheduling and then reports exitConfirm.
        SimpleTrigger trigger = new SimpleTrigger(strAppName, new Date(System.currentTimeMillis() + 100), new Job() {
            @Override
            public void execute(Trigger trigger) {
                exitGameResult(exitState.exitConfirm, parms);
                ScheduledManager.getInstance().cancel(trigger.getName());
            }
        });
        ScheduledManager.getInstance().schedule(trigger);
    }

    @Override
    public void onPayResult(payState state) {
    }

    @Override
    public void onExitGameResult(exitState state) {

    }

    @Override
    public String onJsonRpcCall(String sParamJson) {
        return null;
    }

    @Override
    public String onJsonAPI(String sParamJson) {
        // The JSON must contain a string "cmd". Unknown commands are ignored, and the method
        // always returns null; results go back through JsonRpcCall.
        JsonObject obj = JsonObject.readFrom(sParamJson);
        String cmd = obj.get("cmd").asString();
        String ret = null;
        switch (cmd) {
            case "/c/jumpLeisureSubject":
                GameCenterSDK.getInstance().jumpLeisureSubject();
                JsonObject jumpResult = new JsonObject();
                jumpResult.add("code", 1);
                jumpResult.add("msg", "success");
                NorroViaManager.JsonRpcCall("/c/jumpLeisureSubjectResult", jumpResult);
                break;
        }
        return ret;
    }

    @Override
    public ULModuleBaseSdk.sortLoopLevel getSortLevel() {
        System.out.println("ULOppo getSortLevel");
        // Places this module at the third sort level used by the base SDK's loop ordering.
        return sortLoopLevel.levelThird;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfo) {
        // Edits channelInfo in place and returns null. The isThirdExit flag marks that this
        // channel handles exit itself.
        channelInfo.set("isThirdExit", true);
        JsonObject payInfo = ULTool.GetJsonValObject(channelInfo, "payInfo", null);
        // When payInfo already exists, the channel config is merged into it. Otherwise the channel
        // config is used as is, but only if it exists.
        if (payInfo != null) {
            JsonObject payInfoCop = getPayInfoObj(getChannelPayInfoObjKey());
            payInfo = ULTool.mergeJson(payInfo, payInfoCop, false);
            channelInfo.set("payInfo", payInfo);
        } else if (getPayInfoObj(getChannelPayInfoObjKey()) != null) {
            channelInfo.set("payInfo", getPayInfoObj(getChannelPayInfoObjKey()));
        }
        // Defaults to "0", so the leisure jump is off unless config sets any other value.
        channelInfo.set("isJumpLeisureEnabled", !"0".equals(ULTool.getCopOrConfigString("i_sdk_oppo_leisure_enabled", "0")));
        return null;
    }

    @Override
    public String getChannelPayInfoObjKey() {
        // The same key is used by onOpenPay, checkPayResult and onResultChannelInfo, so all three
        // read the same product table.
        return "o_sdk_pay_oppo_pay_info";
    }

    private void savePayCacheInfo(Activity activity, String key, String payParamsJson) {
        ULSharedInfo.getInstance().putString(activity, PAY_SHARED_NAME, key, payParamsJson);
    }

    /**
     * Returns an empty string when the key is absent, which matches the empty-value case that
     * checkPayResult clears.
     */
    private String getPayCacheInfo(Activity activity, String key) {
        return ULSharedInfo.getInstance().getString(activity, PAY_SHARED_NAME, key, "");
    }

    private void removePayCacheInfo(Activity activity, String key) {
        ULSharedInfo.getInstance().remove(activity, PAY_SHARED_NAME, key);
    }

    /**
     * The unchecked cast assumes every value in the store is a string, as savePayCacheInfo writes
     * them.
     */
    private Map<String, String> getAllPayCacheInfo(Activity activity) {
        return (Map<String, String>) ULSharedInfo.getInstance().getAll(activity, PAY_SHARED_NAME);
    }
}
