package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.SeekBar;

import com.philips.mrslib.AirDMR;

import org.junit.Test;

import standin.Speaker;

/** Issue 8 jobs against the stand-in speakers, through the app's own screens and classes. */
public class SpeakersTest extends StandInTestBase {

	/** J5, J22: the list shows the stand-ins; the volume screen's slider and mute reach the speaker, and the speaker's own changes come back. */
	@Test
	public void volumeAndMuteReachTheSpeakerAndComeBack() throws Exception {
		final MainActivity main = startMain();
		main.showSpeakersVolume();
		assertTrue(waitFor(() -> inRow(main, "Kitchen", R.id.popup_volume_seekbar) != null, 5000));
		final Speaker kitchen = speaker("Kitchen");
		final AirDMR dmr = dmr("Kitchen");
		assertTrue(waitFor(() -> dmr.getComponent().getVolume() == 12, 5000));

		tap(inRow(main, "Kitchen", R.id.popup_volume_seekbar), 0.75f);
		assertTrue(waitFor(() -> !kitchen.get("sys.audio.volume").equals("12"), 5000));
		assertTrue(waitFor(() -> String.valueOf(dmr.getComponent().getVolume()).equals(kitchen.get("sys.audio.volume")), 5000));
		ImageButton mute = inRow(main, "Kitchen", R.id.popup_volume_mute_btn);
		mute.performClick();
		assertTrue(waitFor(() -> kitchen.get("sys.audio.mute").equals("1") && dmr.getComponent().isMute(), 5000));

		kitchen.set("sys.audio.volume", "5");
		kitchen.set("sys.audio.mute", "0");
		assertTrue(waitFor(() -> dmr.getComponent().getVolume() == 5 && !dmr.getComponent().isMute(), 10000));
		SeekBar bar = inRow(main, "Kitchen", R.id.popup_volume_seekbar);
		assertTrue(waitFor(() -> bar.getProgress() == dmr.getComponent().getVolumePercent(), 5000));
		assertEquals("20", speaker("Living Room").get("sys.audio.volume"));
	}
}
