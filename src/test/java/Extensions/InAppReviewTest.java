/*
 * Checks CRunInAppReview's actions inside Robolectric: the review flow with the library's fake
 * manager, its errors, the rate dialog and the store redirect. setUp builds the activity and sets
 * bit 0x400 of hdr2Options so tests can watch the review clear it and continueRunObject restore
 * it. create wraps a new extension in a CExtension whose raised list holds the conditions the
 * tests compare. The main looper is paused, so callbacks run only when idle is called, and each
 * test relies on where those idle calls fall.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {
    private MMFRuntime runtime;
    private CRunInAppReview review;
    /**
     * The wrapper built by create. Its raised list gathers the conditions in the order they were
     * raised.
     */
    private CExtension ho;

    @Before
    public void setUp() {
        runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        runtime.app.hdr2Options = 0x400;
    }

    /** The object's data: two shorts, then an int whose bit 0 picks the library's fake manager. */
    private void create(boolean fake) {
        review = new CRunInAppReview();
        // Bit 0 of the int is set through the fifth byte, and every other byte stays 0.
        ho = new CExtension(review, new CBinaryFile(new byte[] {0, 0, 0, 0, (byte) (fake ? 1 : 0), 0, 0, 0}));
    }

    private void idle() {
        // Runs only what is already due on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        // Expects an activity to have been started, and consumes its intent.
        return shadowOf(runtime.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void showRateAppRunsTheReviewFlowAndGivesTheAutoEndBitBackOnResume() {
        create(true);
        // This idle lets the review info arrive before the launch. Without it the launch fails, as
        // the next test shows.
        idle();
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        // Cleared as soon as the flow starts, before the looper has run.
        assertEquals(0, runtime.app.hdr2Options & 0x400);
        idle();
        assertEquals(Arrays.asList(CRunInAppReview.CNDREVIEWOK), ho.raised);
        assertEquals(0, review.expression(CRunInAppReview.EXPLASTERRORCODE).getInt());
        review.continueRunObject();
        // A second resume still leaves hdr2Options at exactly 0x400, with no other bit set.
        review.continueRunObject();
        assertEquals(0x400, runtime.app.hdr2Options);
    }

    @Test
    public void aLaunchBeforeTheReviewInfoFailsWithTheLastError() {
        create(true);
        // No idle between create and the action, so the launch comes before the review info.
        // Failure and error are raised in that order, with code -100 and a non-empty message.
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        idle();
        assertEquals(Arrays.asList(CRunInAppReview.CNDREVIEWFAILED, CRunInAppReview.CNDERROR), ho.raised);
        assertEquals(-100, review.expression(CRunInAppReview.EXPLASTERRORCODE).getInt());
        assertFalse(review.expression(CRunInAppReview.EXPLASTERRORSTRING).getString().isEmpty());
    }

    @Test
    public void withoutAManagerOrAPlayStoreShowRateAppIsAnError() {
        create(false);
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        // Without the fake manager the action fails with 1003 and leaves hdr2Options untouched.
        assertEquals(1003, review.expression(CRunInAppReview.EXPLASTERRORCODE).getInt());
        assertEquals(0x400, runtime.app.hdr2Options);
        review.destroyRunObject(false);
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        // After destroyRunObject the action fails with 1001 and the message about the null
        // manager.
        assertEquals(1001, review.expression(CRunInAppReview.EXPLASTERRORCODE).getInt());
        assertEquals("Review Manager null", review.expression(CRunInAppReview.EXPLASTERRORSTRING).getString());
        // Each of the two failures raised CNDERROR once.
        assertEquals(Arrays.asList(CRunInAppReview.CNDERROR, CRunInAppReview.CNDERROR), ho.raised);
    }

    @Test
    public void theRateDialogsLaterButtonOpensTheStoreAndTheOthersCloseIt() {
        create(true);
        review.action(CRunInAppReview.ACTSHOWRATEDIALOG, new CActExtension("Rate us", "Enjoying it?", "Rate now", "Never", "Cancel"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Enjoying it?", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(runtime.getApplication()).getNextStartedActivity());
        review.action(CRunInAppReview.ACTSHOWRATEDIALOG, new CActExtension("Rate us", "Enjoying it?", "Rate now", "Never", "Cancel"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the market link for this package.
        assertEquals("market://details?id=" + runtime.getPackageName(), started());
    }

    @Test
    public void redirectOpensTheStoreAppOrElseItsWebPage() {
        create(true);
        review.action(CRunInAppReview.ACTREDIRECTTOPLAYSTORE, new CActExtension());
        assertEquals("market://details?id=" + runtime.getPackageName(), started());
        // A device with a browser and no store app.
        shadowOf(runtime.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(runtime.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        shadowOf(runtime.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);
        review.action(CRunInAppReview.ACTREDIRECTTOPLAYSTORE, new CActExtension());
        // With activity checking on and only an https filter registered, the market link has no
        // handler, and the store's web page is opened instead.
        assertEquals("https://play.google.com/store/apps/details?id=" + runtime.getPackageName(), started());
    }
}
