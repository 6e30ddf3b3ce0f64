/*
 * Stores and loads bitmaps as files in the app's cache directory, one file per key. saveBitmap
 * writes lossless PNG and returns false on any failure. getBitmap returns null when no file exists
 * for the key or when the file cannot be decoded.
 */
package com.dd.template.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class DDFileCache
{
    private static final String TAG = DDFileCache.class.getSimpleName();

    private static String getBasePath(Context ctx)
    {
        // Keys are used directly as file names under this directory, so a key must be a valid file
        // name.
        return ctx.getCacheDir().toString();
    }

    private static String getFullPath(Context ctx, String key)
    {
        return String.format("%s/%s", getBasePath(ctx), key);
    }

    public static boolean saveBitmap(Context ctx, String key, Bitmap bm)
    {
        boolean success = true;

        String filepath = String.format("%s/%s", getBasePath(ctx), key);
        try {
            File file = new File(filepath);
            FileOutputStream os = new FileOutputStream(file);
            try {
                // The quality value is ignored for lossless PNG; the finally block closes the
                // stream even if compress throws.
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a null bitmap or an unwritable file, is swallowed and turned
            // into a false result.
            success = false;
        }

        return success;
    }

    public static Bitmap getBitmap(Context ctx, String key)
    {
        Bitmap bm = null;
        String filepath = String.format("%s/%s", getBasePath(ctx), key);

        File file = new File(filepath);
        bm = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;

        return bm;
    }
}
