/*
 * Drives ULOppo along the path a game takes: init with a receiver that prints every message bound
 * for the game, then two channel-pay events, a leisure-subject jump, a channel-info query and an
 * exit. It prints the latest toast or the resulting state after each step rather than asserting
 * anything.
 */
package cn.norrovia.module.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The game's part, run under Robolectric as the Android host: a plain Activity starts the framework with ULOppo.
 * Not a test: the README starts it with mvn test -Dtest=ULOppoExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ULOppoExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ULOppo oppo = new ULOppo();
        NorroViaManager.init(activity, (cmd, data) -> System.out.println("game <- " + cmd + " " + data), oppo);

        for (String payId : new String[]{"1", "99"}) {
            JsonObject parms = new JsonObject().add("payId", payId).add("userData", "order-" + payId);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowChannelPay", parms);
            // Idling lets replies posted to the main looper, such as GameCenterSDK's pay answer,
            // arrive before the toast is read.
            shadowOf(getMainLooper()).idle();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        oppo.onJsonAPI("{\"cmd\":\"/c/jumpLeisureSubject\"}");

        JsonObject channelInfo = new JsonObject();
        // channelInfo is filled in place, so it is printed after the call.
        oppo.onResultChannelInfo(channelInfo);
        System.out.println("channel info: " + channelInfo);

        oppo.onExitGame(new JsonObject());
        // Idles 200 ms, past the 100 ms that ULOppoTest expects before the Activity finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("activity finishing: " + activity.isFinishing());
    }
}
