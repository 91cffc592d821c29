/*
 * Starts ShareActivity with the path and kind extras, takes the ACTION_SEND intent out of the
 * chooser, and checks its MIME type and stream Uri, and that the activity finishes.
 */
package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ShareActivityTest extends AppTest {

    private void assertSharesThroughChooser(String kind, String type) {
        // The file need not exist, because Uri.fromFile only wraps the path.
        File file = new File("/sdcard/SecretSnap/file");
        Intent start = new Intent().putExtra("share_path", file.getPath()).putExtra("video_image", kind);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the wrapped intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.isFinishing());
    }

    @Test
    public void sendsAnImageOrAVideoThroughTheChooser() {
        assertSharesThroughChooser("image", "image/*");
        assertSharesThroughChooser("video", "video/*");
    }
}
