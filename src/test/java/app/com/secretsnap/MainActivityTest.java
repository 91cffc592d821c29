/*
 * Launches MainActivity and checks the landing page, the handling of permission results, the rules
 * for when the pager takes a touch, the two camera tiles, and the muting of sound on the camera
 * page. State is read through MainActivity's static pager_main, adView and secondFragment.
 */
package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.secretsnap.fragment.SecondFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import untils.utils;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsLandingPageWithThreeTilesToastAndSettings() {
        launch();
        assertEquals(0, MainActivity.pager_main.getCurrentItem());
        assertEquals("Front Camera", word(R.id.lay_front_camera));
        assertEquals("Back Camera", word(R.id.lay_back_camera));
        assertEquals("Gallery", word(R.id.lay_gallery));
        assertTrue(activity.findViewById(R.id.lay_gallery).isShown());
        assertEquals(View.VISIBLE, MainActivity.adView.getVisibility());
        assertEquals("Please select Front Camera or Back Camera!", ShadowToast.getTextOfLatestToast());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // true means the activity handled the Settings item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }

    private String word(int tile) {
        // Each tile's first child is the TextView that holds its label.
        return ((TextView) ((RelativeLayout) activity.findViewById(tile)).getChildAt(0)).getText().toString();
    }

    @Test
    public void deniedPermissionsAreNamedInAToastAndCloseTheApp() {
        // One denied permission makes launch ask for them, and the request is read back below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.VIBRATE);
        launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(6, asked.length);
        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;

        // When all six are granted, the activity keeps running.
        activity.onRequestPermissionsResult(1, asked, new int[]{g, g, g, g, g, g});
        assertFalse(activity.isFinishing());

        // When only the sixth entry is denied, the test expects VIBRATE alone and the singular
        // word "permission".
        activity.onRequestPermissionsResult(1, asked, new int[]{g, g, g, g, g, d});
        assertEquals("This App requires  ,VIBRATE permission!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With entries 0 and 2 denied, the test expects the names CAMERA and MICROPHONE in that
        // order and the plural word "permissions".
        activity.onRequestPermissionsResult(1, asked, new int[]{d, g, d, g, g, g});
        assertEquals("This App requires CAMERA ,MICROPHONE permissions!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagerPagesOnlyAfterATileAndOnPageOneOnlyInTheBottomBand() {
        launch();
        // No tile has been chosen yet, so the pager refuses even a touch near the top.
        assertFalse(touch(10));

        activity.findViewById(R.id.lay_back_camera).performClick();
        idle();
        assertEquals(1, MainActivity.pager_main.getCurrentItem());
        // On the camera page the pager takes only touches near the bottom. These two checks place
        // that edge somewhere between 10 and 301 pixels above current_height.
        assertFalse(touch(utils.current_height - 301));
        assertTrue(touch(utils.current_height - 10));

        // Disabling swipe overrides the bottom band.
        MainActivity.pager_main.setEnabledSwipe(false);
        assertFalse(touch(utils.current_height - 10));
    }

    private boolean touch(int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0);
        return MainActivity.pager_main.onTouchEvent(down);
    }

    @Test
    public void backTileShowsTheBackCameraOnPageOne() {
        launch();
        activity.findViewById(R.id.lay_back_camera).performClick();
        idle();
        assertCameraPage(false);
        // Id 0 is the back camera that AppTest registers, and id 1 is the front one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("back", utils.select_back_front);
    }

    @Test
    public void frontTileShowsTheFrontCameraOnPageOne() {
        launch();
        activity.findViewById(R.id.lay_front_camera).performClick();
        idle();
        assertCameraPage(true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("front", utils.select_back_front);
    }

    private void assertCameraPage(boolean front) {
        assertEquals(1, MainActivity.pager_main.getCurrentItem());
        SecondFragment page = MainActivity.secondFragment;
        assertTrue(page.isResumed());
        assertEquals(front, page.getArguments().getBoolean("front"));
        assertEquals(View.GONE, MainActivity.adView.getVisibility());
        int bars = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask checks only the fullscreen bit among the system UI flags.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, bars & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The camera page mutes both the music and the ring streams.
        assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(audio().isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void frontTileOnAOneCameraDeviceOnlyToasts() {
        // With only one camera reported, the front tile shows a toast and the pager stays on page
        // 0.
        MainActivity.hasTwoCameras = false;
        launch();
        activity.findViewById(R.id.lay_front_camera).performClick();
        idle();
        assertEquals(0, MainActivity.pager_main.getCurrentItem());
        assertEquals("Your Device Does Not Support Front Camera!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundComesBackWhenLeavingPageOneAndWhenTheAppCloses() {
        launch();
        activity.findViewById(R.id.lay_back_camera).performClick();
        idle();
        MainActivity.pager_main.setCurrentItem(0);
        idle();
        // Leaving page 1 unmutes the streams and shows the ad again.
        assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(audio().isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(View.VISIBLE, MainActivity.adView.getVisibility());

        MainActivity.pager_main.setCurrentItem(1);
        idle();
        assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        // The activity is closed while page 1 has the sound muted, and closing must unmute.
        controller.pause().stop().destroy();
        assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    private AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
}
