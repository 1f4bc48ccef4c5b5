/*
 * Discovers networked devices over SSDP and reports them to registered listeners. start() queues a
 * teardown and then a startup on one single-thread executor, so the two always run in the order
 * they were queued. Startup opens a UDP socket on each usable IPv4 interface address and one
 * multicast socket, each served by its own Listener thread, and then launches an SSDPSearcher with
 * the search targets built from the vendor IDs. Listeners parse search replies and NOTIFY packets
 * into DeviceRecords, held in two maps keyed by USN-derived id and by host IP, and fire available
 * or disappeared callbacks through the EventHelper. stop() and close() queue the same teardown.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import android.text.TextUtils;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.EventHelper;
import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.loggerlib.LogLevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSDPScanner implements IDiscoveryScanner
{
	/**
	 * Vendor names that expand into search targets; setVendorIDList replaces this array and
	 * rebuilds SearchQueries.
	 */
	private String[] VENDOR_IDS ={"undok"};

	/**
	 * One search target per vendor ID, in the same order as VENDOR_IDS; received ST and NT values
	 * must equal one of these exactly to count as a vendor match.
	 */
	private String[] SearchQueries;

	private String RequiredServiceTemplatePrefix = "urn:schemas-frontier-silicon-com:";

	private String RequiredServiceTemplateSuffix = ":fsapi:1";

	/**
	 * Format string "urn:schemas-frontier-silicon-com:%s:fsapi:1"; extractVendorID relies on the
	 * prefix and suffix fields staying in step with it.
	 */
	private String RequiredServiceTemplate = RequiredServiceTemplatePrefix + "%s" + RequiredServiceTemplateSuffix;

	/**
	 * Owns one socket and one receiving thread, which it starts in its constructor; the thread
	 * parses every datagram and updates the outer scanner's record maps and callbacks.
	 */
	private class Listener implements Runnable
	{
		private static final String MINUS_DIVIDER = "-";
		private static final String UUID_TOKEN = "uuid";
		private static final String ROOTDEVICE_TOKEN = "rootdevice";
		private static final String UPNP_TOKEN = "upnp";
		private static final String COLON_DIVIDER = ":";
		private static final String NEWLINE_DIVIDER = "\n";
		private static final String SSDP_ALIVE_TOKEN = "ssdp:alive";
		private static final String SSDP_BYEBYE_TOKEN = "ssdp:byebye";
		private static final String NOTIFY_PACKET_KEY = "NOTIFY";
		private static final String HTTP_HEADER_KEY = "HTTP";
		private static final String NT_KEY = "NT";
		private static final String NTS_KEY = "NTS";
		private static final String ST_KEY = "ST";
		private static final String USN_KEY = "USN";
		private static final String LOCATION_KEY = "LOCATION";
		private static final String SPEAKER_NAME_KEY = "SPEAKER-NAME";
		private static final String OK_HEADER_VALUE = " OK";
		private Long InstanceNumber;
		private Thread WorkerThread;
		private DatagramSocket Socket;
		private boolean HasBeenAborted = false;
		
		public Listener(int instanceCount, DatagramSocket socket)
		{
			InstanceNumber = Long.valueOf(instanceCount);
			Socket = socket;
			WorkerThread = new Thread(this, "SSDP Listener #" + InstanceNumber.toString());
			WorkerThread.start();		
			NetRemote.log(64, LogLevel.Info, "SSDP(" + InstanceNumber + "): Listener created.");
		}
		
		/**
		 * Safe to call from another thread; the Socket field is copied first because the worker
		 * sets it to null on exit.
		 */
		public void Abort()
		{
			// First we set the fact that we have been aborted so that we don't keep receiving messages until we exit.
			HasBeenAborted = true;
			// Now we interrupt our thread so that if it is waiting on the socket it will unblock and we can quickly exit
			WorkerThread.interrupt();
			// And now we close the socket to actually stop the interrupt from sticking and then the thread can exit
			DatagramSocket socket = Socket;
			if(socket != null)
			{
				socket.close();
			}
		}

		/* Method to wait for SSDP messages and process them */		
		public void run() 
		{								
			NetRemote.log(64, LogLevel.Info, "SSDP(" + InstanceNumber + "): Listener Starting");
			/* setup packet buffer */			
			byte[] recvBuf = new byte[RECV_MESSAGE_BUFSIZE];
			// The 1024-byte buffer is reused for every receive, and datagram bytes beyond its size
			// are discarded by DatagramPacket.
			DatagramPacket pack = new DatagramPacket(recvBuf, recvBuf.length);

			while(!HasBeenAborted)
			{				
				try 
				{
					/* wait for SSDP packets */
					Socket.receive(pack);
				} 
				catch (Exception e)
				{
		    		// The socket has been closed under us, i.e. we have been aborted.  Lets log and clear up.
					// There's no other "issue" that stops us doing this receive, lets flag up if it's not exactly
					// as we expect but the cleanup is the same.
					LogLevel level;
					if(e.toString().contains("Socket closed") || e.toString().contains("Socket is closed"))
					{
						level = LogLevel.Warning;
					}
					else
					{
						level = LogLevel.Error;
					}					
					NetRemote.log(64, level, "SSDP(" + InstanceNumber + "): Aborting listener: receive failed - " + e.toString());
					break;
				}
	    		if(HasBeenAborted)
	    		{
	    			// This is to capture an explicit abort that might have occurred while we were receiving the packet.
	    			// It could just be an interrupt
	    			break;
	    		}
	    		
				InetAddress remoteAddr = pack.getAddress();
				NetRemote.log(128, LogLevel.Info, "SSDP(" + InstanceNumber + "): Received search response from " + remoteAddr.toString() + ".");
				
				/* extract packet data */
				int packLen = pack.getLength();
				
				if(packLen > 0)
				{					
					String strPack = new String(pack.getData(), 0, packLen);					

					// M-SEARCH requests from other control points arrive on the multicast socket
					// too; they carry no device data.
					if(strPack.startsWith(M_SEARCH_PACKET_IGNORE))
					{
						// We don't care about requests from other devices, lets just log and loop around
						NetRemote.log(128, LogLevel.Info, "SSDP(" + InstanceNumber + "): " + strPack);
					}
					else
					{
						NetRemote.log(128, LogLevel.Info, "SSDP(" + InstanceNumber + "): " + strPack);

						/* Split packet data into lines and header tokens */
						String[] lines = strPack.split(NEWLINE_DIVIDER);
						
						// Tokenize trims each entry of lines in place, so lines[0] below has lost
						// its trailing carriage return, and the endsWith(" OK") test can match
						// "HTTP/1.1 200 OK".
						Map<String, String> tokens = Tokenize(lines, true);						
						
						if(lines.length < 1)
						{
							NetRemote.log(64, LogLevel.Warning, "SSDP(" + InstanceNumber + "): Packet was empty.");
						}
						else
						{
							String http = lines[0];
							// A status line such as "HTTP/1.1 200 OK" marks a unicast reply to our
							// M-SEARCH; any other HTTP status falls through to the warning branch.
							if(http.startsWith(HTTP_HEADER_KEY) && http.endsWith(OK_HEADER_VALUE))
							{

								NetRemote.log(128, LogLevel.Info, "SSDP(" + InstanceNumber + ") Search REPLY ST:" + tokens.get(ST_KEY));

								parseSearchPacket(tokens);
							}
							else if(http.startsWith(NOTIFY_PACKET_KEY))
							{
								parseNotifyPacket(strPack, http, tokens);
							}
							else
							{
								NetRemote.log(128, LogLevel.Warning, "SSDP(" + InstanceNumber + "): HTTP status was not OK: " + http);
							}
						}						
					}					
				}
				else
				{
					NetRemote.log(64, LogLevel.Warning, "SSDP(" + InstanceNumber + "): Packet was zero length.");
				}				
			}
			NetRemote.log(64, LogLevel.Info, "SSDP(" + InstanceNumber + "): Listener Ending.");
			// The socket may still be open when the loop ended through an explicit abort that
			// arrived between receives.
			if(Socket.isClosed())
			{
				NetRemote.log(64, LogLevel.Info, "SSDP(" + InstanceNumber + "): No need to close socket, it was done for us.");
			}
			else
			{
				try
				{
					NetRemote.log(64, LogLevel.Info, "SSDP(" + InstanceNumber + "): Listener is having to close socket for " + Socket.getLocalAddress() + ":" + Socket.getLocalPort() + ".");
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}
				Socket.close();
			}
			// Clearing the field stops a later Abort from closing the socket a second time.
			Socket = null;
		}

		/**
		 * Returns the last dash-separated group of the UUID, upper-cased, or an empty string when
		 * the USN is empty or does not start with "uuid:". Example:
		 * "uuid:3dcc7100-f76c-11dd-87af-00226124abcd::upnp:rootdevice" splits on ":" into "uuid"
		 * and "3dcc7100-f76c-11dd-87af-00226124abcd", giving id "00226124ABCD".
		 */
		private String getIDFromUSN(String usn)
		{
			String id = "";
			if(!TextUtils.isEmpty(usn))
			{
				String[] usnTokens = usn.split(COLON_DIVIDER);
				if(usnTokens != null && usnTokens.length >= 2 && usnTokens[0].equalsIgnoreCase(UUID_TOKEN))
				{
					String uuid = usnTokens[1];
					if(!TextUtils.isEmpty(uuid))
					{
						String[] uuidParts = uuid.split(MINUS_DIVIDER);
						id = uuidParts[uuidParts.length - 1].toUpperCase(); 
					}
				}
			}
			return id;
		}

		/**
		 * Byebye notices are acted on only when NT equals a searched vendor target. Alive notices
		 * go through the search-reply path, so both kinds of packet build records the same way.
		 */
		private void parseNotifyPacket(String packetData, String firstLine, Map<String, String> tokens)
		{
			if(firstLine.startsWith(NOTIFY_PACKET_KEY))
			{
				String notificationType = tokens.get(NTS_KEY);
				if(notificationType != null)
				{
					if(notificationType.equalsIgnoreCase(SSDP_BYEBYE_TOKEN))
					{
						String nt = tokens.get(NT_KEY);
						if(stCorrespondsWithOneSearchedVendorIds(nt))
						{
							String usn = tokens.get(USN_KEY);
							NetRemote.log(64, LogLevel.Info,"SSDP: Notify BYE BYE: " + usn);
							handleByeBye(tokens);
						}
					}
					else if(notificationType.equalsIgnoreCase(SSDP_ALIVE_TOKEN))
					{
						NetRemote.log(64, LogLevel.Info,"SSDP: Notify ALIVE: " + tokens.get(USN_KEY));
						// Search replies carry the target in ST, and NOTIFY carries it in NT;
						// copying NT into ST lets parseSearchPacket read a single key.
						tokens.put(ST_KEY, tokens.get(NT_KEY));
						parseSearchPacket(tokens);
					}
				}
			}
		}

		/**
		 * Returns false when ST or LOCATION is missing, when LOCATION is not a valid URI, or when
		 * ST is neither upnp:rootdevice nor a searched vendor target; otherwise it stores the
		 * record under both id and IP.
		 */
		private boolean parseSearchPacket(Map<String, String> tokens)
		{
			String st = tokens.get(ST_KEY);				
			String location = tokens.get(LOCATION_KEY);
			String id = getIDFromUSN(tokens.get(USN_KEY));
			
			if(st == null)
			{
				NetRemote.log(64, LogLevel.Warning, "SSDP(" + InstanceNumber + "): Packet did not contain ST field.");
				return false;
			}
			else if(location == null)
			{
				NetRemote.log(64, LogLevel.Warning, "SSDP(" + InstanceNumber + "): Packet did not contain LOCATION field.");
				return false;
			}
			else
			{
				URI locationUri;

				try
				{
					locationUri = new URI(location);
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
					NetRemote.log(64, LogLevel.Error, "SSDP(" + InstanceNumber + "): Packet did not contain valid LOCATION: " + location);
					return false;
				}
				
			// This lock guards both AllScanDeviceRecords and ScanDeviceRecordsByIP, and the record
			// lock is always taken inside it.
			synchronized(AllScanDeviceRecords)
			{
				// Reuses an existing record by id, then by host, so a root-device packet and a
				// vendor packet from the same device update a single record.
				DeviceRecord record = AllScanDeviceRecords.get(id);
				if(record == null)
				{
					// Perhaps this is a new record from a different vendor on an IP we've already used
					record = ScanDeviceRecordsByIP.get(locationUri.getHost());
				}
				if(record == null)
				{
					record = new DeviceRecord();
				}
				
				record.IP = locationUri.getHost();
				synchronized(record)
				{
					String[] stTokens = st.split(COLON_DIVIDER);
					// Only the exact two-part target "upnp:rootdevice", compared ignoring case,
					// takes this branch.
					if(stTokens.length == 2 && stTokens[0].equalsIgnoreCase(UPNP_TOKEN) && stTokens[1].equalsIgnoreCase(ROOTDEVICE_TOKEN))
					{
						//Only root device have id
						record.ID=id;
						if(location.endsWith("dd.xml"))
						{
							record.DeviceInfoLocation = location;
						}
						else if(location.endsWith("/device") && TextUtils.isEmpty(record.FsApiLocation))
						{							
							mFsapiRetrieverFromUpnpRootThreadPoolExecutor.submit(new FsapiLocationRetrieverRunnable(location, record, new IFsapiLocationRetrieverListener()
							{
								@Override
								public void onFsapiLocationRetrieved(DeviceRecord record)
								{
									callDeviceAvailableIfNeeded(record);
								}
							}));							
						}
					}
					else if(stCorrespondsWithOneSearchedVendorIds(st))
					{						
						record.ID=id;
						record.VendorID = extractVendorID(st);

						try
						{
							URI apiUri = new URI(location);
							URI fsApiUri = new URI("http://" + apiUri.getAuthority() + "/fsapi");
							record.FsApiLocation = fsApiUri.toString();
						}
						catch (URISyntaxException e)
						{
							e.printStackTrace();
						}
						
						final String notifType = tokens.get(NTS_KEY);
						if(SSDP_ALIVE_TOKEN.equalsIgnoreCase(notifType))
						{
							// An alive notice marks the record as changed, which lets
							// callDeviceAvailableIfNeeded fire once the record is ready.
							record.Invalidated = true;
						}
						if(record.DeviceInfoLocation == null)
						{
							// A default description location is derived only when LOCATION uses
							// port 80 and no description is known yet.
							if(locationUri.getPort()==80)
							{
								record.DeviceInfoLocation = getDefaultDDXMLLocation(location);
							}
						}
					}
					else
					{
						return false;
					}
					// Called before the maps are updated, while both the map lock and the record
					// lock are held, so listener callbacks are dispatched under those locks.
					callDeviceAvailableIfNeeded(record);
					AllScanDeviceRecords.put(id, record);
					ScanDeviceRecordsByIP.put(record.IP, record);
					NetRemote.log(128, LogLevel.Warning, "SSDP(" + InstanceNumber + "): Now have "+ AllScanDeviceRecords.size() + " device records.");
				}				
			}
			}
			return true;
		}

		/**
		 * Fires onScanDeviceAvailable once per invalidation: the flag is cleared after the
		 * callbacks are dispatched, so repeated packets do not report the same record again until
		 * it is invalidated anew.
		 */
		void callDeviceAvailableIfNeeded(DeviceRecord record)
		{
			if(record.IsReadyToLookupName() && record.Invalidated)
			{
				final DeviceRecord finalRecord = record;
				Callbacks.callCallbacks(EventIndex, new EventHelper.CallCallbackCodeFragment()
				{
					@Override
					public void run(Object callbackObject, Object tag)
					{
						IScanDeviceAvailabilityListener callback = (IScanDeviceAvailabilityListener)callbackObject;
						callback.onScanDeviceAvailable(finalRecord);
					}
				});
				record.Invalidated = false;
			}
		}
		
	    /**
	     * Records are removed while the map lock is held, but listeners are notified only after it
	     * has been released, using the record object that was removed.
	     */
	    void handleByeBye(Map<String, String> tokens)
	    {
	        DeviceRecord record = null;

	        // The USN is reduced with the same getIDFromUSN rule used when storing, so a byebye
	        // finds the record the matching alive or reply created.
	        final String id = getIDFromUSN(tokens.get(USN_KEY));
	        synchronized (AllScanDeviceRecords)
	        {
	            record = AllScanDeviceRecords.get(id);
	            if (record != null)
	            {
	                AllScanDeviceRecords.remove(record.ID);
	                ScanDeviceRecordsByIP.remove(record.IP);
	            }
	        }
	        
	        if(record != null)
	        {
	        	final DeviceRecord finalRecord = record;
	        	Callbacks.callCallbacks(EventIndex, new EventHelper.CallCallbackCodeFragment()
				{
					@Override
					public void run(Object callbackObject, Object tag)
					{
						IScanDeviceAvailabilityListener callback = (IScanDeviceAvailabilityListener)callbackObject;
						callback.onScanDeviceDisappeared(finalRecord);
					}
				});
	        	
	        	NetRemote.log(64, LogLevel.Info,"SSDP Device disapperead with BYE BYE " + record.ID);
	        }        
	    }
	    
	    private String getDefaultDDXMLLocation(String deviceLocation)
	    {
	    	String ddXMLLocation = null;
			try
			{
				URI apiUri = new URI(deviceLocation);
				URI apiUri1 = new URI("http://"+apiUri.getHost()+":8080/dd.xml");
				ddXMLLocation=apiUri1.toString();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
	    	return ddXMLLocation;
	    }
	    
		/* Method to tokenize packet string */
		private Map<String, String> Tokenize(String[] lines, boolean sanitise)
		{
			Map<String, String> result = new HashMap<String, String>();			
			for(int i = 0; i < lines.length; i++)
			{
				final String line = lines[i];
				String tidy = line.trim();
				lines[i] = tidy;
				
				if(tidy.length() > 0)
				{
					int colonPos = tidy.indexOf(COLON_DIVIDER);
					
					String key;
					String value = "";
					 
					if(colonPos < 1)
					{
						key = tidy;						
					}
					else
					{
						key = tidy.substring(0, colonPos);
						value = tidy.substring(colonPos + 1);
					}
					
					if(sanitise)
					{
						key = key.trim();
						value = value.trim();
					}
					
					if (!result.containsKey(key))
					{
						result.put(key, value);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Runs on the starter executor after a pause has been queued by start(). It reports NO_ERROR
	 * or NETWORK_ERROR to the callback and then drops the callback.
	 */
	private class StartSSDPRunnable implements Runnable
	{
		private IDiscoveryScannerListener mCallback;

		StartSSDPRunnable(IDiscoveryScannerListener callback)
		{
			mCallback = callback;
		}

		@Override
		public void run()
		{
			NetRemote.log(64, LogLevel.Info, "Start SSDP");

			// Locks follow the order AllInterfaceAddresses, AllListeners, AllSockets, which is the
			// same order PauseSSDPRunnable uses.
			synchronized (AllInterfaceAddresses)
			{
				AllInterfaceAddresses.clear();
				
				/* setup socket listners */
				Enumeration<NetworkInterface> nis;
				try
				{
					/* check all interfaces */
					nis = NetworkInterface.getNetworkInterfaces();
					// When the netremote.ssdp.interface property names an interface, only that
					// interface is scanned.
					if(ssdpInterface() != null)
					{
						nis = Collections.enumeration(Collections.singletonList(ssdpInterface()));
					}

					/* check all network addresses */
					while(nis.hasMoreElements())
					{
						NetworkInterface ni = nis.nextElement();
						Enumeration<InetAddress> addrs = ni.getInetAddresses();

						/* collect all valid IPv4 addresses */
						while(addrs.hasMoreElements())
						{
							InetAddress addr = addrs.nextElement();
							if(isAddressValid(addr))
							{
								AllInterfaceAddresses.add(addr);
								NetRemote.log(64, LogLevel.Info, "SSDP: Found interface address: " + addr.toString());
							}
						}
					}
				} 
				catch (Exception e)
				{
					NetRemote.log(64, LogLevel.Error, "SSDP: Could not enumerate interfaces - " + e.toString());
					// Queues a teardown behind this runnable to release anything that was already
					// opened.
					PauseHelper();

					if (mCallback != null)
					{
						mCallback.onScannerStarted(IDiscoveryScanner.ScanError.NETWORK_ERROR);
						mCallback = null;
						return;
					}
				}

				synchronized (AllListeners)
				{
					synchronized (AllSockets)
					{
						int instanceNumber = 0;

						/* SSDP unicast */
						Iterator<InetAddress> iterator = AllInterfaceAddresses.iterator();
						while (iterator.hasNext())
						{
							DatagramSocket socket = null;
							InetAddress addr = iterator.next();

							try
							{
								DatagramChannel channel = DatagramChannel.open();
								socket = channel.socket();
								// Address reuse lets each per-address socket and the multicast
								// socket all bind port 1900.
								socket.setReuseAddress(true);
								InetSocketAddress saddr = new InetSocketAddress(addr, PORT);
								socket.bind(saddr);
								Listener listener = new Listener(instanceNumber++, socket);

								AllListeners.add(listener);
								AllSockets.put(socket, addr);

								NetRemote.log(64, "SSDP " + (instanceNumber - 1) + " : Socket opened for " + addr + ":" + socket.getLocalPort() + ".");
							} 
							catch (Exception e)
							{
								NetRemote.log(64, LogLevel.Error, "SSDP: Could not create listening socket for " + addr + ":" + PORT + " - " + e.toString());
								if(socket != null)
								{
									socket.close();
								}
								// One failed unicast bind aborts the whole start with
								// NETWORK_ERROR and queues a teardown.
								PauseHelper();

								if (mCallback != null)
								{
									mCallback.onScannerStarted(IDiscoveryScanner.ScanError.NETWORK_ERROR);
									mCallback = null;
									return;
								}
							}
						}

						/* SSDP multicast */
						MulticastSocket multicastSocket = null;
						try
						{
							MulticastSocket socket = new MulticastSocket(PORT_BROADCAST);							
							multicastSocket = socket;
							if(ssdpInterface() != null)
							{
								// searches go out of, and the group is joined on, the configured interface
								socket.setNetworkInterface(ssdpInterface());
							}
							
							socket.joinGroup(InetAddress.getByName(BROADCAST_ADDRESS));

							Listener listener = new Listener(instanceNumber++, socket);

							AllListeners.add(listener);
							AllSockets.put(socket, InetAddress.getByName(BROADCAST_ADDRESS));

							NetRemote.log(64, "SSDP " + (instanceNumber - 1) + " : MulticastSocket opened for "+BROADCAST_ADDRESS+":"+PORT_BROADCAST);

						} catch (IOException e)
						{ 
							NetRemote.log(64, LogLevel.Error, "SSDP: Could not create multicast socket " + e.toString());
							if(multicastSocket != null)
							{
								multicastSocket.close();
							}
						}
					}
				}
			}

			synchronized(SSDPScanner.this)
			{
				/* create search threads */	
				NetRemote.assertTrue(CurrentSearcher == null);

				CurrentSearcher = new SSDPSearcher(SSDPScanner.this, SearchQueries);
			}

			if (mCallback != null)
			{
				mCallback.onScannerStarted(IDiscoveryScanner.ScanError.NO_ERROR);
				mCallback = null;
			}
		}
	}

	private class PauseSSDPRunnable implements Runnable
	{
		PauseSSDPRunnable()
		{
		}

		@Override
		public void run() 
		{
			NetRemote.log(64, LogLevel.Info, "pause SSDP");

			synchronized(AllInterfaceAddresses)
			{
				synchronized(AllListeners)
				{
					synchronized(AllSockets)
					{
						// Aborts the searcher first, then closes sockets to unblock each
						// listener's receive before the listeners themselves are aborted.
						synchronized(SSDPScanner.this)
						{
							/* shutdown search threads */
							if(CurrentSearcher != null)
							{
								CurrentSearcher.Abort();
								CurrentSearcher = null;
							}
						}
						for (DatagramSocket socket : AllSockets.keySet())
						{
							if(!socket.isClosed())
							{
								try
								{
									NetRemote.log(64, "SSDP: Socket for " + socket.getLocalAddress() + ":" +socket.getLocalPort() + " closing.");
								} 
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								socket.close();
							}
						}
						
						for(Listener listener : AllListeners)
						{
							listener.Abort();
						}
						
						AllListeners.clear();
						
						/* clean up */
						AllInterfaceAddresses.clear();
						AllSockets.clear();
					}
				}
			}
			
			// Runs outside the socket locks; clearAllDeviceRecords takes only the record-map lock.
			clearAllDeviceRecords();
		}
	}

	private static final int RECV_MESSAGE_BUFSIZE = 1024;
	private static final String M_SEARCH_PACKET_IGNORE = "M-SEARCH";
	static final String BROADCAST_ADDRESS = "239.255.255.250";
	static final int PORT = 1900;
	static final int PORT_BROADCAST = 1900;	
	
	/**
	 * Must be set through setEventHelper before the register, unregister and close methods are
	 * used, since they call it directly.
	 */
	EventHelper<Long, IScanDeviceAvailabilityListener> Callbacks = null;

	/**
	 * Key under which this scanner's callbacks are registered and fired within the EventHelper.
	 */
	long EventIndex = 0;

	final Map<String, DeviceRecord> AllScanDeviceRecords = new HashMap<String, DeviceRecord>(20);
	final Map<String, DeviceRecord> ScanDeviceRecordsByIP = new HashMap<String, DeviceRecord>(20);
	final List<InetAddress> AllInterfaceAddresses = new ArrayList<InetAddress>();
	final List<Listener> AllListeners = new ArrayList<Listener>();	
	final Map<DatagramSocket, InetAddress> AllSockets = new HashMap<DatagramSocket, InetAddress>();
	SSDPSearcher CurrentSearcher = null;

	private ThreadPoolExecutor mScanStarterThreadPoolExecutor, mFsapiRetrieverFromUpnpRootThreadPoolExecutor;
	

	public SSDPScanner()
	{
		initSearchQueries();
		initThreadPool();
	}

	private void initThreadPool()
	{
		// Core size 0, at most 1 thread and a queue of 50, so start and pause runnables run one at
		// a time in submission order. A runnable submitted while the queue is full is dropped, and
		// the drop is only logged.
		mScanStarterThreadPoolExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50),
				new RejectedExecutionHandler()
				{
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
					{
						NetRemote.log(64, LogLevel.Error, "SSDPScanner mScanStarterThreadPoolExecutor: thread execution was rejected");
					}
				});

		// Serialises FS API location lookups for root devices in the same way as the starter
		// executor.
		mFsapiRetrieverFromUpnpRootThreadPoolExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50),
				new RejectedExecutionHandler()
				{
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
					{
						NetRemote.log(64, LogLevel.Error, "SSDPScanner mFsapiRetrieverFromUpnpRootThreadPoolExecutor: thread execution was rejected");
					}
				});
	}


	private void initSearchQueries()
	{
		SearchQueries = new String[VENDOR_IDS.length];
		for(int i=0; i<VENDOR_IDS.length;i++)
		{
			String vendorID=VENDOR_IDS[i];
			final String st = String.format(RequiredServiceTemplate, vendorID);
			SearchQueries[i]=st;
		}
	}

	@Override
	public void setEventHelper(EventHelper<Long, IScanDeviceAvailabilityListener> callbacks, long eventIndex)
	{
		Callbacks=callbacks;
		EventIndex=eventIndex;		
	}

	@Override
	public void unregisterDeviceAvailabilityCallback(IScanDeviceAvailabilityListener callback)
	{
		Callbacks.deregisterCallback(EventIndex,callback);
	}

	@Override
	public void registerDeviceAvailabilityCallback(boolean inUIThread, IScanDeviceAvailabilityListener callback)
	{
		Callbacks.registerCallback(EventIndex,inUIThread,callback);
	}

	@Override
	public void start(IDiscoveryScannerListener callback, boolean singleScan)
	{
		NetRemote.log(64, LogLevel.Info, "SSDP: start");
		// Tears down any previous scan before the new start runs, because both runnables share the
		// single-thread executor.
		PauseHelper();
		mScanStarterThreadPoolExecutor.submit(new StartSSDPRunnable(callback));
	}

	boolean isAddressValid(InetAddress address)
	{
		boolean ret= address instanceof Inet4Address && !(address.getHostAddress().contentEquals("127.0.0.1"));
		// with a configured interface its every IPv4 address counts, loopback included
		ret = ret || (address instanceof Inet4Address && ssdpInterface() != null);
		return ret;

	}

	/**
	 * The interface named by the system property netremote.ssdp.interface (e.g. "lo"), or null
	 * when unset: then every interface is used, as before.
	 */
	static NetworkInterface ssdpInterface()
	{
		String name = System.getProperty("netremote.ssdp.interface");
		try
		{
			// NetworkInterface.getByName returns null for an unknown name, so a bad name also
			// falls back to scanning all interfaces.
			return name == null ? null : NetworkInterface.getByName(name);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Reports whether a searcher exists; it becomes true only after the queued start has run, not
	 * when start() returns.
	 */
	public boolean IsSearching()
	{
		return (CurrentSearcher != null);
	}

	/**
	 * Exact, case-sensitive comparison against each entry of SearchQueries; a null or empty ST
	 * gives false.
	 */
	boolean stCorrespondsWithOneSearchedVendorIds(String st)
	{
		boolean ret = false;

		if(!TextUtils.isEmpty(st))
		{
			for(String item : SearchQueries)
			{
				ret=st.equals(item);
				if(ret)
				{
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public void stop()
	{
		NetRemote.log(64, LogLevel.Info, "SSDP: pause()");
		PauseHelper();
	}

	void PauseHelper()
	{
		mScanStarterThreadPoolExecutor.submit(new PauseSSDPRunnable());
	}

	void clearAllDeviceRecords()
	{
		synchronized (AllScanDeviceRecords)
		{
			AllScanDeviceRecords.clear();
			ScanDeviceRecordsByIP.clear();
		}
	}

	/**
	 * Callbacks are cleared first so the queued teardown reports nothing, and records are cleared
	 * at once as well as again by the teardown.
	 */
	@Override
	public void close()
	{		
		Callbacks.clearAllCallbacks();

		PauseHelper();

		clearAllDeviceRecords();
	}

	/**
	 * Returns the text between the fixed prefix and the first suffix, or an empty string when the
	 * pattern does not match. Example: "urn:schemas-frontier-silicon-com:undok:fsapi:1" has a
	 * prefix of length 33 and the suffix at index 38, which gives "undok".
	 */
	String extractVendorID(String st)
	{
		String vendorID = "";
		if(!TextUtils.isEmpty(st))
		{
			if((st.startsWith(RequiredServiceTemplatePrefix) && st.endsWith(RequiredServiceTemplateSuffix)))
			{
				final int suffixIDX=st.indexOf(RequiredServiceTemplateSuffix);
				vendorID= st.substring(RequiredServiceTemplatePrefix.length(),suffixIDX);
			}
		}
		return vendorID;
	}

	@Override
	public void setVendorIDList(String[] vendorIDs)
	{
		// Rebuilt queries are used by the next searcher that is created; a searcher already
		// running keeps the array it was given.
		VENDOR_IDS=vendorIDs;
		initSearchQueries();
	}

	@Override
	public void clean()
	{
		clearAllDeviceRecords();
	}

	@Override
	public boolean speakerIsHandledByScanner(String ip)
	{
		boolean ret = false;
		
		// Reads the IP map under the same lock that guards both record maps, so it never sees a
		// half-applied update.
		synchronized (AllScanDeviceRecords)
		{
			final DeviceRecord scanRecord = ScanDeviceRecordsByIP.get(ip);
			ret = scanRecord != null;
		}
		
		return ret;
	}
}
