/*
 * Small working replacement for ffmpeg4android's LoadJNI: runs the command with the system's
 * ffmpeg instead of a bundled native library. The device path /sdcard/ is read as the external
 * storage directory. ffmpeg's output goes to workFolder + "vk.log", which ends with the status
 * line that GeneralUtils.getReturnCodeFromLog reads.
 */
package com.netcompss.loader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoadJNI {

    public void run(String[] args, String workFolder, Context ctx) throws IOException, InterruptedException {
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String[] command = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            command[i] = args[i].replace("/sdcard/", sdcard);
        }
        File log = new File(workFolder + "vk.log");
        int exit;
        try {
            exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        } catch (IOException e) {
            new FileWriter(log).append(e.toString()).append('\n').close();
            exit = -1;
        }
        new FileWriter(log, true)
                .append(exit == 0 ? "Transcoding Status: Finished OK" : "Transcoding Status: Failed")
                .append('\n').close();
    }
}
