/*
 * Represents a UPnP media server, a DMS, and browses its ContentDirectory. It keeps an online flag
 * and builds intent filters for its own device-scoped broadcasts. Every browse entry point ends in
 * browseChildren. That method posts a hand-built SOAP Browse request to mControlURL and parses the
 * DIDL-Lite result into container and playable media objects. It passes each object to an
 * AirDMSBrowseListener, which sees onBrowseStarted first and then either onBrowseFinished or
 * onBrowseFailed. The static sLastBrowsed records which server was browsed most recently.
 */
package com.philips.mrslib;

import android.content.IntentFilter;

import com.philips.mrslib.MediaObject.AirMediaContainerObject;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@link AirDMS} class holds data and provides actions specific to each
 * Media Server device.
 */
public class AirDMS extends AirDevice implements AirDMSActions {

	protected boolean mIsOnline = false;

	public  AirDMS(String UUID) {
		super(UUID);
	}
   	
	public AirDMS(  )
	{
		super();
	}


	
	public AirDMS( String name, String UDN, String deviceXMLURL, String iconURL ) {
		super( name, UDN, deviceXMLURL, iconURL);
	}

	/**
	 * Each set bit in actionsFlag adds one action, made of this server's UUID followed by the
	 * action name. FILTER_DMS_ONLINE | FILTER_DMS_OFFLINE gives two actions, and a flag of 0 gives
	 * an empty filter. FILTER_DMS_UPDATED is the sign bit, 0x80000000, and the bitwise test still
	 * detects it.
	 */
	public IntentFilter getActionsFilter( int actionsFlag )
	{
		IntentFilter intentFilter = new IntentFilter();
		if( ( actionsFlag & AirIntents.FILTER_DMS_UPDATED ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_UPDATED ) );
		if( ( actionsFlag & AirIntents.FILTER_DMS_OFFLINE ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_OFFLINE ) );
		if( ( actionsFlag & AirIntents.FILTER_DMS_ONLINE ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_ONLINE ) );
		return intentFilter;
	}

	public boolean isOnline() {
		return mIsOnline;
	}

	public void setOnline( boolean isOnline ) {
		mIsOnline = isOnline;
	}

	/**
	 * ContentDirectory control URL, set by AirControlPoint from the server's description.
	 */
	String mControlURL;

	/**
	 * The server browsed last: the one whose container the app queues with
	 * AirDMR.addContainerToQueueAsync.
	 */
	private static AirDMS sLastBrowsed;

	public static AirDMS getLastBrowsed() {
		return sLastBrowsed;
	}

	@Override
	public boolean browseSynchronous(String browseFolderID, AirDMSBrowseListener browseListener, int startIndex, int lastIndex, long timeout) {
		// Runs on the caller's thread and turns the index range into a count. With startIndex 20
		// and lastIndex 50 the request asks for 30 objects. The timeout is narrowed to int
		// milliseconds.
		return browseChildren(browseFolderID, browseListener, startIndex, lastIndex - startIndex, (int) timeout);
	}

	@Override
	public boolean browse( String browseFolderID, AirDMSBrowseListener browseListener ) {
		// Passes 0 and 0, so the count is 0 and the server is asked for all children from the
		// first.
		return browse(browseFolderID, browseListener, 0, 0);
	}

	@Override
	public boolean browse( final String browseFolderID, final AirDMSBrowseListener browseListener, final int startIndex, final int lastIndex ) {
		// The listener is called on this "T_DMSBrowse" thread, not on the caller's, with a fixed
		// 10000 ms timeout.
		new Thread(new Runnable() {
			public void run() {
				browseChildren(browseFolderID, browseListener, startIndex, lastIndex - startIndex, 10000);
			}
		}, "T_DMSBrowse").start();
		// Returns true as soon as the thread starts; failures reach the caller only through
		// onBrowseFailed.
		return true;
	}

	/**
	 * SOAP Browse BrowseDirectChildren of a container (null: the root "0"), count 0 asking for all
	 * children. Objects are reported with their index in the container.
	 */
	private boolean browseChildren(String id, AirDMSBrowseListener listener, int start, int count, int timeout) {
		// Recorded before the request is made, so a failed browse still becomes the last browsed
		// server.
		sLastBrowsed = this;
		listener.onBrowseStarted();
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(mControlURL).openConnection();
			// The same millisecond timeout applies to connecting and to reading the response.
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			con.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
			// A null id browses the root "0". Escaping & and < keeps the id valid inside the XML
			// element.
			con.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
					+ "<ObjectID>" + (id == null ? "0" : id).replace("&", "&amp;").replace("<", "&lt;") + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
					+ "<Filter>*</Filter><StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount>"
					+ "<SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").getBytes("UTF-8"));
			// On a non-200 response the SOAP fault body is parsed, and its errorDescription is
			// reported as ERROR_DMSERROR.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				listener.onBrowseFailed(text(parse(con.getErrorStream()).getDocumentElement(), "errorDescription"), AirDMSBrowseListener.ERROR_DMSERROR);
				return false;
			}
			Element response = parse(con.getInputStream()).getDocumentElement();
			// Result carries the DIDL-Lite document as escaped text, so it is parsed a second
			// time; the children of its root are the items and containers. The size then reported
			// is max(TotalMatches, start + NumberReturned): with start 20, 10 returned and
			// TotalMatches 0, it is 30.
			NodeList objects = parse(new ByteArrayInputStream(text(response, "Result").getBytes("UTF-8"))).getDocumentElement().getChildNodes();
			// some servers give TotalMatches 0 when they do not count
			listener.onContainerSizeDetected(Math.max(Integer.parseInt(text(response, "TotalMatches")), start + Integer.parseInt(text(response, "NumberReturned"))));
			// Objects are numbered from the requested start, so positions stay absolute across
			// paged browses.
			int index = start;
			for (int i = 0; i < objects.getLength(); i++) {
				// Whitespace text nodes between elements are skipped and do not advance the index.
				if (objects.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) objects.item(i);
				AirMediaObject object;
				// Any element other than "container" is treated as a playable track.
				if (e.getLocalName().equals("container")) {
					String cls = text(e, "class");
					// The tests run in order. "object.container.album.musicAlbum" gives
					// TYPE_MUSIC_ALBUM, any class containing "playlist" gives TYPE_PLAYLIST, and
					// anything unmatched falls back to TYPE_DIRECTORY.
					int type = cls.contains("musicArtist") ? AirMediaContainerObject.TYPE_ARTIST : cls.contains("musicAlbum") ? AirMediaContainerObject.TYPE_MUSIC_ALBUM
							: cls.contains("playlist") ? AirMediaContainerObject.TYPE_PLAYLIST : AirMediaContainerObject.TYPE_DIRECTORY;
					// getAttribute returns an empty string when the attribute is absent, which
					// becomes a child count of -1.
					String children = e.getAttribute("childCount");
					object = new AirMediaContainerObject(e.getAttribute("id"), text(e, "title"), text(e, "artist"), text(e, "album"), text(e, "genre"),
							text(e, "albumArtURI"), type, children.isEmpty() ? -1 : Integer.parseInt(children));
				} else {
					// a track goes by its URL on the server, as the speaker's renderer plays it
					AirMediaPlayableObject track = new AirMediaPlayableObject(text(e, "res"), text(e, "title"), text(e, "artist"), text(e, "album"),
							text(e, "genre"), text(e, "albumArtURI"), 0);
					NodeList res = e.getElementsByTagNameNS("*", "res");
					// The duration comes from the first res element. With no res element it is
					// null, and with no duration attribute it is an empty string.
					track.setTrackTiming("0:00:00", res.getLength() == 0 ? null : ((Element) res.item(0)).getAttribute("duration"));
					object = track;
					// Called once per track, before that track is handed to addMediaObject.
					listener.onPlayableMediaObjectDetected();
				}
				listener.addMediaObject(object, index++);
			}
			listener.onBrowseFinished();
			return true;
		} catch (Exception e) {
			listener.onBrowseFailed(e.toString(), AirDMSBrowseListener.ERROR_BROWSEFAILED);
			return false;
		} finally {
			// Runs on the success, fault and exception paths alike.
			if (con != null)
				con.disconnect();
		}
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = RadioHttp.xmlFactory();
		// Namespace awareness is required, because getLocalName and getElementsByTagNameNS("*",
		// ...) rely on it.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * Text of the first element below e with that local name, in any namespace; null if none.
	 */
	static String text(Element e, String name) {
		// Searches all descendants in document order, not only direct children, so a nested
		// element with the same local name can match.
		NodeList list = e.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}
}
