/*
 * Shows the FAQ screen as a menu of help topics: onCreate binds eight layout buttons to one shared
 * click listener, and each click launches AirHelpActivity with an integer "WhichHelp" extra
 * picking the topic. The home action and the back key both set result 101 before finishing.
 * onCreate records a start time that onDestroy sends to Analytics with the "faqlist" screen event,
 * so the two lifecycle calls work as a pair.
 */
package com.obrafen.philips.speakerset.appsettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.obrafen.philips.speakerset.ActivityHelper;
import com.obrafen.philips.speakerset.AirFragmentActivityWithResult;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class FAQActivity extends AirFragmentActivityWithResult {
	private Button btnWhyNotFound;
	private Button btnHowtoGroup;
	private Button btnHowtoPlaySpotify;
	private Button btnHowtoSpotifyPullContext;
	private Button btnFaqHowtoResetSpeaker;
	private Button btnAdjustVolume;
	private Button btnFAQledExplain;
	private Button btnFAQHowtoAudioSync;
	/**
	 * Wall-clock milliseconds as a decimal string, set once in onCreate and read only in onDestroy
	 * as the start time of this screen visit.
	 */
	private String mStartTimestamp;

	/**
	 * One listener serves all eight buttons: it checks the clicked view against each field in turn
	 * and calls the matching handler. A view that matches none of them does nothing.
	 */
	private View.OnClickListener listenerBtnPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(btnWhyNotFound))
				pressWhyNotFound();
			else if (v.equals(btnHowtoGroup))
				pressHowtoGroup();
			else if (v.equals(btnHowtoPlaySpotify))
				pressHowtoPlaySpotify();
			else if (v.equals(btnHowtoSpotifyPullContext))
				pressHowtoSpotifyPullContext();
			else if (v.equals(btnFaqHowtoResetSpeaker))
				pressHowtoReset();
			else if (v.equals(btnAdjustVolume))
				pressHowtoAdjustVolume();
			else if (v.equals(btnFAQledExplain))
				pressLEDExplanation();
			else if (v.equals(btnFAQHowtoAudioSync))
				pressHowtoAudioSync();
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Captured before any other setup, so the analytics start time is taken at the moment the
	    // screen is created.
	    mStartTimestamp = String.valueOf(System.currentTimeMillis());
		// On tablets the activity is turned into a dialog before its layout is set.
		if(MainActivity.instance().isTablet()){
			ActivityHelper.showActivityAsDialog(this);
		}
		setContentView(R.layout.activity_faq);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// setDisplayOptions(int) replaces the whole display-option mask, so this value, not the
		// three flag calls above, decides the final action bar state.
		getSupportActionBar().setDisplayOptions(12);

		btnWhyNotFound = (Button) findViewById(R.id.btnFaqSpeakerNotFoundOnHomeNetwork);
		btnHowtoGroup = (Button) findViewById(R.id.btnFaqHowtoGroup);
	
		btnHowtoPlaySpotify = (Button) findViewById(R.id.btnFaqHowtoPlaySpotify);
		btnHowtoSpotifyPullContext = (Button) findViewById(R.id.btnFaqHowtoActivateSpotifyPullContext);
		btnFaqHowtoResetSpeaker = (Button) findViewById(R.id.btnFaqHowtoResetSpeaker);
		btnAdjustVolume = (Button) findViewById(R.id.btnFaqHowtoAdjustVolume);
		btnFAQledExplain = (Button) findViewById(R.id.btnFaqledExplanation);
		btnFAQHowtoAudioSync = (Button) findViewById(R.id.btnFaqHowtoAudioSync);

		// Each lookup above must find its id in activity_faq; otherwise that field is null and
		// this registration throws a NullPointerException.
		btnWhyNotFound.setOnClickListener(listenerBtnPress);
		btnHowtoGroup.setOnClickListener(listenerBtnPress);
		btnHowtoPlaySpotify.setOnClickListener(listenerBtnPress);
		btnHowtoSpotifyPullContext.setOnClickListener(listenerBtnPress);
		btnFaqHowtoResetSpeaker.setOnClickListener(listenerBtnPress);
		btnAdjustVolume.setOnClickListener(listenerBtnPress);
		btnFAQledExplain.setOnClickListener(listenerBtnPress);
		btnFAQHowtoAudioSync.setOnClickListener(listenerBtnPress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item behaves like the back key: it returns result 101 to the caller, then
			// finishes.
			setResult(101);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void pressHowtoGroup() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 3);
		// Request code 1 lets AirHelpActivity return a result here; the handlers that use
		// startActivity get none back.
		startActivityForResult(i, 1);
	}

	protected void pressHowtoSpotifyPullContext() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 5);
		startActivityForResult(i, 1);
	}

	protected void pressHowtoPlaySpotify() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 4);
		startActivityForResult(i, 1);
	}

	protected void pressWhyNotFound() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 2);
		startActivityForResult(i, 1);
	}

	protected void pressWhatIsIt() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 1);
		// Each handler sends a different "WhichHelp" value from 1 to 9; for example, the reset
		// button sends 6.
		startActivity(i);
	}

	protected void pressHowtoReset() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 6);
		startActivity(i);
	}
	protected void pressHowtoAdjustVolume() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 7);
		startActivity(i);
	}
	protected void pressLEDExplanation() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 8);
		startActivity(i);
	}

	protected void pressHowtoAudioSync() {
		Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
		i.putExtra("WhichHelp", 9);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		setResult(101);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so the event is posted even though the activity is already
		// torn down. It pairs this screen name with the start time from onCreate.
		Analytics.instance().postScreenEvent("faqlist", null, mStartTimestamp);
	}
  
}
