/*
 * Robolectric tests that open the settings screen from the speakers list and check what each entry
 * starts. Each test clicks a shown view, then either brings up the next screen with next(2000) or
 * reads the queued intent from the shadow application with started(). The text helpers match only
 * views that are actually shown, so a hidden view with the same label never counts. Dialog tests
 * read ShadowDialog's latest dialog after idle(), press one of its buttons, and then check the
 * intent or file the app produced.
 */
package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrafen.philips.speakerset.appsettings.AirHelpActivity;
import com.obrafen.philips.speakerset.appsettings.DeveloperOptionsActivity;
import com.obrafen.philips.speakerset.appsettings.FAQActivity;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;
import com.obrafen.philips.speakerset.intro.IntroActivity;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirService;
import com.philips.mrslib.WebViewSource;
import com.syriren.alf.core.logging.LoggingManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The app settings screen, what it opens, and the speakers list's Spotify shortcut. */
public class AppSettingsTest extends StandInTestBase {

	/**
	 * Tests mask an intent's flags with this and compare the result to it, so extra flags on the
	 * intent still pass but a missing one fails.
	 */
	private static final int CLEAR_AND_REUSE = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

	/** The speakers list with every stand-in, then its action bar's settings button. */
	private SettingsActivity openSettings() throws Exception {
		MainActivity main = startMain();
		// performClick returns true only when a click listener ran, so the assert fails if the
		// button has none.
		assertTrue(view(main, R.id.btnActionSettings).performClick());
		// The cast throws ClassCastException if the screen brought up is not the settings screen.
		return (SettingsActivity) next(2000);
	}

	/** Presses the shown button or link with this text and brings up the screen it starts. */
	private Activity press(Activity a, String text) throws Exception {
		// The text doubles as the assert message, so a failed click names the button that was not
		// clicked.
		assertTrue(text, shownText(a, text).performClick());
		return next(2000);
	}

	/** The shown TextView (button included) with this text on the activity's screen. */
	private static View shownText(Activity a, String text) {
		// The search starts at the decor view, so action bar views are found as well as the
		// content.
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError(text + " not shown");
		return v;
	}

	private static View find(View v, String text) {
		// A hidden view cuts off its whole subtree, because isShown is also false for every child
		// of a hidden parent.
		if (!v.isShown()) return null;
		// The match is exact and case-sensitive on the full text, so a label with a trailing arrow
		// must be passed with the arrow.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		// The loop condition doubles as the type check, so a plain view returns null at once; the
		// search is depth-first, and the first match in child order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The next activity the app started that was not brought up. */
	private Intent started() {
		// The intent is taken off the shadow queue, so each call returns the next one and never
		// sees the same intent twice.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertTrue("nothing started", i != null);
		return i;
	}

	/** The speakers list's settings button opens the settings screen; Up goes back to the list. */
	@Test
	@Config(qualifiers = "w360dp-h1400dp")	// the whole screen shows at once
	public void settingsButtonOpensSettingsAndUpReturnsToTheSpeakersList() throws Exception {
		SettingsActivity settings = openSettings();
		// containsAll ignores order and extra entries; the list is the failure message, so a miss
		// shows everything that was visible.
		List<String> texts = visibleTexts(settings);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Set up new speaker", "FAQ", "Intro", "Feedback",
				"Help", "Online support", "Rate this app", "About", "Exit")));
		// The developer options entry stays hidden in this build, which the developer options test
		// also relies on.
		assertFalse(texts.contains("Developer options"));

		// android.R.id.home is the action bar's Up button.
		assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
		Intent up = started();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(CLEAR_AND_REUSE, up.getFlags() & CLEAR_AND_REUSE);
		// Up both starts the speakers list and finishes settings.
		assertTrue(settings.isFinishing());
	}

	/** Intro replays the intro pages; Back returns to settings. */
	@Test
	public void introReplaysAndBackReturnsToSettings() throws Exception {
		Activity intro = press(openSettings(), "Intro");
		assertTrue(intro instanceof IntroActivity);
		assertEquals(IntroActivity.SETTINGS, intro.getIntent().getAction());
		assertEquals(4, ((ViewPager) view(intro, R.id.fragment_viewpager)).getAdapter().getCount());	// accepted: no privacy page

		intro.onBackPressed();
		// Back starts settings again rather than only finishing, so the queue holds a
		// SettingsActivity intent.
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	/** "Set up new speaker" opens the Wi-Fi setup in place of settings. */
	@Test
	public void setUpNewSpeakerOpensTheWifiSetupInPlaceOfSettings() throws Exception {
		SettingsActivity settings = openSettings();
		Activity setup = press(settings, "Set up new speaker");
		assertTrue(setup instanceof WifiSetupActivity);
		// Here the flags are checked on the brought-up activity's own intent, not on a queued one.
		assertEquals(CLEAR_AND_REUSE, setup.getIntent().getFlags() & CLEAR_AND_REUSE);
		assertTrue(settings.isFinishing());
	}

	/** The FAQ's eight buttons open help pages 2-9, each with its title and text; Back and Up close with 101. */
	@Test
	public void faqOpensEachHelpPageAndBackReturnsToTheFaq() throws Exception {
		FAQActivity faq = (FAQActivity) press(openSettings(), "FAQ");
		// The three arrays run in parallel by index, one entry per FAQ button.
		int[] buttons = {R.id.btnFaqSpeakerNotFoundOnHomeNetwork, R.id.btnFaqHowtoGroup, R.id.btnFaqHowtoPlaySpotify,
				R.id.btnFaqHowtoActivateSpotifyPullContext, R.id.btnFaqHowtoResetSpeaker, R.id.btnFaqHowtoAdjustVolume,
				R.id.btnFaqledExplanation, R.id.btnFaqHowtoAudioSync};
		// A 0 title means an empty action bar title is expected; the page at index 3 has its title
		// checked in the page body below.
		int[] titles = {R.string.help_speaker_notfound_title, R.string.help_howtogroup_title, R.string.help_playspotify_title, 0,
				R.string.help_speaker_reset_title, R.string.help_adjust_volume_title, R.string.help_led_info_title,
				R.string.help_audio_delay_howto_title};
		// The 0 text at index 1 is never looked up, because that page's text is compared by view
		// id below.
		int[] texts = {R.string.help_speaker_notfound_1, 0, R.string.help_playspotify_1,
				R.string.help_spotify_pullcontext_1, R.string.help_speaker_reset_1, R.string.help_adjust_volume_1,
				R.string.help_led_info_1, R.string.help_audio_delay_howto_1};
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(view(faq, buttons[i]).performClick());
			AirHelpActivity help = (AirHelpActivity) next(2000);
			// Button i opens help page i + 2, so index 0 gives page 2 and index 7 gives page 9.
			assertEquals(i + 2, help.getIntent().getIntExtra(AirHelpActivity.WHICH_HELP, -1));
			assertEquals(titles[i] == 0 ? "" : app.getString(titles[i]), help.getSupportActionBar().getTitle().toString());
			// Index 1 compares the literal text of one view instead of looking up a string
			// resource.
			if (i == 1) assertEquals("To group speakers, tap AGroupA next to a speaker and select the speakers to add.",
					((TextView) view(help, R.id.txtHelpHowtoGroupDescription1)).getText().toString());
			else assertTrue(visibleTexts(help).toString(), visibleTexts(help).contains(app.getString(texts[i])));
			if (i == 3) assertTrue(visibleTexts(help).contains(app.getString(R.string.help_spotify_pullcontext_title)));
			// Back finishes each help page with result 101; the next pass clicks on the same FAQ
			// activity.
			help.onBackPressed();
			assertTrue(help.isFinishing());
			assertEquals(101, shadowOf(help).getResultCode());
		}
		assertTrue(shadowOf(faq).clickMenuItem(android.R.id.home));
		assertTrue(faq.isFinishing());
		assertEquals(101, shadowOf(faq).getResultCode());
	}

	/** Help opens the how-to-group page in place of settings. */
	@Test
	public void helpOpensHowToGroupInPlaceOfSettings() throws Exception {
		SettingsActivity settings = openSettings();
		AirHelpActivity help = (AirHelpActivity) press(settings, "Help");
		assertEquals(app.getString(R.string.help_howtogroup_title), help.getSupportActionBar().getTitle().toString());
		assertTrue(settings.isFinishing());
	}

	/** Feedback asks to accept the privacy policy, then mails the support address with the speakers' debug file. */
	@Test
	public void feedbackMailsTheDebugInfoFile() throws Exception {
		// Reported as mounted before the click, since the feedback file is expected under external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsActivity settings = openSettings();
		assertTrue(shownText(settings, "Feedback").performClick());
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(visibleTexts(settings).contains(app.getString(R.string.philips_privacy_policy)));
		// The mail chooser is started only after the positive button accepts the policy.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {SettingsActivity.FEEDBACK_EMAILADDRESS}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback on SpeakerSet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.getPath().endsWith("/ASLogs/feedbackInfo.txt"));
		// Reading the attached file back checks what the app wrote, not just where it wrote it.
		String info = new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(info, info.startsWith("---Debug info---\n\nSpeakerSet-1.0build357 (1)\n"));
		assertTrue(info, info.contains("Number of connected speakers: 3"));
		// Each of the three speakers must show role IS_NONE; the firmware version after its label
		// is not checked.
		for (String name : new String[] {"Kitchen", "Living Room", "Bedroom"})
			assertTrue(info, info.contains("Speaker Name: " + name + "\nRole in Group: IS_NONE\nFW Version: "));
	}

	/** Rate this app opens the store page of this app. */
	@Test
	public void rateThisAppOpensTheStorePage() throws Exception {
		assertTrue(shownText(openSettings(), "Rate this app").performClick());
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.obrafen.philips.speakerset", market.getDataString());
	}

	/** Online support; Back returns to settings, its button opens the support page in a browser. */
	@Test
	public void onlineSupportOpensTheSupportPage() throws Exception {
		Activity support = press(openSettings(), "Online support");
		assertTrue(support instanceof OnlineSupportActivity);
		support.onBackPressed();
		assertTrue(support.isFinishing());
		// After Back the settings screen is brought up again, so the second round starts from that
		// new activity.
		SettingsActivity settings = (SettingsActivity) next(2000);

		support = press(settings, "Online support");
		assertTrue(view(support, R.id.btnGoToSupport).performClick());
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(app.getString(R.string.url_online_support), browser.getDataString());
		// Opening the browser also finishes the support screen.
		assertTrue(support.isFinishing());
	}

	/** About shows the version and opens the four asset pages (no page for the locale: the default one); Back goes one step up. */
	@Test
	public void aboutShowsTheVersionAndOpensEachLegalPage() throws Exception {
		Activity about = press(openSettings(), "About");
		assertTrue(visibleTexts(about).contains("Version 1.0build357 (1)"));
		// Each row holds the link text with its trailing arrow, the expected activity class, the
		// WebView id and the asset file name; the last two rows share one WebView id.
		Object[][] pages = {{"Terms and conditions ›", TermsActivity.class, R.id.termsWebView, "terms.html"},
				{"Privacy policy ›", PrivacyActivity.class, R.id.privacyWebView, "privacy_general.html"},
				{"Open source licences ›", OpenSourceActivity.class, R.id.openSourceWebView, "open_source_licenses.html"},
				{"Open source licences (speaker) ›", OpenSourceDeviceActivity.class, R.id.openSourceWebView, "open_source_licenses_device.html"}};
		for (Object[] page : pages) {
			Activity legal = press(about, (String) page[0]);
			assertEquals(page[1], legal.getClass());
			assertEquals("About", legal.getIntent().getAction());
			WebView web = view(legal, (Integer) page[2]);
			assertEquals("file:///android_asset/about_html/" + page[3], shadowOf(web).getLastLoadedUrl());
			// This opens the same asset from the app package to prove the file exists and holds
			// HTML; the \A delimiter makes next() return the whole stream.
			try (InputStream in = app.getAssets().open("about_html/" + page[3]); Scanner s = new Scanner(in, "UTF-8")) {
				assertTrue(s.useDelimiter("\\A").next().contains("<html"));
			}
			legal.onBackPressed();
			assertTrue(legal.isFinishing());
			// Back from a legal page brings About up again, and the loop reassigns it so the next
			// press acts on that live activity.
			about = next(2000);
			assertTrue(about instanceof AboutPhilipsActivity);
		}
		about.onBackPressed();
		// Back from About starts settings rather than only finishing.
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * Developer options; the button is GONE in this build but keeps its listener. With file logging on (a start
	 * that asks for it), Send logs mails the log file, and on return the app deletes it.
	 */
	@Test
	public void developerOptionsMailThenDeleteTheLogFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsActivity settings = openSettings();
		// This start asks for file logging, and the next line waits for it to take effect before
		// the log file is written.
		AirController.instance().start(app, MainActivity.instance(), true, true);
		assertTrue(waitFor(() -> LoggingManager.instance().isLoggingToFile(), 5000));
		View button = settings.findViewById(R.id.btnDeveloperOptions);
		assertEquals(View.GONE, button.getVisibility());
		// Shown by hand because the build hides it; the click still reaches its listener.
		button.setVisibility(View.VISIBLE);
		assertTrue(button.performClick());
		Activity dev = next(2000);
		assertTrue(dev instanceof DeveloperOptionsActivity);

		// The path the app is expected to attach; writing it first gives Send logs a file to mail.
		File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SpkSetLogs/Speakerset.log");
		Files.write(log.toPath(), "a log line\n".getBytes(StandardCharsets.UTF_8));	// as logcat writes it on a phone
		assertTrue(view(dev, R.id.btn_dev_options_send_logs).performClick());
		// The started intent is a chooser, so the send intent is taken from its EXTRA_INTENT.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		activities.get(activities.size() - 1).pause().resume();	// back from the mail app
		// The resume shows a prompt, and its neutral button leads to the file being deleted.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(log.exists());
	}

	/** Exit closes the speakers list and stops the background service. */
	@Test
	public void exitClosesTheAppAndStopsTheService() throws Exception {
		SettingsActivity settings = openSettings();
		MainActivity main = MainActivity.instance();
		assertTrue(shownText(settings, "Exit").performClick());
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());
		// A stopped service is queued on the shadow application just as started activities are.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(AirService.class.getName(), stopped.getComponent().getClassName());
	}

	/** The Spotify shortcut's prompt: continue opens the store, learn more the help page, don't ask again skips the prompt next time. */
	@Test
	public void spotifyShortcutPromptsThenOpensTheStore() throws Exception {
		MainActivity main = startMain();
		String store = "http://play.google.com/store/apps/details?id=com.spotify.music";
		// The buttons are tried in this order: positive and negative both open the store, neutral
		// opens the help page, and after negative the prompt no longer shows.
		int[] choices = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int choice : choices) {
			assertTrue(view(main, R.id.btn_spotify).performClick());
			idle();
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(prompt.isShowing());
			assertTrue(visibleTexts(main).contains(app.getString(R.string.open_spotify_app_pop_up_text)));
			prompt.getButton(choice).performClick();
			idle();
			Intent i = started();
			if (choice == DialogInterface.BUTTON_NEUTRAL) {
				assertEquals(AirHelpActivity.class.getName(), i.getComponent().getClassName());
				assertEquals(AirHelpActivity.HELP_SPOTIFY_MULTIPLE_SPEAKERS, i.getIntExtra(AirHelpActivity.WHICH_HELP, -1));
			} else {
				assertEquals(Intent.ACTION_VIEW, i.getAction());
				assertEquals(store, i.getDataString());
			}
		}
		// If the next click shows no dialog, the latest dialog stays this one, which is already
		// dismissed.
		AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(view(main, R.id.btn_spotify).performClick());
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == last && !last.isShowing());
		assertEquals(store, started().getDataString());
		// That click starts exactly one activity, the store page.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The speaker web page with the source the firmware prompt's "Upgrade now" builds: Back goes to the page's own back, its quit link closes it. */
	@Test
	public void speakerWebPageLoadsTheFirmwarePageAndItsQuitLinkCloses() throws Exception {
		MainActivity main = startMain();
		main.setCurrentDMR(dmr("Kitchen"));
		// The absolute path replaces any path on the speaker's remote UI address when resolved by
		// URL.
		URL target = new URL(dmr("Kitchen").getRemoteUI(), "/firmware_start");
		WebViewSource source = new WebViewSource(target.toString(), main.getString(R.string.software_update), null, target, false, false, false);
		main.showDMRWebViewLayout(source);
		idle();
		assertTrue(main.dmrWebViewFragmentOnTop(source));
		assertEquals(main.getString(R.string.software_update), main.getTitle().toString());
		WebView page = webView(main.getWindow().getDecorView());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertEquals(target.toString(), shadowOf(page).getLastLoadedUrl());

		// The key listener has no getter, so it is read through View's private mListenerInfo
		// field.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
		// Back is handed to the page as a goback() script call instead of leaving the page.
		assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:goback()", shadowOf(page).getLastLoadedUrl());
		// Finishing a load of the restart page must clear the WebView cache.
		shadowOf(page).getWebViewClient().onPageFinished(page, new URL(target, "/FW_restart").toString());
		assertTrue(shadowOf(page).wasClearCacheCalled());

		// Returning true means the client handles the quit link itself, which closes the page
		// fragment.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "philips://remote/action=quit"));
		idle();
		assertFalse(main.dmrWebViewFragmentOnTop(null));
		// With the fragment gone, the speakers list shows the speaker's name again.
		assertTrue(visibleTexts(main).contains("Kitchen"));
	}

	/**
	 * Depth-first, the first WebView in child order wins; unlike find, this skips no hidden views.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
