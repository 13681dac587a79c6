package com.sylarix.cheappe.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one timestamped line per call to "smarttank/log.txt" under the public Downloads folder;
 * the message always goes to logcat first.
 */
public class LogFile {
    public static void log(String msgToLog) {
        // Get the directory for the user's public download directory.
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "smarttank");
        Log.d("LogFile",msgToLog);
        // Called on every log so the folder exists even if it was deleted; the result is ignored.
        path.mkdirs();
        File file = new File(path, "log.txt");

        // The true flag opens in append mode, so earlier lines are kept; the stream is closed even
        // when a write fails.
        try (FileOutputStream bufferArchivo = new FileOutputStream(file,true))
        {
            SimpleDateFormat dateT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS",Locale.getDefault());

            // Line layout is "dd/MM/yyyy HH:mm:ss.SSS : message" plus a newline.
            bufferArchivo.write(dateT.format(new Date()).getBytes());
            bufferArchivo.write(" : ".getBytes());
            bufferArchivo.write(msgToLog.getBytes());
            bufferArchivo.write("\n".getBytes());
        }
        catch (FileNotFoundException ex)
        {
        }
        catch (IOException e) {
        }
    }
}
