package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Speaker commands from the screens against the stand-ins: the player's controls and artwork, the
 * inputs screen, the language list and the on/off settings.
 */
public class SpeakerCommandsTest extends StandInTestBase {

	/**
	 * The activity under test, reassigned by each test; helpers read it rather than taking it as a
	 * parameter.
	 */
	private MainActivity main;

	/** Starts the app and taps the speaker's row in the speakers list (its settings) or, with music, its play info (its music screen). */
	private AirDMR select(String name, boolean music) throws Exception {
		main = startMain();
		if (music) openMusicScreen(main, name);
		else clickRow(main, name);
		// Fails here if the tap landed on another speaker's row, so later failures are not
		// misattributed.
		assertEquals(name, main.getCurrentDMR().getName());
		return main.getCurrentDMR();
	}

	/**
	 * Searches the top-level fragments and one level of their children, returning the first
	 * instance in manager order; a fragment nested deeper is not found, and null means none
	 * matched.
	 */
	@SuppressWarnings("unchecked")
	private <F extends Fragment> F fragment(Class<F> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return (F) f;
			// A null entry is skipped because `isInstance(null)` is false and this check guards
			// the child lookup.
			if (f != null && f.getChildFragmentManager().getFragments() != null)
				for (Fragment child : f.getChildFragmentManager().getFragments())
					if (type.isInstance(child)) return (F) child;
		}
		return null;
	}

	/** Taps the row of a device settings page in the selected speaker's settings and returns the page's list once it has rows. */
	private ListView openSetting(int row, final int type) throws Exception {
		// The model number only appears once the settings home is drawn, so clicking a row label
		// before this could miss the row.
		waitTrue("settings home", () -> visibleTexts(main).contains(main.getCurrentDMR().getDeviceModelNumber()));
		clickRow(main, main.getString(row));
		// Waits for at least one child row because callers read `getChildAt(0)` at once.
		waitTrue("setting " + type, () -> setting(type) != null && setting(type).getListView().getChildCount() > 0);
		return setting(type).getListView();
	}

	private BrowseDeviceSettingsFragment setting(int type) {
		// Only visible pages of the requested type count, so a hidden page of the same type in the
		// same manager is not returned.
		for (Fragment f : fragment(BrowseFragment.class).getChildFragmentManager().getFragments())
			if (f instanceof BrowseDeviceSettingsFragment && f.isVisible() && ((BrowseDeviceSettingsFragment) f).getCurrentSettingType() == type)
				return (BrowseDeviceSettingsFragment) f;
		return null;
	}

	/** The position of the inputs screen's row that holds a source of this type. */
	private int sourceRow(Class<? extends DMRSource> type) {
		// The adapter position is later used as a ListView child index, which matches only while
		// the list is scrolled to its top.
		AudioSourceListAdapter adapter = (AudioSourceListAdapter) fragment(SpeakerAudioSourcesFragment.class).getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (type.isInstance(adapter.getSourceForPosition(i))) return i;
		// Fails the test rather than returning -1, which would give a null child view.
		throw new AssertionError("no " + type.getSimpleName() + " row");
	}

	private void tapSource(Class<? extends DMRSource> type) {
		ListView list = fragment(SpeakerAudioSourcesFragment.class).getListView();
		int i = sourceRow(type);
		// Passes the position as the item id as well.
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Whether the row of this source shows the tick of the speaker's current input. */
	private boolean ticked(Class<? extends DMRSource> type) {
		View row = fragment(SpeakerAudioSourcesFragment.class).getListView().getChildAt(sourceRow(type));
		// A row counts as ticked when its tick image has any drawable.
		return ((ImageView) row.findViewById(R.id.audiosource_tick_btn)).getDrawable() != null;
	}

	private void waitTrue(String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, waitFor(condition, 10000));
	}

	@Test
	public void playerControlsReachTheSpeakerAndThePlayerFollows() throws Exception {
		speaker("Kitchen").set("sys.mode", "1");	// Spotify
		final AirComponent c = select("Kitchen", true).getComponent();
		waitTrue("mini player", () -> view(main, R.id.navigation_ll) != null);
		view(main, R.id.navigation_ll).performClick();	// the mini player opens the player
		// Waiting for the pause, next and seek capabilities keeps the clicks below from being sent
		// before the player can act on them.
		waitTrue("player with pause", () -> view(main, R.id.play_ib) != null && c.canPause() && c.canNext() && c.canSeek());
		final AirPlayButton play = view(main, R.id.play_ib);
		final TextView name = view(main, R.id.track_artist_tv);
		waitTrue("playing shown", () -> play.getPlayState() && "Radio Kitchen FM".equals(name.getText().toString()));

		assertTrue(play.performClick());
		// The test pairs status "3" with PAUSED and "2" with playing, and checks the button's own
		// state too, so both the speaker and the view must follow.
		waitTrue("paused", () -> "3".equals(speaker("Kitchen").get("play.status")) && c.getState() == AirDMR.MediaStatus.PAUSED
				&& !play.getPlayState());
		assertTrue(play.performClick());
		waitTrue("resumed", () -> "2".equals(speaker("Kitchen").get("play.status")) && c.isPlaying() && play.getPlayState());

		assertTrue(view(main, R.id.next_ib).performClick());
		waitTrue("next", () -> "Jazz Kitchen".equals(name.getText().toString()));
		assertTrue(view(main, R.id.previous_ib).performClick());
		waitTrue("previous", () -> "Radio Kitchen FM".equals(name.getText().toString()));
		assertEquals("Radio Kitchen FM", speaker("Kitchen").get("play.info.name"));

		// A drag of the progress bar to the middle ends with a seek to half the 4-minute item.
		SeekBar progress = view(main, R.id.track_progress_pb);
		assertNotNull(progress);
		// Setting progress from code does not end a touch, so the listener, which SeekBar exposes
		// no getter for, is read by reflection and told the drag stopped; 50 of a 100 scale on a
		// 240000 ms item gives 120000.
		progress.setProgress(50);
		SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(progress, "mOnSeekBarChangeListener");
		l.onStopTrackingTouch(progress);
		waitTrue("seek", () -> "120000".equals(speaker("Kitchen").get("play.position")) && c.getPosition() == 120000);

		// The playing item's artwork, served by the speaker, is shown.
		waitTrue("artwork", () -> c.getArtwork() != null);
		Bitmap art = c.getArtwork();
		// Width and one pixel's colour show the bitmap was decoded from the speaker's artwork
		// rather than a placeholder.
		assertEquals(64, art.getWidth());
		assertEquals(0xff2060a0, art.getPixel(10, 10));
		// The identity check proves the view shows the same bitmap object the component holds, not
		// a copy.
		waitTrue("artwork shown", () -> ((ImageView) view(main, R.id.player_album_art_iv)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view(main, R.id.player_album_art_iv)).getDrawable()).getBitmap() == art);
	}

	@Test
	public void inputsScreenSwitchesToAuxAndBluetoothAndStartsPairing() throws Exception {
		final AirDMR kitchen = select("Kitchen", true);
		final AirComponent c = kitchen.getComponent();
		view(main, R.id.speaker_source_btn).performClick();
		waitTrue("inputs", () -> fragment(SpeakerAudioSourcesFragment.class) != null
				&& fragment(SpeakerAudioSourcesFragment.class).getListAdapter() != null);

		tapSource(AuxInSource.class);
		waitTrue("aux", () -> "4".equals(speaker("Kitchen").get("sys.mode")) && c.isAuxInMode()
				&& kitchen.getPlayingSourceAsCopy() instanceof AuxInSource && ticked(AuxInSource.class));

		tapSource(BluetoothSource.class);
		// Also requires the aux row to lose its tick, so only one input is marked at a time.
		waitTrue("bluetooth", () -> "3".equals(speaker("Kitchen").get("sys.mode")) && c.isBluetoothMode()
				&& kitchen.getPlayingSourceAsCopy() instanceof BluetoothSource && ticked(BluetoothSource.class) && !ticked(AuxInSource.class));

		tapSource(BluetoothSourcePairing.class);
		waitTrue("pairing", () -> "2".equals(speaker("Kitchen").get("bluetooth.status")) && c.isBluetoothPairingModeEnabled()
				&& ticked(BluetoothSourcePairing.class));
	}

	@Test
	public void theMiniPlayerTellsThatBluetoothIsNotConnected() throws Exception {
		speaker("Kitchen").set("sys.mode", "3");	// Bluetooth, idle
		main = startMain();
		openMusicScreen(main, "Kitchen");
		waitTrue("idle shown", () -> visibleTexts(main).contains("Bluetooth is not connected"));
	}

	@Test
	public void languageListIsReadAndANewLanguageSet() throws Exception {
		final AirComponent c = select("Kitchen", false).getComponent();
		ListView list = openSetting(R.string.language_settings, 4);
		assertTrue(visibleTexts(main).containsAll(Arrays.asList("English", "Deutsch", "Français")));
		// Records the starting language key so the later change to 1 is a real change.
		assertEquals(Long.valueOf(0), c.getCurrentLanguage().getKey());
		for (int i = 0; i < list.getChildCount(); i++)
			if ("Deutsch".equals(((TextView) list.getChildAt(i).findViewById(R.id.txtLanguageName)).getText().toString()))
				assertTrue(list.getChildAt(i).performClick());
		for (int i = 0; i < list.getCount(); i++) {	// the rows redrawn at once, before the speaker answers, tick the new language
			// A null convert view makes the adapter build a fresh row from its current state, and
			// `getCount` covers rows not yet attached.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("Deutsch".equals(((TextView) row.findViewById(R.id.txtLanguageName)).getText().toString()),
					((ImageView) row.findViewById(R.id.btnLanguageTick)).getDrawable() != null);
		}
		waitTrue("language set", () -> "1".equals(speaker("Kitchen").get("sys.lang")) && c.getCurrentLanguage().getKey() == 1L
				&& "Deutsch".equals(c.getCurrentLanguage().getName()));
	}

	@Test
	public void onOffSettingsChangeOnASpeakerThatHasThem() throws Exception {
		final AirComponent c = select("Kitchen", false).getComponent();
		// The first row of this page holds the notifications toggle, which starts checked on this
		// speaker.
		assertTrue(((ToggleButton) openSetting(R.string.audio_notification_settings, 14).getChildAt(0).findViewById(R.id.btnAudioNotificationOnOff)).isChecked());
		view(main, R.id.btnAudioNotificationOnOff).performClick();
		waitTrue("notifications off", () -> "0".equals(speaker("Kitchen").get("sys.audio.notifications")) && !c.isAudioNotificationEnabled());

		// Going back returns to the settings home, which the next `openSetting` waits for before
		// clicking a row.
		main.onBackPressed();
		// This page is toggled by clicking the row itself rather than a button inside it.
		assertTrue(openSetting(R.string.auto_audio_in_settings, 19).getChildAt(0).performClick());
		waitTrue("aux-in detection on", () -> "1".equals(speaker("Kitchen").get("sys.audio.auxInLevelDetection")) && c.isAuxInLevelDetectionEnabled());

		main.onBackPressed();
		assertTrue(((ToggleButton) openSetting(R.string.source_bluetooth, 20).getChildAt(0).findViewById(R.id.btnBluetoothAutoReconnectionToggle)).isChecked());
		view(main, R.id.btnBluetoothAutoReconnectionToggle).performClick();
		waitTrue("auto-reconnect off", () -> "0".equals(speaker("Kitchen").get("bluetooth.autoReconnect")) && !c.isBluetoothAutoReconnectionEnabled());
	}
}
