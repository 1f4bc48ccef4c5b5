package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirService;
import com.syriren.alf.core.logging.ALog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Issue 13: parts that were built but not started, registered or handed on, reached from the
 * speakers list as a user reaches them.
 */
public class WiringTest extends StandInTestBase {

	@Rule
	public final TestName test = new TestName();

	/** For the firmware countdown the speaker stays away after its update. */
	@Override
	protected String dataFile() {
		if (!test.getMethodName().startsWith("firmwareCountdown")) return super.dataFile();
		try {
			File copy = File.createTempFile("speakers", ".txt");
			copy.deleteOnExit();
			Files.write(copy.toPath(), new String(Files.readAllBytes(Paths.get(super.dataFile())), "UTF-8")
					.replace("rebootSeconds 3", "rebootSeconds 900").getBytes("UTF-8"));
			return copy.getPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void logging() {
		// Several of these receivers only log; the app's own switch turns ALog on.
		ALog.enableLogging();
	}

	@After
	public void noLogging() {
		ALog.disableLogging();
	}

	@Test
	public void deviceSettingsHearTheNewSourceWhenTheSpeakerChangesMode() throws Exception {
		MainActivity main = startMain();
		// The grouping screen opens a session with the speaker, so its changes are notified.
		openGrouping(main, "Kitchen");
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag("NetRemotePhilips").stream().anyMatch(
				l -> l.msg.startsWith("onConnectionSuccess: Kitchen->sessionID") && !l.msg.matches(".*sessionID(0|null)")), 10000));
		main.onBackPressed();
		assertTrue(waitFor(() -> main.getSpeakersFragment().getView() != null, 5000));
		clickRow(main, "Kitchen");
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_ll) != null, 5000));

		speaker("Kitchen").set("sys.mode", "1");
		assertTrue(waitFor(() -> logged("BrowseSettings", "Mode changed to Spotify"), 10000));
	}

	@Test
	public void groupingScreenHearsItsSpeakerGoOffline() throws Exception {
		MainActivity main = startMain();
		openGrouping(main, "Kitchen");

		speakers.setOnline("Kitchen", false);
		assertTrue(waitFor(() -> logged("GroupsFrag", "DMR went offline - Kitchen"), 10000));
	}

	@Test
	public void groupNamingScreenHearsTheOnlineSpeakers() throws Exception {
		MainActivity main = startMain();
		openGrouping(main, "Kitchen");
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("GroupFragment").getView().findViewById(android.R.id.list);
		View livingRoom = row(list, "Living Room");
		int pos = list.getPositionForView(livingRoom);
		list.performItemClick(livingRoom, pos, list.getItemIdAtPosition(pos));
		view(main, R.id.btnActionDone).performClick();
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("GroupNamingFragment") instanceof GroupNamingFragment, 5000));

		speakers.setOnline("Bedroom", false);
		assertTrue(waitFor(() -> logged("SpeakersFrag", "DMR went offline - Bedroom"), 10000));
	}

	@Test
	public void namingScreenHearsTheOnlineSpeakers() throws Exception {
		MainActivity main = startMain();
		clickRow(main, "Kitchen");
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_ll) != null, 5000));
		view(main, R.id.speaker_name_ll).performClick();
		assertTrue(waitFor(() -> view(main, R.id.naming_tv) != null, 5000));

		speakers.setOnline("Living Room", false);
		assertTrue(waitFor(() -> logged("SpeakersFrag", "DMR went offline - Living Room"), 10000));
	}

	@Test
	public void firmwareCountdownEndsOnTheTimeoutScreenWhenTheSpeakerStaysAway() throws Exception {
		MainActivity main = startMain();
		clickRow(main, "Kitchen");
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_ll) != null, 5000));
		assertTrue(waitFor(() -> visibleTexts(main).contains(main.getString(R.string.sound_settings)), 5000));
		clickRow(main, main.getString(R.string.firmware_upgrade_settings));
		assertTrue(waitFor(() -> view(main, R.id.fw_upgrade_btn) != null, 10000));
		view(main, R.id.fw_upgrade_btn).performClick();
		assertTrue(waitFor(() -> view(main, R.id.progressBarFwUpgrade) != null, 5000));
		// The stand-in reboots for longer than the countdown (see dataFile).
		assertTrue(waitFor(() -> !main.getCurrentDMR().isOnline(), 20000));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(waitFor(() -> visibleTexts(main).contains(main.getString(R.string.fw_upgrade_failed_timeout_text)), 5000));
	}

	@Test
	public void leavingTheAppPutsTheServiceInTheForegroundAndComingBackTakesItOut() throws Exception {
		MainActivity main = startMain();
		ShadowService service = shadowOf(AirService.instance());

		activities.get(activities.size() - 1).pause();
		assertTrue(waitFor(() -> service.getLastForegroundNotification() != null && !service.isForegroundStopped(), 5000));
		activities.get(activities.size() - 1).resume();
		assertTrue(waitFor(() -> service.isForegroundStopped(), 5000));
	}

	@Test
	public void miniPlayerFollowsTheCurrentSpeaker() throws Exception {
		MainActivity main = startMain();
		openSource(main, "Kitchen", "Internet radio");
		assertTrue(waitFor(() -> playInfo(main).contains("Radio Kitchen FM"), 10000));

		for (AirDMR dmr : main.getOnlineDMRs())
			if (dmr.getName().equals("Living Room")) main.setCurrentDMR(dmr);
		assertTrue(waitFor(() -> !playInfo(main).contains("Radio Kitchen FM"), 5000));
	}

	@Test
	public void bluetoothRowTogglesAutoReconnectionNotAudioInDetection() throws Exception {
		MainActivity main = startMain();
		clickRow(main, "Kitchen");
		assertTrue(waitFor(() -> view(main, R.id.speaker_name_ll) != null, 5000));
		// The top-level list offers no Bluetooth row; the page opens as such a row would open it.
		BrowseFragment browse = (BrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		browse.browseDeviceSettings(browse.getChildFragmentManager().findFragmentById(R.id.browseBrowseSettingsFragment).getId(), 20, new Bundle());
		assertTrue(waitFor(() -> view(main, R.id.btnBluetoothAutoReconnectionToggle) != null
				&& ((ToggleButton) view(main, R.id.btnBluetoothAutoReconnectionToggle)).isChecked(), 5000));
		View row = view(main, R.id.btnBluetoothAutoReconnectionToggle);
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();

		row.performClick();
		assertTrue(waitFor(() -> "0".equals(speaker("Kitchen").get("bluetooth.autoReconnect")), 5000));
		assertEquals("0", speaker("Kitchen").get("sys.audio.auxInLevelDetection"));
	}

	// Helpers

	private static String playInfo(MainActivity main) {
		TextView tv = view(main, R.id.navigation_metadata_playinfo_tv);
		return tv == null ? "" : tv.getText().toString();
	}

	private void openGrouping(MainActivity main, String name) throws Exception {
		row(speakersList(main), name).findViewById(R.id.listitem_speaker_groupmanage_ib).performClick();
		assertTrue(waitFor(() -> main.isGroupFragmentShown(), 5000));
	}

	/** The speaker's row in the speakers list. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.listitem_speaker_name_tv);
			if (tv != null && name.equals(tv.getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError(name + " not in the list");
	}

	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg)) return true;
		return false;
	}
}
