/*
 * Shows the device open-source license page from the app's assets in a WebView, using the folder
 * for the device language when that asset exists and a default folder otherwise. On tablets it is
 * shown as a dialog. Back and the cancel button do not just close it: they open the About screen
 * when the launching intent's action was "About" and the Settings screen otherwise, then finish.
 * The time captured at creation goes to analytics with the screen event when the activity is
 * destroyed.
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

public class OpenSourceDeviceActivity extends AirFragmentActivityWithResult {

	public static final String SETTINGS = "Settings";
	public static final String ABOUT = "About";
	/**
	 * Set first in onCreate and sent in onDestroy as the screen's start time.
	 */
	private String mStartTimestamp;
	/**
	 * Action of the launching intent. Only "About" sends the user to the About screen on back;
	 * null or any other value goes to Settings.
	 */
	private String mCloseAction = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		mCloseAction = getIntent().getAction();
		if(MainActivity.instance().isTablet()) {
			// Runs before super.onCreate and setContentView, so the dialog treatment is applied
			// before the layout is attached.
			ActivityHelper.showActivityAsDialog(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source_device);

		ImageButton btnCancel = (ImageButton) findViewById(R.id.btnActionCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		WebView wv = (WebView) findViewById(R.id.openSourceWebView);
		if(wv != null) {
			String pathInAssetsDir = "about_html_"+Locale.getDefault().getLanguage()+"/open_source_licenses_device.html";
			String localPath = "file:///android_asset/"+pathInAssetsDir;
			String defalutPath = "file:///android_asset/about_html/open_source_licenses_device.html";
			boolean isAssetExistant = AndroidAssets.isAssetExists(getApplicationContext(), pathInAssetsDir);
			if(isAssetExistant) {
				wv.loadUrl(localPath);
			} else {
				wv.loadUrl(defalutPath);
			}
			
			// Transparent so the activity's own background shows behind the HTML.
			wv.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// Up/home returns result 101 and finishes directly, unlike back, which opens another
			// screen.
			setResult(101);
			finish();
			retValue = true;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}
	
	private void openSettings() {
		// The null check comes first, so an intent without an action falls through to Settings.
		if (mCloseAction!=null && mCloseAction.equals(ABOUT)) {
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
		
		Analytics.instance().postScreenEvent("licensesdevice", null, mStartTimestamp);
	}
	
	@Override
    public void onBackPressed() {
		// Replaces the default finish with a jump to About or Settings; openSettings finishes this
		// activity itself.
		openSettings();
	}
	
	public void finishAndStartMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}

}
