/*
 * Checks SoundPlayer against ShadowDeviceSoundPool: loading from assets, playing only once a load
 * completes, the cap on concurrent streams, stop, unload, release and auto pause, plus the
 * messages logged under the tag SoundPluginUnity. setUp builds the player on a fresh activity and
 * calls SoundInit(2). init reads the private mSoundPool field again after each SoundInit, so a
 * test that calls init again inspects whatever pool the field then holds. The shadow posts each
 * load result to the main looper, so a load completes only after an idle, which load() performs.
 */
package jp.ne.obbelor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import device.ShadowDeviceSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private SoundPlayer player;
    private ShadowDeviceSoundPool pool;

    @Before
    public void setUp() {
        player = new SoundPlayer(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        init(2);
    }

    private void init(int maxStream) {
        player.SoundInit(maxStream);
        pool = Shadow.extract(ReflectionHelpers.<SoundPool>getField(player, "mSoundPool"));
    }

    private int load() {
        int id = player.loadSound("click.wav");
        // Runs the posted load result so the sample enters the shadow's loadedSamples and can be
        // played.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * Looks for an exact match, so the double space inside the plugin's messages must be kept
     * here.
     */
    private static void assertLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SoundPluginUnity")) {
            if (item.msg.equals(message)) {
                return;
            }
        }
        throw new AssertionError("not logged: " + message);
    }

    @Test
    public void loadSoundGivesAnIdOnlyForAnAssetThatExists() {
        // The id is nonzero without an idle, because the shadow's _load hands back a new sample id
        // straight away.
        assertNotEquals(0, player.loadSound("click.wav"));
        assertEquals(0, player.loadSound("missing.wav"));
        assertLogged("File does not exist!  soundName:missing.wav");

        // The first descriptor recorded is from the click.wav load; the shadow never closes it, so
        // valid() being false means the player closed it itself.
        assertFalse(pool.getLoadedFrom().get(0).valid());
    }

    @Test
    public void loadSoundOfDataThatFailsToDecodeStaysUnplayable() {
        // broken.wav lacks the header the shadow looks for, so the load reports status 1 and the
        // sample never becomes playable.
        int id = player.loadSound("broken.wav");
        shadowOf(Looper.getMainLooper()).idle();
        player.playSound(id, 0);
        assertLogged("File has not been loaded!  soundKey:" + id);
    }

    @Test
    public void playSoundPlaysOnceLoadedAtTheSetVolume() {
        int id = player.loadSound("click.wav");
        // Neither call plays anything: id has not finished loading, and 0 is never a loaded
        // sample.
        player.playSound(id, 0);
        player.playSound(0, 0);
        assertTrue(pool.getPlayingStreams().isEmpty());
        assertLogged("File has not been loaded!  soundKey:0");

        shadowOf(Looper.getMainLooper()).idle();
        player.setVolume(0.5f);
        // The volume set earlier must reach both channels, and loop -1 must pass through
        // unchanged.
        player.playSound(id, -1);

        Playback playback = pool.getPlayingStreams().values().iterator().next();
        assertEquals(id, playback.soundId);
        assertEquals(0.5f, playback.leftVolume, 0f);
        assertEquals(0.5f, playback.rightVolume, 0f);
        assertEquals(-1, playback.loop);
    }

    @Test
    public void playSoundStopsTheOldestStreamPastMaxStream() {
        int id = load();
        player.playSound(id, 0);
        player.playSound(id, 0);
        // LinkedHashMap keeps the stream ids in play order, so streams holds the oldest first.
        List<Integer> streams = new ArrayList<>(pool.getPlayingStreams().keySet());

        // With maxStream 2 this third play must stop only the oldest stream, streams.get(0).
        player.playSound(id, 0);

        assertEquals(streams.subList(0, 1), pool.getStoppedStreams());
        assertEquals(2, pool.getPlayingStreams().size());
        assertTrue(pool.getPlayingStreams().containsKey(streams.get(1)));
    }

    @Test
    public void stopSoundStopsEveryStreamOfThatSoundOnly() {
        // Three streams fit without eviction, so only stopSound can stop any of them.
        init(3);
        int id = load();
        // Loading the same file again gives a second sample id, because the shadow increments
        // lastSampleId on each load.
        int other = load();
        player.playSound(id, 0);
        player.playSound(other, 0);
        player.playSound(id, 0);
        List<Integer> streams = new ArrayList<>(pool.getPlayingStreams().keySet());

        player.stopSound(id);

        // Stream 0 and stream 2 belong to id; the one in between, from other, keeps playing.
        assertEquals(Arrays.asList(streams.get(0), streams.get(2)), pool.getStoppedStreams());
        assertEquals(other, pool.getPlayingStreams().get(streams.get(1)).soundId);
    }

    @Test
    public void unloadSoundSucceedsOnce() {
        int id = load();
        player.unloadSound(id);
        // The shadow's unload removed the sample, so _play returns 0 and nothing plays.
        player.playSound(id, 0);
        assertTrue(pool.getPlayingStreams().isEmpty());

        player.unloadSound(id);
        // The second unload must log with the soundId label.
        assertLogged("File has not been loaded!  soundId:" + id);
    }

    @Test
    public void releaseSoundForgetsLoadedSounds() {
        int id = load();
        player.releaseSound();
        player.playSound(id, 0);
        assertTrue(pool.getPlayingStreams().isEmpty());
        // The play after release must log the soundKey message, so release also clears the
        // player's own record of loaded sounds.
        assertLogged("File has not been loaded!  soundKey:" + id);
    }

    @Test
    public void autoPauseAndAutoResumeReachThePool() {
        player.autoPause();
        // Both calls reach the pool itself, whose shadow only flips its paused flag.
        assertTrue(pool.isPaused());
        player.autoResume();
        assertFalse(pool.isPaused());
    }
}
