package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.view.View;
import android.widget.TextView;

import com.obrafen.philips.speakerset.settings.DeviceSettingsAudioDelayListAdapter;
import com.philips.mrslib.AirDMR;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.Speaker;

/** The speaker settings pages, opened from the speakers list, against the stand-ins. */
public class SettingsTest extends StandInTestBase {

	/** The settings home shows what the speaker reports (icon, name, model, serial, firmware, IP, network, signal); a poor signal warns once. */
	@Test
	public void homeShowsTheSpeakerAndWarnsOnceOfAPoorSignal() throws Exception {
		speaker("Bedroom").set("sys.net.wlan.rssi", "20");
		MainActivity main = openSettings("Living Room");
		List<String> shown = Arrays.asList("Living Room", "AW9000", "00226124A1B2", "1.2.0", "127.0.0.3", speaker("Living Room").get("sys.net.wlan.connectedSSID"), "Good");
		if (!waitFor(() -> visibleTexts(main).containsAll(shown), 5000)) throw new AssertionError(shown + " in " + visibleTexts(main));
		assertFalse(visibleTexts(main).contains(main.getString(R.string.network_strength_poor)));
		assertTrue(waitFor(() -> ((ImageView) view(main, R.id.speaker_iv)).getDrawable() != null, 5000));

		main.onBackPressed();
		clickRow(main, "Bedroom");
		assertTrue(waitFor(() -> visibleTexts(main).contains(main.getString(R.string.network_strength_poor)), 5000));
		assertTrue(visibleTexts(main).contains(main.getString(R.string.network_strength_level_poor)));
		ShadowDialog.getLatestDialog().dismiss();
		main.onBackPressed();
		clickRow(main, "Bedroom");
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW2000"), 5000));
		assertFalse(visibleTexts(main).contains(main.getString(R.string.network_strength_poor)));
	}

	/** The sound page shows the speaker's EQ bands; moving one slider sets that band on the speaker. */
	@Test
	public void soundPageReadsAndSetsAnEqBand() throws Exception {
		Speaker room = speaker("Living Room");
		room.set("sys.audio.eqCustom.param1", "3");
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.sound_settings));
		assertTrue(waitFor(() -> inRow(main, "Treble", R.id.listitem_band_slider) != null, 5000));
		assertEquals(10, ((SeekBar) inRow(main, "Treble", R.id.listitem_band_slider)).getProgress());
		SeekBar bass = inRow(main, "Bass", R.id.listitem_band_slider);
		assertEquals(7, bass.getProgress());
		tap(bass, 0.99f);
		assertTrue(waitFor(() -> room.get("sys.audio.eqCustom.param0").equals("7"), 5000));
		assertEquals("3", room.get("sys.audio.eqCustom.param1"));
	}

	/** The audio delay steps up to the speaker's maximum and back down; past either end the button is off and nothing is sent. */
	@Test
	public void audioDelayStepsWithinTheSpeakersRange() throws Exception {
		Speaker room = speaker("Living Room");
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.setting_audio_delay_title));
		assertTrue(waitFor(() -> view(main, R.id.delay_value_tv) != null, 5000));
		assertFalse(view(main, R.id.minus_btn).isEnabled());
		for (int step = 1; step <= 2; step++) {
			tap(view(main, R.id.plus_btn), 0.5f);
			final String shown = String.valueOf(step), micros = String.valueOf(step * 25000);
			assertTrue(waitFor(() -> { TextView v = view(main, R.id.delay_value_tv); return v != null && v.getText().toString().equals(shown); }, 5000));
			assertEquals(micros, room.get("sys.audio.extStaticDelay"));
		}
		assertFalse(view(main, R.id.plus_btn).isEnabled());
		tap(view(main, R.id.plus_btn), 0.5f);
		waitFor(() -> false, 500);
		assertEquals("50000", room.get("sys.audio.extStaticDelay"));
		tap(view(main, R.id.minus_btn), 0.5f);
		assertTrue(waitFor(() -> room.get("sys.audio.extStaticDelay").equals("25000"), 5000));
		assertTrue(waitFor(() -> { View v = view(main, R.id.plus_btn); return v != null && v.isEnabled(); }, 5000));
		assertEquals("only the shown list's receiver", 1, registered(DeviceSettingsAudioDelayListAdapter.AirDMRReceiver.class));
		main.onBackPressed();
		idle();
		assertEquals(0, registered(DeviceSettingsAudioDelayListAdapter.AirDMRReceiver.class));
	}

	/** The network page shows the speaker's Wi-Fi and IP settings, each beside its label. */
	@Test
	public void networkPageShowsTheSpeakersSettings() throws Exception {
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.network_settings));
		assertTrue(waitFor(() -> visibleTexts(main).contains("255.0.0.0"), 5000));
		List<String> texts = visibleTexts(main);
		String[] labelsAndValues = {main.getString(R.string.net_wlan), main.getString(R.string.enabled),
				main.getString(R.string.net_ssid), speaker("Living Room").get("sys.net.wlan.connectedSSID"), main.getString(R.string.net_rssi), "60%",
				main.getString(R.string.net_macaddress), "00226124A1B2", main.getString(R.string.net_ipaddress), "127.0.0.3",
				main.getString(R.string.net_subnetmask), "255.0.0.0", main.getString(R.string.net_gateway), "127.0.0.1",
				main.getString(R.string.net_primarydns), "127.0.0.1", main.getString(R.string.net_secondarydns), "0.0.0.0"};
		for (int i = 0; i < labelsAndValues.length; i += 2)	// each value shows right after its label
			assertEquals(texts.toString(), labelsAndValues[i + 1], texts.get(texts.indexOf(labelsAndValues[i]) + 1));
	}

	/** The sleep timer page sets the chosen minutes on the speaker and cancels them. */
	@Test
	public void sleepTimerSetsAndCancels() throws Exception {
		Speaker room = speaker("Living Room");
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.sleep_timer));
		assertTrue(waitFor(() -> view(main, R.id.btnSleepTimerOnOff) != null, 5000));
		assertTrue(visibleTexts(main).contains(main.getString(R.string.sleep_timer_off_colon)));

		((CompoundButton) view(main, R.id.btnSleepTimerOnOff)).performClick();
		Spinner minutes = view(main, R.id.spinnerSleepTimerMinutes);
		minutes.setSelection(1);
		idle();
		tap(view(main, R.id.btnSetSleepTimer), 0.5f);
		assertTrue(waitFor(() -> room.get("sys.sleep").equals("900"), 5000));
		assertTrue(waitFor(() -> visibleTexts(main).contains(main.getString(R.string.sleep_timer_duration) + " 15 " + main.getString(R.string.sleep_minutes) + " 0 " + main.getString(R.string.sleep_seconds) + "."), 5000));

		((CompoundButton) view(main, R.id.btnSleepTimerOnOff)).performClick();
		assertTrue(waitFor(() -> room.get("sys.sleep").equals("0"), 5000));
		assertTrue(visibleTexts(main).contains(main.getString(R.string.sleep_timer_off_colon)));
	}

	/** A page of a function the speaker lacks (Living Room has no Bluetooth) says so under its title. */
	@Test
	public void pageOfAFunctionTheSpeakerLacksSaysSo() throws Exception {
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.source_bluetooth));
		assertTrue(waitFor(() -> visibleTexts(main).containsAll(Arrays.asList(main.getString(R.string.function_not_supported), main.getString(R.string.source_bluetooth))), 5000));
	}

	/** Factory reset asks first; No goes back, Yes resets the speaker, which leaves the network while the page stays. */
	@Test
	public void factoryResetAsksThenResetsTheSpeaker() throws Exception {
		Speaker room = speaker("Living Room");
		MainActivity main = openSettings("Living Room");
		room.set("sys.audio.volume", "30");
		clickRow(main, main.getString(R.string.factory_reset_settings));
		assertTrue(waitFor(() -> view(main, R.id.btnFactoryResetCancel) != null, 5000));
		assertTrue(view(main, R.id.btnFactoryResetDo) == null);
		view(main, R.id.btnFactoryResetCancel).performClick();
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW9000"), 5000));

		clickRow(main, main.getString(R.string.factory_reset_settings));
		assertTrue(waitFor(() -> view(main, R.id.btnFactoryResetOk) != null, 5000));
		view(main, R.id.btnFactoryResetOk).performClick();
		assertTrue(waitFor(() -> !room.isOnline(), 5000));
		assertEquals("20", room.get("sys.audio.volume"));
		assertTrue(waitFor(() -> dmr("Living Room") == null, 10000));
		assertTrue(view(main, R.id.btnFactoryResetDo) != null);
		assertTrue(visibleTexts(main).contains(main.getString(R.string.factory_reset_description_start, main.getString(R.string.app_name))));
	}

	/** The legal page shows the legal and third-party texts. */
	@Test
	public void legalPageShowsItsTexts() throws Exception {
		MainActivity main = openSettings("Living Room");
		clickRow(main, main.getString(R.string.legal_settings));
		assertTrue(waitFor(() -> view(main, R.id.txtLegalThirdPartyDescription) != null, 5000));
		assertEquals(main.getString(R.string.third_party_description), ((TextView) view(main, R.id.txtLegalThirdPartyDescription)).getText().toString());
		assertTrue(((TextView) view(main, R.id.txtLegalDescription)).getText().length() > 0);
	}

	/** The name row opens the naming page with the speaker's name; an emptied name is not sent and the name stays. */
	@Test
	public void namingPageRefusesAnEmptyName() throws Exception {
		MainActivity main = openSettings("Living Room");
		view(main, R.id.speaker_name_ll).performClick();
		assertTrue(waitFor(() -> view(main, R.id.naming_tv) != null, 5000));
		assertEquals("Living Room", ((TextView) view(main, R.id.naming_tv)).getText().toString());
		view(main, R.id.btnClearName).performClick();
		main.onBackPressed();
		assertTrue(waitFor(() -> visibleTexts(main).contains("AW9000"), 5000));
		waitFor(() -> false, 500);
		assertEquals("Living Room", speaker("Living Room").get("sys.info.friendlyName"));
		assertEquals("Living Room", dmr("Living Room").getName());
	}

	/** Starts past the intro and taps the speaker in the speakers list, which opens its settings home. */
	private MainActivity openSettings(String name) throws Exception {
		final MainActivity main = startMain();
		clickRow(main, name);
		final AirDMR dmr = dmr(name);
		if (!waitFor(() -> visibleTexts(main).contains(dmr.getDeviceModelNumber()) && dmr.getComponent().getAudioDelay() != -1
				&& visibleTexts(main).contains(main.getString(R.string.sound_settings)), 10000))
			throw new AssertionError("no settings home for " + name + ": " + visibleTexts(main));
		return main;
	}
}
