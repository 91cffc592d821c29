/*
 * Each test fills SecretSnap with two small JPEG photos and an empty .mp4, opens the gallery from
 * the landing tile, and checks what the adapter builds: the cell count and columns, play icons,
 * recycled cells, tap-to-share and long-press delete. cell() finds a laid-out cell by the file
 * name of its item, because the order of listFiles is not fixed.
 */
package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivityTest extends AppTest {
    private final File saved = new File(Environment.getExternalStorageDirectory(), "SecretSnap");
    private File video;
    private GalleryActivity gallery;
    private GridView grid;

    @Before
    public void savedFiles() throws IOException {
        // The .mp4 stays empty because only the .mp4 ending of its name makes it a video.
        saved.mkdirs();
        photo("Photo_1.jpg");
        photo("Photo_2.jpg");
        video = new File(saved, "Video_1.mp4");
        video.createNewFile();
    }

    private void photo(String name) throws IOException {
        // A real decodable JPEG gives the adapter's thumbnail load something to decode.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(saved, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The Gallery tile on the landing page opens the grid. */
    private void openGallery() {
        launch();
        activity.findViewById(R.id.lay_gallery).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // getNextStartedActivity only records the intent, so the gallery is built here from that
        // intent.
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        grid = (GridView) gallery.findViewById(R.id.grid_gallery);
    }

    private View cell(String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // This assumes child i shows list_item i, which holds while the grid's first visible
            // position is 0.
            if (gallery.list_item.get(i).getPath().endsWith(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /** A finger held on the cell past the long-press timeout, then lifted. */
    private void longPress(View cell) {
        long down = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The cell sits inside a scrolling container, so the long-press check is posted only after
        // the tap timeout. Waiting for both lets the long press fire before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
        cell.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private boolean playIconShown(View cell) {
        ViewGroup content = (ViewGroup) cell.findViewById(R.id.lay_content);
        // This relies on the cell layout placing the play icon as the second child of lay_content.
        return content.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void gridShowsTheSavedFilesWithAPlayIconOnVideosOnly() {
        openGallery();
        // One cell for each of the three seeded files, none filtered out.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, grid.getNumColumns());
        assertTrue(playIconShown(cell("Video_1.mp4")));
        assertFalse(playIconShown(cell("Photo_1.jpg")));
        assertFalse(playIconShown(cell("Photo_2.jpg")));
    }

    @Test
    public void aRecycledCellIsNotOverwrittenByItsEarlierThumbnailLoad() {
        openGallery();
        List<Runnable> loads = new ArrayList<>();
        // From here on, AsyncTasks are queued in loads instead of running at once. The test
        // expects one load for each getView call, in call order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ListAdapter adapter = grid.getAdapter();
        int videoAt = 0;
        while (!gallery.list_item.get(videoAt).getIs_video()) {
            videoAt++;
        }
        View row = adapter.getView(videoAt, null, grid);
        // With three items and one video, (videoAt + 1) % 3 is always a photo. For a video at 2
        // this picks 0. Passing row as convertView recycles the video's cell for that photo.
        adapter.getView((videoAt + 1) % 3, row, grid);
        // The photo's load finishes first and the stale video load last. The cell must still show
        // the photo, with no play icon.
        loads.get(1).run();
        loads.get(0).run();
        idle();
        assertFalse(playIconShown(row));
    }

    @Test
    public void tapOpensShareActivityWithThePathAndKind() {
        openGallery();
        cell("Video_1.mp4").performClick();
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), share.getStringExtra("share_path"));
        assertEquals("video", share.getStringExtra("video_image"));
        cell("Photo_1.jpg").performClick();
        assertEquals("image", shadowOf(gallery).getNextStartedActivity().getStringExtra("video_image"));
    }

    @Test
    public void longPressDeletesTheFileAndItsCellAfterYes() {
        openGallery();
        longPress(cell("Video_1.mp4"));
        // The long press must not also count as a tap that opens ShareActivity.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to Delete This File?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(video.exists());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("File Deleted Successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAFileThatIsAlreadyGoneKeepsTheCell() {
        openGallery();
        View cell = cell("Video_1.mp4");
        // The file is removed before the dialog so the delete fails while the cell is still
        // listed.
        video.delete();
        // performLongClick skips the touch timing that longPress() simulates.
        cell.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Please Try Again!", ShadowToast.getTextOfLatestToast());
    }
}
