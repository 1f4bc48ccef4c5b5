/*
 * Exercises RadioHttp, the node API client, against Kitchen from the Speakers fixture: single node
 * reads and writes, a list node, several nodes in one call, a session with change notifications
 * and an unreachable speaker. Each test gets a fresh fixture and a radio from
 * createStaticRadioHTTP, closed again in tearDown. Some checks read their result straight after
 * the call returns, so they depend on that call running its callback before returning; the rest
 * poll a queue with a timeout.
 */
package com.pritelor.NetRemoteLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioEqCustomParam2;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioVolume;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Radio.ConnectionErrorResponse;
import com.pritelor.NetRemoteLib.Radio.ErrorResponse;
import com.pritelor.NetRemoteLib.Radio.IConnectionCallback;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.IGetNodesCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.NodeResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.NetRemoteLib.Radio.TransportErrorDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Speaker;
import standin.Speakers;

/** The node API client against the stand-in speaker Kitchen (stubs/speakers.txt). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadioHttpTest
{
    /**
     * kitchen gives direct access to the speaker's stored values, so a test can change one behind
     * the radio's back or check what a write stored.
     */
    private Speakers speakers;
    private Speaker kitchen;
    private RadioHttp radio;

    @Before
    public void setUp() throws Exception
    {
        speakers = Speakers.start("stubs/speakers.txt");
        kitchen = speakers.get("Kitchen");
        radio = (RadioHttp) new NetRemote(null, 1).createStaticRadioHTTP("127.0.0.2", "Kitchen", "Kitchen");
    }

    @After
    public void tearDown()
    {
        radio.close();
        speakers.stop();
    }

    /**
     * Wraps getNode as a blocking read: result[0] is read as soon as getNode returns, so a
     * callback that has not run by then leaves null. On failure the error goes into the caller's
     * array and null is returned; the array is not cleared first, so an earlier error stays until
     * overwritten.
     */
    private NodeInfo getSync(Radio r, Class type, final NodeErrorResponse[] error)
    {
        final NodeInfo[] result = new NodeInfo[1];
        r.getNode(type, true, new IGetNodeCallback()
        {
            @Override
            public void getNodeResult(NodeInfo node)
            {
                result[0] = node;
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse e)
            {
                error[0] = e;
            }
        });
        return result[0];
    }

    @Test
    public void getsAndSetsNodes() throws Exception
    {
        NodeErrorResponse[] error = new NodeErrorResponse[1];
        assertEquals("Kitchen", ((NodeSysInfoFriendlyName) getSync(radio, NodeSysInfoFriendlyName.class, error)).getValue());
        // Standby is checked before and right after the power value changes with no refresh in
        // between, so the test expects isInStandby to read the speaker on each call.
        assertFalse(radio.isInStandby());
        kitchen.set("sys.power", "0");
        assertTrue(radio.isInStandby());
        // The successful friendly name read left error[0] untouched, which this confirms before
        // the same array is reused below.
        assertNull(error[0]);

        // Kitchen has two EQ bands
        assertNull(getSync(radio, NodeSysAudioEqCustomParam2.class, error));
        assertEquals(ErrorResponse.ErrorCode.NodeDoesNotExist, error[0].getErrorCode());

        final LinkedBlockingQueue<NodeInfo> set = new LinkedBlockingQueue<NodeInfo>();
        NodeSysAudioVolume volume = new NodeSysAudioVolume(20L);
        // This setNode form answers through the callback later, so the result is taken from a
        // queue with a 5 s limit; setNodeError is empty, so a failed write shows up as a null from
        // poll.
        radio.setNode(volume, new ISetNodeCallback()
        {
            @Override
            public void setNodeSuccess(NodeInfo node)
            {
                set.add(node);
            }

            @Override
            public void setNodeError(NodeInfo node, NodeErrorResponse e)
            {
            }
        });
        // Identity, not equality: the success callback must hand back the same node object that
        // was passed in.
        assertTrue(set.poll(5, TimeUnit.SECONDS) == volume);
        assertEquals("20", kitchen.get("sys.audio.volume"));
    }

    @Test
    public void readsListOverPagesAndMapsModes() throws Exception
    {
        final LinkedBlockingQueue<NodeInfo> result = new LinkedBlockingQueue<NodeInfo>();
        // The count argument is 2 yet five entries are expected, so the callback must receive the
        // whole list rather than one batch of 2.
        radio.getListNode(NodeSysCapsValidModes.class, 2, new IGetNodeCallback()
        {
            @Override
            public void getNodeResult(NodeInfo node)
            {
                result.add(node);
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error)
            {
            }
        });
        List<NodeSysCapsValidModes.ListItem> entries = ((NodeSysCapsValidModes) result.poll(5, TimeUnit.SECONDS)).getEntries();
        assertEquals(5, entries.size());
        assertEquals("Audio in", entries.get(4).getLabel());
        assertEquals(NodeSysCapsValidModes.Mode.AuxIn, NodeSysCapsValidModes.ConvertIdToEnum(entries.get(4).getId()));
        assertEquals(NodeSysCapsValidModes.Mode.IR, radio.getModeSync());
        // With a null callback the stored value is checked right after the call, so the mode must
        // already be written as its id, here "3" for Bluetooth.
        radio.setMode(NodeSysCapsValidModes.Mode.Bluetooth, true, null);
        assertEquals("3", kitchen.get("sys.mode"));
    }

    @Test
    public void getMultipleHasAnEntryPerNode()
    {
        final Map<Class, NodeResponse>[] result = new Map[1];
        radio.getNodesMultiple(new Class[]{NodeSysInfoFriendlyName.class, NodeSysNetWlanMacAddress.class, NodeSysAudioEqCustomParam2.class}, true, new IGetNodesCallback()
        {
            @Override
            public void onResult(Map<Class, NodeResponse> nodeResponses)
            {
                result[0] = nodeResponses;
            }
        });
        // The map has an entry for each requested class, success or not: the MAC address and
        // friendly name come back OK, while the EQ parameter Kitchen lacks comes back as ERROR
        // rather than being left out.
        assertEquals("00226124EC8E", ((NodeSysNetWlanMacAddress) result[0].get(NodeSysNetWlanMacAddress.class).mNodeInfo).getValue());
        assertEquals(NodeResponse.NodeResponseType.OK, result[0].get(NodeSysInfoFriendlyName.class).mType);
        assertEquals(NodeResponse.NodeResponseType.ERROR, result[0].get(NodeSysAudioEqCustomParam2.class).mType);
    }

    @Test
    public void sessionDeliversNotificationsUntilTakenOver() throws Exception
    {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        IConnectionCallback callback = new IConnectionCallback()
        {
            @Override
            public void onConnectionSuccess(Radio r)
            {
                events.add("connected");
            }

            @Override
            public void onDisconnected(Radio r, ConnectionErrorResponse error)
            {
                events.add(error.getTransportDetail().getErrorCode());
            }

            @Override
            public void onConnectionError(Radio r, ConnectionErrorResponse error)
            {
                events.add(error);
            }
        };
        radio.connect(true, callback);
        // poll without a timeout returns at once, so connect must have called onConnectionSuccess
        // before returning.
        assertEquals("connected", events.poll());
        assertTrue(radio.isConnectionOk());
        radio.addNotificationListener(new INodeNotificationCallback()
        {
            @Override
            public void onNodeUpdated(NodeInfo node)
            {
                events.add(node);
            }
        });
        // A second client on the same speaker; its volume write reaches our open session, which
        // passes the change to our listener as a node update.
        RadioHttp other = (RadioHttp) new NetRemote(null, 1).createStaticRadioHTTP("127.0.0.2", "Other", "Other");
        other.setNode(new NodeSysAudioVolume(3L), true, null);
        // All events share one queue, so the next item after connecting must be this node; any
        // other first event fails the cast.
        NodeSysAudioVolume updated = (NodeSysAudioVolume) events.poll(5, TimeUnit.SECONDS);
        assertEquals(Long.valueOf(3), updated.getValue());

        // another client's session makes ours invalid: the speaker answers 404 to our sid
        other.connect(true, null);
        assertEquals(TransportErrorDetail.ErrorCode.InvalidSession, events.poll(5, TimeUnit.SECONDS));
        assertFalse(radio.isConnectionOk());
        other.close();
    }

    @Test
    public void unreachableSpeakerIsANetworkProblem() throws Exception
    {
        // Taking Kitchen offline makes the read fail at the transport, so getSync returns null and
        // the error is NetworkProblem rather than a node error such as NodeDoesNotExist.
        speakers.setOnline("Kitchen", false);
        NodeErrorResponse[] error = new NodeErrorResponse[1];
        assertNull(getSync(radio, NodeSysAudioVolume.class, error));
        assertEquals(ErrorResponse.ErrorCode.NetworkProblem, error[0].getErrorCode());
    }
}
