/*
 * Reports whether a path exists in the app's packaged assets by trying to open it and checking
 * that the open succeeded.
 */
package com.obrafen.philips.speakerset.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AndroidAssets {
    public static boolean isAssetExists(Context ctx, String pathInAssetsDir) {
        AssetManager assetManager = ctx.getResources().getAssets();
        boolean exists = true;
        InputStream iStream = null;
        try {
            // A missing path makes open throw, which clears exists.
            iStream = assetManager.open(pathInAssetsDir);
        } catch (IOException e) {
            exists = false;
        } finally {
            if (iStream != null) {
                try {
                    // Errors while closing are ignored and don't change the result.
                    iStream.close();
                } catch (IOException e) {
                }
            }
        }
        return exists && iStream != null;
    }
}
