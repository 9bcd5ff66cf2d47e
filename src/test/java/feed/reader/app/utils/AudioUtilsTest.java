/*
 * Checks that AudioUtils.adjustMusicVolume moves the music stream by one step per call, up with
 * the first flag and down with the second.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

    @Test
    public void adjustMusicVolumeRaisesAndLowersTheMusicStreamOneStep() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, one raise gives 6 and two lowers give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        AudioUtils.adjustMusicVolume(context, true, false);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AudioUtils.adjustMusicVolume(context, false, true);
        AudioUtils.adjustMusicVolume(context, false, true);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
