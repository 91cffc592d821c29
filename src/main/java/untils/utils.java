package untils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;

/**
 * Flags shared by MainActivity, the pager and the fragments, and the file and bitmap helpers they
 * call.
 */
public class utils {
    public static int current_height, current_width;
    /**
     * "front" or "back": the camera the user chose.
     */
    public static String select_back_front;
    public static boolean select_video_camera;
    /**
     * Which pager page is showing: first, second or third.
     */
    public static boolean select_first, select_second, select_third;
    /**
     * Set once a camera tile is chosen; until then MyViewPager refuses to page.
     */
    public static boolean button_select;
    /**
     * True when MainActivity.realPath is a video, false for an image.
     */
    public static boolean video_image;
    public static String select_text, select_draw, select_water;

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void CreateDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns a new bitmap of base's size: base with over drawn on it at left, top.
     */
    public static Bitmap getBitmapOverlay(Bitmap base, Bitmap over, int left, int top) {
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(over, left, top, null);
        return bmOverlay;
    }
}
