/*
 * Stand-in for one networked speaker, a device; not rebuilt, only enough for the project's code to run.
 * Its node table comes from the data file (stubs/speakers.txt); it serves the node API under /fsapi,
 * the /device document (port 80) and dd.xml (port 8080) on its own loopback address, as ../notes/wire.md
 * describes: PIN, sessions, GET_NOTIFIES, list pages, GET_MULTIPLE, multiroom groups, firmware update,
 * factory reset. Every reply is read from the table. Started and owned by Speakers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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

	Speaker(Speakers owner, String name, List<String> lines) {
		this.owner = owner;
		this.name = name;
		this.lines = lines;
		load();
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
		else if (leaf.equals("sys.isu.control") && l == 1) status = num("sys.isu.state") == 2 ? updateFirmware() : "FS_FAIL";
		else if (leaf.equals("sys.factoryreset") && l == 1) {
			String version = str("sys.info.version");
			leave();
			load();
			put("sys.info.version", version);	// the installed firmware stays
			return status;
		}
		if (status.equals("FS_OK")) put(leaf, v);
		if (leaf.equals("sys.info.friendlyname") && online) {
			try {
				owner.announce(this, "ssdp:alive");	// its description changed: controllers read it again
			} catch (IOException e) {
				return "FS_FAIL";
			}
		}
		return status;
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

	// Presence

	/** Takes the speaker off the network (stops answering HTTP, sends byebye) or brings it back (ssdp:alive). */
	public void setOnline(boolean on) {
		HttpServer a, d;
		synchronized (owner) {
			if (online == on || owner.pool.isShutdown()) return;
			online = on;
			sid = 0;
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
		api = HttpServer.create(new InetSocketAddress(address(), port()), 16);
		dd = HttpServer.create(new InetSocketAddress(address(), 8080), 16);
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
						.append("</serialNumber><UDN>uuid:").append(udn()).append("</UDN><iconList><icon><mimetype>image/png</mimetype>")
						.append("<width>48</width><height>48</height><depth>24</depth><url>/icon.png</url></icon></iconList></device></root>");
				reply(x, 200, b.toString());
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
				notifies.clear();
				owner.notifyAll();
				status(b, "FS_OK");
			} else if (op.equals("LIST_GET_NEXT")) {
				list(b, node(node), p.length > 4 ? Long.parseLong(p[4]) : -1, Integer.parseInt(param(q, "maxItems") == null ? "20" : param(q, "maxItems")));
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
