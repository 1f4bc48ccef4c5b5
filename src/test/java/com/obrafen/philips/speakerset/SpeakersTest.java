package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.philips.mrslib.AirController;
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

	/**
	 * J23, J24: on the grouping screen, ticking a second speaker, Done and naming the group makes
	 * one speaker the other's client in both tables, and the app sees it; ungrouping (what the
	 * screen does with nothing ticked) undoes it on both.
	 */
	@Test
	public void groupingAndUngroupingTwoSpeakers() throws Exception {
		final MainActivity main = startMain();
		((Button) inRow(main, "Living Room", R.id.listitem_speaker_groupmanage_ib)).performClick();
		assertTrue(waitFor(() -> visibleTexts(main).contains("Bedroom"), 5000));
		clickRow(main, "Bedroom");
		view(main, R.id.btnActionDone).performClick();
		assertTrue(waitFor(() -> view(main, R.id.naming_tv) != null, 5000));
		((EditText) view(main, R.id.naming_tv)).setText("Party");
		view(main, R.id.btnActionDone).performClick();

		final Speaker living = speaker("Living Room"), bedroom = speaker("Bedroom");
		assertTrue(waitFor(() -> bedroom.get("multiroom.group.becomeServer").equals("1"), 10000));
		assertEquals("2", living.get("multiroom.group.becomeServer"));
		assertEquals("Party", living.get("multiroom.group.name"));
		assertEquals(living.get("multiroom.group.id"), bedroom.get("multiroom.group.id"));
		assertEquals("0", speaker("Kitchen").get("multiroom.group.becomeServer"));
		final AirDMR master = dmr("Living Room"), client = dmr("Bedroom");
		assertTrue(waitFor(() -> master.getComponent().isMaster() && client.getComponent().isSlave(), 15000));

		// what the screen does with nothing ticked, and then after its wait
		master.getComponent().destroyGroup();
		assertTrue(waitFor(() -> living.get("multiroom.group.becomeServer").equals("0") && bedroom.get("multiroom.group.becomeServer").equals("0"), 10000));
		assertEquals("", bedroom.get("multiroom.group.id"));
		AirController.instance().clearAllMastersGroupInfo();
		master.getComponent().refreshGroupDefinitions();
		assertTrue(waitFor(() -> !master.getComponent().isMaster() && !client.getComponent().isSlave(), 10000));
	}
}
