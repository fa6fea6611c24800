/*
 * Drives CRunAndroidMicrophone by action, condition and expression numbers, as the runtime would,
 * and reads the conditions it raises from ho.raised. Recording and playback run on Robolectric's
 * MediaRecorder and MediaPlayer shadows. Time passes only when the main looper idles, so a take's
 * reported duration equals the milliseconds idled between start and stop. Every test except the
 * refusal one grants the permissions first.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /**
     * Each test records into a new folder, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private MMFRuntime runtime;
    private CRunAndroidMicrophone mic;
    private CExtension ho;
    private String name;

    @Before
    public void setUp() {
        runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mic = new CRunAndroidMicrophone();
        // Passing mic to this constructor is the only link between mic and ho, whose raised list
        // the tests read.
        ho = new CExtension(mic, new CBinaryFile(new byte[0]));
        // The name has no extension and points into a takes folder that does not exist yet; the
        // tests expect ".3gp" to be added and find the file written there.
        name = dir.getRoot() + "/takes/one";
    }

    /**
     * Without this grant, a start asks for the permissions instead of recording, as the last test
     * shows.
     */
    private void grant() {
        shadowOf(runtime.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Start, let ms pass on the looper's clock, then stop; the tests expect the duration to be
     * exactly ms.
     */
    private void record(long ms) {
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        mic.action(CRunAndroidMicrophone.ACTSTOPRECORDING, new CActExtension());
    }

    @Test
    public void startRecordingRecordsToTheNameMadeAbsoluteWith3gp() {
        grant();
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        assertTrue(mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null));
        assertEquals(name + ".3gp", mic.expression(CRunAndroidMicrophone.EXPLASTFILE).getString());
        // A relative name gets a leading "/", just as "rec" becomes "/rec.3gp" in the refusal
        // test.
        assertEquals("/a/b.m4a", new CRunAndroidMicrophoneHelper("a/b.m4a", null).getPath());
    }

    @Test
    public void stopRecordingReportsTheFileAndItsDuration() {
        grant();
        record(1500);
        // Stopping raises the on-stop-recording condition, and it is first in the list.
        assertEquals(Integer.valueOf(CRunAndroidMicrophone.CNDONSTOPRECORDING), ho.raised.get(0));
        assertEquals(1500, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
        assertTrue(new File(name + ".3gp").length() > 0);
        assertFalse(mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null));
        // A second take to the same file reports its own 200 ms, not a total, and sets no error.
        record(200);
        assertEquals(200, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
        assertEquals(0, mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
        // The first recording's watch on the same file has ended with it.
        assertTrue(ShadowLog.getLogsForTag("FileObserver").isEmpty());
    }

    @Test
    public void anotherExtensionOrWebmIsRecordedInAContainerThatTakesIt() {
        grant();
        name = dir.getRoot() + "/one.mp3";
        record(400);
        assertEquals(400, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
        name = dir.getRoot() + "/one.webm";
        record(300);
        assertEquals(300, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
        assertEquals(0, mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
    }

    @Test
    public void aBusyMicrophoneIsError1001AndALaterStartRecords() {
        grant();
        CRunAndroidMicrophone other = new CRunAndroidMicrophone();
        // Needed only to link other to an extension; the object is not kept.
        new CExtension(other, new CBinaryFile(new byte[0]));
        other.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(dir.getRoot() + "/other"));
        // other holds the microphone, so this start fails with 1001 and leaves mic idle until
        // other stops.
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        assertEquals(1001, mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
        assertFalse(mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null));
        other.action(CRunAndroidMicrophone.ACTSTOPRECORDING, new CActExtension());
        record(500);
        assertEquals(500, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
    }

    @Test
    public void playLastPausesResumesAndReportsItsEnd() {
        grant();
        record(1000);
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        assertTrue(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
        mic.action(CRunAndroidMicrophone.ACTPAUSELAST, new CActExtension());
        assertFalse(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
        mic.action(CRunAndroidMicrophone.ACTRESUMELAST, new CActExtension());
        assertTrue(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
        // Idling as long as the 1000 ms take lets playback run to its end, which stops it and
        // raises on-stop-playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
        assertTrue(ho.raised.contains(CRunAndroidMicrophone.CNDONSTOPPLAYING));
        // Stop also ends a playback that has only just started.
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        mic.action(CRunAndroidMicrophone.ACTSTOPLAST, new CActExtension());
        assertFalse(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
    }

    @Test
    public void aFileThatCannotBePlayedIsOneError1004AndTheNextRecordingPlays() {
        grant();
        record(300);
        // The device's player: an unreadable file, and a player that acts on a wrong state as a phone's does.
        ShadowMediaPlayer.addException(DataSource.toDataSource(name + ".3gp"), new IOException("unreadable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        assertEquals(1004, mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
        // The failing file gives exactly one error condition after the stop, and the player's
        // later state adds none.
        assertEquals(Arrays.asList(CRunAndroidMicrophone.CNDONSTOPRECORDING, CRunAndroidMicrophone.CNDONERROR), ho.raised);
        // A new file, so the next take is not the one set to fail.
        name += "2";
        record(300);
        mic.action(CRunAndroidMicrophone.ACTPLAYLAST, new CActExtension());
        assertTrue(mic.condition(CRunAndroidMicrophone.CNDISPLAYING, null));
    }

    @Test
    public void pausingTheAppEndsTheRecording() {
        grant();
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Pausing the app while recording ends the take, and the 700 ms that passed becomes its
        // duration.
        mic.pauseRunObject();
        assertTrue(ho.raised.contains(CRunAndroidMicrophone.CNDONSTOPRECORDING));
        assertEquals(700, mic.expression(CRunAndroidMicrophone.EXPLASTDURATION).getInt());
    }

    @Test
    public void aRefusedPermissionIsError1001AndTheNextStartAsksAgain() {
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension("rec"));
        String[] asked = shadowOf(runtime).getLastRequestedPermission().requestedPermissions;
        // Answers the runtime's permission request as a refusal, with every entry denied.
        runtime.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1001, mic.expression(CRunAndroidMicrophone.EXPERROR).getInt());
        assertEquals("Permission denied when start recording.", mic.expression(CRunAndroidMicrophone.EXPERRORSTRING).getString());
        // The refused start still sets the last file name, made absolute and given ".3gp".
        assertEquals("/rec.3gp", mic.expression(CRunAndroidMicrophone.EXPLASTFILE).getString());
        grant();
        mic.action(CRunAndroidMicrophone.ACTSTARTRECORDING, new CActExtension(name));
        assertTrue(mic.condition(CRunAndroidMicrophone.CNDISRECORDING, null));
        // The one condition raised is the refusal's; the granted start raises none.
        assertEquals(1, ho.raised.size());
    }
}
