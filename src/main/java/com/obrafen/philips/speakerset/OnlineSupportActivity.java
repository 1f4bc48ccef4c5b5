/*
 * Shows the online support screen, as a dialog on tablets. Its button opens the support URL from
 * resources with ACTION_VIEW and closes this screen. The home item finishes with result 101, while
 * back opens SettingsActivity instead. The creation time is kept and sent with the support screen
 * event when the activity is destroyed.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;

public class OnlineSupportActivity extends AirFragmentActivityWithResult {

	private String mStartTimestamp = null;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle arg0) {
		
		// Captured at creation so that onDestroy can post it with the screen event.
		mStartTimestamp = String.valueOf(System.currentTimeMillis());

		// Dialog styling is applied before super.onCreate and before the content view is set.
		if(MainActivity.instance().isTablet()){
			ActivityHelper.showActivityAsDialog(this);
		}
		
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_online_support);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// setDisplayOptions replaces every display flag at once, so only home-as-up and the title
		// end up set, overriding the calls above.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		Button btnGoToSupport = (Button) findViewById(R.id.btnGoToSupport);
		if(btnGoToSupport != null) {
			btnGoToSupport.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String url = getString(R.string.url_online_support);
				      Intent i = new Intent(Intent.ACTION_VIEW);
				      i.setData(Uri.parse(url));
				      startActivity(i);
						
					// Finishing removes this screen, so returning from the browser does not land
					// here again.
					finish();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
		case android.R.id.home:

			// Result code 101 tells the caller the screen was left through home.
			setResult(101);
			finish();
			
			bReturn = true;
			break;

		default:
			bReturn = super.onOptionsItemSelected(item);			
		}
		
		return (bReturn);
	}

	private synchronized void goUp() {
		finishAndStartMainActivity();
	}

	private void openSettings() {
		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(i);
		finish();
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
		
		Analytics.instance().postScreenEvent("support", null, mStartTimestamp);
	}

	@Override
	public void onBackPressed() {
		// Back opens SettingsActivity and finishes, rather than just popping this screen.
		openSettings();
	}
	
	public void finishAndStartMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes the activities above
		// it instead of creating a new one.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainIntent);
		finish();
	}
}
