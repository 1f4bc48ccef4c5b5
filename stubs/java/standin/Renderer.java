/*
 * Stand-in for a speaker's music renderer, a device; not rebuilt, only enough for the project's code to run.
 * UPnP AVTransport:1 over SOAP at /AVTransport/control (dd.xml port): SetAVTransportURI, Play, Pause, Stop,
 * Seek (REL_TIME), GetTransportInfo, GetPositionInfo. Play fetches the URI over HTTP and reads it whole;
 * an unreadable URI gives STOPPED with status ERROR_OCCURRED. The position runs with the clock while
 * PLAYING, up to the duration given in the URI's DIDL-Lite metadata, where the track ends (STOPPED).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Renderer {
	static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

	String uri = "", state = "NO_MEDIA_PRESENT", status = "OK";
	long duration, position, since, bytesRead;	// ms; since = clock at the last start while PLAYING
	int fetches;	// counts Play fetches, so an old fetch cannot overwrite a newer one

	/** What a test sees: the transport state, its URI, the bytes its last fetch read, the position in ms. */
	public synchronized String state() { tick(); return state; }
	public synchronized String uri() { return uri; }
	public synchronized long bytesRead() { return bytesRead; }
	public synchronized long position() { tick(); return position; }

	/** Advances the position while playing; the end of the track stops it. */
	void tick() {
		if (!state.equals("PLAYING")) return;
		long now = System.currentTimeMillis();
		position += now - since;
		since = now;
		if (duration > 0 && position >= duration) {
			position = duration;
			state = "STOPPED";
		}
	}

	void control(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<(?:\\w+:)?(\\w+)[^>]*xmlns:\\w+=\"" + AVT + "\"").matcher(body);
		String action = m.find() ? m.group(1) : "", out = "";
		synchronized (this) {
			tick();
			if (action.equals("SetAVTransportURI")) {
				uri = arg(body, "CurrentURI");
				Matcher d = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)").matcher(arg(body, "CurrentURIMetaData"));
				duration = d.find() ? ((Long.parseLong(d.group(1)) * 60 + Long.parseLong(d.group(2))) * 60 + Long.parseLong(d.group(3))) * 1000 : 0;
				state = "STOPPED";
				status = "OK";
				position = 0;
				fetches++;
			} else if (action.equals("Play") && !uri.isEmpty()) {
				if (state.equals("PAUSED_PLAYBACK")) {
					state = "PLAYING";
					since = System.currentTimeMillis();
				} else if (!state.equals("PLAYING")) {
					state = "TRANSITIONING";
					position = 0;
					final int fetch = ++fetches;
					final String from = uri;
					Thread t = new Thread(() -> fetch(fetch, from), "standin-renderer");
					t.setDaemon(true);
					t.start();
				}
			} else if (action.equals("Pause") && state.equals("PLAYING")) {
				state = "PAUSED_PLAYBACK";
			} else if (action.equals("Stop")) {
				state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
				status = "OK";
				position = 0;
				fetches++;
			} else if (action.equals("Seek") && arg(body, "Unit").equals("REL_TIME")) {
				String[] t = arg(body, "Target").split(":");
				position = ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + (long) Double.parseDouble(t[2])) * 1000;
				since = System.currentTimeMillis();
			} else if (action.equals("GetTransportInfo")) {
				out = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>" + status
						+ "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
			} else if (action.equals("GetPositionInfo")) {
				out = "<Track>1</Track><TrackDuration>" + time(duration) + "</TrackDuration><TrackURI>" + Speaker.esc(uri)
						+ "</TrackURI><RelTime>" + time(position) + "</RelTime><AbsTime>" + time(position) + "</AbsTime>";
			} else {
				Speaker.reply(x, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
						+ "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
						+ "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
				return;
			}
		}
		Speaker.reply(x, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
				+ "Response xmlns:u=\"" + AVT + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
	}

	/** Reads the track over HTTP; PLAYING once it is read, an error state if it cannot be. */
	void fetch(int fetch, String from) {
		long n = -1;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() == 200) {
				n = 0;
				try (InputStream in = c.getInputStream()) {
					byte[] b = new byte[16384];
					for (int r; (r = in.read(b)) > 0; ) n += r;
				}
			}
			c.disconnect();
		} catch (IOException e) {
			n = -1;
		}
		synchronized (this) {
			if (fetch != fetches) return;
			bytesRead = Math.max(n, 0);
			status = n > 0 ? "OK" : "ERROR_OCCURRED";
			state = n > 0 ? "PLAYING" : "STOPPED";
			since = System.currentTimeMillis();
		}
	}

	static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : "";
	}

	static String time(long ms) {
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
