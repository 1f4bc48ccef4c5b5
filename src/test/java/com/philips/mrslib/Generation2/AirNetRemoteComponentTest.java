package com.philips.mrslib.Generation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirService;
import com.pritelor.NetRemoteLib.FakeSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * AirNetRemoteComponent as the Wi-Fi setup joins it (host constructor, connectWithSessionSynchForSetup)
 * against a speaker on a loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AirNetRemoteComponentTest {

    private Application mApp;
    private FakeSpeaker mSpeaker;
    private AirNetRemoteComponent mComponent;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AirController.instance().start(mApp, null, false, false);
        // Robolectric does not create started services; the component reads its strings from
        // the service instance.
        AirService._instance = Robolectric.buildService(AirService.class).get();

        mSpeaker = new FakeSpeaker("127.0.0.77");
        mSpeaker.value("netRemote.sys.info.friendlyName", "<c8_array>Kitchen</c8_array>");
        mSpeaker.value("netRemote.sys.net.wlan.interfaceEnable", "<e8>1</e8>");
        mSpeaker.value("netRemote.sys.net.wlan.connectedSSID", "<c8_array>HomeNet</c8_array>");
        mSpeaker.value("netRemote.sys.net.wlan.macAddress", "<c8_array>00:22:61:24:EC:8E</c8_array>");
        mSpeaker.value("netRemote.sys.net.wlan.region", "<e8>4</e8>"); // FRANCE
        mSpeaker.value("netRemote.sys.net.wlan.rssi", "<u8>52</u8>");
        mSpeaker.value("netRemote.sys.net.ipConfig.dhcp", "<u8>1</u8>");
        mSpeaker.value("netRemote.sys.net.ipConfig.address", "<u32>3232235786</u32>"); // 192.168.1.10
        mSpeaker.value("netRemote.sys.net.ipConfig.subnetMask", "<u32>4294967040</u32>"); // 255.255.255.0
        mSpeaker.value("netRemote.sys.net.ipConfig.gateway", "<u32>3232235777</u32>"); // 192.168.1.1
        mSpeaker.value("netRemote.sys.net.ipConfig.dnsPrimary", "<u32>167772162</u32>"); // 10.0.0.2
        mSpeaker.value("netRemote.sys.net.ipConfig.dnsSecondary", "<u32>134744072</u32>"); // 8.8.8.8
        mSpeaker.value("netRemote.sys.net.wlan.scan", "<u8>0</u8>");

        mComponent = new AirNetRemoteComponent(null, mSpeaker.base().substring(7), "SetupDevice", "11111111-11111111-11111111");
        mComponent.connectWithSessionSynchForSetup();
        assertTrue(mComponent.isConnected());
    }

    @After
    public void tearDown() {
        mSpeaker.server.stop(0);
        AirService._instance = null;
    }

    @Test
    public void networkSettingsGiveRowsWithDottedAddressesMacAndRegion() throws Exception {
        mComponent.updateRSSI();
        mComponent.loadNetworkSettings();
        Map<Integer, AirDeviceSetting> settings = mComponent.getNetworkSettings();
        waitFor(settings, 512);
        waitFor(settings, 503);

        assertEquals(new HashSet<Integer>(Arrays.asList(501, 502, 503, 504, 505, 508, 509, 510, 511, 512)), settings.keySet());
        assertEquals(mApp.getString(R.string.enabled), net(settings, 501).getValue());
        assertEquals("HomeNet", net(settings, 502).getValue());
        assertEquals("00:22:61:24:EC:8E", net(settings, 504).getMACAddress());
        assertEquals(mApp.getString(R.string.france), net(settings, 505).getValue());
        assertEquals("192.168.1.10", net(settings, 508).getIPAddress());
        assertEquals("255.255.255.0", net(settings, 509).getIPAddress());
        assertEquals("192.168.1.1", net(settings, 510).getIPAddress());
        assertEquals("10.0.0.2", net(settings, 511).getIPAddress());
        assertEquals("8.8.8.8", net(settings, 512).getIPAddress());
        assertEquals(mApp.getString(R.string.net_rssi), net(settings, 503).getName());
        // An editable type-2 row would offer renaming the device.
        assertFalse(net(settings, 501).isEditable());
    }

    @Test
    public void networkSettingsWithWlanOffGiveDisabledRowWithoutWlanDetails() throws Exception {
        mSpeaker.value("netRemote.sys.net.wlan.interfaceEnable", "<e8>0</e8>");
        mComponent.loadNetworkSettings();
        Map<Integer, AirDeviceSetting> settings = mComponent.getNetworkSettings();
        waitFor(settings, 512);

        assertEquals(mApp.getString(R.string.disabled), net(settings, 501).getValue());
        assertNull(settings.get(502));
        assertNull(settings.get(504));
        assertNull(settings.get(505));
        assertEquals("192.168.1.10", net(settings, 508).getIPAddress());
    }

    @Test
    public void scanGivesAccessPointsWithPlainSsidsAndFlags() throws Exception {
        TreeMap<Integer, String> scanList = new TreeMap<Integer, String>();
        scanList.put(0, item(hex("HomeNet"), 1, 0));
        scanList.put(1, item(hex("Café Guest"), 0, 1));
        mSpeaker.lists.put("netremote.sys.net.wlan.scanlist", scanList);

        mComponent.scanForAccessPoints();
        long end = System.currentTimeMillis() + 15000;
        while (mComponent.getAccessPoints() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        List<AirAccessPoint> aps = mComponent.getAccessPoints();
        assertNotNull(aps);
        assertEquals(2, aps.size());
        assertEquals("HomeNet", aps.get(0).getSSID());
        assertEquals(Long.valueOf(0), aps.get(0).getKey());
        assertTrue(aps.get(0).isSecurityEnabled());
        assertFalse(aps.get(0).isWPSCapable());
        assertEquals("Café Guest", aps.get(1).getSSID());
        assertEquals(Long.valueOf(1), aps.get(1).getKey());
        assertFalse(aps.get(1).isSecurityEnabled());
        assertTrue(aps.get(1).isWPSCapable());
    }

    private static AirDeviceNetSetting net(Map<Integer, AirDeviceSetting> settings, int key) {
        return (AirDeviceNetSetting) settings.get(key);
    }

    private static void waitFor(Map<Integer, AirDeviceSetting> settings, int key) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!settings.containsKey(key) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("no row " + key, settings.containsKey(key));
    }

    private static String item(String ssid, int privacy, int wps) {
        return "<field name=\"ssid\"><c8_array>" + ssid + "</c8_array></field><field name=\"privacy\"><u8>" + privacy
                + "</u8></field><field name=\"wpsCapability\"><u8>" + wps + "</u8></field>";
    }

    private static String hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
