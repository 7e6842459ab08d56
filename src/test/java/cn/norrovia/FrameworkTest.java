/*
 * Robolectric tests for the dispatcher's priority order and stop rule, for
 * ScheduledManager.cancel, and for the JSON merge and lookup helpers in ULTool. The dispatcher and
 * the scheduler are process singletons, so each test uses its own event type and job names.
 */
package cn.norrovia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.schedule.Job;
import cn.norrovia.utils.timer.schedule.ScheduledManager;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    @Test
    public void listenersRunByPriorityUntilOneStopsPropagation() {
        List<String> called = new ArrayList<>();
        ULEventDispatcher dispatcher = ULEventDispatcher.getInstance();
        dispatcher.addEventListener("priorityTest", 0, event -> called.add("first 0"));
        dispatcher.addEventListener("priorityTest", 5, event -> called.add("5"));
        dispatcher.addEventListener("priorityTest", 0, event -> {
            called.add("second 0");
            event.stopImmediatePropagation();
        });
        // This listener sorts last and never runs, because the second 0 listener stops propagation
        // before it is reached.
        dispatcher.addEventListener("priorityTest", -1, event -> called.add("-1"));
        dispatcher.dispatchEventWith("priorityTest", null);
        // 5 comes first, then the two 0 listeners in the order they were added.
        assertEquals(List.of("5", "first 0", "second 0"), called);
    }

    @Test
    public void cancelledJobDoesNotRun() {
        List<String> ran = new ArrayList<>();
        Job job = trigger -> ran.add(trigger.getName());
        // Both jobs start 50 ms ahead, and the main looper is then advanced 100 ms, so any job
        // still pending gets its turn.
        Date start = new Date(System.currentTimeMillis() + 50);
        ScheduledManager.getInstance().schedule(new SimpleTrigger("cancelled", start, job));
        ScheduledManager.getInstance().schedule(new SimpleTrigger("kept", start, job));
        ScheduledManager.getInstance().cancel("cancelled");
        // Robolectric's main looper runs delayed posts only as the test moves its clock forward
        // here.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("kept"), ran);
    }

    @Test
    public void mergeJsonOverridesOnlyWhenAsked() {
        JsonObject a = JsonObject.readFrom("{\"x\":1,\"y\":1}");
        JsonObject b = JsonObject.readFrom("{\"y\":2,\"z\":2}");
        // Without override, a's y of 1 stays and only z is added. With override, y becomes 2 in
        // place, which keeps the key order x, y, z.
        assertEquals("{\"x\":1,\"y\":1,\"z\":2}", ULTool.mergeJson(a, b, false).toString());
        assertEquals("{\"x\":1,\"y\":2,\"z\":2}", ULTool.mergeJson(a, b, true).toString());
        // A null b gives an object equal to a.
        assertEquals(a, ULTool.mergeJson(a, null, true));
    }

    @Test
    public void getJsonValGivesTextOrDefault() {
        JsonObject obj = JsonObject.readFrom("{\"n\":600}");
        // The number 600 comes back as its text, and a missing key or a null object gives the
        // default "d".
        assertEquals("600", ULTool.GetJsonVal(obj, "n", "d"));
        assertEquals("d", ULTool.GetJsonVal(obj, "missing", "d"));
        assertEquals("d", ULTool.GetJsonVal(null, "n", "d"));
    }
}
