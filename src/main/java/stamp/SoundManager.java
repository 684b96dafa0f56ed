/*
 * A singleton that plays the gacha's three sounds through one SoundPool. init must be called
 * before any play or reset, because those use the pool directly. Only the stream of the latest
 * play is remembered, so reset stops just that one.
 */
package stamp;

import android.content.Context;
import android.media.SoundPool;

import org.garvivo.android.inuharikostamp.R;

/**
 * Plays the gacha's sounds through one SoundPool, loaded once by init.
 */
public class SoundManager {
    private static final SoundManager INSTANCE = new SoundManager();

    private SoundPool soundPool;
    private int resultSoundId;
    private int winSoundId;
    private int loseSoundId;
    /**
     * The stream of the latest play. It is overwritten on every play.
     */
    private int streamId;

    public static SoundManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // At most two sounds play at once.
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        // load returns at once while decoding goes on, so a play right after init may be silent.
        resultSoundId = soundPool.load(context, R.raw.sound_result, 1);
        winSoundId = soundPool.load(context, R.raw.sound_win, 1);
        loseSoundId = soundPool.load(context, R.raw.sound_lose, 1);
    }

    /**
     * Stops the sound that is still playing.
     */
    public void reset() {
        // Only the latest stream is stopped. An earlier sound that is still playing goes on.
        soundPool.stop(streamId);
    }

    public void playResultSound(Context context) {
        play(resultSoundId);
    }

    public void playWinSound(Context context) {
        play(winSoundId);
    }

    public void playLoseSound(Context context) {
        play(loseSoundId);
    }

    private void play(int soundId) {
        // Plays at full volume on both sides, with priority 1, no loop and normal rate. play
        // returns 0 if the sound could not be started.
        streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
