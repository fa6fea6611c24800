package Extensions;

import Runtime.SurfaceView;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Wraps MediaRecorder for one output path and watches that file so the duration can be reported
 * once the file is closed after writing.
 */
public class CRunAndroidMicrophoneHelper {
    private RecordingFileObserver fileObserver;
    private boolean isRecording;
    final String path;
    final SurfaceView sv;
    private MediaRecorder mRecorder;
    private OnRecorderListener mListener;

    public static interface OnRecorderListener {
        void onFinished(int duration);
    }

    public void setOnRecorderListener(OnRecorderListener l) {
        mListener = l;
    }

    public CRunAndroidMicrophoneHelper(String myfilepath, SurfaceView sView) {
        // Makes the path absolute and adds ".3gp" if it has no dot at all; for example "rec"
        // becomes "/rec.3gp" and "a/b.m4a" becomes "/a/b.m4a".
        this.path = sanitizePath(myfilepath);
        this.sv = sView;
        mRecorder = null;
   }

    private String sanitizePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.contains(".")) {
            path += ".3gp";
        }
        return path;
    }

    public void startRecording() throws IOException {
        // make sure external storage is mounted
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD Card is not mounted.  It is " + state + ".");
        }
        // make sure the directory exists
        File directory = new File(path).getParentFile();
        // mkdirs is tried only when the parent is not already a directory.
        if(!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }

        if(mRecorder != null) {
            stopRecording();
            // Short pause so the old recorder can let go of the microphone before a new one opens
            // it.
            SystemClock.sleep(170);
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // Unknown extensions, and ".webm" before API 29, take the default output format.
        boolean webm = path.endsWith(".webm") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if(path.endsWith(".3gp")) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        } else if (path.endsWith(".m4a")) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        } else if (path.endsWith(".wav")) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        } else if (webm) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
        } else {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        }
        // WebM takes Opus, which the recorder encodes from API 29 on. HE-AAC exists from API 16 on;
        // older versions use plain AAC at a higher bit rate.
        if (webm) {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            mRecorder.setAudioEncodingBitRate(48000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            mRecorder.setAudioEncodingBitRate(48000);
        } else {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(64000);
        }
        mRecorder.setAudioSamplingRate(16000);

        mRecorder.setOutputFile(path);

        try {
            mRecorder.prepare() ;
            mRecorder.start();
            // The observer is created only after start succeeds; CLOSE_WRITE fires once the
            // recorder closes the file.
            fileObserver = new RecordingFileObserver(path, FileObserver.CLOSE_WRITE);
            fileObserver.startWatching();
            isRecording = true;
            Log.d("Voice Recorder", "started recording to " + path);
        } catch (Exception e) {
            Log.e("Voice Recorder", "prepare() failed " + e.getMessage()) ;
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            // The recorder is let go and the caller told, so that a later start can try again.
            mRecorder.release();
            mRecorder = null;
            throw new IOException(e);
        }
    }

    public void stopRecording() throws IOException {
        if(mRecorder != null) {
            try {
                mRecorder.stop();
                // stop then reset then release, as MediaRecorder requires; after an exception from
                // stop, for example right after start, the recorder is released all the same.
                mRecorder.reset();   // set state to idle
                mRecorder.release();
                mRecorder = null;
            } catch (Exception e) {
                Log.d("Voice Recorder", "Error when stopped " + e.getLocalizedMessage());
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    public void release() throws IOException {
        stopRecording();
    }

    public boolean isRecording() {
        // The watch is stopped when the recorder is found to be idle.
        if (!isRecording) {
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
        }
        return isRecording;
    }

    public String getPath() {
        return path;
    }

    public void sendFinished(String duration) {
        // A duration that can't be read is reported as -1; a non-numeric one throws
        // NumberFormatException.
        mListener.onFinished(duration != null ? Integer.parseInt(duration) : -1);
    }

    class RecordingFileObserver extends FileObserver {

        public RecordingFileObserver(String path,  int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String file) {
            // The mask holds only CLOSE_WRITE, so this branch never runs.
            if (event == FileObserver.OPEN) {
                isRecording = true;
            }
            if (event == FileObserver.CLOSE_WRITE) {
                isRecording = false;
                // The recording is finished, so a later one to the same path is not reported here.
                stopWatching();
                if (file == null) {
                    // The observer watches the file itself, so the name argument may be null and
                    // the stored path is used.
                    file = getPath();
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file);
                // Duration in milliseconds, as a decimal string.
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.d("Voice Recorder", "Error when released " + e.getLocalizedMessage());
                }
                sendFinished(duration);
            }
        }
    }
}
