/*
 * Small working replacement for ffmpeg4android's GeneralUtils: reads the status line that LoadJNI
 * writes at the end of vk.log.
 */
package com.netcompss.ffmpeg4android;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GeneralUtils {

    /**
     * Returns the last "Transcoding Status" line of the log, or an empty string when there is none.
     */
    public static String getReturnCodeFromLog(String logPath) {
        String status = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(logPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Transcoding Status")) {
                    status = line;
                }
            }
        } catch (IOException e) {
            return e.toString();
        }
        return status;
    }
}
