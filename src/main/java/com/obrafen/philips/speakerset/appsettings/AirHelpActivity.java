/*
 * Shows one help page, chosen by the integer WhichHelp extra of the starting intent, which holds
 * one of the HELP_ constants. onCreate reads the extra and does one of two things. It finishes at
 * once when the extra is missing, or when the page is what-is-it, which opens IntroActivity with
 * the FAQ action instead. Otherwise it sets the matching layout and action bar title. onDestroy
 * reads the same extra again and posts a screen event named for that page, with the time onCreate
 * began; leaving by back or the home button sets result code 101.
 */
package com.obrafen.philips.speakerset.appsettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.obrafen.philips.speakerset.ActivityHelper;
import com.obrafen.philips.speakerset.AirFragmentActivityWithResult;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.intro.IntroActivity;

@SuppressLint("CutPasteId") public class AirHelpActivity extends AirFragmentActivityWithResult {

	/**
	 * Intent extra key whose int value picks the page; callers must set it, because the default of
	 * -1 makes onCreate finish at once.
	 */
	public static final String WHICH_HELP  = "WhichHelp";
	
	/**
	 * Page identifiers read from WHICH_HELP; onCreate and onDestroy both switch on them, so a new
	 * page needs a case in each.
	 */
	public static final int HELP_WHAT_IS_IT  			= 1;
	public static final int HELP_SPEAKER_NOT_FOUND  	= 2;
	public static final int HELP_HOWTO_GROUP  		 	= 3;
	public static final int HELP_SPOTIFY_MULTIPLE_SPEAKERS = 4;
	public static final int HELP_SPOTIFY_PULL_CONTEXT   = 5;
	public static final int HELP_HOWTO_RESET   			= 6;
	public static final int HELP_HOWTO_ADJUST_VOLUME 	= 7;
	public static final int HELP_LED_EXPLAIN 			= 8;
	public static final int HELP_HOWTO_AUDIO_SYNC  	    = 9;

	/**
	 * Set at the start of onCreate and sent with the screen event posted in onDestroy.
	 */
	private String mStartTimestamp = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		
		// only for tablets, a dialog will be displayed
		if (MainActivity.instance().isTablet()) {
			ActivityHelper.showActivityAsDialog(this);
		}

		// super.onCreate() is called after the dialog setup
		super.onCreate(savedInstanceState);

		// set actionbar
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE);

		Intent startIntent = this.getIntent();

		// get what help should be started
		int contextHelp = startIntent.getIntExtra(WHICH_HELP, -1);

		// set the right content
		switch (contextHelp) {
			case -1:
				// someone started this activity but didn't pass what help to start
				this.finish();
				// finish() only marks the activity to close, so the return is what stops the rest
				// of onCreate; onDestroy later posts no event for -1.
				ALog.e("Activitie", "onCreate failed to start because it didn't specify which Help should be started");
				return;

			case HELP_WHAT_IS_IT:
				// Only starts IntroActivity with action "FAQ". No content view is set here, so
				// this activity is finished.
				Intent introIntent = new Intent(getApplicationContext(), IntroActivity.class);
				introIntent.setAction("FAQ");
				startActivity(introIntent);
				// onDestroy still posts the whatisit event for this page, even though no content
				// was shown here.
				this.finish();
				break;

			case HELP_SPEAKER_NOT_FOUND:
				setContentView(R.layout.activity_help_content_speaker_not_found);
				getSupportActionBar().setTitle(R.string.help_speaker_notfound_title);
				break;

			case HELP_HOWTO_GROUP: {
				setContentView(R.layout.activity_help_content_howtogroup);
				TextView tv = (TextView)findViewById(R.id.txtHelpHowtoGroupDescription1);
				if(tv != null) {
					String groupBtnTxt = getString(R.string.group_speaker_group_btn);
					// The button label with one A on each side. The spans below colour the whole
					// insert dark green on dark green and then put a white span on the label, so
					// the A characters blend into the background.
					String groupBtnExtTxt = "A" + getString(R.string.group_speaker_group_btn) + "A";
					String textTmp = getString(R.string.help_howtogroup_1);
					SpannableStringBuilder text = new SpannableStringBuilder(textTmp);
					// help_howtogroup_1 must contain the ICON marker, because the replace below
					// uses its index and indexOf gives -1 when the marker is missing.
					int pos = textTmp.indexOf("ICON");
					text.replace(pos, pos + 4, groupBtnExtTxt);
					// Example: for "Tap ICON now" with the label "Group", pos is 4 and the
					// inserted "AGroupA" covers 4 to 11. The white span, found by searching from
					// pos, covers 5 to 10.
					text.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.dark_green)), pos, groupBtnExtTxt.length() + pos, 33);
					text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_green)), pos, groupBtnExtTxt.length() + pos, 33);
					// Searching from pos skips any copy of the label earlier in the sentence, so
					// the white span lands inside the replacement.
					text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), text.toString().indexOf(groupBtnTxt, pos), text.toString().indexOf(groupBtnTxt, pos) + groupBtnTxt.length(), 33);
					ALog.e("", "GroupBtnText: " + text.toString());
					tv.setText(text, TextView.BufferType.SPANNABLE);
				}
				getSupportActionBar().setTitle(R.string.help_howtogroup_title);
				break;
			}
			case HELP_SPOTIFY_MULTIPLE_SPEAKERS:
				setContentView(R.layout.activity_help_content_spotify_multiple_speakers);
				getSupportActionBar().setTitle(R.string.help_playspotify_title);
				break;

			case HELP_SPOTIFY_PULL_CONTEXT:
				setContentView(R.layout.activity_help_content_spotify_pullcontext);
				getSupportActionBar().setTitle("");
				break;

			case HELP_HOWTO_RESET:
				setContentView(R.layout.activity_help_content_reset_speaker);
				getSupportActionBar().setTitle(R.string.help_speaker_reset_title);
				break;

			case HELP_HOWTO_ADJUST_VOLUME:
				setContentView(R.layout.activity_help_content_adjust_volume);
				getSupportActionBar().setTitle(R.string.help_adjust_volume_title);
				break;

			case HELP_LED_EXPLAIN:
				setContentView(R.layout.activity_help_content_led_explanation);
				getSupportActionBar().setTitle(R.string.help_led_info_title);
				break;

			case HELP_HOWTO_AUDIO_SYNC:
				setContentView(R.layout.activity_help_content_howtoadjust_audiosync);
				getSupportActionBar().setTitle(R.string.help_audio_delay_howto_title);
				break;

			default:
				break;
		}

		ALog.d("Activitie", "onCreate AirHelpActivity");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void finish()
	{
		super.finish();
        // Passing 0 for both animations closes the activity without a transition, including when
        // finish is called from onCreate.
        overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
        // Uses the same result code as the home button in onOptionsItemSelected, so the caller
        // sees one code for either way out.
        setResult(101); 
        finish();
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		// The page is read again from the intent instead of being stored; a missing or
		// unrecognised value posts nothing.
		Intent startIntent = this.getIntent();
		int contextHelp = startIntent.getIntExtra(WHICH_HELP, -1);
		switch (contextHelp) {
			case HELP_WHAT_IS_IT:
				Analytics.instance().postScreenEvent("whatisit", null, mStartTimestamp);
				break;
			case HELP_SPEAKER_NOT_FOUND:
				Analytics.instance().postScreenEvent("speakernotfound", null, mStartTimestamp);
				break;
			case HELP_HOWTO_GROUP:
				Analytics.instance().postScreenEvent("howtogroup", null, mStartTimestamp);
				break;
			case HELP_SPOTIFY_MULTIPLE_SPEAKERS:
				Analytics.instance().postScreenEvent("spotifymultiplespeakers", null, mStartTimestamp);
				break;
			case HELP_SPOTIFY_PULL_CONTEXT:
				Analytics.instance().postScreenEvent("spotifypullcontext", null, mStartTimestamp);
				break;
			case HELP_HOWTO_RESET:
				Analytics.instance().postScreenEvent("howtoreset", null, mStartTimestamp);
				break;
			case HELP_HOWTO_ADJUST_VOLUME:
				Analytics.instance().postScreenEvent("howtoadjustvolume", null, mStartTimestamp);
				break;
			case HELP_LED_EXPLAIN:
				Analytics.instance().postScreenEvent("howtoledexplain", null, mStartTimestamp);
				break;
			case HELP_HOWTO_AUDIO_SYNC:
				Analytics.instance().postScreenEvent("howtoaudiosync", null, mStartTimestamp);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
	        setResult(101); 
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Finishing after starting SettingsActivity takes this page off the back stack, so pressing
	 * back from settings does not return here.
	 */
	private void openSettings(){
		Intent i = new Intent (getApplicationContext(),SettingsActivity.class);
		startActivity(i);
		finish();
	}
}
