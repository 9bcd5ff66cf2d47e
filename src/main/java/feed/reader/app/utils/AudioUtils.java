/*
 * Raises or lowers the music stream volume through an AudioManager that is fetched once and then
 * kept in a static field, with access guarded by a lock.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Utility methods for Audio -
 * - Adjust the volume on a stream
 */

public class AudioUtils {

    private static AudioManager audioManager;
    // Thread safety
    private static final Object mSingletonLock = new Object();

    private static AudioManager getInstance(Context context) {

        synchronized (mSingletonLock) {

            if (audioManager != null) {

                return audioManager;

            } else {

                // The first call must pass a non-null context; otherwise null is returned and the
                // adjustStreamVolume call in adjustMusicVolume throws.
                if (context != null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                return audioManager;
            }
        }
    }

    public static void adjustMusicVolume(Context context, boolean raise, boolean showInterface) {
        final int direction = raise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        // Sound and vibration feedback are always suppressed; the system volume UI is added only
        // when showInterface is true.
        final int show = (showInterface ? AudioManager.FLAG_SHOW_UI : 0) | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        getInstance(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, show);
    }

}
