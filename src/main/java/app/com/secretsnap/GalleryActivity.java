/*
 * Lists each entry of the SecretSnap folder on external storage into list_item, marking names that
 * end in .mp4 as videos, and hands that list to ExploreRowAdapter to fill the grid.
 */
package app.com.secretsnap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;

import adapter.ExploreRowAdapter;

import java.io.File;
import java.util.ArrayList;

import model.ExploreItem;

/**
 * Shows the photos and videos saved in SecretSnap in a three-column grid. .mp4 files are videos.
 */
public class GalleryActivity extends Activity {
    GridView grid_gallery;
    ArrayList<ExploreItem> list_item = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        grid_gallery = findViewById(R.id.grid_gallery);
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SecretSnap").listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and the grid then
        // gets an empty list.
        if (files != null) {
            for (File file : files) {
                list_item.add(new ExploreItem(file.getAbsolutePath(), file.getName().endsWith(".mp4")));
            }
        }
        grid_gallery.setAdapter(new ExploreRowAdapter(this, list_item));
    }
}
