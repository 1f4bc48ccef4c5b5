/*
 * Shows the open source license page from the app's assets in a WebView, as a dialog on tablets.
 * The page is chosen by the device language, with a default folder as the fallback. Both the close
 * button and back go through openSettings, which returns to AboutPhilipsActivity when the starting
 * intent's action was ABOUT and to SettingsActivity otherwise. The home item finishes with result
 * 101 instead, and destruction posts a screen event stamped with the creation time.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.utils.AndroidAssets;

import java.util.Locale;

public class OpenSourceActivity extends AirFragmentActivityWithResult {

	/**
	 * Intent action values a caller can pass; only ABOUT is checked when closing.
	 */
	public static final String ABOUT = "About";
	public static final String SETTINGS = "Settings";
	
	private String mCloseAction = null;
	private String mStartTimestamp;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle arg0) {
		
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		// Null when the starting intent has no action, which leads back to SettingsActivity.
		mCloseAction = getIntent().getAction();
		if(MainActivity.instance().isTablet()){
			ActivityHelper.showActivityAsDialog(this);
		}
		
		super.onCreate(arg0);
		setContentView(R.layout.activity_open_source);
		
		// Close goes through onBackPressed, so it shares back's destination.
		ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
		if(closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		WebView wv = (WebView) findViewById(R.id.openSourceWebView);		
		if(wv != null) {
			// Example: with language de, it looks for about_html_de/open_source_licenses.html; if
			// that asset is missing, the about_html default is loaded instead.
			String localizedPath = "about_html_" + Locale.getDefault().getLanguage() + "/open_source_licenses.html";
	        String localUrl = "file:///android_asset/" + localizedPath;
	        String defalutPath = "file:///android_asset/about_html/open_source_licenses.html";
	        boolean isAssetExistant = AndroidAssets.isAssetExists(getApplicationContext(), localizedPath);
	        if(isAssetExistant) {
	        	wv.loadUrl(localUrl);
	        } else {
	        	wv.loadUrl(defalutPath);
	        }
			
			// Transparent, so the layout's own background shows behind the page.
			wv.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
		case android.R.id.home:

			setResult(101);
			finish();
			
			bReturn = true;
			break;

		default:
			bReturn = super.onOptionsItemSelected(item);			
		}
		
		return (bReturn);
	}

	private void openSettings() {
		// An exact, case-sensitive match on ABOUT; any other or missing action opens
		// SettingsActivity.
		if(mCloseAction != null && mCloseAction.equals(ABOUT)) {		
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
		
		Analytics.instance().postScreenEvent("licensesapp", null, mStartTimestamp);
	}

	@Override
	public void onBackPressed() {
		openSettings();
	}
	
	public void finishAndStartMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and clears the activities
		// above it.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainIntent);
		finish();
	}
}
