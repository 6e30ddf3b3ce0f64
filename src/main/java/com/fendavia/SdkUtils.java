package com.fendavia;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SdkUtils {
    /** The text of an asset, read as UTF-8. */
    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /** The URL the player loads for a media URL; with no peer network here it is the URL itself. */
    public static String buildUrl(String mediaUrl) {
        return mediaUrl;
    }
}
