/*
 * Displays the terms page from the app's assets in a WebView, choosing a copy for the device
 * language and falling back to a default one. On tablets the screen is shown as a dialog. The
 * close button and back both go through openSettings, which opens About when the launching
 * intent's action is ABOUT and Settings otherwise, then finishes. The action bar home item instead
 * sets result code 101 and finishes. onDestroy posts a screen event using the creation timestamp.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.utils.AndroidAssets;

import java.util.Locale;

public class TermsActivity extends AirFragmentActivityWithResult {

	/**
	 * Compared with the launching intent's action; only ABOUT is tested, so SETTINGS, any other
	 * value or a null action all lead to settings.
	 */
	public static final String ABOUT = "About";
	public static final String SETTINGS = "Settings";
	private String mStartTimestamp;

	private String mCloseAction = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle bundle) {
    	mStartTimestamp = String.valueOf(System.currentTimeMillis()); 
    	mCloseAction = getIntent().getAction();
    	// MainActivity.instance() must already exist when this screen opens, since it is
    	// dereferenced unchecked.
    	if (MainActivity.instance().isTablet()) {
    		ActivityHelper.showActivityAsDialog(this);
    	}
        super.onCreate(bundle);

        setContentView(R.layout.activity_terms);

        ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
        if (closeButton != null)
        	closeButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			onBackPressed();
        		}
        	});
        
        // load the terms page in the user's language, falling back to the default one
        WebView wv = (WebView) findViewById(R.id.termsWebView);
        if (wv != null) {
        	// Example: a default locale with language "de" gives about_html_de/terms.html; if that
        	// asset doesn't exist, about_html/terms.html is loaded.
        	String pathInAssetsDir = "about_html_" + Locale.getDefault().getLanguage() + "/terms.html";
        	String localPath = "file:///android_asset/" + pathInAssetsDir;
        	String defalutPath = "file:///android_asset/about_html/terms.html";
        	boolean isAssetExistant = AndroidAssets.isAssetExists(getApplicationContext(), pathInAssetsDir);
        	if (isAssetExistant) {
        		wv.loadUrl(localPath);
        	} else {
        		wv.loadUrl(defalutPath);
        	}
        	wv.setBackgroundColor(0); // transparent
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// app icon in action bar clicked; close this screen
        		setResult(101);
        		finish();
        		result = true;
        		break;
        	default:
        		result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private synchronized void goUp() {
    	finishAndStartMainActivity();
    }

    /**
     * Finishing after startActivity removes the terms screen from the back stack, so returning
     * from About or Settings does not reopen it.
     */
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
    	Analytics.instance().postScreenEvent("termsandconditions", null, mStartTimestamp);
    }

    @Override
    public void onBackPressed() {
        // Back never just closes this screen; it always opens another one.
        openSettings();
    }

    /**
     * Brings MainActivity to the front, removing any activities above it in the task.
     */
    public void finishAndStartMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }
}
