package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirDMS;
import com.philips.mrslib.AirDMSBrowseListener;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Renderer;

/**
 * Music from a media server on the home network: MiniDLNA from Debian on loopback over
 * a folder of generated WAV tracks, found, browsed and played through the app.
 */
public class MediaServerTest extends StandInTestBase {

	/**
	 * SERVER is written into the config as friendly_name, which is how server() and the browser
	 * rows find it.
	 */
	static final String SERVER = "Test Media Server", SPEAKER = "Kitchen";

	File dir;
	int port;
	Process minidlna;

	@Before
	public void startMediaServer() throws Exception {
		dir = Files.createTempDirectory("minidlna").toFile();
		File album = new File(dir, "music/Album");
		album.mkdirs();
		wav(new File(album, "one.wav"), "First Song");
		wav(new File(album, "two.wav"), "The Second Song");
		// Binding port 0 makes the operating system pick a free port; the socket is closed so
		// minidlnad can bind that port instead.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = new File(dir, "minidlna.conf");
		try (FileWriter w = new FileWriter(conf)) {
			// media_dir's "A," marks the folder as audio, and network_interface=lo keeps the
			// server on loopback, where the app and the renderer reach it.
			w.write("media_dir=A," + dir + "/music\ndb_dir=" + dir + "/db\nlog_dir=" + dir + "\nnetwork_interface=lo\nport=" + port
					+ "\nfriendly_name=" + SERVER + "\ninotify=no\n");
		}
		// -d keeps minidlnad in the foreground, so the Process is the server itself and destroy or
		// kill reaches it; its output goes to out.log.
		minidlna = new ProcessBuilder("minidlnad", "-f", conf.getPath(), "-P", dir + "/pid", "-d").redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}

	@After
	public void stopMediaServer() throws Exception {
		minidlna.destroyForcibly().waitFor();
		// Deletes the temporary folder with its database, log and pid file.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
	}

	/** A short silent mono WAV whose RIFF INFO chunk carries the title. */
	static void wav(File f, String title) throws Exception {
		// A NUL ends the title, and a second NUL is added when the title's length is even, so the
		// chunk length stays even: "First Song" (10 characters) gives 12 bytes, and "The Second
		// Song" (15) gives 16.
		byte[] name = (title + "\0" + (title.length() % 2 == 0 ? "\0" : "")).getBytes("US-ASCII");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("WAVEfmt ");
		// DataOutputStream writes big-endian, and RIFF fields are little-endian, hence
		// reverseBytes on each int.
		d.writeInt(Integer.reverseBytes(16));
		d.writeInt(Integer.reverseBytes(0x00010001));	// PCM, mono
		// 8000 samples a second at 2 bytes each gives the 16000 bytes per second on the next line.
		d.writeInt(Integer.reverseBytes(8000));
		d.writeInt(Integer.reverseBytes(16000));
		d.writeInt(Integer.reverseBytes(0x00100002));	// block align 2, 16 bits
		d.writeBytes("LIST");
		// The LIST size counts "INFO", "INAM", the 4-byte size field and the name: 12 +
		// name.length.
		d.writeInt(Integer.reverseBytes(12 + name.length));
		d.writeBytes("INFOINAM");
		d.writeInt(Integer.reverseBytes(name.length));
		d.write(name);
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(16000));
		// 16000 zero bytes at 16000 bytes per second make one second of silence, the 1000 ms
		// duration checked after queueing.
		d.write(new byte[16000]);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.writeBytes("RIFF");
			// The RIFF size covers everything after this field: "WAVE" and all the chunks in b.
			out.writeInt(Integer.reverseBytes(b.size()));
			b.writeTo(out);
		}
	}

	/**
	 * Returns the online DMS named SERVER, or null before it is discovered; callers use it after
	 * openNetworkBrowser has waited for the server.
	 */
	AirDMS server() {
		for (AirDMS dms : AirController.instance().getOnlineDMSs())
			if (dms.getName().equals(SERVER)) return dms;
		return null;
	}

	/** Opens the network browser from the Music tab's "Home network" row and waits for the server in it. */
	MainActivity openNetworkBrowser() throws Exception {
		final MainActivity main = startMain();
		openSource(main, SPEAKER, "Home network");
		assertTrue("server not in the network browser: " + visibleTexts(main), waitFor(() -> visibleTexts(main).contains(SERVER), 15000));
		return main;
	}

	/** Clicks the shown list row that holds this text and waits for the screen to show the expected text. */
	void open(final Activity a, String row, final String expected) throws Exception {
		clickRow(a, row);
		assertTrue(row + " did not open to " + expected + ": " + visibleTexts(a), waitFor(() -> visibleTexts(a).contains(expected), 10000));
	}

	@Test
	public void serverIsFoundBrowsedPlayedAndLeaves() throws Exception {
		final MainActivity main = openNetworkBrowser();
		// Each step waits for the next screen's text: from the server to its folder view, to the
		// Album folder, to the tracks.
		open(main, SERVER, "Browse Folders");
		open(main, "Browse Folders", "Album");
		open(main, "Album", "First Song");
		assertTrue(visibleTexts(main).contains("The Second Song"));

		// the folder queued whole on the speaker, each track by its URL on the server
		final AirDMR kitchen = main.getCurrentDMR();
		// Add queues the folder now shown, both tracks.
		shadowOf(main).clickMenuItem(R.id.action_add);
		assertTrue("folder queued", waitFor(() -> kitchen.getQueueSize() == 2 && !kitchen.isAddingToQueue(), 5000));
		for (AirMediaPlayableObject track : kitchen.getQueueAsList())
			assertTrue(track.getIdentifier() + " " + track.getDuration(), track.getIdentifier().startsWith("http://127.0.0.1:" + port + "/") && track.getDuration() == 1000);

		// a track played: the speaker fetches it from the server
		final Renderer renderer = speaker(SPEAKER).renderer;
		final long size = new File(dir, "music/Album/two.wav").length();	// one.wav is smaller
		clickRow(main, "The Second Song");
		// A bytesRead equal to two.wav's size shows the renderer fetched that file in full from
		// the server.
		assertTrue("Kitchen plays the server's track: " + renderer.state() + " " + renderer.uri(), waitFor(() -> renderer.state().equals("PLAYING")
				&& renderer.uri().startsWith("http://127.0.0.1:" + port + "/") && renderer.bytesRead() == size, 8000));

		final List<String> offline = new ArrayList<String>();
		final AirDMS dms = server();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				offline.add(intent.getAction());
			}
		}, dms.getActionsFilter(AirIntents.FILTER_DMS_OFFLINE));
		minidlna.destroy();	// SIGTERM: it says byebye
		assertTrue("no DMS_OFFLINE after byebye", waitFor(() -> offline.size() > 0, 5000));
		assertFalse(dms.isOnline());
	}

	@Test
	public void serverThatStopsAnsweringGoesOffline() throws Exception {
		openNetworkBrowser();
		AirDMS dms = server();
		new ProcessBuilder("kill", "-9", String.valueOf(minidlna.pid())).start().waitFor();	// no byebye
		// Without a byebye the app has to notice the silence on its own, so the wait here is 25
		// seconds instead of the 5 allowed after SIGTERM.
		assertTrue("still online", waitFor(() -> !dms.isOnline(), 25000));
	}

	/** Records the listener's calls in order. */
	static class Recorder implements AirDMSBrowseListener {
		final List<String> calls = new ArrayList<String>();
		public void onContainerSizeDetected(int n) { calls.add("size " + n); }
		public void onBrowseFinished() { calls.add("finished"); }
		public void onPlayableMediaObjectDetected() { calls.add("playable"); }
		public void onBrowseStarted() { calls.add("started"); }
		public void onBrowseFailed(String message, int errorCode) { calls.add("failed " + errorCode + " " + message); }
		public void onBrowseCancelled() { calls.add("cancelled"); }
		public void onBrowseUpdated() { calls.add("updated"); }
		/**
		 * Index, kind and title go into one string, so the order and the type of every object are
		 * checked at once.
		 */
		public void addMediaObject(AirMediaObject o, int index) { calls.add(index + (o instanceof AirMediaPlayableObject ? " track " : " folder ") + o.getTitle()); }
	}

	@Test
	public void browseReportsPagesInOrderAndTheServersRefusal() throws Exception {
		openNetworkBrowser();
		AirDMS dms = server();
		Recorder r = new Recorder();
		assertTrue(dms.browseSynchronous("64", r, 0, 12, 5000));
		// By the assertion, browsing "64" lists a single child, the folder Album.
		assertEquals("[started, size 1, 0 folder Album, finished]", r.calls.toString());
		// the second track alone: a page from index 1 of one object
		r = new Recorder();
		assertTrue(dms.browseSynchronous("64$0", r, 1, 2, 5000));
		// The expected calls are in order: started, the size, playable, the one object at index 1,
		// then finished.
		assertEquals("[started, size 2, playable, 1 track The Second Song, finished]", r.calls.toString());

		r = new Recorder();
		assertFalse(dms.browseSynchronous("no such folder", r, 0, 12, 5000));
		// A failed browse reports started and failed, with ERROR_DMSERROR and the server's
		// message, and never reports finished.
		assertEquals("[started, failed " + AirDMSBrowseListener.ERROR_DMSERROR + " No such object error]", r.calls.toString());
	}
}
