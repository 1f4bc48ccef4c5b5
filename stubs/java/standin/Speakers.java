/*
 * Stand-in for the networked speakers, a device; not rebuilt, only enough for the project's code to run.
 * One process serves every speaker of the data file (stubs/speakers.txt) on its own loopback address
 * (see Speaker) and answers SSDP searches on 239.255.255.250:1900, joined on the loopback interface only,
 * by unicast; a speaker going offline sends ssdp:byebye, coming back ssdp:alive.
 *
 *   Speakers s = Speakers.start("stubs/speakers.txt");  s.get("Kitchen").set("sys.audio.volume", "7");
 *   s.setOnline("Kitchen", false);  s.stop();
 *   java -cp target/classes standin.Speakers [data file] [seconds]
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Speakers {
	static final String GROUP = "239.255.255.250";
	static final int SSDP_PORT = 1900;

	final Map<String, Speaker> speakers = new LinkedHashMap<String, Speaker>();
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-http");
		t.setDaemon(true);
		return t;
	});
	NetworkInterface lo;
	MulticastSocket ssdp;
	final Map<Speaker, MulticastSocket> senders = new LinkedHashMap<Speaker, MulticastSocket>();

	/** Loads the data file and brings every speaker in it online. */
	public static Speakers start(String dataFile) throws IOException {
		Speakers s = new Speakers();
		List<String> common = new ArrayList<String>(), lines = common;
		String name = null;
		for (String raw : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("speaker ")) {
				if (name != null) s.speakers.put(name, new Speaker(s, name, lines));
				name = line.substring(8).trim();
				lines = new ArrayList<String>(common);
			} else {
				lines.add(line);
			}
		}
		if (name != null) s.speakers.put(name, new Speaker(s, name, lines));
		s.openSsdp();
		for (Speaker sp : s.speakers.values()) sp.setOnline(true);
		return s;
	}

	/** Stops every speaker (byebye) and the SSDP responder. */
	public void stop() {
		for (Speaker sp : speakers.values()) sp.setOnline(false);
		ssdp.close();
		for (MulticastSocket m : senders.values()) m.close();
		pool.shutdownNow();
	}

	public List<Speaker> all() { return Collections.unmodifiableList(new ArrayList<Speaker>(speakers.values())); }

	/** A speaker by its name in the data file, its address, or its current friendly name. */
	public Speaker get(String name) {
		synchronized (this) {
			for (Speaker sp : speakers.values())
				if (sp.name.equals(name) || sp.attr.get("address").equals(name) || sp.str("sys.info.friendlyName").equals(name)) return sp;
		}
		throw new IllegalArgumentException("no stand-in speaker " + name);
	}

	public void setOnline(String name, boolean on) { get(name).setOnline(on); }

	/** The speaker whose MAC (or UDN) a multiroom SET names. */
	Speaker byUdn(String udn) {
		String u = udn.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		for (Speaker sp : speakers.values())
			if (u.length() > 0 && u.endsWith(sp.str("sys.net.wlan.macAddress").replaceAll("[^0-9A-Fa-f]", "").toUpperCase())) return sp;
		return null;
	}

	/** Any group change: every speaker notifies a new device list version, so clients reload their group. */
	void groupsChanged() {
		for (Speaker sp : speakers.values()) sp.put("multiroom.device.listAllVersion", sp.num("multiroom.device.listAllVersion") + 1);
	}

	// SSDP

	void openSsdp() throws IOException {
		lo = loopback();
		ssdp = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(GROUP), SSDP_PORT));
		ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), SSDP_PORT), lo);
		for (Speaker sp : speakers.values()) {
			MulticastSocket m = new MulticastSocket(new InetSocketAddress(sp.address(), 0));
			m.setNetworkInterface(lo);
			m.setTimeToLive(1);
			senders.put(sp, m);
		}
		Thread t = new Thread(this::respond, "standin-ssdp");
		t.setDaemon(true);
		t.start();
	}

	/** The loopback interface, given the MULTICAST flag if it lacks it (needs root). */
	static NetworkInterface loopback() throws IOException {
		NetworkInterface lo = NetworkInterface.getByName("lo");
		if (!lo.supportsMulticast()) {
			try {
				new ProcessBuilder("ip", "link", "set", "lo", "multicast", "on").inheritIO().start().waitFor();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			lo = NetworkInterface.getByName("lo");
		}
		return lo;
	}

	void respond() {
		byte[] buf = new byte[2048];
		while (!ssdp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				ssdp.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (!p.getAddress().isLoopbackAddress() || !msg.startsWith("M-SEARCH")) continue;
				String st = header(msg, "ST");
				for (Speaker sp : all()) {
					String fsapi = "urn:schemas-frontier-silicon-com:" + sp.get("sys.info.netRemoteVendorId") + ":fsapi:1";
					if (!sp.isOnline() || sp.setup) continue;
					if (st.equals("ssdp:all") || st.equals(fsapi)) send(sp, "HTTP/1.1 200 OK", "ST", fsapi, null, p.getSocketAddress());
					if (st.equals("ssdp:all") || st.equals("upnp:rootdevice")) send(sp, "HTTP/1.1 200 OK", "ST", "upnp:rootdevice", null, p.getSocketAddress());
				}
			} catch (IOException e) {
				if (!ssdp.isClosed()) e.printStackTrace();
			}
		}
	}

	/** NOTIFY ssdp:alive / ssdp:byebye for both of a speaker's types, to the group on loopback. */
	void announce(Speaker sp, String nts) throws IOException {
		if (ssdp.isClosed() || sp.setup) return;
		InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(GROUP), SSDP_PORT);
		send(sp, "NOTIFY * HTTP/1.1", "NT", "urn:schemas-frontier-silicon-com:" + sp.get("sys.info.netRemoteVendorId") + ":fsapi:1", nts, group);
		send(sp, "NOTIFY * HTTP/1.1", "NT", "upnp:rootdevice", nts, group);
	}

	void send(Speaker sp, String first, String typeHeader, String type, String nts, java.net.SocketAddress to) throws IOException {
		String host = sp.attr.get("address");
		String location = type.equals("upnp:rootdevice") ? "http://" + host + ":8080/dd.xml" : "http://" + host + ":" + sp.port() + "/device";
		String msg = first + "\r\n" + (nts != null ? "HOST: " + GROUP + ":" + SSDP_PORT + "\r\n" : "")
				+ "CACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\n" + typeHeader + ": " + type + "\r\n"
				+ (nts != null ? "NTS: " + nts + "\r\n" : "") + "USN: uuid:" + sp.udn() + "::" + type + "\r\n\r\n";
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		senders.get(sp).send(new DatagramPacket(b, b.length, to));
	}

	static String header(String msg, String name) {
		for (String line : msg.split("\r?\n")) {
			int i = line.indexOf(':');
			if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
		}
		return "";
	}

	public static void main(String[] args) throws Exception {
		Speakers s = start(args.length > 0 ? args[0] : "stubs/speakers.txt");
		for (Speaker sp : s.all())
			System.out.println("stand-in speaker " + sp.name + (sp.inSetup() ? " in setup mode (ews.device.ip) at http://" + sp.attr.get("setupAddress")
					: " at http://" + sp.attr.get("address")) + ":" + sp.port() + "/device");
		Thread.sleep(args.length > 1 ? Long.parseLong(args[1]) * 1000 : Long.MAX_VALUE);
		s.stop();
	}
}
