/*
 * Keeps one Camera open from onResume until onPause and previews it into the SurfaceView, whose
 * holder callbacks start and stop the preview. A photo is written from the JPEG picture callback.
 * A video is recorded by unlocking the camera and handing it to a MediaRecorder, and
 * stop_recording locks it again. Both routes name their files through getOutputFile, and once a
 * capture finishes they set MainActivity.realPath and utils.video_image together. Captures need
 * the camera that exists between onResume and onPause, and stop_recording needs a video_record
 * that has succeeded.
 */
package app.com.secretsnap.fragment;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.com.secretsnap.MainActivity;
import app.com.secretsnap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import untils.utils;

/**
 * Camera page. Shows the preview of the chosen camera while the page is resumed. MainActivity's
 * volume keys take a photo on a short press and record a video on a long one, both into
 * SecretSnapModel, and point MainActivity.realPath at the result for ThirdFragment.
 */
public class SecondFragment extends Fragment implements SurfaceHolder.Callback {
    SurfaceView surface_camera;
    SurfaceHolder surfaceHolder;
    Camera camera;
    MediaRecorder mediaRecorder;
    /**
     * This is true only between a successful mediaRecorder.start() and stop_recording, and onPause
     * reads it to stop a running recording before it releases the camera.
     */
    boolean recording = false;
    /**
     * The path is held here until stop_recording, so realPath is set only once the recorder has
     * finished the file.
     */
    String video_path;

    /**
     * true picks the front camera, false the back one.
     */
    public static SecondFragment newInstance(boolean front) {
        SecondFragment fragment = new SecondFragment();
        Bundle args = new Bundle();
        args.putBoolean("front", front);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lay_secondfragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is available here because onCreateView has already returned the inflated
        // layout.
        surface_camera = getView().findViewById(R.id.surface_camera);
        surfaceHolder = surface_camera.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Opens the first camera facing the chosen way, or camera 0 when none does.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With a back camera at id 0 and a front camera at id 1, front=true looks for FACING_FRONT
        // and the loop stops at i=1. If no camera faces the chosen way, camera_id stays 0.
        int facing = getArguments().getBoolean("front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int camera_id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera_id = i;
                break;
            }
        }
        camera = Camera.open(camera_id);
        // This rotates only the on-screen preview, not the JPEG bytes or the recorded video.
        camera.setDisplayOrientation(90);
    }

    /**
     * The pager rebuilds this page on every Noty(), so the camera is given back each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recording) {
            stop_recording();
        }
        // camera stays null from here until the next onResume, which is why surfaceDestroyed
        // checks it.
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview attach is only logged, and the fragment keeps the open camera.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * A new file in SecretSnapModel, such as Photo_20160101_120000.jpg.
     */
    File getOutputFile(String prefix, String extension) {
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SecretSnapModel");
        // The folder is created only when it is missing, so calling this on every capture is
        // harmless.
        utils.CreateDirectory(directory);
        // The name has one-second resolution, so two calls within the same second return the same
        // File.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(directory, prefix + ts + extension);
    }

    public void takeSimplePicture() {
        // No shutter or raw callback is given. The JPEG callback runs after takePicture has
        // returned.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File file = getOutputFile("Photo_", ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the write fails, realPath and video_image keep their earlier values and
                    // the method returns before startPreview.
                    return;
                }
                MainActivity.realPath = file.getAbsolutePath();
                utils.video_image = false;
                // Taking a picture stops the preview.
                camera.startPreview();
            }
        });
    }

    public void video_record() {
        File file = getOutputFile("Video_", ".mp4");
        // unlock() must come before setCamera so the recorder can use the camera. The failure
        // branch and stop_recording call lock() to take it back.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder needs the sources set before the output format, and the encoders and
        // output file after it but before prepare. Any other order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed prepare, recording stays false and video_path keeps its old value.
            mediaRecorder.release();
            camera.lock();
            return;
        }
        mediaRecorder.start();
        video_path = file.getAbsolutePath();
        recording = true;
    }

    public void stop_recording() {
        // mediaRecorder is non-null only after a successful video_record, so call this only while
        // recording is true.
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        // lock() gives the camera back to this fragment so that preview and takePicture work
        // again.
        camera.lock();
        recording = false;
        // realPath changes only here, after the file is closed. While recording it still holds the
        // earlier value, and the test expects null.
        MainActivity.realPath = video_path;
        utils.video_image = true;
    }

    public boolean isRecording() {
        return recording;
    }
}
