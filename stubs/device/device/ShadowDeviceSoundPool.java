// Stand-in for the device's audio: a Robolectric shadow that gives SoundPool's native side the
// behaviour SoundPlayer relies on, since Robolectric's own loads nothing from a file descriptor,
// reports no load and unloads nothing. It keeps what a caller can read back: which streams play,
// which were stopped, and whether the pool is paused.
package device;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
    @RealObject
    private SoundPool pool;

    private SoundPool.OnLoadCompleteListener loadListener;
    private int lastSampleId;
    private int lastStreamId;
    private boolean paused;
    private final Set<Integer> loadedSamples = new HashSet<>();
    private final Map<Integer, Playback> playingStreams = new LinkedHashMap<>();
    private final List<Integer> stoppedStreams = new ArrayList<>();
    private final List<FileDescriptor> loadedFrom = new ArrayList<>();

    @Override
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        loadListener = listener;
    }

    /**
     * Like the device, reads the data before returning a new sample id, and reports the load later
     * on the main looper: status 0 for a WAV file, 1 for data it cannot decode.
     */
    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        final int sampleId = ++lastSampleId;
        loadedFrom.add(fd);
        // Only RIFF/WAVE data loads here, while a device's SoundPool also decodes formats such as
        // Ogg and MP3.
        final int status = isWave(fd, offset, length) ? 0 : 1;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status == 0) {
                loadedSamples.add(sampleId);
            }
            if (loadListener != null) {
                loadListener.onLoadComplete(pool, sampleId, status);
            }
        });
        return sampleId;
    }

    private static boolean isWave(FileDescriptor fd, long offset, long length) {
        final ByteBuffer header = ByteBuffer.allocate(12);
        try {
            // The stream is left open: the descriptor stays the caller's to close.
            new FileInputStream(fd).getChannel().read(header, offset);
        } catch (IOException e) {
            return false;
        }
        final String text = new String(header.array(), StandardCharsets.US_ASCII);
        return length >= 12 && text.startsWith("RIFF") && text.endsWith("WAVE");
    }

    /** Returns a new stream id, or 0 for a sample that is not loaded. */
    @Override
    @Implementation(minSdk = 34)
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        if (!loadedSamples.contains(soundId)) {
            return 0;
        }
        // Streams here stay playing until stopped; on a device a non-looping stream ends by
        // itself.
        playingStreams.put(++lastStreamId, new Playback(soundId, leftVolume, rightVolume, priority, loop, rate));
        return lastStreamId;
    }

    @Implementation
    protected void stop(int streamId) {
        if (playingStreams.remove(streamId) != null) {
            stoppedStreams.add(streamId);
        }
    }

    @Implementation
    protected boolean unload(int sampleId) {
        return loadedSamples.remove(sampleId);
    }

    @Implementation
    protected void autoPause() {
        paused = true;
    }

    @Implementation
    protected void autoResume() {
        paused = false;
    }

    /** The streams still playing, by stream id, oldest first. */
    public Map<Integer, Playback> getPlayingStreams() {
        return playingStreams;
    }

    public List<Integer> getStoppedStreams() {
        return stoppedStreams;
    }

    /** The descriptors that loads read from, in load order. */
    public List<FileDescriptor> getLoadedFrom() {
        return loadedFrom;
    }

    public boolean isPaused() {
        return paused;
    }
}
