// Stand-in for the OPPO game-center SDK (outside code that no registry serves): a signed-in guest and unpaid billing.
package com.nearme.game.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eclipsesource.json.JsonObject;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import java.util.UUID;

public class GameCenterSDK {

    private static final String TAG = "GameCenterSDK";
    private static final int UNPAID = -1;
    private static GameCenterSDK instance;
    /** The pay answer: UNPAID here; only code among the tests sets 0 (paid) or another failure code. */
    static int payCode = UNPAID;

    private final String token = UUID.randomUUID().toString();
    private final String ssoid = "guest-" + UUID.randomUUID();

    public static void init(String appSecret, Context context) {
        Log.i(TAG, "init with appSecret " + appSecret);
        instance = new GameCenterSDK();
    }

    public static GameCenterSDK getInstance() {
        return instance;
    }

    public void doLogin(Context context, ApiCallback callback) {
        // Reports success at once, on the calling thread, with a fixed message and without any
        // sign-in screen, unlike the real SDK, whose login is interactive.
        callback.onSuccess("guest signed in");
    }

    public void getNewestVersionCode(ApiCallback callback) {
        callback.onFailure("no version service in the stand-in", UNPAID);
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        callback.onFailure("not verified", UNPAID);
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        callback.onSuccess("reported");
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        callback.onSuccess(new JsonObject().add("token", token).add("ssoid", ssoid).toString());
    }

    public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
        callback.onSuccess(new JsonObject().add("ssoid", param.getSsoid()).toString());
    }

    /** Answers through the main looper, as the pay screen does. */
    public void doSinglePay(Context context, final PayInfo payInfo, final SinglePayCallback callback) {
        final int code = payCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (code == 0) {
                    callback.onSuccess("paid " + payInfo.getOrder());
                } else {
                    callback.onFailure("unpaid " + payInfo.getOrder(), code);
                }
            }
        });
    }

    public void checkPayResult(String order, ApiCallback callback) {
        // Always answers unpaid for any order, whatever doSinglePay returned, unlike the real SDK,
        // which looks the order up.
        callback.onFailure("unpaid " + order, UNPAID);
    }

    public void onExit(Context context, GameExitCallback callback) {
        callback.exitGame();
    }

    public void jumpLeisureSubject() {
        Log.i(TAG, "jumpLeisureSubject");
    }
}
