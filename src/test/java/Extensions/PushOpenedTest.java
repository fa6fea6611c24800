/*
 * A push that arrives while the app is in the background is shown as a notification. Opening it
 * raises condition 0 with its fields and is reported to the server, and action 5 clears the
 * notifications that are left.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Actions.CActExtension;
import Stubs.PushDevice;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class PushOpenedTest extends PushFixture {
    @Test
    public void anOpenedNotificationRaisesCondition0AndClearRemovesTheOthers() throws Exception {
        // The app leaves the screen; the SDK counts it as in the background two seconds later.
        controller.pause().stop();
        // Twice the two seconds, to be sure.
        runFor(4000);
        PushDevice.deliver(controller.get(), "n3", "Offer", "Open me", new JSONObject().put("gift", "gold"));
        await(() -> notifications().getActiveNotifications().length == 1);
        // The notification is only shown; nothing is raised until it is opened.
        assertTrue(ho.raised.isEmpty());
        PushDevice.openLatest(controller.get());
        await(() -> ho.raised.contains(0));
        assertEquals(Arrays.asList("Offer", "Open me", "n3", "{\"gift\":\"gold\"}"), Arrays.asList(exp(0), exp(1), exp(2), exp(3)));
        await(() -> server.opened.contains("n3"));
        PushDevice.deliver(controller.get(), "n4", "Second", "Later", null);
        await(() -> notifications().getActiveNotifications().length == 1);
        push.action(5, new CActExtension());
        await(() -> notifications().getActiveNotifications().length == 0);
    }
}
