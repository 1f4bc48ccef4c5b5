package com.obrafen.philips.speakerset;

import android.content.Context;
import android.graphics.Typeface;

import com.syriren.alf.core.logging.ALog;

import java.lang.reflect.Field;

/**
 * Replaces one of the static Typeface fields (e.g. MONOSPACE) by a font from the assets, so every
 * view whose style names that typeface shows the asset font. A font that cannot be loaded or set
 * leaves the system font in place.
 */
public class FontHelper {

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			final Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			final Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, font);
		} catch (Exception e) {
			ALog.e("Debug", "FontHelper: cannot set " + staticTypefaceFieldName + " to " + fontAssetName + ": " + e);
		}
	}
}
