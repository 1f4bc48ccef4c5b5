package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Parts that were built but not started, registered or handed on, reached from the speakers list
 * as a user reaches them.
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

	/** Another controller takes Kitchen over while the volume screen holds its session: the screen closes with a dialog naming that controller. */
	@Test
	public void volumeScreenNamesTheControllerThatTookTheSpeakerOver() throws Exception {
		MainActivity main = startMain();
		view(main, R.id.btnActionVolume).performClick();
		assertTrue(waitFor(() -> inRow(main, "Kitchen", R.id.popup_volume_seekbar) != null, 5000));
		// the app has opened its session with Kitchen and named itself as its controller
		assertTrue(waitFor(() -> !speaker("Kitchen").get("sys.info.controllerName").isEmpty(), 10000));

		// the other controller names itself and opens its own session
		new URL("http://127.0.0.2/fsapi/SET/netRemote.sys.info.controllerName?pin=1234&value=Tablet").openStream().close();
		new URL("http://127.0.0.2/fsapi/CREATE_SESSION?pin=1234").openStream().close();
		String taken = main.getString(R.string.connection_lost_description).replace("%s", "Tablet");
		assertTrue(waitFor(() -> visibleTexts(main).contains(taken), 10000));
		assertTrue(inRow(main, "Kitchen", R.id.popup_volume_seekbar) == null);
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

	// Helpers

	private static String playInfo(MainActivity main) {
		TextView tv = view(main, R.id.navigation_metadata_playinfo_tv);
		return tv == null ? "" : tv.getText().toString();
	}
}
