/*
 * Sends volume-down key events through MainActivity on the back camera page. A short press should
 * save a photo and a held press should record until the key is released. On the landing page, the
 * keys should do nothing and be left unconsumed.
 */
package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;

import java.io.File;

import untils.utils;

public class SecondFragmentTest extends AppTest {
    private final String model = Environment.getExternalStorageDirectory() + "/SecretSnapModel/";

    private void openBackCamera() {
        launch();
        activity.findViewById(R.id.lay_back_camera).performClick();
        idle();
    }

    private boolean key(int action, int repeat, int flags) {
        long now = SystemClock.uptimeMillis();
        // A long press is modelled as a second ACTION_DOWN with repeat count 1 and
        // FLAG_LONG_PRESS.
        return activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_VOLUME_DOWN, repeat, 0, 0, 0, flags));
    }

    @Test
    public void shortVolumePressTakesAPhotoIntoSecretSnapModel() {
        openBackCamera();
        // Starting from true shows that the photo path itself sets video_image to false.
        utils.video_image = true;
        key(KeyEvent.ACTION_DOWN, 0, 0);
        key(KeyEvent.ACTION_UP, 0, 0);
        // The path is passed as the failure message. The pattern expects Photo_, eight digits, an
        // underscore and six digits.
        assertTrue(MainActivity.realPath, MainActivity.realPath.matches(model + "Photo_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(MainActivity.realPath).isFile());
        assertFalse(utils.video_image);
        assertFalse(MainActivity.secondFragment.isRecording());
    }

    @Test
    public void longVolumePressRecordsAVideoUntilTheKeyIsReleased() {
        openBackCamera();
        key(KeyEvent.ACTION_DOWN, 0, 0);
        key(KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS);
        assertTrue(MainActivity.secondFragment.isRecording());
        // realPath is still null while recording, because it is set only when the recording stops.
        assertNull(MainActivity.realPath);

        key(KeyEvent.ACTION_UP, 0, 0);
        assertFalse(MainActivity.secondFragment.isRecording());
        assertTrue(MainActivity.realPath, MainActivity.realPath.matches(model + "Video_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(utils.video_image);
    }

    @Test
    public void volumePressOnTheLandingPageTakesNothingAndIsLeftToTheSystem() {
        launch();
        // false means the activity did not consume the key, so the system handles it.
        assertFalse(key(KeyEvent.ACTION_DOWN, 0, 0));
        key(KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS);
        assertFalse(key(KeyEvent.ACTION_UP, 0, 0));
        assertNull(MainActivity.realPath);
        assertFalse(MainActivity.secondFragment.isRecording());
        assertEquals(0, MainActivity.pager_main.getCurrentItem());
    }
}
