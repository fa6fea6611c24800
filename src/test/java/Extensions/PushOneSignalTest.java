/*
 * Tests CRunPushOneSignal's numbered actions and expressions against the fixture's SDK and stub
 * server. The tests cover what a push in the foreground raises and lets the app read, tags,
 * turning push on and off, triggers, and the hdr2Options bit.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Actions.CActExtension;
import Runtime.MMFRuntime;
import Stubs.PushDevice;

import com.onesignal.OneSignal;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class PushOneSignalTest extends PushFixture {
    @Test
    public void initStartsTheSdkWithTheAppId() throws Exception {
        assertEquals(OneSignal.getDeviceState().getUserId(), device().getString("id"));
    }

    @Test
    public void aPushWhileTheAppIsInFrontRaisesCondition1AndIsNotShown() throws Exception {
        PushDevice.deliver(controller.get(), "n1", "Hello", "World", new JSONObject().put("level", 3));
        await(() -> ho.raised.contains(1));
        // Expressions 0 to 3 read the title, the body, the notification id and the additional data
        // as JSON text.
        assertEquals(Arrays.asList("Hello", "World", "n1", "{\"level\":3}"), Arrays.asList(exp(0), exp(1), exp(2), exp(3)));
        assertEquals(0, notifications().getActiveNotifications().length);
        PushDevice.deliver(controller.get(), "n2", "Plain", "No data", null);
        await(() -> ho.raised.size() == 2);
        // A push without data reads as "", and after action 4 it reads as "NULL".
        assertEquals("", exp(3));
        push.action(4, new CActExtension());
        assertEquals("NULL", exp(3));
    }

    @Test
    public void tagsAreSentPairedByPositionAndDeleted() throws Exception {
        push.action(1, new CActExtension("level", "3"));
        // Names and values are split on commas and paired by position, so 30 has no name and is
        // dropped: coins 10 and gems 20, plus level, make three tags.
        push.action(2, new CActExtension("coins,gems", "10,20,30"));
        await(() -> device().optJSONObject("tags") != null && device().optJSONObject("tags").length() == 3);
        push.action(3, new CActExtension("level"));
        // The stub server deletes a tag that arrives as "".
        await(() -> !device().optJSONObject("tags").has("level"));
        assertEquals("{\"coins\":\"10\",\"gems\":\"20\"}", device().getJSONObject("tags").toString());
    }

    @Test
    public void pushTurnsOffForAnyValueButOne() throws Exception {
        push.action(0, new CActExtension(0));
        assertTrue(OneSignal.getDeviceState().isPushDisabled());
        push.action(0, new CActExtension(1));
        assertFalse(OneSignal.getDeviceState().isPushDisabled());
        push.action(0, new CActExtension(2));
        assertTrue(OneSignal.getDeviceState().isPushDisabled());
    }

    @Test
    public void triggerValueIsReadBackAfterAddAndRemove() {
        push.action(6, new CActExtension("level", "5"));
        assertEquals("5", exp(4));
        push.action(7, new CActExtension("level"));
        assertEquals("", exp(4));
    }

    @Test
    public void destroyAndResumeGiveBackOnlyAnAutoEndBitThatThisObjectTook() {
        // Starting from 0, the flags must be 0 again after continue and destroy, so destroy clears
        // whatever continue set.
        MMFRuntime.inst.app.hdr2Options = 0;
        push.continueRunObject();
        push.destroyRunObject(false);
        assertEquals(0, MMFRuntime.inst.app.hdr2Options);
    }
}
