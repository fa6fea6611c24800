/*
 * Checks that KeyboardHeight, once init runs on an MMFRuntime whose content view has a window,
 * reports the keyboard through its listener. ShadowKeyboard, registered by @Config, shortens every
 * View's visible display frame by a static height. A test sets that height, requests a layout on
 * the object's content view and idles the main looper so the report lands in heard.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Runtime.MMFRuntime;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardHeightTest.ShadowKeyboard.class)
public class KeyboardHeightTest {
    /** The device's soft keyboard, which Robolectric never opens: it takes this many pixels off the bottom of the visible frame. */
    @Implements(View.class)
    public static class ShadowKeyboard extends ShadowView {
        /**
         * Static, so every view shares it and it stays set between tests; the reporting test sets
         * 0 before it shows.
         */
        static int height;

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            super.getWindowVisibleDisplayFrame(rect);
            // For example, a frame whose bottom is 1000 ends at 699 when height is 301.
            rect.bottom -= height;
        }
    }

    /**
     * One "height scaled orientation" string per report; it is empty when each test starts, since
     * JUnit makes a new instance for each test.
     */
    private final List<String> heard = new ArrayList<>();

    private KeyboardHeight showOn(MMFRuntime runtime) {
        KeyboardHeight keyboard = new KeyboardHeight(runtime).setHeightListener(
                (height, scaled, orientation) -> heard.add(height + " " + scaled + " " + orientation)).init();
        // Runs whatever init posted to the main looper before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return keyboard;
    }

    @Test
    public void initShowsThePopupOnceTheContentViewHasAWindow() {
        ActivityController<MMFRuntime> controller = Robolectric.buildActivity(MMFRuntime.class).create();
        KeyboardHeight keyboard = showOn(controller.get());
        // The activity is only created, not started, so its content view has no window yet and
        // nothing shows.
        assertFalse(keyboard.isShowing());
        controller.start().resume().visible();
        keyboard.init();
        assertTrue(keyboard.isShowing());
    }

    @Test
    public void eachLayoutReportsTheKeyboardsHeightScaledAndTheOrientationAndItsHidingOnce() {
        MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        // The expected 150 for 301 is 301 divided by this 2, with the half dropped.
        runtime.scaleY = 2;
        ShadowKeyboard.height = 0;
        KeyboardHeight keyboard = showOn(runtime);
        assertEquals(0, heard.size());
        // Shown at 301, hidden at 0, then 0 again; only two reports are expected, so neither the
        // first layout at 0 nor the repeated 0 is reported.
        for (int height : new int[] {301, 0, 0}) {
            ShadowKeyboard.height = height;
            keyboard.getContentView().requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        assertEquals(Arrays.asList("301 150 " + portrait, "0 0 " + portrait), heard);
    }
}
