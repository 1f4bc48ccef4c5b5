package com.pritelor.NetRemoteLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioVolume;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoVersion;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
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

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The node API client against a loopback speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadioHttpTest
{
    private FakeSpeaker speaker;
    private RadioHttp radio;

    @Before
    public void setUp() throws Exception
    {
        speaker = new FakeSpeaker("127.0.0.1");
        speaker.value("netRemote.sys.info.friendlyName", "<c8_array>Kitchen &amp; Bar</c8_array>");
        speaker.value("netRemote.sys.audio.volume", "<u8>7</u8>");
        speaker.value("netRemote.sys.power", "<e8>0</e8>");
        speaker.value("netRemote.sys.net.wlan.macAddress", "<c8_array>00226124EC8E</c8_array>");
        speaker.value("netRemote.sys.mode", "<u32>2</u32>");
        TreeMap<Integer, String> modes = new TreeMap<Integer, String>();
        modes.put(0, "<field name=\"id\"><c8_array>IR</c8_array></field><field name=\"label\"><c8_array>Internet radio</c8_array></field>");
        modes.put(1, "<field name=\"id\"><c8_array>AUXIN</c8_array></field><field name=\"label\"><c8_array>AUX in</c8_array></field>");
        modes.put(2, "<field name=\"id\"><c8_array>Bluetooth</c8_array></field><field name=\"label\"><c8_array>BT</c8_array></field>");
        speaker.lists.put("netremote.sys.caps.validmodes", modes);
        radio = (RadioHttp) new NetRemote(null, 1).createStaticRadioHTTP(speaker.base().substring(7), "Speaker", "Speaker");
    }

    @After
    public void tearDown()
    {
        radio.close();
        speaker.server.stop(0);
    }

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
        assertEquals("Kitchen & Bar", ((NodeSysInfoFriendlyName) getSync(radio, NodeSysInfoFriendlyName.class, error)).getValue());
        assertEquals(Long.valueOf(7), ((NodeSysAudioVolume) getSync(radio, NodeSysAudioVolume.class, error)).getValue());
        assertEquals(BaseSysPower.Ord.OFF, ((NodeSysPower) getSync(radio, NodeSysPower.class, error)).getValueEnum());
        assertTrue(radio.isInStandby());
        assertNull(error[0]);

        assertNull(getSync(radio, NodeSysInfoVersion.class, error));
        assertEquals(ErrorResponse.ErrorCode.NodeDoesNotExist, error[0].getErrorCode());

        final LinkedBlockingQueue<NodeInfo> set = new LinkedBlockingQueue<NodeInfo>();
        NodeSysAudioVolume volume = new NodeSysAudioVolume(12L);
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
        assertTrue(set.poll(5, TimeUnit.SECONDS) == volume);
        assertEquals("<u8>12</u8>", speaker.values.get("netremote.sys.audio.volume"));
    }

    @Test
    public void readsListOverPagesAndMapsModes() throws Exception
    {
        final LinkedBlockingQueue<NodeInfo> result = new LinkedBlockingQueue<NodeInfo>();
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
        assertEquals(3, entries.size());
        assertEquals("AUX in", entries.get(1).getLabel());
        assertEquals(NodeSysCapsValidModes.Mode.AuxIn, NodeSysCapsValidModes.ConvertIdToEnum(entries.get(1).getId()));
        assertEquals(NodeSysCapsValidModes.Mode.Bluetooth, radio.getModeSync());
        radio.setMode(NodeSysCapsValidModes.Mode.IR, true, null);
        assertEquals("<u32>0</u32>", speaker.values.get("netremote.sys.mode"));
    }

    @Test
    public void getMultipleHasAnEntryPerNode()
    {
        final Map<Class, NodeResponse>[] result = new Map[1];
        radio.getNodesMultiple(new Class[]{NodeSysInfoFriendlyName.class, NodeSysNetWlanMacAddress.class, NodeSysInfoVersion.class}, true, new IGetNodesCallback()
        {
            @Override
            public void onResult(Map<Class, NodeResponse> nodeResponses)
            {
                result[0] = nodeResponses;
            }
        });
        assertEquals("00226124EC8E", ((NodeSysNetWlanMacAddress) result[0].get(NodeSysNetWlanMacAddress.class).mNodeInfo).getValue());
        assertEquals(NodeResponse.NodeResponseType.OK, result[0].get(NodeSysInfoFriendlyName.class).mType);
        assertEquals(NodeResponse.NodeResponseType.ERROR, result[0].get(NodeSysInfoVersion.class).mType);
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
        RadioHttp other = (RadioHttp) new NetRemote(null, 1).createStaticRadioHTTP(speaker.base().substring(7), "Other", "Other");
        other.setNode(new NodeSysAudioVolume(3L), true, null);
        NodeSysAudioVolume updated = (NodeSysAudioVolume) events.poll(5, TimeUnit.SECONDS);
        assertEquals(Long.valueOf(3), updated.getValue());

        // another client's session makes ours invalid: the speaker answers 404 to our sid
        other.connect(true, null);
        assertEquals(TransportErrorDetail.ErrorCode.InvalidSession, events.poll(5, TimeUnit.SECONDS));
        assertFalse(radio.isConnectionOk());
        other.close();
    }

    @Test
    public void refusedConnectionIsANetworkProblem() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Radio dead = new NetRemote(null, 1).createStaticRadioHTTP("127.0.0.1:" + port, "Gone", "Gone");
        NodeErrorResponse[] error = new NodeErrorResponse[1];
        assertNull(getSync(dead, NodeSysAudioVolume.class, error));
        assertEquals(ErrorResponse.ErrorCode.NetworkProblem, error[0].getErrorCode());
        dead.close();
    }
}
