package com.philips.mrslib;

import com.syriren.alf.core.logging.ALog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * UPnP control point for media servers. It searches for them by SSDP (and hears their NOTIFY
 * messages) through the interface named by the system property netremote.ssdp.interface (all
 * interfaces when unset), reads each description into an AirDMS of AirController and broadcasts
 * DMS_LIST_CHANGED, DMS_ONLINE and DMS_OFFLINE (on byebye, or when a search goes unanswered).
 * AirService starts and stops it with the speaker discovery.
 */
public class AirControlPoint implements AirStackActions
{
	private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String GROUP = "239.255.255.250";
	private static final int PORT = 1900;
	private static final int SEARCH_INTERVAL_MS = 10000;

	private MulticastSocket mSearchSocket;
	private MulticastSocket mNotifySocket;
	private final Map<String, Long> mLastSeen = new HashMap<String, Long>();

	@Override
	public void start()
	{
		try
		{
			mSearchSocket = new MulticastSocket();
			mNotifySocket = new MulticastSocket(PORT);
			String name = System.getProperty("netremote.ssdp.interface");
			if (name != null)
			{
				mSearchSocket.setNetworkInterface(NetworkInterface.getByName(name));
				mNotifySocket.setNetworkInterface(NetworkInterface.getByName(name));
			}
			mNotifySocket.joinGroup(InetAddress.getByName(GROUP));
		}
		catch (IOException e)
		{
			ALog.e("AirControlPoint", "start: " + e);
			stop();
			return;
		}
		listen(mSearchSocket, true);
		listen(mNotifySocket, false);
	}

	@Override
	public void stop()
	{
		if (mSearchSocket != null)
			mSearchSocket.close();
		if (mNotifySocket != null)
			mNotifySocket.close();
	}

	/**
	 * One thread per socket until it is closed; the search socket sends an M-SEARCH every
	 * SEARCH_INTERVAL_MS and takes offline each server that did not answer it.
	 */
	private void listen(final MulticastSocket socket, final boolean search)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + GROUP + ":" + PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + MEDIA_SERVER + "\r\n\r\n").getBytes();
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				try
				{
					while (!search)
					{
						socket.receive(packet);
						handle(new String(packet.getData(), 0, packet.getLength()));
					}
					while (true)
					{
						long round = System.currentTimeMillis();
						socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(GROUP), PORT));
						for (long left = SEARCH_INTERVAL_MS; left > 0; left = round + SEARCH_INTERVAL_MS - System.currentTimeMillis())
						{
							socket.setSoTimeout((int) left);
							try
							{
								socket.receive(packet);
								handle(new String(packet.getData(), 0, packet.getLength()));
							}
							catch (SocketTimeoutException e)
							{
								break;
							}
						}
						synchronized (AirControlPoint.this)
						{
							for (AirDMS dms : AirController.instance().getOnlineDMSs())
							{
								Long seen = mLastSeen.get(dms.getUUID());
								if (seen == null || seen < round)
									setOnline(dms, false);
							}
						}
					}
				}
				catch (IOException e)
				{
					ALog.d("AirControlPoint", "stopped: " + e);
				}
			}
		}, "T_AirControlPoint").start();
	}

	/**
	 * A search reply or NOTIFY: a media server new to AirController is described and added, a known
	 * one comes online, or goes offline on ssdp:byebye.
	 */
	private synchronized void handle(String packet)
	{
		Map<String, String> headers = new HashMap<String, String>();
		for (String line : packet.split("\r?\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
		}
		String usn = headers.get("USN"), location = headers.get("LOCATION");
		if (usn == null || !MEDIA_SERVER.equals(headers.containsKey("ST") ? headers.get("ST") : headers.get("NT")))
			return;
		String uuid = usn.split("::")[0];
		AirDMS dms = AirController.instance().getDMS(uuid);
		if ("ssdp:byebye".equals(headers.get("NTS")))
		{
			setOnline(dms, false);
			return;
		}
		mLastSeen.put(uuid, System.currentTimeMillis());
		if (dms == null && location != null && (dms = describe(uuid, location)) != null)
		{
			AirController.instance().addDMS(dms);
			setOnline(dms, true);
			AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_CTL_DMS_LIST_CHANGED), uuid);
		}
		else
			setOnline(dms, true);
	}

	private void setOnline(AirDMS dms, boolean online)
	{
		if (dms != null && dms.isOnline() != online)
		{
			dms.setOnline(online);
			AirIntents.broadcastAction(AirIntents.createDeviceAction(dms.getUUID(), online ? AirIntents.ACTION_DMS_ONLINE : AirIntents.ACTION_DMS_OFFLINE), dms.getUUID());
		}
	}

	/**
	 * The server's friendly name and ContentDirectory control URL from its description; null when
	 * it has no ContentDirectory or cannot be read.
	 */
	private AirDMS describe(String uuid, String location)
	{
		try
		{
			URL url = new URL(location);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			Element device = AirDMS.parse(con.getInputStream()).getDocumentElement();
			NodeList services = device.getElementsByTagNameNS("*", "service");
			for (int i = 0; i < services.getLength(); i++)
			{
				Element service = (Element) services.item(i);
				if (AirDMS.text(service, "serviceType").startsWith("urn:schemas-upnp-org:service:ContentDirectory:"))
				{
					AirDMS dms = new AirDMS(AirDMS.text(device, "friendlyName"), uuid, location, null);
					dms.mControlURL = new URL(url, AirDMS.text(service, "controlURL")).toString();
					return dms;
				}
			}
		}
		catch (Exception e)
		{
			ALog.e("AirControlPoint", "describe " + location + ": " + e);
		}
		return null;
	}
}
