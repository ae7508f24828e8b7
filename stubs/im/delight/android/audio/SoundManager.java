// Replacement for the im.delight Android-Audio SoundManager (not served): plays raw resources
// through android.media.SoundPool. cancel() stops the streams that play and keeps the pool and
// the loaded sounds, so later sounds play.
package im.delight.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Play and load do nothing before start(), and play also skips a resource that was never loaded.
 */
public class SoundManager {
    private final Context context;
    private final int maxStreams;
    private final SparseIntArray soundIds = new SparseIntArray();
    private final List<Integer> streamIds = new ArrayList<>();
    private SoundPool soundPool;

    public SoundManager(Context context, int maxStreams) {
        this.context = context.getApplicationContext();
        this.maxStreams = maxStreams;
    }

    public void start() {
        soundPool = new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
    }

    public void load(int rawResourceId) {
        if (soundPool != null) {
            soundIds.put(rawResourceId, soundPool.load(context, rawResourceId, 1));
        }
    }

    public void play(int rawResourceId, float volume, int repetitions) {
        if (soundPool != null && soundIds.indexOfKey(rawResourceId) >= 0) {
            streamIds.add(soundPool.play(soundIds.get(rawResourceId), volume, volume, 1, repetitions, 1f));
        }
    }

    public void cancel() {
        if (soundPool != null) {
            for (int streamId : streamIds) {
                soundPool.stop(streamId);
            }
        }
        streamIds.clear();
    }
}
