package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * J14, J17: the player's controls reach the speaker (Kitchen, playing in Spotify mode) and the
 * player follows its state.
 */
public class SpeakerCommandsTest extends StandInTestBase {

	private MainActivity main;

	/** Starts the app and picks the speaker from the speakers list, as a user does. */
	private AirDMR select(String name) throws Exception {
		main = startMain();
		ListView list = speakersList(main);
		SpeakersListAdapter adapter = (SpeakersListAdapter) ((SpeakersFragment) main.getSpeakersFragment()).getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			AirDMR dmr = adapter.getSpeakerForPosition(i);
			if (dmr != null && name.equals(dmr.getName())) {
				int pos = i + list.getHeaderViewsCount();
				list.performItemClick(list.getChildAt(pos), pos, pos);
				idle();
				assertEquals(dmr, main.getCurrentDMR());
				return dmr;
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	private void waitTrue(String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, waitFor(condition, 10000));
	}

	@Test
	public void playerControlsReachTheSpeakerAndThePlayerFollows() throws Exception {
		speaker("Kitchen").set("sys.mode", "1");	// Spotify
		final AirDMR kitchen = select("Kitchen");
		final AirComponent c = kitchen.getComponent();
		main.showNowPlayingLayout();
		waitTrue("player with pause", () -> view(main, R.id.play_ib) != null && c.canPause() && c.canNext() && c.canSeek());
		final AirPlayButton play = view(main, R.id.play_ib);
		final TextView name = view(main, R.id.track_artist_tv);
		waitTrue("playing shown", () -> play.getPlayState() && "Radio Kitchen FM".equals(name.getText().toString()));

		assertTrue(play.performClick());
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
		progress.setProgress(50);
		SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(progress, "mOnSeekBarChangeListener");
		l.onStopTrackingTouch(progress);
		waitTrue("seek", () -> "120000".equals(speaker("Kitchen").get("play.position")) && c.getPosition() == 120000);
		assertFalse(c.isRadioMode());
	}
}
