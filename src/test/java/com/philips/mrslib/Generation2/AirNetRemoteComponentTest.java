/*
 * Drives an AirNetRemoteComponent, built from a host and joined through the setup connect, against
 * Study from the Speakers fixture, and checks what it reads back: network setting rows, the access
 * point scan, a failed Wi-Fi setup and the broadcasts from a play controls read. Each test gets a
 * fresh fixture and component in setUp, and tearDown stops the fixture. The component answers on
 * its own threads, so each test polls with waitUntil before it asserts.
 */
package com.philips.mrslib.Generation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Speaker;
import standin.Speakers;

/**
 * AirNetRemoteComponent as the Wi-Fi setup joins it (host constructor, connectWithSessionSynchForSetup)
 * against the stand-in Study, a new speaker in setup mode on its own access point (127.0.0.9), and
 * its read of the play controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AirNetRemoteComponentTest {

    /**
     * Set afresh in setUp for each test; mSpeaker is the fixture's Study entry, whose values a
     * test changes directly to shape what the component reads next.
     */
    private Application mApp;
    private Speakers mSpeakers;
    private Speaker mSpeaker;
    private AirNetRemoteComponent mComponent;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AirController.instance().start(mApp, null, false, false);
        // Robolectric does not create started services; the component reads its strings from
        // the service instance.
        AirService._instance = Robolectric.buildService(AirService.class).get();

        // The fixture must be running before the connect below, which talks to it straight away.
        mSpeakers = Speakers.start("stubs/speakers.txt");
        mSpeaker = mSpeakers.get("Study");
        // The last argument is the device id that broadcasts() also builds its actions from; if
        // the two differed, no broadcast would be counted.
        mComponent = new AirNetRemoteComponent(null, "127.0.0.9", "SetupDevice", "11111111-11111111-11111111");
        // isConnected is asserted on the next line without polling, so this connect must have
        // opened the session by the time it returns.
        mComponent.connectWithSessionSynchForSetup();
        assertTrue(mComponent.isConnected());
    }

    @After
    public void tearDown() {
        mSpeakers.stop();
        AirService._instance = null;
    }

    @Test
    public void networkSettingsWithWlanOffGiveDisabledRowWithoutWlanDetails() throws Exception {
        mSpeaker.set("sys.net.wlan.interfaceEnable", "0");
        mComponent.loadNetworkSettings();
        Map<Integer, AirDeviceSetting> settings = mComponent.getNetworkSettings();
        // The map is filled on another thread while the test holds it, so this polls for key 512
        // before any row is read.
        waitFor(settings, 512);

        assertEquals(mApp.getString(R.string.disabled), net(settings, 501).getValue());
        // With the interface off these rows are absent from the map rather than present with empty
        // values, while row 508 still carries an IP address.
        assertNull(settings.get(502));
        assertNull(settings.get(504));
        assertNull(settings.get(505));
        assertEquals("127.0.0.5", net(settings, 508).getIPAddress());
    }

    @Test
    public void scanGivesAccessPointsWithPlainSsidsAndFlags() throws Exception {
        mComponent.scanForAccessPoints();
        // getAccessPoints stays null until the scan has finished, so a non-null list marks the end
        // of the scan.
        waitUntil(() -> mComponent.getAccessPoints() != null, 15000);

        List<AirAccessPoint> aps = mComponent.getAccessPoints();
        assertNotNull(aps);
        assertEquals(3, aps.size());
        assertEquals("Home", aps.get(0).getSSID());
        assertEquals(Long.valueOf(1), aps.get(0).getKey());
        assertTrue(aps.get(0).isSecurityEnabled());
        assertTrue(aps.get(0).isWPSCapable());
        assertEquals("Neighbour", aps.get(1).getSSID());
        assertFalse(aps.get(2).isWPSCapable());
        assertEquals("Cafe Free", aps.get(2).getSSID());
        assertFalse(aps.get(2).isSecurityEnabled());
    }

    @Test
    public void aPassphraseThatCannotBeEncryptedEndsTheWifiSetupWithAnError() throws Exception {
        mSpeaker.set("sys.rsa.publicKey", "nokey");	// no "<exponent>:<modulus>": the encryption throws
        // A one-cell array lets the callback, which runs off the test thread, hand the error back
        // to the test.
        final AirComponentWifiError[] error = new AirComponentWifiError[1];
        // Only the error path is recorded: on success error[0] stays null, the wait runs out after
        // 10 s and the assertEquals below fails.
        mComponent.setWiFi(new AirAccessPoint(1L, "486F6D65", 1L, 0L), "secret123", new AirComponentSetWifiCallback() {
            @Override
            public void SetWifiCallbackSuccess() {
            }

            @Override
            public void SetWifiCallbackError(AirComponentWifiError e) {
                error[0] = e;
            }
        });
        waitUntil(() -> error[0] != null, 10000);
        assertEquals(AirComponentWifiError.WIFI_SET_PASSPHARE_ERROR, error[0]);
    }

    @Test
    public void theMediaStateIsAnnouncedOnceTheItemIsKnownToPause() throws Exception {
        // Each updateControls call sends one DMR_PLAYBACK_CONTROLS_UPDATED broadcast, so its count
        // goes to 1 here and to 2 after the second read.
        mComponent.updateControls();
        waitForBroadcasts("DMR_PLAYBACK_CONTROLS_UPDATED", 1);
        assertTrue(mComponent.canPause());
        // The player draws playing or paused only for an item that can pause; it redraws on this.
        assertEquals(1, broadcasts("DMR_MEDIA_STATE_CHANGED"));

        // A read that changes nothing announces no new state, as the players read again on one.
        mComponent.updateControls();
        waitForBroadcasts("DMR_PLAYBACK_CONTROLS_UPDATED", 2);
        assertEquals(1, broadcasts("DMR_MEDIA_STATE_CHANGED"));
    }

    /**
     * Counts the broadcasts this application has sent during the test whose action is the device
     * action for this component's id, so a count never falls within a test.
     */
    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (AirIntents.createDeviceAction("11111111-11111111-11111111", action).equals(intent.getAction())) count++;
        }
        return count;
    }

    private void waitForBroadcasts(String action, int count) throws InterruptedException {
        waitUntil(() -> broadcasts(action) >= count, 10000);
        // Waiting for at least the count and then asserting equality catches extras: if three
        // broadcasts arrive where two are wanted, this fails.
        assertEquals(action, count, broadcasts(action));
    }

    private static AirDeviceNetSetting net(Map<Integer, AirDeviceSetting> settings, int key) {
        return (AirDeviceNetSetting) settings.get(key);
    }

    private static void waitFor(Map<Integer, AirDeviceSetting> settings, int key) throws InterruptedException {
        // The assertion gives the missing key in its message if the row never arrived within the
        // 10 s.
        waitUntil(() -> settings.containsKey(key), 10000);
        assertTrue("no row " + key, settings.containsKey(key));
    }

    /** Polls every 50 ms until the condition holds or the time is up; the caller asserts the outcome. */
    private static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is fixed before the first check, so a 10000 ms limit allows about 200
        // sleeps of 50 ms; a condition already true returns without sleeping.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
