package cn.norrovia.module.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void initInitsSdkWithConfiguredSecretAndSignsIn() {
        assertTrue(logs("GameCenterSDK").contains("init with appSecret placeholder-app-secret"));
        List<String> oppoLogs = logs("ULOppo");
        assertTrue(oppoLogs.contains("login----onSuccess:guest signed in"));
        assertTrue(oppoLogs.contains("getVerifiedInfo----onFailure: msg = not verified; code = -1"));
        assertTrue(oppoLogs.contains("onPostGameUserInfo----onSuccess"));
        String prefix = "getUserTokenAndSsoid----onSuccess:";
        String tokenAndSsoid = oppoLogs.stream().filter(msg -> msg.startsWith(prefix)).findFirst().get();
        String ssoid = JsonObject.readFrom(tokenAndSsoid.substring(prefix.length())).get("ssoid").asString();
        assertTrue(oppoLogs.contains("getUserInfo----onSuccess: {\"ssoid\":\"" + ssoid + "\"}"));
    }

    @Test
    public void exitPausesSoundThenFinishesActivity100msLater() {
        oppo.onExitGame(new JsonObject());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("/c/pauseSound{}"), calls);
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumpLeisureSubjectAnswersSuccess() {
        oppo.onJsonAPI("{\"cmd\":\"/c/jumpLeisureSubject\"}");
        assertEquals(List.of("/c/jumpLeisureSubjectResult{\"code\":1,\"msg\":\"success\"}"), calls);
    }

    @Test
    public void channelInfoGetsThirdExitConfiguredPayInfoAndLeisureFlag() {
        JsonObject channelInfo = JsonObject.readFrom("{\"payInfo\":{\"1\":{\"price\":\"1\"}}}");
        oppo.onResultChannelInfo(channelInfo);
        assertEquals("{\"payInfo\":{\"1\":{\"price\":\"1\"},\"2\":{\"price\":\"3000\",\"proName\":\"Starter pack\"}},"
                + "\"isThirdExit\":true,\"isJumpLeisureEnabled\":true}", channelInfo.toString());
        JsonObject noPayInfo = new JsonObject();
        oppo.onResultChannelInfo(noPayInfo);
        assertEquals(oppo.getPayInfoObj("o_sdk_pay_oppo_pay_info"), noPayInfo.get("payInfo"));
    }
}
