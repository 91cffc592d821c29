package app.com.secretsnap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import untils.utils;

/**
 * Starts MainActivity as a user would: a device with a back and a front camera and every
 * permission granted. AsyncTasks run in place and their results land on the next idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity.hasTwoCameras = true;
        // A process starts with these cleared; the sandbox keeps statics between tests.
        utils.select_second = false;
        utils.select_third = false;
        MainActivity.realPath = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
    }

    protected static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
