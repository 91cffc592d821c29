package app.com.secretsnap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Hands the file in "share_path" to the system's share chooser, as a video when "video_image" is
 * "video" and as an image otherwise, then closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String share_path = getIntent().getStringExtra("share_path");
        Intent share = new Intent(Intent.ACTION_SEND);
        if ("video".equals(getIntent().getStringExtra("video_image"))) {
            share.setType("video/*");
        } else {
            share.setType("image/*");
        }
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share_path)));
        startActivity(Intent.createChooser(share, "Share"));
        finish();
    }
}
