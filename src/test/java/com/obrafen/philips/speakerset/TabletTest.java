package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.Speaker;

/** The app on a large screen (tablet mode, res/values-large and res/layout-large). */
@Config(qualifiers = "large")
public class TabletTest extends StandInTestBase {

	/**
	 * The speakers list beside a speaker's settings, the volume as a popup from the
	 * action bar, and the mini player's controls on the speaker's music screen.
	 */
	@Test
	public void settingsVolumePopupAndMiniPlayerControlsOnALargeScreen() throws Exception {
		final MainActivity main = startMain();
		clickRow(main, "Living Room");
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_content_tv) != null
				&& "Living Room".equals(((TextView) view(main, R.id.speaker_name_content_tv)).getText().toString()), 5000));
		assertTrue(visibleTexts(main).contains("Kitchen"));

		main.getSupportActionBar().getCustomView().findViewById(R.id.btnActionVolume).performClick();
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup instanceof PopupWindow && popup.isShowing());
		final Speaker kitchen = speaker("Kitchen");
		tap(popupRow((ListView) popup.getContentView(), "Kitchen").findViewById(R.id.popup_volume_seekbar), 0.75f);
		assertTrue(waitFor(() -> !kitchen.get("sys.audio.volume").equals("12"), 5000));

		openMusicScreen(main, "Kitchen");
		assertTrue(waitFor(() -> view(main, R.id.play_ib) != null, 5000));
		// Kitchen plays a radio station, where play/pause mutes and unmutes it; the screen stays
		// when the list hears the change.
		view(main, R.id.play_ib).performClick();
		assertTrue(waitFor(() -> kitchen.get("sys.audio.mute").equals("1") && dmr("Kitchen").getComponent().isMute(), 5000));
		idle();
		view(main, R.id.play_ib).performClick();
		assertTrue(waitFor(() -> kitchen.get("sys.audio.mute").equals("0"), 5000));
	}

	/** A station played from the radio browser: its player stays beside the list while the speaker's state changes. */
	@Test
	public void thePlayerStaysBesideTheListWhenTheSpeakerChanges() throws Exception {
		final MainActivity main = startMain();
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_content_tv) != null, 5000));	// a speaker's settings beside the list at the start
		openSource(main, "Living Room", main.getString(R.string.source_radio));
		assertTrue(waitFor(() -> visibleTexts(main).contains("Jazz"), 10000));
		clickRow(main, "Jazz");
		assertTrue(waitFor(() -> visibleTexts(main).contains("Smooth Jazz Lounge"), 10000));
		clickRow(main, "Smooth Jazz Lounge");
		final Speaker living = speaker("Living Room");
		assertTrue(waitFor(() -> living.get("play.status").equals("2") && view(main, R.id.mute_ib) != null, 10000));
		view(main, R.id.mute_ib).performClick();
		assertTrue(waitFor(() -> living.get("sys.audio.mute").equals("1") && dmr("Living Room").getComponent().isMute(), 5000));
		Thread.sleep(1500);
		idle();
		TextView station = view(main, R.id.track_artist_tv);
		assertTrue(station != null && station.getText().toString().equals("Smooth Jazz Lounge") && living.get("play.status").equals("2"));
	}

	private static View popupRow(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.popup_volume_device_name_tv);
			if (tv != null && name.equals(tv.getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError(name + " not in the volume popup");
	}
}
