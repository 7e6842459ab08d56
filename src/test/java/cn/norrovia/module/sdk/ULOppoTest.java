/*
 * Tests ULOppo through the framework as the game sees it. Each test builds a fresh Activity and
 * inits NorroViaManager with a receiver that records every message bound for the game, as cmd
 * followed by its JSON, in calls; the test then checks logs, toasts and those records. Pay answers
 * come from GameCenterSDK's static payCode, set by reflection and put back to -1 after every test.
 */
package cn.norrovia.module.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ULOppoTest {

    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private ULOppo oppo;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        oppo = new ULOppo();
        NorroViaManager.init(activity, (cmd, data) -> calls.add(cmd + data), oppo);
    }

    @After
    public void unpaid() throws Exception {
        // Runs after every test, so a pay answer set by one test never carries into the next.
        payAnswer(-1);
    }

    /** Sets the stand-in's pay answer: code among the tests alone may do so. */
    private static void payAnswer(int code) throws Exception {
        // payCode is static and package-private in another package, so reflection with
        // setAccessible is needed, and null is passed for the instance.
        Field payCode = GameCenterSDK.class.getDeclaredField("payCode");
        payCode.setAccessible(true);
        payCode.setInt(null, code);
    }

    private static List<String> logs(String tag) {
        // The messages ShadowLog captured under one tag, in log order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String payResult(String payId, int code, String msg) {
        // Builds the exact string that the receiver records for a /c/payResult call, with userData
        // always "u". For example, ("1", 2, "payCancel") gives
        // /c/payResult{"userData":"u","payId":"1","code":2,"msg":"payCancel"}.
        return "/c/payResult{\"userData\":\"u\",\"payId\":\"" + payId + "\",\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static void pay(String event, String parms) {
        ULEventDispatcher.getInstance().dispatchEventWith(event, JsonObject.readFrom(parms));
        // Idling runs the answer that doSinglePay posts to the main looper, so callbacks have
        // landed before the test checks results.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void initInitsSdkWithConfiguredSecretAndSignsIn() {
        // Expects init to pass the configured app secret to GameCenterSDK.init, which logs it.
        assertTrue(logs("GameCenterSDK").contains("init with appSecret placeholder-app-secret"));
        List<String> oppoLogs = logs("ULOppo");
        assertTrue(oppoLogs.contains("login----onSuccess:guest signed in"));
        assertTrue(oppoLogs.contains("getVerifiedInfo----onFailure: msg = not verified; code = -1"));
        assertTrue(oppoLogs.contains("onPostGameUserInfo----onSuccess"));
        String prefix = "getUserTokenAndSsoid----onSuccess:";
        // The ssoid is random for each SDK instance, so the test reads it back from the token log
        // line and then looks for it in the user-info line.
        String tokenAndSsoid = oppoLogs.stream().filter(msg -> msg.startsWith(prefix)).findFirst().get();
        String ssoid = JsonObject.readFrom(tokenAndSsoid.substring(prefix.length())).get("ssoid").asString();
        assertTrue(oppoLogs.contains("getUserInfo----onSuccess: {\"ssoid\":\"" + ssoid + "\"}"));
    }

    @Test
    public void payForUnknownIdFailsThenListedPayReachesSdkUnpaid() {
        List<Object> payCallBacks = new ArrayList<>();
        ULEventDispatcher.getInstance().addEventListener("eventOpenOppoPayCallBack", 0, event -> payCallBacks.add(event.data));
        // Pay id 9 is expected to have no product config, giving the "product config does not
        // exist" toast and a failed result with code 0.
        pay("eventShowChannelPay", "{\"payId\":\"9\",\"userData\":\"u\"}");
        assertEquals("商品配置不存在", ShadowToast.getTextOfLatestToast());
        // With payCode at -1, the SDK answers with a failure, which the test expects to reach the
        // game as code 0.
        pay("eventOpenOppoPay", "{\"payId\":\"1\",\"userData\":\"u\"}");
        assertEquals(List.of(payResult("9", 0, "payFailed"), payResult("1", 0, "payFailed")), calls);
        // Exactly one eventOpenOppoPayCallBack event is expected across both pays.
        assertEquals(1, payCallBacks.size());
    }

    @Test
    public void payAnswersCancelOn1004AndSuccessWhenPaid() throws Exception {
        // The test expects 1004 to map to payCancel (code 2) and 0 to paySuccess, together with
        // the "payment succeeded" toast.
        payAnswer(1004);
        pay("eventShowChannelPay", "{\"payId\":\"1\",\"userData\":\"u\"}");
        payAnswer(0);
        pay("eventShowChannelPay", "{\"payId\":\"2\",\"userData\":\"u\"}");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // With isStopDispatch true, the paid result is not sent to the game, so calls holds only
        // the two earlier results.
        pay("eventShowChannelPay", "{\"payId\":\"2\",\"userData\":\"u\",\"isStopDispatch\":true}");
        assertEquals(List.of(payResult("1", 2, "payCancel"), payResult("2", 1, "paySuccess")), calls);
    }

    @Test
    public void payWhileOneIsUnderWayIsCancelled() {
        // Dispatched without idling, so the first pay's answer is still queued when the second pay
        // starts.
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay", JsonObject.readFrom("{\"payId\":\"1\",\"userData\":\"u\"}"));
        pay("eventShowChannelPay", "{\"payId\":\"1\",\"userData\":\"u\"}");
        assertEquals("已有支付请求进行中", ShadowToast.getTextOfLatestToast());
        // The second pay is turned away at once with a cancel result and the "a payment is already
        // in progress" toast, and the first pay's queued -1 answer then arrives as a failure.
        assertEquals(List.of(payResult("1", 2, "payCancel"), payResult("1", 0, "payFailed")), calls);
    }

    @Test
    public void exitPausesSoundThenFinishesActivity100msLater() {
        oppo.onExitGame(new JsonObject());
        // After one idle, the pause message has arrived but the Activity has not yet finished; it
        // finishes only once the clock moves on 100 ms.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("/c/pauseSound{}"), calls);
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumpLeisureSubjectAnswersSuccess() {
        oppo.onJsonAPI("{\"cmd\":\"/c/jumpLeisureSubject\"}");
        // The answer is expected synchronously, with no looper idle in between.
        assertEquals(List.of("/c/jumpLeisureSubjectResult{\"code\":1,\"msg\":\"success\"}"), calls);
    }

    @Test
    public void channelInfoGetsThirdExitConfiguredPayInfoAndLeisureFlag() {
        JsonObject channelInfo = JsonObject.readFrom("{\"payInfo\":{\"1\":{\"price\":\"1\"}}}");
        oppo.onResultChannelInfo(channelInfo);
        // The configured entry 2 is expected to be added beside the existing entry 1, which keeps
        // its value, with isThirdExit and isJumpLeisureEnabled appended after it.
        assertEquals("{\"payInfo\":{\"1\":{\"price\":\"1\"},\"2\":{\"price\":\"3000\",\"proName\":\"Starter pack\"}},"
                + "\"isThirdExit\":true,\"isJumpLeisureEnabled\":true}", channelInfo.toString());
        JsonObject noPayInfo = new JsonObject();
        oppo.onResultChannelInfo(noPayInfo);
        // When payInfo is absent, the whole configured object under o_sdk_pay_oppo_pay_info is
        // expected to be used.
        assertEquals(oppo.getPayInfoObj("o_sdk_pay_oppo_pay_info"), noPayInfo.get("payInfo"));
    }
}
