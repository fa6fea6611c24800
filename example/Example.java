/*
 * Drives each extension and helper through a scripted session inside one Robolectric activity and
 * prints what happened, so the console output is the result. main runs the single test through
 * JUnitCore and exits with 0 or 1. run builds the MMFRuntime activity, stores it in the shared
 * runtime field, sets bit 0x400 of hdr2Options, then calls the six sections in a fixed order. Each
 * section creates its object and plays the device's or user's side with Robolectric shadows. It
 * then advances the main looper with idleFor or await and reports through print, which drains the
 * object's raised conditions so each line shows only the events since the one before.
 */
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Expressions.CValue;
import Extensions.CRunAndroidMicrophone;
import Extensions.CRunExtension;
import Extensions.CRunInAppReview;
import Extensions.CRunPushOneSignal;
import Extensions.ColorPickerView;
import Extensions.KeyboardHeight;
import Extensions.IABillingManager;
import RunLoop.CExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import Stubs.BuiltApp;
import Stubs.OneSignalServer;
import Stubs.PlayStore;
import Stubs.PushDevice;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.onesignal.OneSignal;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the runtime's part for each extension, and uses each helper class once, under Robolectric,
 * printing what the jobs did. Started with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set once in run before any section, and shared by all of them as the context and as the
     * holder of the app options.
     */
    private MMFRuntime runtime;

    public static void main(String[] args) {
        // Running the class through JUnitCore lets Robolectric's runner build the sandboxed
        // Android environment that every section needs.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 1 on any failure, after every trace has been printed, so the build
        // command fails along with the example.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in front while the
        // sections run. The controller is handed to push, which later pauses and stops it.
        ActivityController<MMFRuntime> controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        runtime = controller.get();
        // The bit starts set so the review section can show it cleared during the flow and back
        // again on resume.
        runtime.app.hdr2Options = 0x400;
        microphone();
        review();
        billing();
        colourPicker();
        keyboardHeight();
        // push runs last because it moves the activity to the background, and the earlier sections
        // need it in front.
        push(controller);
    }

    private static void idleFor(long ms) {
        // Robolectric's paused looper runs nothing on its own. This call advances its clock by ms
        // and runs every task and delayed message due by then, while idleFor(0) only runs what is
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the object's events saw since the last call: the conditions raised, then the expressions. */
    private static void print(String what, CRunExtension ext, int... expressions) {
        // A copy is taken before clearing, so the printed list keeps this round's events while
        // raised starts empty for the next call.
        List<Integer> raised = new ArrayList<>(ext.ho.raised);
        ext.ho.raised.clear();
        StringBuilder line = new StringBuilder(String.format("  %-28s conditions raised %s", what, raised));
        for (int expression : expressions) {
            // Each number is an expression index of the extension, and the CValue is appended
            // through its string form.
            CValue value = ext.expression(expression);
            line.append(", exp ").append(expression).append(" = ").append(value);
        }
        System.out.println(line);
    }

    private void microphone() throws Exception {
        System.out.println("Microphone");
        // The device's part: the user grants the permissions and the storage is mounted.
        shadowOf(runtime.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The CExtension wrapper with empty stored data need not be kept, because print reaches
        // the raised conditions through the extension's ho.
        CRunAndroidMicrophone mic = new CRunAndroidMicrophone();
        new CExtension(mic, new CBinaryFile(new byte[0]));
        // A fresh temporary directory on each run, with 'take' appended as the name passed to the
        // start action.
        String name = Files.createTempDirectory("recordings") + "/take";
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        // The condition is evaluated while the label string is built, before print runs, so it
        // shows the state right after the start action.
        print("start recording, recording " + mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null), mic, 0, 1, 2);
        // Advances the looper clock 2.5 s so the recording has a length before it is stopped.
        idleFor(2500);
        mic.action(CRunAndroidMicrophone.ACTSTOPRECORDING, new CActExtension());
        print("stop recording after 2.5 s", mic, 0, 2, 3);
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        // Each label evaluates CNDISPLAYING at that moment: after play, after pause, after resume.
        print("play last, playing " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null), mic);
        idleFor(1000);
        mic.action(CRunAndroidMicrophone.ACTPAUSELAST, new CActExtension());
        print("pause, playing " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null), mic);
        mic.action(CRunAndroidMicrophone.ACTRESUMELAST, new CActExtension());
        print("resume, playing " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null), mic);
        // 1 s played before the pause plus 1.5 s after the resume makes 2.5 s, the recording's
        // length, so this line shows whether playback ended with the clip.
        idleFor(1500);
        print("1.5 s later, playing " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null), mic);
        // Play and stop with no looper time between them, so the stop acts on a playback that has
        // only just begun.
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        mic.action(CRunAndroidMicrophone.ACTSTOPLAST, new CActExtension());
        print("play and stop, playing " + mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null), mic);
    }

    private void review() {
        System.out.println("In-app review");
        CRunInAppReview review = new CRunInAppReview();
        // Stored data: two shorts, then an int whose bit 0 picks the library's fake review manager.
        new CExtension(review, new CBinaryFile(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}));
        // Runs what construction queued before the review is asked for. InAppReviewTest shows that
        // a launch before this idle fails with code -100.
        idleFor(0);
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        // Read before the looper runs, so it shows the bit while the flow is still pending.
        System.out.println("  auto-end bit during the flow: " + (runtime.app.hdr2Options & 0x400));
        // Lets the flow finish and raise its condition before print reads it.
        idleFor(0);
        print("show rate app", review, 0, 1);
        // continueRunObject is the resume hook. InAppReviewTest expects hdr2Options back at 0x400
        // after it, even when it is called twice.
        review.continueRunObject();
        System.out.println("  auto-end bit on resume: " + (runtime.app.hdr2Options & 0x400));
        review.action(CRunInAppReview.ACTSHOWRATEDIALOG, new CActExtension("Rate us", "Enjoying the game?", "Rate now", "Never", "Cancel"));
        // The shadow keeps the dialog shown most recently, which is the one the action just
        // created.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("  rate dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // idleFor(0) after the click lets the click's queued work run before the dialog state and
        // any started activity are read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleFor(0);
        System.out.println("  'Cancel' pressed: showing " + dialog.isShowing() + ", store opened " + startedUri());
        review.action(CRunInAppReview.ACTSHOWRATEDIALOG, new CActExtension("Rate us", "Enjoying the game?", "Rate now", "Never", "Cancel"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        System.out.println("  'Rate now' pressed: opened " + startedUri());
        review.action(CRunInAppReview.ACTREDIRECTTOPLAYSTORE, new CActExtension());
        System.out.println("  redirect to the store: opened " + startedUri());
        // The device's part: a phone with a browser and no store app.
        shadowOf(runtime.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(runtime.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(runtime.getPackageManager()).addIntentFilterForActivity(browser, web);
        review.action(CRunInAppReview.ACTREDIRECTTOPLAYSTORE, new CActExtension());
        System.out.println("  redirect with no store app: opened " + startedUri());
        // Turned off again so the sections after this one are not refused activities that nothing
        // registers.
        shadowOf(runtime.getApplication()).checkActivities(false);
        // After destroy, InAppReviewTest expects error 1001 with no manager, and print shows the
        // error condition raised by the next call.
        review.destroyRunObject(false);
        review.action(CRunInAppReview.ACTSHOWRATEAPP, new CActExtension());
        print("show rate app after destroy", review, 0, 1);
    }

    private void billing() throws Exception {
        System.out.println("Billing helper (IABillingManager on the Play Store stand-in)");
        // The products the store side will list, as SKU details JSON: one in-app product, and one
        // subscription with a one-month period and a seven-day trial.
        PlayStore.addProduct("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
        PlayStore.addProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$2.99\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P7D\"}");
        // The dynamic proxy implements every listener callback at once by printing its name and
        // arguments and returning null. BillingTest's listener shows that all of these callbacks
        // return void.
        IABillingManager.BillingUpdatesListener listener = (IABillingManager.BillingUpdatesListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IABillingManager.BillingUpdatesListener.class},
                (proxy, method, args) -> {
                    System.out.println("    " + method.getName() + Arrays.toString(args));
                    return null;
                });
        // The app's public key is not here, so no purchase can verify.
        IABillingManager manager = new IABillingManager(runtime, "", listener);
        // BillingTest shows that construction has already connected and queried owned purchases,
        // so isReady is expected to be true here.
        System.out.println("  ready " + manager.isReady());
        manager.setListInAppSku("gold");
        // '/' separates SKUs in one string. Only vip of these two was added to the store above.
        manager.setListSubsSku("vip/none");
        manager.querySkuDetails();
        // BillingTest shows subscriptions listed before in-app products, so vip comes before gold.
        for (int i = 0; i < manager.getInventorySize(); i++) {
            System.out.println("  product " + i + ": " + manager.getSkuDetails(i).getSku() + " " + manager.getSkuDetails(i).getPrice());
        }
        System.out.println("  buy gold:");
        // In BillingTest a flow the store does not pay is reported as a USER_CANCELLED error
        // followed by an empty purchases update. Both carry the id passed here, 1.
        manager.initiatePurchaseFlow(runtime, "gold", 1);
        System.out.println("  purchase history:");
        manager.queryHistoryPurchases();
        System.out.println("  price change of vip:");
        // BillingTest expects the price change to be answered with USER_CANCELED and the id given,
        // here 2.
        manager.initiateUpdatePrice(runtime, "vip", 2);
        manager.checkSubscriptions();
        // The gold flow ends without a kept purchase, so, as in BillingTest, these read false, 0,
        // false and an empty ending time.
        System.out.println("  purchased gold " + manager.hasPurchased("gold") + ", purchases " + manager.getPurchaseSize()
                + ", vip in grace " + manager.isPeriodGrace("vip") + ", vip ends " + manager.getSubscriptionExpireEndingTime("vip"));
        // After destroy, isReady reads false, as BillingTest asserts.
        manager.destroy();
        System.out.println("  destroyed, ready " + manager.isReady());
    }

    private void colourPicker() {
        System.out.println("Colour picker");
        // The listener prints each colour as eight hex digits with its confirmed flag. The picker
        // starts at 0xFF808080 with ratio 1.
        ColorPickerView picker = new ColorPickerView(runtime,
                (color, confirmed) -> System.out.printf("    colorChanged(#%08X, %b)%n", color, confirmed), 0xFF808080, 1);
        // ColorPickerViewTest shows a size of 64 + 200 × ratio by 40 + 200 × ratio, so ratio 2
        // should measure 464 × 440.
        picker.setRatio(2);
        runtime.setContentView(picker);
        // Lets the layout pass queued by setContentView run, so the measured size is set before it
        // is printed.
        idleFor(0);
        System.out.println("  ratio 2, measured " + picker.getMeasuredWidth() + " x " + picker.getMeasuredHeight());
        float cx = 232, cy = 220; // the centre: (100 * ratio + 32, 100 * ratio + 20)
        System.out.println("  a finger down on the ring's right, moved round to its bottom and its left, then lifted:");
        // 168 = 84 × ratio, the ring distance ColorPickerViewTest uses at ratio 1, so these three
        // points lie on the ring: right, bottom, left.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx + 168, cy, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx, cy + 168, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx - 168, cy, 0));
        // ColorPickerViewTest shows that lifting on the ring confirms nothing. Only a press that
        // starts and ends in the centre does.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx - 168, cy, 0));
        System.out.println("  a press and release in the centre:");
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // Released 5 px right of the centre, still inside the disc, so the last previewed colour
        // is reported as confirmed.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx + 5, cy, 0));
    }

    private void keyboardHeight() {
        System.out.println("Keyboard height");
        // setHeightListener returns the KeyboardHeight itself, so creation and listener can be
        // chained.
        KeyboardHeight keyboard = new KeyboardHeight(runtime).setHeightListener((height, scaled, orientation) ->
                System.out.println("    keyboard " + height + " px, " + scaled + " scaled, orientation " + orientation));
        keyboard.init();
        // Runs what init queued before isShowing is read.
        idleFor(0);
        System.out.println("  popup showing " + keyboard.isShowing()
                + " (Robolectric opens no soft keyboard: the height is 0 and the listener is not called)");
    }

    /** Lets the main looper and the SDK's threads run until the check holds, for a minute of wall time at most. */
    private static void await(BooleanSupplier check) throws InterruptedException {
        // The limit is wall time, not looper time, because the SDK's own threads run on the real
        // clock. Each pass advances the looper 100 ms and sleeps 50 ms so both sides make
        // progress.
        long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        // Returns quietly on timeout, and the print that follows shows whatever state was reached.
        while (!check.getAsBoolean() && System.nanoTime() < end) {
            idleFor(100);
            Thread.sleep(50);
        }
    }

    private void push(ActivityController<MMFRuntime> controller) throws Exception {
        System.out.println("Push notifications (OneSignal SDK, with stand-ins for its server and the phone)");
        // install returns the server object whose players and opened collections the awaits below
        // watch.
        OneSignalServer server = OneSignalServer.install();
        BuiltApp.install(runtime.getApplication());
        CRunPushOneSignal push = new CRunPushOneSignal();
        new CExtension(push, new CBinaryFile(new byte[0]));
        // Action 9 sets the app id and action 8 starts the SDK, in the order the printed line
        // names them. The device registers with the server asynchronously, hence the await.
        push.action(9, new CActExtension("0f4e6b1a-8a2d-4c8e-9b7a-2d5c3e1f6a90"));
        push.action(8, new CActExtension());
        await(() -> !server.players.isEmpty());
        System.out.println("  set app id and init: the server holds device " + server.players.keySet());
        // Delivered while the activity is in front, and the await holds until the extension has
        // raised a condition.
        PushDevice.deliver(runtime, "a1", "Welcome", "Glad you are here", new JSONObject().put("level", 1));
        await(() -> !push.ho.raised.isEmpty());
        print("push while in front", push, 0, 1, 2, 3);
        // Action 1 sets one tag. Action 2 takes parallel comma lists, coins=10 and gems=20, which
        // makes the three tags awaited below.
        push.action(1, new CActExtension("level", "3"));
        push.action(2, new CActExtension("coins,gems", "10,20"));
        // Only one device has registered, so the first value is its JSON object.
        JSONObject device = server.players.values().iterator().next();
        await(() -> device.optJSONObject("tags").length() == 3);
        System.out.println("  tags sent: the server holds " + device.optJSONObject("tags"));
        // Action 3 deletes the named tag, and the await holds until the server no longer has it.
        push.action(3, new CActExtension("level"));
        await(() -> !device.optJSONObject("tags").has("level"));
        System.out.println("  tag 'level' deleted: the server holds " + device.optJSONObject("tags"));
        // Action 0 with 0 turns push off and with 1 turns it back on. Each state is read back from
        // the SDK.
        push.action(0, new CActExtension(0));
        System.out.println("  push off: disabled " + OneSignal.getDeviceState().isPushDisabled());
        push.action(0, new CActExtension(1));
        System.out.println("  push on: disabled " + OneSignal.getDeviceState().isPushDisabled());
        // Actions 6 and 7 add and then remove the trigger, and expression 4 is printed after each.
        push.action(6, new CActExtension("level", "5"));
        print("trigger level added", push, 4);
        push.action(7, new CActExtension("level"));
        print("trigger level removed", push, 4);
        // The app leaves the screen; the SDK counts it as in the background two seconds later.
        controller.pause().stop();
        // 40 passes of 100 ms looper time and 50 ms sleep give 4 s of looper time and about 2 s of
        // wall time, past the two-second mark on either clock.
        for (int i = 0; i < 40; i++) {
            idleFor(100);
            Thread.sleep(50);
        }
        PushDevice.deliver(runtime, "a2", "Daily gift", "Come and get it", new JSONObject().put("gift", "gold"));
        NotificationManager notifications = (NotificationManager) runtime.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the background the push is expected to appear in the NotificationManager, which await
        // polls.
        await(() -> notifications.getActiveNotifications().length > 0);
        System.out.println("  push in the background: notifications shown " + notifications.getActiveNotifications().length);
        // Opening it should both raise conditions on the extension and report the open to the
        // server, so the await needs both.
        PushDevice.openLatest(runtime);
        await(() -> !push.ho.raised.isEmpty() && !server.opened.isEmpty());
        print("the notification opened", push, 0, 1, 2, 3);
        System.out.println("  the server holds it opened: " + server.opened);
        // Action 4 resets the additional data, and expression 3 is printed after it.
        push.action(4, new CActExtension());
        print("additional data reset", push, 3);
        // Sent with null additional data, only to have a notification to clear.
        PushDevice.deliver(runtime, "a3", "Reminder", "Still there?", null);
        await(() -> notifications.getActiveNotifications().length > 0);
        // Action 5 clears the shown notifications, and the await holds until the count reaches 0.
        push.action(5, new CActExtension());
        await(() -> notifications.getActiveNotifications().length == 0);
        System.out.println("  another shown, then cleared: notifications shown " + notifications.getActiveNotifications().length);
    }

    private String startedUri() {
        // getNextStartedActivity removes the intent it returns, so each call reports only what was
        // started since the last call. null becomes 'nothing'.
        Intent intent = shadowOf(runtime.getApplication()).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getDataString();
    }
}
