/*
 * Holds process-wide state: onCreate stores the application context in a static field and replaces
 * the default typeface, and getImageLoader lazily builds one shared ImageLoader from that stored
 * context, so it needs onCreate to have run first.
 */
package com.obrafen.philips.speakerset;

import android.app.Application;
import android.content.Context;

import com.fedorvlasov.lazylist.ImageLoader;

public class ASApplication extends Application {

    private static Context context;

    private static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        ASApplication.context = getApplicationContext();
        //Change default font globally
        FontHelper.setDefaultFont(this, "MONOSPACE", "fonts/Web Fonts/Centrale Sans/CentraleSans-Book/CentraleSans-Book.ttf");
    }

    public static Context getAppContext() {
        return ASApplication.context;
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Built on first call only, with the default thumbnail drawable and the app's external
            // files directory as arguments.
            imageLoader = new ImageLoader(context, R.drawable.listitem_music_art_thumb_default, getAppContext().getExternalFilesDir(null));
        }
        return imageLoader;
    }

}
