// Stand-in for the phone's microphone, under Robolectric (which records nothing): a MediaRecorder
// that, when it stops, writes its output file at the encoder's bit rate for the time it ran on
// Robolectric's clock, makes that length known to MediaMetadataRetriever and MediaPlayer, and has
// the watch on the file report that it was closed after writing.
package Stubs;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int duration = (int) (SystemClock.uptimeMillis() - startedAt);
        String path = getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[(int) ((long) getAudioEncodingBitRate() * duration / 8000)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowFileWatch.report(path, FileObserver.CLOSE_WRITE);
    }
}
