/*
 * Shows a one-button info dialog at most mTimesToShow times per key, counting displays in a shared
 * preferences file. show() reads the stored count, shows the dialog if the count is below the
 * limit, then increments the count.
 */
package com.obrafen.philips.speakerset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class AirInformUserPrompt {

	public static final String SHOW_BYFOLDER_HELP = "com.philips.airstudio.showByFolderHelp";

	private Context mContext = null;
	private String mKey = null;
	private String mTitle = null;
	private String mMessage = null;
	private String mOKButtonText = null;
	/**
	 * Example: with 3, the dialog shows at stored counts 0, 1 and 2 and is skipped from 3 on. A
	 * value of 0 or less means it never shows.
	 */
	private int mTimesToShow = 1;
	private AlertDialog mDialog = null;

	/**
	 * Static, so every instance shares one handle, opened lazily from the first context.
	 */
	private static SharedPreferences mPreferences = null;
	
	public AirInformUserPrompt(Context context, String key, String title, String message, String okButtonText, int timesToShow) {
		mContext = context;
		mKey = key;
		mTitle = title;
		mMessage = message;
		mOKButtonText = okButtonText;
		mTimesToShow = timesToShow;
	}
	
	public void show() {
		// Closes a dialog this instance showed earlier before checking again.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (canDisplay() == false) {
			// The info shouldn't be displayed again
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setTitle(mTitle)
		    	   .setMessage(mMessage)
		           .setPositiveButton(mOKButtonText, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // do nothing
		               }
		           });
		    mDialog = builder.show();
		    // A display is counted as soon as the dialog appears, whether or not OK is tapped.
		    incrementNumTimesDisplayed();
	}
	

	/**
	 * Returns false with no context, so nothing is shown then.
	 */
	private boolean canDisplay() {
		boolean ret = false;
		if (mContext != null) {
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
			}
			int numTimesDisplayed = 0;
			if (mPreferences != null) {
				// the number of times the prompt was already displayed
				numTimesDisplayed = mPreferences.getInt(mKey, 0);
			}
			ret = numTimesDisplayed < mTimesToShow;
		}
		return ret;
	}
	
	private void incrementNumTimesDisplayed() {
		if (mContext != null) {
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
			}
			if (mPreferences != null) {
				int numTimesDisplayed = mPreferences.getInt(mKey, 0);
				// commit saves the new count synchronously before show() returns.
				mPreferences.edit().putInt(mKey, ++numTimesDisplayed).commit();
			}
		}
	}
}
