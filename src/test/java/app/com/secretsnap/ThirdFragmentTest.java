/*
 * Opens the editor on page 2 with realPath and video_image set as a capture would leave them. The
 * tests then check the preview, video playback, draw and text modes, saving and sharing of photos
 * and videos, too-short videos and a failing ffmpeg run. Video clips come from the host's ffmpeg
 * and ffprobe, and ShadowMediaMetadataRetriever reports whatever duration a test chooses.
 */
package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import untils.utils;

public class ThirdFragmentTest extends AppTest {
    private final File model = new File(Environment.getExternalStorageDirectory(), "SecretSnapModel");
    private final File saved = new File(Environment.getExternalStorageDirectory(), "SecretSnap");

    /** The camera page is open and has just captured path; the user swipes to the editor. */
    private void openEditorWith(String path, boolean video) {
        launch();
        activity.findViewById(R.id.lay_back_camera).performClick();
        idle();
        // These are set after the camera page is showing, as a capture would leave them, and only
        // then does the pager move to page 2.
        MainActivity.realPath = path;
        utils.video_image = video;
        MainActivity.pager_main.setCurrentItem(2);
        idle();
    }

    private String photo() throws IOException {
        model.mkdirs();
        File file = new File(model, "Photo_20260101_120000.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private String video(long durationMs) throws Exception {
        model.mkdirs();
        File file = new File(model, "Video_20260101_120000.mp4");
        // ffmpeg on the host builds a real two-second test-pattern clip. -y overwrites an existing
        // file, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=160x120:rate=10", "-c:v", "mpeg4", file.getPath()).inheritIO().start().waitFor());
        // The duration reported to the app comes from durationMs, not from the clip, so 999 tests
        // the length check with the same two-second file.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
        return file.getPath();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private boolean pagerTakesSwipe() {
        long now = SystemClock.uptimeMillis();
        // Editor swipes are checked with a touch near the top-left corner.
        return MainActivity.pager_main.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertShareActivityGetsTheSavedFile(String kind) {
        Intent share = nextStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // SecretSnap holds only the file just saved, so entry 0 is that file.
        assertEquals(saved.listFiles()[0].getPath(), share.getStringExtra("share_path"));
        assertEquals(kind, share.getStringExtra("video_image"));
    }

    @Test
    public void editorShowsTheCapturedPhoto() throws Exception {
        openEditorWith(photo(), false);
        ImageView preview = (ImageView) view(R.id.image_preview);
        assertTrue(preview.isShown());
        // A width of 64 matches photo(), so the preview shows the captured file decoded.
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, view(R.id.videoview).getVisibility());
    }

    @Test
    public void editorPlaysTheCapturedVideoOnceThenOffersPlay() throws Exception {
        String path = video(2000);
        openEditorWith(path, true);
        ShadowVideoView video = shadowOf((VideoView) view(R.id.videoview));
        assertEquals(path, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, view(R.id.image_preview).getVisibility());

        // This simulates the end of playback. The listener does not use the player, so null is
        // enough.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, view(R.id.image_play).getVisibility());
        view(R.id.image_play).performClick();
        assertEquals(View.GONE, view(R.id.image_play).getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void drawModeDrawsRedStrokesAndCloseEndsIt() throws Exception {
        openEditorWith(photo(), false);
        assertTrue(pagerTakesSwipe());
        view(R.id.image_draw).performClick();
        // Draw mode records "draw" and stops the pager from taking swipes.
        assertEquals("draw", utils.select_draw);
        assertFalse(pagerTakesSwipe());
        ImageView draw = (ImageView) view(R.id.draw_imageView);
        assertTrue(draw.isShown());
        touch(draw, MotionEvent.ACTION_DOWN, 50, 50);
        touch(draw, MotionEvent.ACTION_MOVE, 100, 50);
        touch(draw, MotionEvent.ACTION_UP, 100, 50);
        Bitmap strokes = ((BitmapDrawable) draw.getDrawable()).getBitmap();
        // The stroke runs from (50,50) to (100,50), so (60,50) lies on the red line and (60,80) is
        // still transparent 0.
        assertEquals(Color.RED, strokes.getPixel(60, 50));
        assertEquals(0, strokes.getPixel(60, 80));

        // close first leaves draw mode, clearing select_draw to "" and staying on page 2.
        view(R.id.close).performClick();
        idle();
        assertTrue(pagerTakesSwipe());
        assertEquals("", utils.select_draw);
        assertEquals(2, MainActivity.pager_main.getCurrentItem());
    }

    @Test
    public void textModeDragsTheTextUpAndDownAndCloseOutsideAModeGoesBackToTheCamera() throws Exception {
        openEditorWith(photo(), false);
        view(R.id.select_text).performClick();
        assertEquals("text", utils.select_text);
        assertFalse(pagerTakesSwipe());
        EditText text = (EditText) view(R.id.edit_text);
        assertTrue(text.isShown());
        text.setText("hello");
        touch(text, MotionEvent.ACTION_DOWN, 40, 100);
        touch(text, MotionEvent.ACTION_MOVE, 90, 150);
        // A drag of +50 in x and +50 in y moves the text only vertically: translationY becomes 50
        // and translationX stays 0.
        assertEquals(50f, text.getTranslationY(), 0f);
        assertEquals(0f, text.getTranslationX(), 0f);

        view(R.id.close).performClick();
        idle();
        assertTrue(pagerTakesSwipe());
        assertEquals(2, MainActivity.pager_main.getCurrentItem());

        // A second close, with no mode active, clears realPath to "" and returns to the camera
        // page.
        view(R.id.close).performClick();
        idle();
        assertEquals("", MainActivity.realPath);
        assertEquals(1, MainActivity.pager_main.getCurrentItem());
    }

    @Test
    public void savingAPhotoWritesAJpegToSecretSnapAndOpensTheGallery() throws Exception {
        openEditorWith(photo(), false);
        view(R.id.image_save).performClick();
        idle();
        File[] files = saved.listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getPath(), MainActivity.realPath);
        try (InputStream in = new FileInputStream(files[0])) {
            // The first two bytes must be the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals(GalleryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sharingAPhotoSavesItAndOpensShareActivity() throws Exception {
        openEditorWith(photo(), false);
        view(R.id.image_share).performClick();
        idle();
        assertShareActivityGetsTheSavedFile("image");
    }

    @Test
    public void savingWithoutACaptureOnlyToasts() {
        // An empty realPath stands for no capture, so save only shows a toast and does not create
        // SecretSnap.
        openEditorWith("", false);
        view(R.id.image_save).performClick();
        idle();
        assertEquals("Please Select Video Or Image By Using Camera and Gallery!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(saved.exists());
    }

    @Test
    public void savingAVideoBurnsTheOverlayInWithFfmpegAndOpensTheGallery() throws Exception {
        openEditorWith(video(2000), true);
        view(R.id.image_save).performClick();
        idle();
        File[] files = saved.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("Video_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(files[0].getPath(), MainActivity.realPath);
        // An exit code of 0 from ffprobe shows that the saved output parses as media.
        assertEquals(0, new ProcessBuilder("ffprobe", "-v", "error", files[0].getPath()).inheritIO().start().waitFor());
        // SecretSnapModel still holds exactly one file after the save.
        assertEquals(1, model.listFiles().length);
        assertEquals(GalleryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sharingAVideoSavesItAndOpensShareActivity() throws Exception {
        openEditorWith(video(2000), true);
        view(R.id.image_share).performClick();
        idle();
        assertShareActivityGetsTheSavedFile("video");
    }

    @Test
    public void aVideoUnderOneSecondIsNotSaved() throws Exception {
        // 999 ms is under one second, so save stops at the length check.
        openEditorWith(video(999), true);
        view(R.id.image_save).performClick();
        idle();
        assertEquals("This Video Length is not Enough!", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        assertNull(nextStarted());
    }

    @Test
    public void aFailingFfmpegRunPointsToItsLog() throws Exception {
        model.mkdirs();
        File broken = new File(model, "Video_20260101_120000.mp4");
        // Three bytes are not a video. The reported 2000 ms gets past the length check, so ffmpeg
        // runs and fails.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(broken.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        openEditorWith(broken.getPath(), true);
        view(R.id.image_save).performClick();
        idle();
        // The failure toast names vk.log in the app's files folder.
        String log = activity.getFilesDir().getAbsolutePath() + "/vk.log";
        assertEquals("Check: " + log + " for more information.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // A failed run leaves realPath pointing at the capture.
        assertEquals(broken.getPath(), MainActivity.realPath);
    }
}
