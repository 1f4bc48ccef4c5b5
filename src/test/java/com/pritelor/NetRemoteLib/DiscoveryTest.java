/*
 * Starts the discovery service of a NetRemote against the Speakers fixture and follows one speaker
 * through it. A listener queues only Kitchen's found, lost and updated events; the test takes the
 * first as the find and checks the Radio's details, then takes Kitchen offline and expects the
 * next event to be the loss of that same Radio object. The finally block closes NetRemote, stops
 * the fixture and clears the property.
 */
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

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Speakers;

/**
 * Discovery through NetRemote's discovery service, with SSDP kept on lo, against the stand-in
 * speakers: Kitchen is found with what its /device document and dd.xml say, and lost on its byebye.
 * Needs lo with the MULTICAST flag (ip link set lo multicast on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryTest
{
    @Test
    public void findsSpeakerAndLosesItOnByebye() throws Exception
    {
        // Set before the fixture and NetRemote start so SSDP uses the loopback interface from the
        // outset; it is cleared in finally so later tests do not inherit it.
        System.setProperty("netremote.ssdp.interface", "lo");
        Speakers speakers = Speakers.start("stubs/speakers.txt");
        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        NetRemote netRemote = new NetRemote(null, 1);
        netRemote.setVendorIDsList(new String[]{"fs_reference"});
        netRemote.addRadioDiscoveryListener(new IRadioDiscoveryListener()
        {
            private void add(String event, Radio radio)
            {
                // Events for the fixture's other speakers are dropped here, so the queue order
                // reflects Kitchen alone.
                if ("Kitchen".equals(radio.getFriendlyName()))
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
            // The queue is read in order, so an updated event arriving before the found one fails
            // this check; a poll that times out returns null.
            Object[] found = events.poll(20, TimeUnit.SECONDS);
            assertEquals("found", found[0]);
            RadioHttp radio = (RadioHttp) found[1];
            assertEquals("00226124EC8E", radio.getUDN());
            assertEquals("AW9000/10", radio.getModelName());
            assertEquals("AW9000", radio.getModelNumber());
            assertEquals("http://127.0.0.2:80/fsapi", radio.getFsApiLocation());

            speakers.setOnline("Kitchen", false);
            Object[] lost = events.poll(10, TimeUnit.SECONDS);
            assertEquals("lost", lost[0]);
            // assertSame requires the lost event to carry the very object reported as found, not a
            // new Radio for the same device.
            assertSame(radio, lost[1]);
        }
        finally
        {
            netRemote.close();
            speakers.stop();
            System.clearProperty("netremote.ssdp.interface");
        }
    }
}
