/*
 * Records microphone audio to a file through CRunAndroidMicrophoneHelper and plays the last
 * recorded file back with a MediaPlayer. The runtime calls condition, action and expression with a
 * number, and each switch passes it to a private method. A start asks for permissions first and
 * starts the helper only in the granted callback. The helper's finish callback stores the
 * duration, raises the stop-recording event and clears recorder. Failures set nError and szError
 * before raising the error event, and the expressions read them back; recorder and mp1 are shared
 * by every action.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;
import Runtime.SurfaceView;

import Services.CBinaryFile;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Microphone recorder extension. At most one recorder exists at a time; it is dropped when the
 * helper reports a finished file, or when its start fails or is refused, and playback uses mp1,
 * which is null whenever nothing is loaded.
 */
public class CRunAndroidMicrophone extends CRunExtension {
    public CRunAndroidMicrophoneHelper recorder;
    private static int PERMISSIONS_RECORDER_REQUEST = 12355899;
    /**
     * Set at creation from the runtime's permission checks, and cleared when a permission request
     * is denied.
     */
    private boolean enabled_perms_microphone;
    private boolean enabled_perms_storage;
    /**
     * Set to -1 when a start is requested, then to the helper's reported duration, which is the
     * file's metadata duration in milliseconds or -1 when that can't be read.
     */
    private int lastDuration;
    /* Conditions */
    public static final int CNDONERROR = 0;
    public static final int CNDONSTOPRECORDING = 1;
    public static final int CNDISRECORDING = 2;
    public static final int CNDONSTOPPLAYING = 3;
    public static final int CNDISPLAYING = 4;
    /**
     * Count of conditions, returned by getNumberOfConditions; the condition numbers run from 0 to
     * 4, one below it.
     */
    public static final int CND_LAST = 5;
    /* Actions */
    public static final int ACTSTARTRECORDING = 0;
    public static final int ACTSTOPRECORDING = 1;
    public static final int ACTPLAYLAST = 2;
    public static final int ACTPAUSELAST = 3;
    public static final int ACTRESUMELAST = 4;
    public static final int ACTSTOPLAST = 5;
    /* Expressions */
    public static final int EXPERROR = 0;
    public static final int EXPERRORSTRING = 1;
    public static final int EXPLASTFILE = 2;
    public static final int EXPLASTDURATION = 3;
    private String szError;
    private int nError;
    private String lastFile = "";
    /**
     * One CValue shared by every expression, so each expression call overwrites the value the
     * previous call returned.
     */
    private CValue expRet;

    private MediaPlayer mp1;
    private HashMap<String, String> permissionsApi23;

    public CRunAndroidMicrophone()
    {
        mp1 = new MediaPlayer();
        expRet = new CValue(0);
    }

    @Override public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        enabled_perms_microphone = false;
        enabled_perms_storage = false;

        // Before API 23 permissions are granted at install time, so both flags are simply true;
        // from 23 on, either storage permission is enough to set the storage flag.
        if(Build.VERSION.SDK_INT > 22){ // 23 = Marshmallow
            enabled_perms_microphone = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.RECORD_AUDIO);
            enabled_perms_storage = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                    MMFRuntime.inst.hasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            enabled_perms_microphone = true;
            enabled_perms_storage = true;
        }
        // No errors
        nError = 0;
        szError = "";
        return false;
    }

    @Override
    public void pauseRunObject() {
        // A recording in progress is stopped here; recorder itself is cleared later, when the
        // helper's file observer reports the closed file and onFinished runs.
        if(recorder != null)
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                Log.e("Voice Recorder", "prepare() failed " + e.getMessage()) ;
            }
    }


    @Override
    public void destroyRunObject(boolean bFast) {
        // Ends a recording, as pausing does, and lets go of the player.
        pauseRunObject();
        if (mp1 != null) {
            mp1.release();
            mp1 = null;
        }
    }

    @Override public void continueRunObject() {}
    @Override public int handleRunObject() {
        return REFLAG_DISPLAY;
    }
    @Override public int getNumberOfConditions() {
        return CND_LAST;
    }

    /**
     * Numbers outside 0 to 4 fall through and give false.
     */
    @Override
    public boolean condition(int num, CCndExtension cnd)
    {
        switch (num) {
            // The on-error, on-stop-recording and on-stop-playing conditions always return true;
            // each is raised through ho.pushEvent with its own number.
            case CNDONERROR:
                return cndOnError(cnd);
            case CNDONSTOPRECORDING:
                return cndOnStopRecording(cnd);
            case CNDISRECORDING:
                return cndIsRecording(cnd);
            case CNDONSTOPPLAYING:
                return cndOnStopPlaying(cnd);
            case CNDISPLAYING:
                return cndIsPlaying(cnd);
        }

        return false;
    }

    @Override
    public void action(int num, CActExtension act)
    {
        switch (num) {
            case ACTSTARTRECORDING:
                actStartRecording(act);
                break;
            case ACTSTOPRECORDING:
                actStopRecording(act);
                break;
            case ACTPLAYLAST:
                actPlayLast(act);
                break;
            case ACTPAUSELAST:
                actPauseLast(act);
                break;
            case ACTRESUMELAST:
                actResumeLast(act);
                break;
            case ACTSTOPLAST:
                actStopLast(act);
                break;
        }
    }

    /**
     * An unknown expression number gives null rather than a value.
     */
    @Override public CValue expression(int num)
    {
        switch (num) {
            case EXPERROR:
                return expError();
            case EXPERRORSTRING:
                return expErrorString();
            case EXPLASTFILE:
                return expLastFile();
            case EXPLASTDURATION:
                return expLastDuration();
        }

        return null;
    }

    private boolean cndOnStopRecording(CCndExtension cnd) {
        return true;
    }

    private boolean cndIsRecording(CCndExtension cnd) {
        if(recorder != null && recorder.isRecording())
            return true;
        else
            return false;
    }

    private boolean cndOnError(CCndExtension cnd) {
        return true;
    }

    private boolean cndOnStopPlaying(CCndExtension cnd) {
        return true;
    }

    private boolean cndIsPlaying(CCndExtension cnd) {
        if(mp1 != null && mp1.isPlaying())
            return true;
        else
            return false;
    }

    private void actStartRecording(CActExtension act) {
        /* Expression filename */
        String filename = act.getParamExpString(rh, 0);
        if(recorder == null) {
            // A player that exists but is not playing (paused, stopped or never prepared) is
            // released before recording; one that is playing is left running.
            if (mp1 != null && !mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
                mp1 = null;
            }
            // The helper adjusts the name, so for example "rec" becomes the path "/rec.3gp", which
            // is then kept in lastFile.
            recorder = new CRunAndroidMicrophoneHelper(filename, SurfaceView.inst);
            recorder.setOnRecorderListener(new CRunAndroidMicrophoneHelper.OnRecorderListener() {
                @Override
                public void onFinished(int duration) {
                    lastDuration = duration;
                    // Raised when the helper reports the file closed; after it, recorder is
                    // cleared so a new start can create another.
                    ho.pushEvent(CNDONSTOPRECORDING, 0);
                    recorder.setOnRecorderListener(null); // Release listener
                    recorder = null; // Release recorder
                }
            });
            /* File path stuff */
            lastFile = recorder.getPath();
            // Below API 29, a path that does not contain the app's package name also needs the
            // write-storage permission; otherwise only microphone and read permissions are asked
            // for.
            if (Build.VERSION.SDK_INT < 29 && !lastFile.contains(MMFRuntime.packageName)) {
                // recorder is set before this call, so a second start while the answer is pending
                // reaches the else branch and reports error 1002.
                MMFRuntime.inst.askForPermission(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted()
                    {
                        // Get all granted
                        try {
                            // Uses the field, not a local, so it starts whichever recorder was
                            // created for this request.
                            recorder.startRecording();
                        } catch (IOException e) {
                            // Clearing recorder on a failed start lets a later start create a
                            // fresh helper.
                            recorder = null;
                            nError = 1001;
                            szError = "An error occurred while trying to start the recording.";
                            ho.pushEvent(CNDONERROR, 0);
                        }
                    }

                    @Override
                    public void onDenied(String permission)
                    {
                        // Denied operation; the recorder is dropped, so the next start asks again.
                        recorder = null;
                        enabled_perms_microphone = enabled_perms_storage = false;
                        nError = 1001;
                        szError = "Permission denied when start recording.";
                        ho.pushEvent(CNDONERROR, 0);
                    }
                });
            } else {
                MMFRuntime.inst.askForPermission(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted()
                    {
                        // Get all granted
                        try {
                            recorder.startRecording();
                        } catch (IOException e) {
                            recorder = null;
                            nError = 1001;
                            szError = "An error occurred while trying to start the recording.";
                            ho.pushEvent(CNDONERROR, 0);
                        }
                    }

                    @Override
                    public void onDenied(String permission)
                    {
                        // Denied operation; the recorder is dropped, so the next start asks again.
                        recorder = null;
                        enabled_perms_microphone = enabled_perms_storage = false;
                        nError = 1001;
                        szError = "Permission denied when start recording.";
                        ho.pushEvent(CNDONERROR, 0);
                    }
                });
            }
            lastDuration = -1;
        } else {
            // Reached whenever a recorder already exists: a recording still in progress, or a
            // start still waiting for the permission answer.
            nError = 1002;
            szError = "User must accept permision to use this feature.";
            ho.pushEvent(CNDONERROR, 0);
        }
    }

    private void actStopRecording(CActExtension act) {
        // Stopping alone leaves recorder set; it is cleared only when the finish callback runs, so
        // a new start before then reports error 1002.
        if(recorder != null && recorder.isRecording()) {
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                nError = 1003;
                szError = "An error occurred while trying to stop/release the recording.";
                ho.pushEvent(CNDONERROR, 0);
            }
        }
    }

    /**
     * Plays only when no player exists and no recorder is active; prepare is synchronous, so setup
     * failures surface here as error 1004.
     */
    private void playLastFile(String filename) {
        if (mp1 == null && recorder == null) {
            try {
                mp1 = new MediaPlayer();
                mp1.setDataSource(filename);
                mp1.prepare();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                nError = 1004;
                szError = "An illegal exception occurred while trying to playback the last recording.";
                ho.pushEvent(CNDONERROR, 0);
                // Releasing and clearing mp1 on failure lets the next play attempt build a new
                // player.
                mp1.release();
                mp1 = null;
                return;
            }
            // On natural completion the player releases itself and clears mp1 before raising the
            // stop-playing event, so cndIsPlaying turns false and a later play starts fresh.
            mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                    mp1 = null;
                    ho.pushEvent(CNDONSTOPPLAYING, 0);
                }
            });
            mp1.start();
        }
    }

    private void actPlayLast(CActExtension act) {
        playLastFile(lastFile);
    }

    private void actPauseLast(CActExtension act) {
        // Pausing a player that is not playing is skipped; MediaPlayer would treat some of those
        // states as illegal.
        if (mp1 != null && mp1.isPlaying()) {
            mp1.pause();
        }
    }

    private void actResumeLast(CActExtension act) {
        // Also starts a player that was prepared and is not playing, not only a paused one.
        if (mp1 != null && !mp1.isPlaying()) {
            mp1.start();
        }
    }

    private void actStopLast(CActExtension act) {
        if (mp1 != null) {
            // Stopping by action releases the player but raises no stop-playing event, unlike
            // natural completion.
            mp1.stop();
            mp1.release();
            mp1 = null;
        }
    }

    private CValue expError() {
        // 0 means no error since creation; 1001 is a failed or refused start, 1002 a start while a
        // recorder exists, 1003 a failed stop, 1004 a failed playback.
        expRet.forceInt(nError);
        return expRet;
    }

    private CValue expErrorString() {
        expRet.forceString(szError);
        return expRet;
    }

    private CValue expLastFile() {
        expRet.forceString(lastFile);
        return expRet;
    }

    private CValue expLastDuration() {
        // Reads -1 while a requested recording has not yet been reported finished, or when its
        // duration could not be read.
        expRet.forceInt(lastDuration);
        return expRet;
    }

}
