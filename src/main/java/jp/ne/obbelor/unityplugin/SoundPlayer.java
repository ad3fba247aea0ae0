/*
 * Wraps an Android SoundPool for a Unity activity. Assets are loaded by name into sample ids, and
 * a sample becomes playable only once the pool's load-complete callback reports success and adds
 * it to a shared set. SoundInit must run before loading or playing, because it builds the pool and
 * sets the stream cap. Play and stop requests are posted to the UI thread, where a list of (sample
 * id, stream id) pairs tracks started streams so that the oldest can be stopped at the cap, or
 * every stream of one sample stopped together.
 */
package jp.ne.obbelor.unityplugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

public class SoundPlayer {

    private static final String TAG = "SoundPluginUnity";

    private final UnityPlayerActivity mActivity;
    private SoundPool mSoundPool;

    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;

    /**
     * Sample ids whose load finished successfully; synchronized because the load callback writes
     * it while play and stop checks read it.
     */
    private final Set<Integer> mSoundsSet;
    /**
     * Kept oldest first; entries leave only by eviction in play, by stop, or by releaseSound, so
     * streams that end on their own still count here.
     */
    private final LinkedList<Pair<Integer, Integer>> mStreamIdBySoundIdList;

    private int mMaxStreamCount;

    public SoundPlayer(final UnityPlayerActivity activity) {
        mActivity = activity;

        mSoundsSet = Collections.synchronizedSet(new HashSet<>());
        mStreamIdBySoundIdList = new LinkedList<>();
    }

    public void SoundInit(int maxStream) {
        this.mMaxStreamCount = maxStream;

        final AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(maxStream)
                .build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A status of 0 means the load succeeded; failed samples never enter the set, so
                // playSound rejects them.
                if (status == 0) {
                    mSoundsSet.add(sampleId);
                }
            }
        });
    }

    public void setVolume(float volume) {
        mLeftVolume = volume;
        mRightVolume = volume;
    }

    public void playSound(int sKey, int loop) {

        // Id 0 is what loadSound returns when the asset cannot be opened, so it is rejected as
        // well.
        if (mSoundsSet.contains(sKey) && sKey != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play(sKey, loop);
                }
            });
        } else {
            Log.e(TAG, "File has not been loaded!  soundKey:" + sKey);
        }
    }
    public void play(int soundId, int loop){
        if(!mSoundsSet.contains(soundId)){
            return;
        }
        final int newStreamId = mSoundPool.play(soundId, mLeftVolume, mRightVolume, 1, loop, 1f);

        // SoundPool returns 0 when it cannot start a stream, and such a stream is not tracked.
        if (newStreamId == 0) {
            return;
        }
        // Example: with a cap of 4 and four tracked entries, a fifth play stops the first-started
        // stream, so the list stays at four.
        if (mMaxStreamCount <= mStreamIdBySoundIdList.size()) {
            // 最大数を超える場合は、一番古いものを停止する
            final Pair<Integer, Integer> oldestEntry = mStreamIdBySoundIdList.pollFirst();
            if (oldestEntry != null) {
                mSoundPool.stop(oldestEntry.second);
            }
        }
        mStreamIdBySoundIdList.addLast(Pair.create(soundId, newStreamId));
    }

    public void stopSound(int sKey) {
        if (mSoundsSet.contains(sKey) && sKey != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stop(sKey);
                }
            });
        } else {
            Log.e(TAG, "File has not been loaded!  soundKey:" + sKey);
        }
    }
    public void stop(int soundId){
        if (!mSoundsSet.contains(soundId)) {
            return;
        }

        final ListIterator<Pair<Integer, Integer>> iterator = mStreamIdBySoundIdList.listIterator();
        while (iterator.hasNext()) {
            final Pair<Integer, Integer> entry = iterator.next();
            // The Integer is unboxed, so this compares values; the loop does not break, so all
            // streams of the sample are stopped.
            if (entry.first != soundId) {
                continue;
            }

            mSoundPool.stop(entry.second);
            iterator.remove();
        }
    }

    public int loadSound(String soundName) {
        final AssetManager assetManager = mActivity.getAssets();
        AssetFileDescriptor fd;
        try {
            fd = assetManager.openFd(soundName);
        } catch (IOException e) {
            Log.e(TAG, "File does not exist!  soundName:" + soundName);
            return 0;
        }

        // Loading runs asynchronously; the returned id is only playable after the callback adds it
        // to the set.
        int loadedSound = mSoundPool.load(fd, 1);
        try {
            fd.close();
        } catch (IOException e) {
            // The pool has its own copy of the descriptor, so the load goes on.
        }

        // A repeat load is only logged; the id is still returned to the caller.
        if (mSoundsSet.contains(loadedSound)) {
            Log.e(TAG, "File has been already loaded!  soundName:" + soundName);
        }
        return loadedSound;
    }

    public void unloadSound(int soundId) {
        // The set is updated only when the pool confirms the unload.
        if(mSoundPool.unload(soundId))
            mSoundsSet.remove(soundId);
        else
            Log.e(TAG, "File has not been loaded!  soundId:" + soundId);
    }

    public void releaseSound() {
        if (mSoundPool != null)
            mSoundPool.release();

        if (!mSoundsSet.isEmpty())
            mSoundsSet.clear();

        mStreamIdBySoundIdList.clear();
    }

    /**
     * The null checks let these pause and resume calls come before SoundInit has built a pool.
     */
    public void autoPause() {
        if (mSoundPool != null)
            mSoundPool.autoPause();
    }

    public void autoResume() {
        if (mSoundPool != null)
            mSoundPool.autoResume();
    }
}
