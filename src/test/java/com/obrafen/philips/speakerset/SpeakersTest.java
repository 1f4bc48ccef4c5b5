package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrafen.philips.speakerset.ews.WifiSetupActivity;
import com.obrafen.philips.speakerset.settings.FwUpgradeProgressFragment;
import com.obrafen.philips.speakerset.settings.FwUpgradeSuccessful;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;

import org.junit.Test;

import java.util.Arrays;

import standin.Speaker;

/** The speakers list and what it opens, against the stand-in speakers, through the app's own screens and classes. */
public class SpeakersTest extends StandInTestBase {

	/** The list shows the stand-ins and what they play; the volume screen's slider and mute reach the speaker, and the speaker's own changes come back. */
	@Test
	public void volumeAndMuteReachTheSpeakerAndComeBack() throws Exception {
		final MainActivity main = startMain();
		assertTrue(waitFor(() -> {	// Kitchen is in internet radio mode
			TextView source = inRow(main, "Kitchen", R.id.listitem_speaker_source_tv);
			return source != null && main.getString(R.string.from_internet_radio).equals(source.getText().toString());
		}, 10000));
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
		main.onBackPressed();
		idle();
		assertEquals("the closed volume screen's receivers", 0, registered(VolumeListAdapter.AirDMRReceiver.class));
	}

	/**
	 * On the grouping screen, ticking a second speaker, Done and naming the group makes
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

	/** The group naming screen starts with the name it is given. */
	@Test
	public void groupNamingStartsWithTheGivenName() throws Exception {
		final MainActivity main = startMain();
		main.showGroupNamingLayout("Upstairs");
		assertTrue(waitFor(() -> view(main, R.id.naming_tv) != null, 5000));
		assertEquals("Upstairs", ((EditText) view(main, R.id.naming_tv)).getText().toString());
	}

	/** Selecting a speaker opens its settings; renaming it there changes its name on the speaker and in the list; its settings home follows the names the speaker reports. */
	@Test
	public void renamingASpeakerChangesItsNameInTheList() throws Exception {
		final MainActivity main = startMain();
		clickRow(main, "Living Room");
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW9000"), 5000));
		view(main, R.id.speaker_name_ll).performClick();
		assertTrue(waitFor(() -> view(main, R.id.naming_tv) != null, 5000));
		((EditText) view(main, R.id.naming_tv)).setText("Lounge");
		main.onBackPressed();
		assertTrue(waitFor(() -> speaker("Living Room").get("sys.info.friendlyName").equals("Lounge"), 5000));
		TextView nameRow = view(main, R.id.speaker_name_content_tv);
		assertTrue(waitFor(() -> "Lounge".equals(nameRow.getText().toString()), 10000));
		speaker("Living Room").set("sys.info.friendlyName", "Den");	// renamed on the speaker's side, as from another phone
		assertTrue(waitFor(() -> "Den".equals(nameRow.getText().toString()), 10000));
		main.onBackPressed();
		assertTrue(waitFor(() -> visibleTexts(main).contains("Den") && !visibleTexts(main).contains("Living Room"), 10000));
	}

	/**
	 * A speaker that stops answering while its settings are open is marked offline, the
	 * app returns to the speakers list and the speaker leaves it; it comes back when it answers again.
	 */
	@Test
	public void aSpeakerThatStopsAnsweringIsShownOfflineAndLeavesTheList() throws Exception {
		final MainActivity main = startMain();
		final AirDMR bedroom = dmr("Bedroom");
		clickRow(main, "Bedroom");
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW2000"), 5000));
		speakers.setOnline("Bedroom", false);
		assertTrue(waitFor(() -> !bedroom.isOnline() && main.getSpeakersFragment().isVisible(), 10000));
		assertTrue(waitFor(() -> !visibleTexts(main).contains("Bedroom") && visibleTexts(main).contains("Kitchen"), 5000));
		speakers.setOnline("Bedroom", true);
		assertTrue(waitFor(() -> visibleTexts(main).contains("Bedroom") && bedroom.isOnline(), 10000));
	}

	/** A speaker whose settings are open and that goes offline while the app is away is left when the user comes back. */
	@Test
	public void aSpeakerThatGoesOfflineWhileTheAppIsAwayIsLeftOnReturn() throws Exception {
		final MainActivity main = startMain();
		final AirDMR bedroom = dmr("Bedroom");
		clickRow(main, "Bedroom");
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW2000"), 5000));
		activities.get(activities.size() - 1).pause();
		speakers.setOnline("Bedroom", false);
		assertTrue(waitFor(() -> !bedroom.isOnline(), 10000));
		activities.get(activities.size() - 1).resume();
		assertTrue(waitFor(() -> main.getSpeakersFragment() != null && main.getSpeakersFragment().isVisible(), 5000));
	}

	/**
	 * From a speaker's settings, the firmware screen finds the newer version; Upgrade runs the
	 * update, the speaker goes away and comes back with it, and the success screen ends it.
	 */
	@Test
	public void firmwareCheckAndUpdateEndOnTheSuccessScreen() throws Exception {
		final MainActivity main = startMain();
		final Speaker kitchen = speaker("Kitchen");
		clickRow(main, "Kitchen");
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW9000"), 5000));
		clickRow(main, main.getString(R.string.firmware_upgrade_settings));
		assertTrue(waitFor(() -> view(main, R.id.btnCheckFWUpdate) != null || view(main, R.id.fw_upgrade_btn) != null, 5000));
		if (view(main, R.id.btnCheckFWUpdate) != null) view(main, R.id.btnCheckFWUpdate).performClick();
		assertTrue(waitFor(() -> view(main, R.id.fw_upgrade_btn) != null, 10000));
		assertTrue(waitFor(() -> visibleTexts(main).containsAll(Arrays.asList(main.getString(R.string.new_firmware_available),
				"New version: V1.2.0", "Release notes: Better multiroom sound and faster start.")), 10000));
		view(main, R.id.fw_upgrade_btn).performClick();
		assertTrue(waitFor(() -> screen(main) instanceof FwUpgradeProgressFragment, 5000));
		assertTrue(waitFor(() -> !(screen(main) instanceof FwUpgradeProgressFragment), 30000));
		assertTrue(screen(main) instanceof FwUpgradeSuccessful);
		assertTrue(visibleTexts(main).contains("The speaker software was updated."));
		assertEquals("V1.2.0", kitchen.get("sys.info.version"));
	}

	/** For a speaker with no newer firmware the check says it is up to date and offers only OK, which goes back. */
	@Test
	public void firmwareCheckWithNoUpdateSaysSoAndOkGoesBack() throws Exception {
		final MainActivity main = startMain();
		clickRow(main, "Living Room");
		assertTrue(waitFor(() -> visibleTexts(main).contains(main.getString(R.string.sound_settings)), 10000));
		clickRow(main, main.getString(R.string.firmware_upgrade_settings));
		assertTrue(waitFor(() -> view(main, R.id.btnCheckFWUpdate) != null, 5000));
		assertTrue(view(main, R.id.fw_upgrade_btn) == null && view(main, R.id.btnOK) == null);
		view(main, R.id.btnCheckFWUpdate).performClick();
		assertTrue(waitFor(() -> view(main, R.id.btnOK) != null, 10000));
		assertEquals("The speaker software is up to date.", ((TextView) view(main, R.id.fw_upgrade_updates_result_tv)).getText().toString());
		assertTrue(view(main, R.id.fw_upgrade_btn) == null && view(main, R.id.btnCheckFWUpdate) == null);
		view(main, R.id.btnOK).performClick();
		assertTrue(waitFor(() -> view(main, R.id.fw_upgrade_updates_result_tv) == null && visibleTexts(main).contains("AW9000"), 5000));
	}

	/** With no speaker found, the discovery timeout (45 s on a Timer) shows the setup button, which opens the Wi-Fi setup wizard. */
	@Test
	public void noSpeakerFoundOffersTheWifiSetup() throws Exception {
		speakers.stop();
		acceptPrivacyPolicy();
		MainActivity main = (MainActivity) startApp();
		assertTrue(waitFor(() -> view(main, R.id.emptyview_speakers_bn) != null, 60000));
		assertEquals(main.getString(R.string.action_wifisetup), ((Button) view(main, R.id.emptyview_speakers_bn)).getText().toString());
		view(main, R.id.emptyview_speakers_bn).performClick();
		assertTrue(next(2000) instanceof WifiSetupActivity);
	}

	private static Object screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}
}

