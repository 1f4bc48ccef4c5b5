/*
 * Shows a three-button dialog (OK, don't show again, help) and remembers a per-key "don't show
 * again" flag in a shared preferences file. show() checks the flag first. If the flag is set, no
 * dialog appears, and for the SHOW_SPOTIFYPLAY_INFO key it goes straight to openSpotifyApp, as the
 * OK and don't-show buttons do. The preferences handle is static and shared by all instances,
 * created lazily from the first context that needs it.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obrafen.philips.speakerset.appsettings.AirHelpActivity;

public class AirDecisionPrompt {

	/**
	 * These keys double as preference names; a stored true means the prompt should not be shown
	 * again.
	 */
	public static final String SHOW_AUDIODELAY_INFO = "com.philips.airstudio.showAudioDelayInfo";
	public static final String SHOW_SPOTIFYPLAY_INFO = "com.philips.airstudio.showSpotifyPlayInfo";
	
	private Context mContext = null;
	private String mKey = null;
	private String mTitle = null;
	private String mMessage = null;
	private String mOKButtonText = null;
	private String mCloseButtonText = null;
	private String mHelpButtonText = null;
	private int mHelpKey;
	private AlertDialog mDialog = null;

	/**
	 * Uses the same preferences file name as AirInformUserPrompt, so both classes' keys share one
	 * namespace.
	 */
	private static SharedPreferences mPreferences = null;
	
	public AirDecisionPrompt(Context context, String key, String title, String message, String okButtonText, String dontShowAgainButtonText, String helpButtonText, int wichHelp) {
		mContext = context;
		mKey = key;
		mTitle = title;
		mMessage = message;
		mOKButtonText = okButtonText;
		mCloseButtonText = dontShowAgainButtonText;
		mHelpButtonText = helpButtonText;
		mHelpKey = wichHelp;
	}
	
	public void show() {
		// Closes a dialog this instance showed earlier, so repeated show() calls do not stack
		// dialogs.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (canShowAgain() == false) {
			if (mKey.equalsIgnoreCase(SHOW_SPOTIFYPLAY_INFO)) {
				openSpotifyApp();
			}
			// The info shouldn't be displayed again
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(mOKButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (mKey.equalsIgnoreCase(SHOW_SPOTIFYPLAY_INFO)) {
									openSpotifyApp();
								}
							}
						});
		// Stores the flag first, then continues the same way as OK.
		builder.setNegativeButton(mCloseButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						storeDontShowAgain();
						if (mKey.equalsIgnoreCase(SHOW_SPOTIFYPLAY_INFO)) {
							openSpotifyApp();
						}
					}
				});
		// Opens help without storing anything.
		builder.setNeutralButton(mHelpButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openHelpPage(mHelpKey);
					}
				});
		mDialog = builder.show();
	}
	
	protected void openHelpPage(int wichHelp) {
		Intent ttsIntent = new Intent(mContext, AirHelpActivity.class);
		ttsIntent.putExtra("WhichHelp", wichHelp );
		mContext.startActivity(ttsIntent);
		// This analytics event is posted for every help open, whatever the key.
		Analytics.instance().postUserActionEvent("spotifyshortcut", "pressed", "learnmore");
	}
	
	/**
	 * Returns true when there is no context or when the stored flag is absent (defaults to false).
	 */
	private boolean canShowAgain() {
		boolean ret = true;
		if (mContext != null) {
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
			}
			if (mPreferences != null) {
				// reminder: we store the value for "dont show again"
				ret = mPreferences.getBoolean(mKey, false) == false;
			}
		}
		return (ret);
	}
	
	private void storeDontShowAgain() {
		if (mContext != null) {
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
			}
			if (mPreferences != null) {
				// commit writes synchronously, so the flag is saved before the app launch that
				// follows.
				mPreferences.edit().putBoolean(mKey, true).commit();
			}
			Analytics.instance().postUserActionEvent("spotifyshortcut", "pressed", "spotifydialogdontshowagain");
		}
	}
	
	
	/**
	 * Starts the installed package through its launch intent. If it is not installed, opens its
	 * store listing by http URL, falling back to a market: URI when nothing handles http. Nothing
	 * launches while MainActivity.instance() is null. A later ActivityNotFoundException is
	 * swallowed, and the analytics event is posted in every case by finally.
	 */
	public void openSpotifyApp() {
		try {
			Activity activity = MainActivity.instance();
			if (activity != null) {
				PackageManager pm = activity.getPackageManager();
				if (pm != null) {
					Intent LaunchIntent = pm.getLaunchIntentForPackage("com.spotify.music");
					if (LaunchIntent != null){
						LaunchIntent.setAction(Intent.ACTION_VIEW);
						mContext.startActivity(LaunchIntent);
					}else {
						try {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music")));
						} catch (ActivityNotFoundException e_play) {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
						}
					}
				}
			}
		} catch (ActivityNotFoundException ex) {
		} finally {
			Analytics.instance().postUserActionEvent("spotifyshortcut", "pressed", "continue");
		}
	}
	
}
