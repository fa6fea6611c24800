// Stand-in for the phone's microphone, under Robolectric (which records nothing): a MediaRecorder
// that, when it stops, writes its output file at the encoder's bit rate for the time it ran on
// Robolectric's clock, makes that length known to MediaMetadataRetriever and MediaPlayer, and has
// the watch on the file report that it was closed after writing. As on a phone, an encoder is set
// only after the output format, WebM takes only Vorbis or Opus, and one recorder at a time holds the
// microphone: another can't start until it stops or is let go.
package Stubs;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private boolean holding;
    private long startedAt;

    /** The phone's list of recordings in progress. */
    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    @Implementation
    @Override
    protected void setAudioEncoder(int encoder) {
        if (getState() != STATE_DATA_SOURCE_CONFIGURED) {
            throw new IllegalStateException();
        }
        super.setAudioEncoder(encoder);
    }

    @Implementation
    @Override
    protected void prepare() {
        if (getOutputFormat() == MediaRecorder.OutputFormat.WEBM && getAudioEncoder() != MediaRecorder.AudioEncoder.VORBIS
                && getAudioEncoder() != MediaRecorder.AudioEncoder.OPUS) {
            ShadowMicrophone.<RuntimeException>fail(new IOException("prepare failed."));
        }
        super.prepare();
    }

    /** Throws prepare's IOException, which the shadow's signature does not declare. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void fail(Exception e) throws E {
        throw (E) e;
    }

    @Implementation
    @Override
    protected void start() {
        if (!audio().getActiveRecordingConfigurations().isEmpty()) {
            throw new RuntimeException("start failed.");
        }
        super.start();
        holding = true;
        shadowOf(audio()).setActiveRecordingConfigurations(Collections.singletonList(shadowOf(audio()).createActiveRecordingConfiguration(0, getAudioSource(), "")), false);
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void release() {
        letGo();
        super.release();
    }

    private void letGo() {
        if (holding) {
            holding = false;
            shadowOf(audio()).setActiveRecordingConfigurations(Collections.emptyList(), false);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        letGo();
        int duration = (int) (SystemClock.uptimeMillis() - startedAt);
        String path = getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Unlike a phone's recorder, this writes only zero bytes, with no container or encoded
            // audio, and only the file's size follows the bit rate: 128000 bps for 1500 ms gives
            // 128000 * 1500 / 8000 = 24000 bytes.
            out.write(new byte[(int) ((long) getAudioEncodingBitRate() * duration / 8000)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowFileWatch.report(path, FileObserver.CLOSE_WRITE);
    }
}
