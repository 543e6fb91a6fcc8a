/*
 * Loads bundled assets through the AssetManager, either as one string or by copying raw bytes into
 * a file. Neither helper throws: reading returns whatever text it gathered, and copying reports
 * failure as false. Errors are logged only when TransitActivity.debugBuild is set.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.calvalio.CTPM.TransitActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetUtils {
    /**
     * Line terminators are dropped because readLine strips them, so an asset holding "a\nb" comes
     * back as "ab". A failed open gives the empty string, and a failure mid-read keeps the lines
     * already appended.
     */
    public static String readAssetAsString(String fileName, Context context) {
        StringBuilder file = new StringBuilder();

        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferReader = null;

        try {
            AssetManager am = context.getResources().getAssets();
            input = am.open(fileName, AssetManager.ACCESS_UNKNOWN);

            inputReader = new InputStreamReader(input);
            bufferReader = new BufferedReader(inputReader);

            String line;
            while ((line = bufferReader.readLine()) != null) {
                file.append(line);
            }
        } catch (Exception e) {
            if (TransitActivity.debugBuild) {
                Log.e("Transit", "Cannot read file + " + fileName, e);
            }
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (input != null) {
                    input.close();
                }
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (Exception e) {
                if (TransitActivity.debugBuild) {
                    Log.e("Transit", "Cannot close file + " + fileName, e);
                }
            }
        }

        return file.toString();
    }

    /**
     * Returns true only when the whole asset was copied, flushed and closed; any exception on
     * open, read, write or close makes it false. FileOutputStream replaces any existing contents
     * of fileToWrite.
     */
    public static boolean copyAssetToFile(Context context, String assetName, File fileToWrite) {
        boolean result = true;

        InputStream in = null;
        OutputStream out = null;

        AssetManager assetManager = context.getAssets();
        try {
            in = assetManager.open(assetName);
            out = new FileOutputStream(fileToWrite);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Writes only the count just read, since the last chunk is usually shorter than
                // the 1024-byte buffer.
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            out.flush();
            out.close();
            // Nulling each stream after a successful close means the cleanup blocks below act only
            // when an exception skipped those closes.
            out = null;
        } catch (Exception e) {
            result = false;
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }

        return result;
    }
}
