package com.pritelor.NetRemoteLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.pritelor.NetRemoteLib.Discovery.IRadioDiscoveryListener;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Discovery through NetRemote's discovery service, with SSDP kept on lo: a loopback responder
 * answers the M-SEARCH for one speaker whose node API runs in the test, then says byebye.
 * Needs lo with the MULTICAST flag (ip link set lo multicast on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryTest
{
    private static final String FS_ST = "urn:schemas-frontier-silicon-com:fs_reference:fsapi:1";
    private static final String UUID = "3dcc7c2a-8ff9-4f63-a1cc-0022612400f7";

    @Test
    public void findsSpeakerAndLosesItOnByebye() throws Exception
    {
        System.setProperty("netremote.ssdp.interface", "lo");
        final FakeSpeaker speaker = new FakeSpeaker("127.0.0.7");
        speaker.value("netRemote.sys.info.friendlyName", "<c8_array>Living room</c8_array>");
        speaker.value("netRemote.sys.net.wlan.macAddress", "<c8_array>0022612400F7</c8_array>");
        speaker.value("netRemote.platform.OEM.colorProduct", "<c8_array>SW700M</c8_array>");
        speaker.value("netRemote.multiroom.device.transportOptimisation", "<e8>1</e8>");
        speaker.value("netRemote.sys.info.netRemoteVendorId", "<c8_array>fs_reference</c8_array>");
        speaker.value("modelNumber", "sw700");
        final NetworkInterface lo = NetworkInterface.getByName("lo");
        final InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        final MulticastSocket responder = new MulticastSocket(1900);
        responder.joinGroup(group, lo);
        Thread answering = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[1024];
                try
                {
                    DatagramSocket out = new DatagramSocket(0, InetAddress.getByName("127.0.0.7"));
                    while (true)
                    {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        responder.receive(in);
                        if (new String(in.getData(), 0, in.getLength()).startsWith("M-SEARCH"))
                        {
                            for (String reply : new String[]{
                                    answer(FS_ST, speaker.base() + "/device"), answer("upnp:rootdevice", speaker.base() + "/dd.xml")})
                            {
                                out.send(new DatagramPacket(reply.getBytes(), reply.length(), in.getSocketAddress()));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // closed at the end of the test
                }
            }
        });
        answering.start();

        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        NetRemote netRemote = new NetRemote(null, 1);
        netRemote.setVendorIDsList(new String[]{"fs_reference"});
        netRemote.addRadioDiscoveryListener(new IRadioDiscoveryListener()
        {
            // other speakers on lo (a running stand-in) are not this test's
            private void add(String event, Radio radio)
            {
                if (((RadioHttp) radio).getFsApiLocation().startsWith(speaker.base()))
                {
                    events.add(new Object[]{event, radio});
                }
            }

            @Override
            public void onRadioFound(Radio radio)
            {
                add("found", radio);
            }

            @Override
            public void onRadioLost(Radio radio)
            {
                add("lost", radio);
            }

            @Override
            public void onRadioUpdated(Radio radio)
            {
                add("updated", radio);
            }
        });
        try
        {
            netRemote.getDiscoveryService().start(false);
            Object[] found = events.poll(20, TimeUnit.SECONDS);
            assertEquals("found", found[0]);
            RadioHttp radio = (RadioHttp) found[1];
            assertEquals("Living room", radio.getFriendlyName());
            assertEquals("0022612400F7", radio.getUDN());
            assertEquals("SW700M", radio.getModelName());
            assertEquals("sw700", radio.getModelNumber());
            assertEquals(speaker.base() + "/fsapi", radio.getFsApiLocation());

            String byebye = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + FS_ST + "\r\nNTS: ssdp:byebye\r\nUSN: uuid:"
                    + UUID + "::" + FS_ST + "\r\n\r\n";
            MulticastSocket sender = new MulticastSocket();
            sender.setNetworkInterface(lo);
            sender.send(new DatagramPacket(byebye.getBytes(), byebye.length(), group));
            sender.close();
            Object[] lost = events.poll(10, TimeUnit.SECONDS);
            assertEquals("lost", lost[0]);
            assertSame(radio, lost[1]);
        }
        finally
        {
            netRemote.close();
            responder.close();
            speaker.server.stop(0);
            System.clearProperty("netremote.ssdp.interface");
        }
    }

    private static String answer(String st, String location)
    {
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\nST: " + st + "\r\nUSN: uuid:" + UUID + "::"
                + st + "\r\n\r\n";
    }
}
