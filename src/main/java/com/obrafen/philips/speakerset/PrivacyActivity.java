/*
 * Shows the privacy policy page from the app's HTML assets in a WebView, using a copy for the
 * device language when one exists and a default copy otherwise. onCreate records the intent's
 * action and whether it carried a URI scheme, and these two values decide where back navigation
 * leads. A scheme launch simply finishes on back, while other launches open the About screen for
 * the ABOUT action or Settings for any other action. On tablets the activity is shown as a dialog,
 * and onDestroy posts an analytics screen event with the start time taken in onCreate.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.utils.AndroidAssets;

import java.util.Locale;

public class PrivacyActivity extends AirFragmentActivityWithResult {

	/**
	 * Milliseconds since the epoch as text, taken at creation and sent with the screen event in
	 * onDestroy.
	 */
	private String mStartTimestamp;

	public static final String SETTINGS = "Settings";
	public static final String ABOUT = "About";

	/**
	 * Only the value ABOUT sends back navigation to the About screen; null or any other action
	 * leads to Settings.
	 */
	private String mCloseAction = null;
	
	/**
	 * Set when the launching intent has a URI scheme; back then only finishes instead of opening
	 * another screen.
	 */
	private boolean mGoBackByStack = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		
		Intent intent = getIntent();
		if (intent != null) {
			String scheme = intent.getScheme();
			if (scheme != null) {
				// launched through a URI scheme, so simply go back when closing
				mGoBackByStack = true;
			}
		}
		
		mCloseAction = getIntent().getAction();

		if (MainActivity.instance().isTablet() == true) {
			// Runs before super.onCreate and setContentView, so the dialog styling is applied
			// before the window content is built.
			ActivityHelper.showActivityAsDialog(this);
		}

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacy);
					
		ImageButton btnCancel = (ImageButton) findViewById(R.id.btnActionCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}		
	
        WebView wv = (WebView) findViewById(R.id.privacyWebView);
		if (wv != null) {
			
			/*
			 * Check if they have an asset ready for the locale
			 */
			String pathInAssetsDir = "about_html_" + Locale.getDefault().getLanguage() + "/privacy_general.html";
			String localPath = "file:///android_asset/" + pathInAssetsDir;
			String defalutPath = "file:///android_asset/about_html/privacy_general.html";
			// The asset check uses the path without the file URL prefix; for language "de" it
			// looks for about_html_de/privacy_general.html and, if that file is missing, loads the
			// default folder's page.
			boolean isAssetExistant = AndroidAssets.isAssetExists(this.getApplicationContext(), pathInAssetsDir);
			if(isAssetExistant){
				 wv.loadUrl(localPath); 
			}else{   
				wv.loadUrl(defalutPath); 
			}
          	
			// A transparent page background lets the layout behind the WebView show through.
			wv.setBackgroundColor(Color.TRANSPARENT);
        }
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The home button returns result code 101 to the caller and finishes without going
			// through openSettings.
			setResult(101);
	    	finish();
	    	result = true; 
			break;
		default:
			result = super.onOptionsItemSelected(item);		
			break;
		}
		
	    	
		return result;
	}

	private synchronized void goUp() {
		finishAndStartMainActivity();
	}	
	
	private void openSettings() {
		if (mCloseAction != null && mCloseAction.equals(ABOUT)) {
			Intent i = new Intent(getApplicationContext(), AboutPhilipsActivity.class);
			startActivity(i);
			finish();
		} else {
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Analytics.instance().postScreenEvent("privacypolicy", null, mStartTimestamp);
	}
	
	@Override
	public void onBackPressed() {
		if (!mGoBackByStack) {
			// I was called by "About" or "Settings"
			openSettings();
		} else {
			// I was launched through a URI scheme
			finish();
		}
	}
	


	public void finishAndStartMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities
		// above it removed and receives this intent, rather than a new instance being created.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(mainIntent);
		PrivacyActivity.this.finish();
	}	
}
