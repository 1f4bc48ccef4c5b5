package com.obrafen.philips.speakerset.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.StandInTestBase;
import com.syriren.alf.wifi.CustomWifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

/**
 * A new speaker (the stand-in Study, in setup mode on its own access point) is set up on Wi-Fi
 * through the wizard, from Settings "Set up new speaker". The test plays the phone's Wi-Fi as Android
 * reports it: the networks in range, and joining the one the app enables.
 */
public class WifiSetupTest extends StandInTestBase {

	/**
	 * The open network (capabilities "[ESS]", with no WPA) at 2412 MHz; it is the third entry in
	 * range, so its BSSID ends in 02.
	 */
	private static final String SETUP_AP = "Philips Setup AW9000";

	private WifiManager wifi;
	private ConnectivityManager connectivity;
	/**
	 * Home must stay at index 0: notOnHomeNetworkGoesOnOnceThePhoneIsBackOnIt drops it from range
	 * with subList(1, size).
	 */
	private final List<ScanResult> inRange = new ArrayList<ScanResult>();	// Home first
	/**
	 * Volatile because the phone-wifi thread reads it while phoneOff writes it from the test
	 * thread; without it the loop might never see the stop.
	 */
	private volatile boolean phoneOn = true;

	@Before
	public void phoneOnHomeNetwork() {
		// A JVM-wide system property, so phoneOff clears it again to keep it out of later tests.
		System.setProperty("ews.device.ip", "127.0.0.9");
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row is SSID, capabilities and frequency in MHz; every network gets a level of -50.
		String[][] networks = {{"Home", "[WPA2-PSK-CCMP][ESS]", "2437"}, {"Office", "[WPA2-PSK-CCMP][ESS]", "2462"},
				{SETUP_AP, "[ESS]", "2412"}};
		for (int i = 0; i < networks.length; i++)
			inRange.add(ShadowScanResult.newInstance(networks[i][0], "00:22:61:00:00:0" + i, networks[i][1], -50, Integer.parseInt(networks[i][2])));
		shadowOf(wifi).setScanResults(inRange);
		// Polls every STEP_MS for the network the app last enabled, so a join the app asks for
		// happens on the phone without the test stepping in.
		Thread joining = new Thread(new Runnable() {
			@Override
			public void run() {
				Pair<Integer, Boolean> seen = null;
				while (phoneOn) {
					Pair<Integer, Boolean> asked = shadowOf(wifi).getLastEnabledNetwork();
					// The identity check against the last request handled keeps one request from
					// being joined on every poll. The Boolean is enableNetwork's disableOthers
					// flag, so only an enable that drops the other networks counts as switching.
					if (asked != null && asked != seen && asked.second) {
						seen = asked;
						// The configuration holds the SSID in quotes, as onNetwork stores it. It
						// goes through getSafeSSID, as phoneSsid does, before join matches it
						// against plain scan-result names.
						join(CustomWifiManager.getSafeSSID(shadowOf(wifi).getWifiConfiguration(asked.first).SSID));
					}
					try {
						Thread.sleep(STEP_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "phone-wifi");
		// A daemon thread cannot keep the JVM alive if a test ends without phoneOff running.
		joining.setDaemon(true);
		joining.start();
	}

	@After
	public void phoneOff() throws Exception {
		phoneOn = false;
		System.clearProperty("ews.device.ip");
		// The base class's resetStatics does not cover these two singletons; left set, the next
		// test's wizard would start with the previous test's managers.
		WifiSetupDeviceManager.mInstance = null;
		WifiSetupDeviceConnectionManager.mInstance = null;
	}

	/** Known to the phone and joined, as the user had it before starting the app. */
	private void onNetwork(String ssid) {
		WifiConfiguration known = new WifiConfiguration();
		// Android keeps a WifiConfiguration's SSID in double quotes.
		known.SSID = "\"" + ssid + "\"";
		known.priority = 1;
		wifi.addNetwork(known);
		// Joining here as well as adding the network sets the connection info the wizard reads at
		// its start.
		join(ssid);
	}

	/** Android joins a network in range: new connection info, Wi-Fi connected, the state broadcast. */
	private void join(String ssid) {
		// With no scan result of that SSID, nothing happens. The notOnHomeNetwork test relies on
		// this: once Home is out of range, the phone cannot rejoin it until Home is back.
		for (ScanResult r : wifi.getScanResults()) {
			if (!r.SSID.equals(ssid)) continue;
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setBSSID(r.BSSID);
			shadowOf(info).setFrequency(r.frequency);
			// COMPLETED reports that association has finished, so the connection info reads as a
			// joined network.
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
			shadowOf(wifi).setConnectionInfo(info);
			NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					NetworkInfo.State.CONNECTED);
			// Both the TYPE_WIFI entry and the active network are set, for code that asks either
			// way.
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
			shadowOf(connectivity).setActiveNetworkInfo(net);
			// The broadcast carries the same NetworkInfo and WifiInfo, so a receiver gets the same
			// answer from the intent as from the managers.
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net)
					.putExtra(WifiManager.EXTRA_WIFI_INFO, info));
		}
	}

	private String phoneSsid() {
		return CustomWifiManager.getSafeSSID(wifi.getConnectionInfo().getSSID());
	}

	/** From the speakers list through Settings "Set up new speaker" to the wizard's first step. */
	private WifiSetupActivity openWizard() throws Exception {
		// startMain accepts the privacy policy and waits until each speaker not in setup shows in
		// the list; Study is in setup, so it is not waited for.
		MainActivity main = startMain();
		view(main, R.id.btnActionSettings).performClick();
		Activity settings = next(5000);
		view(settings, R.id.btnSetupNewSpeaker).performClick();
		return (WifiSetupActivity) next(5000);
	}

	/** The wizard and its steps up to connecting to the speaker. */
	private WifiSetupActivity wizardUpToConnecting() throws Exception {
		// Asserts the three intro steps in order, tapping Next on each. It ends on
		// WifiSetupStartFragment, after which the wizard goes on by itself and the tests only
		// wait.
		WifiSetupActivity wizard = openWizard();
		for (Class<?> step : new Class<?>[] {WifiSetupStep1_1Fragment.class, WifiSetupStep1_2Fragment.class,
				WifiSetupStep2_1_1_PutSpeakerToSetupFragment.class}) {
			assertEquals(step, shown(wizard, R.id.fragment_container).getClass());
			view(wizard, R.id.btnNext).performClick();
			idle();
		}
		assertEquals(WifiSetupStartFragment.class, shown(wizard, R.id.fragment_container).getClass());
		return wizard;
	}

	/**
	 * The fragment in that container now, or null.
	 */
	private static Fragment shown(WifiSetupActivity wizard, int container) {
		return wizard.getSupportFragmentManager().findFragmentById(container);
	}

	/**
	 * The wizard uses two containers: fragment_container for the step and
	 * fragment_container_wifi_setup inside it. The check is on the exact class, so a subclass of
	 * the step does not match.
	 */
	private void waitForStep(final WifiSetupActivity wizard, final int container, final Class<?> step, long timeoutMs) throws Exception {
		if (!waitFor(() -> shown(wizard, container) != null && shown(wizard, container).getClass() == step, timeoutMs))
			throw new AssertionError("no " + step.getSimpleName() + ", shows " + shown(wizard, container) + " " + visibleTexts(wizard));
	}

	/** Names the speaker Study and sends the home network's password with Done. */
	private void sendPassword(WifiSetupActivity wizard, String password) throws Exception {
		final EditText name = view(wizard, R.id.etSpeakerName);
		// Waits for the wizard's own fill of the name field before overwriting it, so that fill
		// cannot replace "Study" afterwards.
		assertTrue(waitFor(() -> name.getText().toString().equals("AW9000"), 5000));
		name.setText("Study");
		((EditText) view(wizard, R.id.etPassword)).setText(password);
		// Lets the main looper run on the typed text before Next reads the fields.
		idle();
		view(wizard, R.id.btnNext).performClick();
	}

	/** Waits for the step while Android's clock runs ahead: the wizard's timeouts run on it. */
	private void fastForwardTo(final WifiSetupActivity wizard, final Class<?> step) throws Exception {
		// Each poll moves Android's clock 10 s ahead on top of waitFor's 50 ms step. With sleeps
		// of 50 ms under a 30 s real timeout, at most about 600 polls run, so the clock can move
		// up to about 6000 s, well past the wizard's timeouts.
		if (!waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return shown(wizard, R.id.fragment_container).getClass() == step;
		}, 30000)) throw new AssertionError("no " + step.getSimpleName() + " " + visibleTexts(wizard));
	}

	@Test
	public void setsUpNewSpeakerOnHomeNetworkAndChecksItsFirmware() throws Exception {
		// The phone must be on Home before the wizard starts, as the wizard takes the phone's
		// network as the home network.
		onNetwork("Home");
		final Speaker study = speaker("Study");
		WifiSetupActivity wizard = wizardUpToConnecting();

		waitForStep(wizard, R.id.fragment_container_wifi_setup, WifiSetupConfigureSpeakerWifiConfig.class, 40000);
		assertTrue(study.inSetup());
		assertTrue(visibleTexts(wizard).contains("Home"));
		sendPassword(wizard, "homepass1");

		waitForStep(wizard, R.id.fragment_container, WifiSetupDoneFragment.class, 60000);
		assertFalse(study.inSetup());
		assertEquals("Study", study.get("sys.info.friendlyName"));
		assertEquals("Home", study.get("sys.net.wlan.connectedSSID"));
		// After setup the app enables Home again, and the phone-wifi thread joins it.
		assertTrue(waitFor(() -> "Home".equals(phoneSsid()), 10000));
		assertEquals("00226124C5D6", MainActivity.instance().getCurrentDMR().getUUID());

		view(wizard, R.id.fragment_wifisetup_fw_check_btn).performClick();
		idle();
		assertEquals(SetupFWCheckFragment.class, shown(wizard, R.id.fragment_container).getClass());
		assertTrue(next(20000) instanceof MainActivity);
		assertEquals("3", study.get("sys.isu.state"));	// UPDATE_NOT_AVAILABLE
	}

	/** Turning the phone recreates the wizard on the step it showed, and Next goes on from there. */
	@Test
	public void aTurnedPhoneKeepsTheWizardsStep() throws Exception {
		onNetwork("Home");
		WifiSetupActivity wizard = openWizard();
		view(wizard, R.id.btnNext).performClick();
		idle();
		// recreate stands in for turning the phone; the controller stays in the list, but the
		// activity is a new instance, so the wizard is read again from top().
		activities.get(activities.size() - 1).recreate();
		idle();
		wizard = (WifiSetupActivity) top();
		assertEquals(WifiSetupStep1_2Fragment.class, shown(wizard, R.id.fragment_container).getClass());
		view(wizard, R.id.btnNext).performClick();
		idle();
		assertEquals(WifiSetupStep2_1_1_PutSpeakerToSetupFragment.class, shown(wizard, R.id.fragment_container).getClass());
	}

	@Test
	public void homeNetworkNotInSpeakersScanListShowsFailure() throws Exception {
		// The phone is on Office, which the test name says is not in the speaker's scan list.
		onNetwork("Office");
		WifiSetupActivity wizard = wizardUpToConnecting();

		waitForStep(wizard, R.id.fragment_container, WifiSetupFailedToFindAPFragment.class, 40000);
		assertTrue(visibleTexts(wizard).contains(wizard.getString(R.string.home_network_not_visible)));
		assertTrue(speaker("Study").inSetup());
		// The phone goes back to Office after the failure.
		assertTrue(waitFor(() -> "Office".equals(phoneSsid()), 10000));
	}

	@Test
	public void wrongPasswordShowsFailureOnceThenStartsOver() throws Exception {
		onNetwork("Home");
		Speaker study = speaker("Study");
		WifiSetupActivity wizard = wizardUpToConnecting();
		waitForStep(wizard, R.id.fragment_container_wifi_setup, WifiSetupConfigureSpeakerWifiConfig.class, 40000);
		sendPassword(wizard, "wrongpass");
		waitForStep(wizard, R.id.fragment_container, WifiSetupCompletedStep1Fragment.class, 10000);
		// The passphrase is encrypted afresh on each send, so the value is unchanged below only if
		// it was never sent again.
		String sent = study.get("sys.net.wlan.setPassphrase");	// encrypted afresh on each send

		// The wait for the speaker on the home network times out on Android's clock, so the clock
		// is run ahead.
		fastForwardTo(wizard, WifiSetupFailedToFindAPFragment.class);
		assertTrue(visibleTexts(wizard).contains(wizard.getString(R.string.speaker_not_visible)));
		view(wizard, R.id.fragment_wifisetup_failed_ap_startover_bn).performClick();
		waitForStep(wizard, R.id.fragment_container, WifiSetupStep1_1Fragment.class, 5000);
		Thread.sleep(3000);	// nothing sends the password again
		idle();
		assertEquals(WifiSetupStep1_1Fragment.class, shown(wizard, R.id.fragment_container).getClass());
		assertEquals("the password sent again", sent, study.get("sys.net.wlan.setPassphrase"));
		assertTrue(study.inSetup());
	}

	@Test
	public void notOnHomeNetworkGoesOnOnceThePhoneIsBackOnIt() throws Exception {
		onNetwork("Home");
		// The phone is still on Home from onNetwork; only the range changes, so after it leaves
		// the setup AP, the phone cannot rejoin Home.
		shadowOf(wifi).setScanResults(inRange.subList(1, inRange.size()));	// the phone out of Home's range
		WifiSetupActivity wizard = wizardUpToConnecting();
		waitForStep(wizard, R.id.fragment_container_wifi_setup, WifiSetupConfigureSpeakerWifiConfig.class, 40000);
		sendPassword(wizard, "homepass1");

		fastForwardTo(wizard, WifiSetupFailedNotOnHomeNetworkFragment.class);
		assertTrue(visibleTexts(wizard).contains(wizard.getString(R.string.open_wifi_settings)));
		view(wizard, R.id.fragment_wifisetup_failed_ap_startover_bn).performClick();
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Pausing and then resuming the wizard below is the user leaving for the Wi-Fi settings
		// and coming back to it.
		activities.get(activities.size() - 1).pause();	// the user in the Wi-Fi settings
		idle();
		assertTrue(shown(wizard, R.id.fragment_container) instanceof WifiSetupFailedNotOnHomeNetworkFragment);
		// Home comes back into range and is joined before the resume, so the wizard finds the
		// phone on Home when it returns.
		shadowOf(wifi).setScanResults(inRange);
		join("Home");
		activities.get(activities.size() - 1).resume();

		waitForStep(wizard, R.id.fragment_container, WifiSetupDoneFragment.class, 30000);
		assertEquals("Home", speaker("Study").get("sys.net.wlan.connectedSSID"));
	}

	@Test
	public void setsUpNewSpeakerWithWps() throws Exception {
		onNetwork("Home");
		Speaker study = speaker("Study");
		WifiSetupActivity wizard = wizardUpToConnecting();
		waitForStep(wizard, R.id.fragment_container, WifiSetupConfigureSpeaker.class, 40000);
		((Spinner) view(wizard, R.id.spinnerSetupMethod)).setSelection(1);	// WPS, offered as Home's router has it
		waitForStep(wizard, R.id.fragment_container_wifi_setup, WifiSetupConfigureSpeakerWPSInfo.class, 5000);
		study.pushWps("Home");
		view(wizard, R.id.btnNext).performClick();

		waitForStep(wizard, R.id.fragment_container, WifiSetupConfigureSpeakerWPSConfig.class, 5000);
		waitForStep(wizard, R.id.fragment_container, WifiSetupDoneFragment.class, 60000);
		assertFalse(study.inSetup());
		assertEquals("Home", study.get("sys.net.wlan.connectedSSID"));
		assertEquals("00226124C5D6", MainActivity.instance().getCurrentDMR().getUUID());
	}
}
