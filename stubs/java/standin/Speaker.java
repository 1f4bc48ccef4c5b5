/*
 * Stand-in for one networked speaker, a device; not rebuilt, only enough for the project's code to run.
 * Its node table comes from the data file (stubs/speakers.txt); it serves the node API under /fsapi,
 * the /device document (port 80) and dd.xml (port 8080) on its own loopback address: the PIN (403 without it),
 * sessions (a new one ends the one before, whose sid then gets 404; sys.info.activeSession tells whether one is
 * open, sys.info.controllerName is what a controller last named itself), GET_NOTIFIES, list pages, GET_MULTIPLE,
 * multiroom groups, firmware update, factory reset (the speaker then leaves the network, as in setup mode), the
 * internet radio directory (nav.*), Wi-Fi setup mode, play controls, modes and languages checked against their
 * lists (an input, AUX in or Bluetooth, shows as the play info), Bluetooth pairing, a placeholder artwork at
 * /art.png; its renderer (Renderer) answers on the dd.xml port. Every reply is read from the table. Started and
 * owned by Speakers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class Speaker {
	static final String P = "netremote.";
	static final long NO_GROUP = 0, CLIENT = 1, SERVER = 2;	// multiroom.group.becomeServer
	static final Random RND = new Random();

	/** One node: a value (Long for numbers and e8, String for c8_array) or, for a list, its items. */
	static class Node {
		final String path, type;
		Object value;
		List<Item> items;
		Node(String path, String type) { this.path = path; this.type = type; }
	}

	static class Item {
		final long key;
		final List<String[]> fields = new ArrayList<String[]>();	// {name, type, value}
		Item(long key) { this.key = key; }
	}

	final Speakers owner;	// its monitor guards every speaker's state
	/** The speaker's name in the data file (fixed; the friendly name is a node). */
	public final String name;
	final List<String> lines;
	final Map<String, String> attr = new HashMap<String, String>();
	final Map<String, Node> table = new LinkedHashMap<String, Node>();
	final Map<String, Node> notifies = new LinkedHashMap<String, Node>();
	long sid;	// newest session, 0 = none
	boolean online;
	Speaker master;	// when a client of a group
	Speaker[] clients = new Speaker[0];	// when the server of a group, by client index
	HttpServer api, dd;
	long level;	// the radio directory folder nav.* is in, 0 = top level
	/** Its music renderer (UPnP AVTransport, on the dd.xml port). */
	public final Renderer renderer = new Renderer();
	boolean setup;	// in setup mode: only on its own access point (setupAddress), unseen by SSDP, until a commit
	KeyPair rsa;

	Speaker(Speakers owner, String name, List<String> lines) {
		this.owner = owner;
		this.name = name;
		this.lines = lines;
		load();
		if (attr.containsKey("setupAddress")) enterSetup();
	}

	/** (Re)builds the table from the data-file lines. */
	void load() {
		table.clear();
		for (String line : lines) {
			String[] w = line.split("\\s+", 4);
			if (w[0].equals("node")) {
				Node n = new Node("netRemote." + w[1], w[2]);
				if (w[2].equals("list")) n.items = new ArrayList<Item>();
				else n.value = parse(w[2], w.length > 3 ? w[3] : "");
				table.put(n.path.toLowerCase(), n);
			} else if (w[0].equals("item")) {
				String[] f = line.split("\\s*\\|\\s*");
				Item it = new Item(Long.parseLong(w[2].replace("|", "")));
				for (int i = 1; i < f.length; i++) it.fields.add(f[i].split("\\s+", 3));
				table.get(("netRemote." + w[1]).toLowerCase()).items.add(it);
			} else if (w.length > 1) {
				attr.put(w[0], line.substring(w[0].length()).trim());
			}
		}
		clients = new Speaker[(int) num("multiroom.caps.maxClients")];
	}

	static Object parse(String type, String raw) {
		if (type.equals("c8_array")) return raw;
		if (raw.contains(".")) {	// a dotted IPv4 address as unsigned 32-bit, first byte highest
			long v = 0;
			for (String b : raw.split("\\.")) v = (v << 8) | Integer.parseInt(b);
			return v;
		}
		return Long.valueOf(raw.trim());
	}

	public String attr(String key, String dflt) { return attr.containsKey(key) ? attr.get(key) : dflt; }
	public InetAddress address() throws IOException { return InetAddress.getByName(attr.get("address")); }
	public int port() { return Integer.parseInt(attr("port", "80")); }
	public String udn() { return attr.get("udn"); }
	public boolean isOnline() { synchronized (owner) { return online; } }
	public boolean inSetup() { synchronized (owner) { return setup; } }

	Node node(String path) {
		String k = path.toLowerCase();
		return table.get(k.startsWith(P) ? k : P + k);
	}

	long num(String path) { Node n = node(path); return n == null || !(n.value instanceof Long) ? 0 : (Long) n.value; }

	String str(String path) { Node n = node(path); return n == null ? "" : String.valueOf(n.value); }

	/** Reads a node's value as text ("" if it has none), as a test sees it. */
	public String get(String path) { synchronized (owner) { return str(path); } }

	/** Sets a node as a SET from the network does, with its effects; returns the FS status. */
	public String set(String path, String value) { synchronized (owner) { return setNode(path, value); } }

	/** Stores a value and queues its notification for the session. */
	void put(String path, Object v) {
		Node n = node(path);
		if (n == null) return;
		n.value = v;
		if (sid != 0) notifies.put(n.path.toLowerCase(), n);
		owner.notifyAll();
	}

	String setNode(String path, String raw) {
		Node n = node(path);
		if (n == null) return "FS_NODE_DOES_NOT_EXIST";
		if (n.items != null || raw == null) return "FS_FAIL";
		Object v;
		try {
			v = parse(n.type, raw);
		} catch (NumberFormatException e) {
			return "FS_FAIL";
		}
		String leaf = n.path.substring(P.length()).toLowerCase(), status = "FS_OK";
		long l = v instanceof Long ? (Long) v : 0;
		if (leaf.equals("multiroom.group.create")) createGroup((String) v);
		else if (leaf.equals("multiroom.group.addclient")) status = addClient(owner.byUdn((String) v));
		else if (leaf.equals("multiroom.group.removeclient")) status = removeClient(owner.byUdn((String) v));
		else if (leaf.equals("multiroom.group.destroy") && l == 1) leave();
		else if (leaf.equals("multiroom.group.mastervolume")) {
			Speaker s = master == null ? this : master;
			for (Speaker c : s.clients) if (c != null) c.put(leaf, v);
			s.put(leaf, v);
		} else if ((leaf.equals("sys.audio.volume") || leaf.equals("sys.audio.mute")) && master != null) {
			master.put(leaf.replace("sys.audio.", "multiroom.client.") + num("multiroom.device.clientIndex"), v);
		} else if (leaf.matches("multiroom\\.client\\.(volume|mute)\\d+")) {
			int i = Integer.parseInt(leaf.replaceAll("\\D", ""));
			if (i >= clients.length || clients[i] == null) status = "FS_FAIL";
			else clients[i].put(leaf.replaceAll("multiroom\\.client\\.(\\w+?)\\d+", "sys.audio.$1"), v);
		} else if (leaf.equals("sys.isu.control") && l == 2) checkFirmware();
		else if (leaf.startsWith("nav.") && !leaf.equals("nav.state") && num("nav.state") != 1) status = "FS_NODE_BLOCKED";
		else if (leaf.equals("nav.state")) level = 0;
		else if (leaf.equals("nav.action.navigate")) status = navigate(l);
		else if (leaf.equals("nav.action.selectitem")) status = selectItem(l);
		else if (leaf.equals("sys.isu.control") && l == 1) status = num("sys.isu.state") == 2 ? updateFirmware() : "FS_FAIL";
		else if (leaf.equals("sys.mode") || leaf.equals("sys.lang")) status = isKey(leaf.equals("sys.mode") ? "sys.caps.validModes" : "sys.caps.languages", l) ? status : "FS_FAIL";
		else if (leaf.equals("play.control")) playControl(l);
		else if (leaf.equals("bluetooth.pairing")) put("bluetooth.status", l == 1 ? 2L : 1L);	// PAIRING, IDLE
		else if (leaf.equals("sys.net.commitchanges") && l == 1 && setup) commit();
		else if (leaf.equals("sys.factoryreset") && l == 1) {
			String version = str("sys.info.version");
			leave();
			load();
			put("sys.info.version", version);	// the installed firmware stays
			Thread t = new Thread(() -> {	// restarts into setup mode: off the home network
				try {
					Thread.sleep(200);
					setOnline(false);
				} catch (InterruptedException e) {
					// the stand-in was stopped
				}
			}, "standin-reset-" + name);
			t.setDaemon(true);
			t.start();
			return status;
		}
		boolean newMode = leaf.equals("sys.mode") && l != num(leaf);
		if (status.equals("FS_OK")) put(leaf, v);
		if (newMode && status.equals("FS_OK")) showInput(l);
		if (leaf.equals("sys.info.friendlyname") && online) {
			try {
				owner.announce(this, "ssdp:alive");	// its description changed: controllers read it again
			} catch (IOException e) {
				return "FS_FAIL";
			}
		}
		return status;
	}

	boolean isKey(String list, long key) {
		Node n = node(list);
		if (n != null) for (Item it : n.items) if (it.key == key) return true;
		return false;
	}

	/** An input (AUX in, Bluetooth) plays no items: switched to one, the play info shows its label and nothing else. */
	void showInput(long mode) {
		for (Item it : node("sys.caps.validModes").items) {
			if (it.key != mode || !field(it, "id").matches("AuxIn|Bluetooth")) continue;
			put("play.info.name", field(it, "label"));
			for (String p : new String[] {"play.info.text", "play.info.artist", "play.info.graphicUri"}) put(p, "");
			put("play.info.duration", 0L);
			put("play.position", 0L);
		}
	}

	// Playback: play.control STOP=0 PLAY=1 PAUSE=2 NEXT=3 PREVIOUS=4; play.status PLAYING=2 PAUSED=3 STOPPED=6.
	// Next and previous step through the "tracks" attribute (names split by |), starting again at the position 0.

	void playControl(long control) {
		if (control < 3) {
			put("play.status", control == 0 ? 6L : control == 1 ? 2L : 3L);
			return;
		}
		String[] tracks = attr("tracks", "").split("\\s*\\|\\s*");
		int i = Arrays.asList(tracks).indexOf(str("play.info.name"));
		put("play.info.name", tracks[Math.floorMod(control == 3 ? i + 1 : Math.max(i, 0) - 1, tracks.length)]);
		put("play.position", 0L);
	}

	/** The artwork every speaker serves at /art.png: a small solid blue placeholder. */
	static byte[] art() throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x2060a0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	// Multiroom

	void createGroup(String groupName) {
		leave();
		groupNodes(Long.toHexString(RND.nextLong() & 0xffffffffffffL), groupName, SERVER, 0);
		put("multiroom.group.masterVolume", num("sys.audio.volume"));
		put("multiroom.group.attachedClients", 0L);
		owner.groupsChanged();
	}

	void groupNodes(String id, String groupName, long role, long index) {
		put("multiroom.group.id", id);
		put("multiroom.group.name", groupName);
		put("multiroom.group.becomeServer", role);
		put("multiroom.device.clientIndex", index);
	}

	String addClient(Speaker c) {
		if (c == null || c == this || num("multiroom.group.becomeServer") != SERVER) return "FS_FAIL";
		int slot = 0;
		while (slot < clients.length && clients[slot] != null && clients[slot] != c) slot++;
		if (slot == clients.length) return "FS_FAIL";
		c.leave();
		clients[slot] = c;
		c.master = this;
		c.groupNodes(str("multiroom.group.id"), str("multiroom.group.name"), CLIENT, slot);
		c.put("multiroom.group.masterVolume", num("multiroom.group.masterVolume"));
		put("multiroom.client.volume" + slot, c.num("sys.audio.volume"));
		put("multiroom.client.mute" + slot, c.num("sys.audio.mute"));
		attachedClients();
		return "FS_OK";
	}

	String removeClient(Speaker c) {
		if (c == null || c.master != this) return "FS_FAIL";
		clients[(int) c.num("multiroom.device.clientIndex")] = null;
		c.master = null;
		c.groupNodes("", "", NO_GROUP, 0);
		attachedClients();
		return "FS_OK";
	}

	void attachedClients() {
		long n = 0;
		for (Speaker c : clients) if (c != null) n++;
		put("multiroom.group.attachedClients", n);
		owner.groupsChanged();
	}

	/** Leaves the group: a client is removed from it, a server dissolves it. */
	void leave() {
		if (master != null) master.removeClient(this);
		if (num("multiroom.group.becomeServer") != SERVER) return;
		for (Speaker c : clients) if (c != null) removeClient(c);
		groupNodes("", "", NO_GROUP, 0);
		put("multiroom.group.attachedClients", 0L);
		owner.groupsChanged();
	}

	// Internet radio: the directory is the list radio.directory of the data file

	/** nav.list: the current folder's entries, in a search folder the stations whose name holds nav.searchTerm. */
	Node navList() {
		Node n = new Node(P + "nav.list", "list");
		if (num("nav.state") != 1) return n;	// no items: FS_FAIL
		n.items = new ArrayList<Item>();
		String term = str("nav.searchTerm").toLowerCase();
		boolean search = field(entry(level), "type").equals("2");
		for (Item it : node("radio.directory").items) {
			if (search ? term.isEmpty() || !field(it, "type").equals("1") || !field(it, "name").toLowerCase().contains(term)
					: !field(it, "parent").equals(String.valueOf(level))) continue;
			Item e = new Item(it.key);
			for (String[] f : it.fields) if (f[0].equals("name") || f[0].equals("type")) e.fields.add(f);
			n.items.add(e);
		}
		return n;
	}

	/** Opens a folder of the current list, or goes up for 0xffffffff; a new level starts with no search term. */
	String navigate(long key) {
		if (key == 0xffffffffL) level = level == 0 ? 0 : Long.parseLong(field(entry(level), "parent"));
		else if (listed(key) && !field(entry(key), "type").equals("1")) level = key;
		else return "FS_FAIL";
		put("nav.searchTerm", "");
		return "FS_OK";
	}

	/** Plays a station of the current list: its name and text become the play info, the status PLAYING. */
	String selectItem(long key) {
		Item it = entry(key);
		if (!listed(key) || !field(it, "type").equals("1")) return "FS_FAIL";
		put("play.info.name", field(it, "name"));
		put("play.info.text", field(it, "text"));
		put("play.status", 2L);
		return "FS_OK";
	}

	boolean listed(long key) {
		for (Item it : navList().items) if (it.key == key) return true;
		return false;
	}

	Item entry(long key) {
		for (Item it : node("radio.directory").items) if (it.key == key) return it;
		return null;
	}

	static String field(Item it, String name) {
		if (it != null) for (String[] f : it.fields) if (f[0].equals(name)) return f.length > 2 ? f[2] : "";
		return "";
	}

	// Firmware (sys.isu.*): state IDLE=0, UPDATE_AVAILABLE=2, UPDATE_NOT_AVAILABLE=3

	void checkFirmware() {
		String next = attr("newVersion", "");
		boolean newer = next.length() > 0 && !next.equals(str("sys.info.version"));
		put("sys.isu.version", newer ? next : "");
		put("sys.isu.summary", newer ? attr("releaseNotes", "") : "");
		put("sys.isu.state", newer ? 2L : 3L);
	}

	/** Runs the progress, goes away (byebye), and comes back after rebootSeconds with the new version. */
	String updateFirmware() {
		final String next = attr("newVersion", "");
		final long step = Long.parseLong(attr("updateSeconds", "2")) * 100, reboot = Long.parseLong(attr("rebootSeconds", "3")) * 1000;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					for (long p = 10; p <= 100; p += 10) {
						Thread.sleep(step);
						synchronized (owner) { put("sys.isu.softwareUpdateProgress", p); }
					}
					setOnline(false);
					Thread.sleep(reboot);
					synchronized (owner) {
						for (String[] kv : new String[][] {{"sys.info.version", next}, {"sys.isu.state", "0"}, {"sys.isu.control", "0"},
								{"sys.isu.version", ""}, {"sys.isu.summary", ""}, {"sys.isu.softwareUpdateProgress", "0"}})
							put(kv[0], parse(node(kv[0]).type, kv[1]));
					}
					setOnline(true);
				} catch (InterruptedException e) {
					// the stand-in was stopped
				}
			}
		}, "standin-isu-" + name);
		t.setDaemon(true);
		t.start();
		return "FS_OK";
	}

	// Wi-Fi setup mode (sys.rsa.*, sys.net.wlan.*): rsa.status GENERATING_KEY=0 KEY_AVAILABLE=1

	/** A new key pair; the public key as "<exponentHex>:<modulusHex>", as the app reads it. */
	void enterSetup() {
		setup = true;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			rsa = g.generateKeyPair();
		} catch (java.security.GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
		synchronized (owner) {
			put("sys.rsa.publicKey", pub.getPublicExponent().toString(16) + ":" + pub.getModulus().toString(16));
			put("sys.rsa.status", 1L);
		}
	}

	/** The passphrase the app sends, RSA/ECB/PKCS1 as hex, decrypted with the private key ("" if it does not decrypt). */
	String decrypt(String hex) {
		try {
			byte[] b = bytes(hex);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			return new String(c.doFinal(b), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Joins the selected network of the scan list if the passphrase fits (attribute passphrase.<hex SSID>,
	 * none for an open one): leaves its access point and after rebootSeconds is on the home network.
	 */
	void commit() {
		Item ap = null;
		for (Item it : node("sys.net.wlan.scanList").items) if (it.key == num("sys.net.wlan.selectAP")) ap = it;
		if (ap == null) return;
		String ssid = "", privacy = "0";
		for (String[] f : ap.fields) {
			if (f[0].equals("ssid")) ssid = f[2];
			if (f[0].equals("privacy")) privacy = f[2];
		}
		if (!privacy.equals("0") && !attr("passphrase." + ssid, "").equals(decrypt(str("sys.net.wlan.setPassphrase")))) return;
		join(ssid);
	}

	/** Its WPS button and the router's pushed: in setup mode it joins that network if its scan list has it WPS-capable. */
	public void pushWps(String ssid) {
		synchronized (owner) {
			for (Item it : node("sys.net.wlan.scanList").items) {
				String hex = "", wps = "0";
				for (String[] f : it.fields) {
					if (f[0].equals("ssid")) hex = f[2];
					if (f[0].equals("wpsCapability")) wps = f[2];
				}
				if (setup && !wps.equals("0") && new String(bytes(hex), StandardCharsets.UTF_8).equals(ssid)) join(hex);
			}
		}
	}

	/** Leaves its access point for the network (SSID as hex) and after rebootSeconds is on it. */
	void join(String ssid) {
		put("sys.net.wlan.connectedSSID", new String(bytes(ssid), StandardCharsets.UTF_8));	// the scan list's SSIDs are hex, this one is text
		final long reboot = Long.parseLong(attr("rebootSeconds", "3")) * 1000;
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(300);	// the commit is answered first
				setOnline(false);
				synchronized (owner) { setup = false; }
				Thread.sleep(reboot);
				setOnline(true);
			} catch (InterruptedException e) {
				// the stand-in was stopped
			}
		}, "standin-setup-" + name);
		t.setDaemon(true);
		t.start();
	}

	// Presence

	/** Takes the speaker off the network (stops answering HTTP, sends byebye) or brings it back (ssdp:alive). */
	public void setOnline(boolean on) {
		HttpServer a, d;
		synchronized (owner) {
			if (online == on || owner.pool.isShutdown()) return;
			online = on;
			sid = 0;
			put("sys.info.activeSession", 0L);
			notifies.clear();
			owner.notifyAll();
			a = api;
			d = dd;
		}
		try {
			if (on) {
				startHttp();
				owner.announce(this, "ssdp:alive");
			} else {
				a.stop(0);
				d.stop(0);
				owner.announce(this, "ssdp:byebye");
			}
		} catch (IOException e) {
			throw new RuntimeException("stand-in speaker " + name + ": " + e, e);
		}
	}

	void startHttp() throws IOException {
		InetAddress at = setup ? InetAddress.getByName(attr.get("setupAddress")) : address();
		api = HttpServer.create(new InetSocketAddress(at, port()), 16);
		dd = HttpServer.create(new InetSocketAddress(at, 8080), 16);
		for (HttpServer s : new HttpServer[] {api, dd}) {
			s.setExecutor(owner.pool);
			s.createContext("/", e -> {
				try {
					handle(e);
				} catch (RuntimeException x) {
					reply(e, 500, x.toString());
				} finally {
					e.close();
				}
			});
			s.start();
		}
	}

	// HTTP

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath();
		List<String[]> q = query(x.getRequestURI().getRawQuery());
		StringBuilder b = new StringBuilder();
		if (path.equals("/AVTransport/control")) {
			renderer.control(x);
			return;
		}
		synchronized (owner) {
			String fsapi = "http://" + attr.get("address") + ":" + port() + "/fsapi";
			if (path.equals("/device")) {
				b.append("<?xml version=\"1.0\"?><netRemote><friendlyName>").append(esc(str("sys.info.friendlyName")))
						.append("</friendlyName><version>").append(esc(str("sys.info.version"))).append("</version><webfsapi>")
						.append(fsapi).append("</webfsapi></netRemote>");
				reply(x, 200, b.toString());
				return;
			}
			if (path.equals("/dd.xml")) {
				b.append("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>")
						.append("<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>")
						.append(esc(str("sys.info.friendlyName"))).append("</friendlyName><manufacturer>").append(esc(attr("manufacturer", "")))
						.append("</manufacturer><modelName>").append(esc(str("platform.OEM.colorProduct"))).append("</modelName><modelNumber>")
						.append(esc(attr("modelNumber", ""))).append("</modelNumber><serialNumber>").append(esc(str("sys.net.wlan.macAddress")))
						.append("</serialNumber><UDN>uuid:").append(udn()).append("</UDN><presentationURL>/</presentationURL><iconList><icon><mimetype>image/png</mimetype>")
						.append("<width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList>")
						.append("<serviceList><service><serviceType>").append(Renderer.AVT).append("</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport")
						.append("</serviceId><controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>");
				reply(x, 200, b.toString());
				return;
			}
			if (path.equals("/art.png")) {
				byte[] png = art();
				x.getResponseHeaders().set("Content-Type", "image/png");
				x.sendResponseHeaders(200, png.length);
				x.getResponseBody().write(png);
				return;
			}
			if (path.equals("/icon.png") && attr.containsKey("icon")) {
				x.getResponseHeaders().set("Content-Type", "image/png");
				byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(attr.get("icon")));
				x.sendResponseHeaders(200, png.length);
				x.getResponseBody().write(png);
				return;
			}
			String[] p = path.split("/");
			if (p.length < 3 || !p[1].equals("fsapi")) {
				reply(x, 404, "");
				return;
			}
			String op = p[2], node = p.length > 3 ? dec(p[3]) : "", s = param(q, "sid");
			if (!attr("pin", "1234").equals(param(q, "pin"))) {
				reply(x, 403, "");
				return;
			}
			if (op.equals("CREATE_SESSION")) {
				sid = 1 + RND.nextInt(Integer.MAX_VALUE - 1);
				put("sys.info.activeSession", 1L);
				notifies.clear();
				owner.notifyAll();
				reply(x, 200, "<fsapiResponse><status>FS_OK</status><sessionId>" + sid + "</sessionId></fsapiResponse>");
				return;
			}
			if (s != null ? sid == 0 || !s.equals(String.valueOf(sid)) : op.equals("GET_NOTIFIES")) {
				reply(x, 404, "");
				return;
			}
			b.append("<fsapiResponse>");
			if (op.equals("GET")) {
				value(b, node(node));
			} else if (op.equals("SET")) {
				status(b, setNode(node, param(q, "value")));
			} else if (op.equals("DELETE_SESSION")) {
				sid = 0;
				put("sys.info.activeSession", 0L);
				notifies.clear();
				owner.notifyAll();
				status(b, "FS_OK");
			} else if (op.equals("LIST_GET_NEXT")) {
				list(b, node(node) != null && node(node).path.equalsIgnoreCase(P + "nav.list") ? navList() : node(node), p.length > 4 ? Long.parseLong(p[4]) : -1, Integer.parseInt(param(q, "maxItems") == null ? "20" : param(q, "maxItems")));
			} else if (op.equals("GET_MULTIPLE")) {
				b.setLength(0);
				b.append("<fsapiGetMultipleResponse>");
				for (String[] kv : q) {
					if (!kv[0].equals("node")) continue;
					b.append("<fsapiResponse><node>").append(esc(kv[1])).append("</node>");
					value(b, node(kv[1]));
					b.append("</fsapiResponse>");
				}
				reply(x, 200, b.append("</fsapiGetMultipleResponse>").toString());
				return;
			} else if (op.equals("GET_NOTIFIES")) {
				long end = System.currentTimeMillis() + 5000, mine = sid;
				try {
					while (notifies.isEmpty() && sid == mine && online && System.currentTimeMillis() < end)
						owner.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					// answer with what there is
				}
				if (sid != mine) {
					reply(x, 404, "");
					return;
				}
				status(b, notifies.isEmpty() ? "FS_TIMEOUT" : "FS_OK");
				for (Node n : notifies.values()) {
					b.append("<notify node=\"").append(n.path.toLowerCase()).append("\">");
					typed(b.append("<value>"), n.type, n.value).append("</value></notify>");
				}
				notifies.clear();
			} else {
				status(b, "FS_PACKET_BAD");
			}
			reply(x, 200, b.append("</fsapiResponse>").toString());
		}
	}

	static void status(StringBuilder b, String s) { b.append("<status>").append(s).append("</status>"); }

	static void value(StringBuilder b, Node n) {
		if (n == null) status(b, "FS_NODE_DOES_NOT_EXIST");
		else if (n.items != null) status(b, "FS_FAIL");
		else typed(b.append("<status>FS_OK</status><value>"), n.type, n.value).append("</value>");
	}

	static StringBuilder typed(StringBuilder b, String type, Object v) {
		return b.append('<').append(type).append('>').append(esc(String.valueOf(v))).append("</").append(type).append('>');
	}

	static void list(StringBuilder b, Node n, long start, int max) {
		if (n == null || n.items == null) {
			status(b, n == null ? "FS_NODE_DOES_NOT_EXIST" : "FS_FAIL");
			return;
		}
		StringBuilder items = new StringBuilder();
		int count = 0;
		Item last = null;
		for (Item it : n.items) {
			if (it.key <= start || count == max) continue;
			count++;
			last = it;
			items.append("<item key=\"").append(it.key).append("\">");
			for (String[] f : it.fields) typed(items.append("<field name=\"").append(f[0]).append("\">"), f[1], f.length > 2 ? f[2] : "").append("</field>");
			items.append("</item>");
		}
		status(b, count == 0 ? "FS_LIST_END" : "FS_OK");
		b.append(items);
		if (last != null && last == n.items.get(n.items.size() - 1)) b.append("<listend/>");
	}

	static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream o = x.getResponseBody();
			o.write(bytes);
			o.close();
		}
	}

	static List<String[]> query(String raw) throws UnsupportedEncodingException {
		List<String[]> q = new ArrayList<String[]>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			q.add(i < 0 ? new String[] {dec(kv), ""} : new String[] {dec(kv.substring(0, i)), dec(kv.substring(i + 1))});
		}
		return q;
	}

	static String param(List<String[]> q, String k) {
		for (String[] kv : q) if (kv[0].equals(k)) return kv[1];
		return null;
	}

	static String dec(String s) throws UnsupportedEncodingException { return URLDecoder.decode(s, "UTF-8"); }

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
