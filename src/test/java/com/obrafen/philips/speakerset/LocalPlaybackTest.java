package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Renderer;

/**
 * The phone's music, listed from Robolectric's media store (a provider on SQLite
 * standing in for MediaStore) with the files on its storage, played on the Kitchen stand-in,
 * whose renderer fetches each track from the phone over HTTP.
 */
public class LocalPlaybackTest extends StandInTestBase {

	/** MediaStore's audio media and albums tables, as far as the local browser reads them. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Kept as a field so a test can change rows directly; update() here changes nothing.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Passing null to create gives an in-memory database, so each provider starts empty.
			db = SQLiteDatabase.create(null);
			// The table names match the last path segment of the URIs the app and this test use,
			// "media" and "albums".
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT, album TEXT, album_key TEXT,"
					+ " _data TEXT, duration INTEGER, track INTEGER, is_music INTEGER, is_podcast INTEGER)");
			db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, album_key TEXT, artist_key TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (Arrays.asList(projection).contains("_ID")) {	// the albums list asks for "_ID" and its adapter for "_id"
				projection = Arrays.copyOf(projection, projection.length + 1);
				projection[projection.length - 1] = "_id AS _ID";
			}
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Answers with the inserted row's id appended to the URI it was given, as a content
			// provider's insert does.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getLastPathSegment(), null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Their order is the track numbers 1 to 3 and the order of files.
	 */
	static final String[] TITLES = {"Morning", "Noon", "Evening"};
	/**
	 * Parallel to TITLES: files.get(i) is TITLES[i]'s file.
	 */
	final List<File> files = new ArrayList<File>();
	MainActivity main;
	AirDMR kitchen;
	Renderer renderer;

	@Before
	public void mediaStore() throws Exception {
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		album(1, "Day", "key-day");
		album(2, "Night", "key-night");
		for (int i = 0; i < TITLES.length; i++) {
			File f = new File(dir, TITLES[i] + ".mp3");
			// The files are 20000, 21000 and 22000 bytes long, so a renderer's bytesRead equal to
			// one file's length shows which track it fetched, and that it fetched all of it.
			byte[] data = new byte[20000 + 1000 * i];
			for (int b = 0; b < data.length; b++) data[b] = (byte) (b * (i + 3));
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(data);
			}
			files.add(f);
			track(TITLES[i], "Day", "key-day", f.getPath(), i + 1);
		}
		// The Night album's only track; the playback-error test taps it.
		track("Lost", "Night", "key-night", new File(dir, "lost.mp3").getPath(), 1);	// listed, no file
	}

	/**
	 * album_art and artist_key are left null here; one test sets album_art afterwards through db.
	 */
	void album(long id, String name, String key) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("album", name);
		v.put("artist", "The Stand-ins");
		v.put("album_key", key);
		app.getContentResolver().insert(Uri.parse("content://media/external/audio/albums"), v);
	}

	void track(String title, String album, String albumKey, String path, int number) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("title_key", title.toLowerCase());
		v.put("artist", "The Stand-ins");
		v.put("album", album);
		v.put("album_key", albumKey);
		v.put("_data", path);
		// 200000 ms is 3:20 per track, so half the track is 100000 ms, the 1:40 the seek test
		// expects.
		v.put("duration", 200000);
		v.put("track", number);
		v.put("is_music", 1);
		v.put("is_podcast", 0);
		app.getContentResolver().insert(Uri.parse("content://media/external/audio/media"), v);
	}

	/** MainActivity with the local browser, opened from Kitchen's music screen, on an album's tracks. */
	void openAlbum(String album) throws Exception {
		// Fills the main, renderer and kitchen fields that the tests and helpers below read, so it
		// must run before them.
		main = startMain();
		renderer = speaker("Kitchen").renderer;
		kitchen = dmr("Kitchen");
		openSource(main, "Kitchen", "This device");
		// Taps the albums row first, then the album's name.
		showsRow(main.getString(R.string.listitem_browse_album));
		showsRow(album);
	}

	/** Waits for a list row with the text and taps it. */
	void showsRow(String text) throws Exception {
		assertTrue(text + " in " + visibleTexts(main), waitFor(() -> visibleTexts(main).contains(text), 5000));
		clickRow(main, text);
	}

	/** The resumed fragment of that type, nested ones included. */
	@SuppressWarnings("unchecked")
	<F extends Fragment> F shown(Class<F> type) {
		// A breadth-first walk over a copy of the top-level list: each visited fragment's children
		// are appended to the same list, so nested fragments get visited too. Null entries are
		// skipped. The first resumed match is returned, or null if there is none.
		List<Fragment> all = new ArrayList<Fragment>(main.getSupportFragmentManager().getFragments());
		for (int i = 0; i < all.size(); i++) {
			Fragment f = all.get(i);
			if (f == null) continue;
			if (f.isResumed() && type.isInstance(f)) return (F) f;
			if (f.getChildFragmentManager().getFragments() != null) all.addAll(f.getChildFragmentManager().getFragments());
		}
		return null;
	}

	void addAll() throws Exception {
		// The album's tracks must be listed before Add is tapped; the wait then lasts until all
		// three are queued and the DMR has stopped adding.
		assertTrue(waitFor(() -> visibleTexts(main).containsAll(Arrays.asList(TITLES)), 5000));
		shadowOf(main).clickMenuItem(R.id.action_add);
		assertTrue("album queued", waitFor(() -> kitchen.getQueueSize() == TITLES.length && !kitchen.isAddingToQueue(), 5000));
	}

	/** A view of the player screen (the mini player has views with the same ids). */
	android.view.View player(int id) {
		return shown(DMRPlayerFragment.class).getView().findViewById(id);
	}

	String playerTitle() {
		return ((TextView) player(R.id.track_title_tv)).getText().toString();
	}

	@Test
	public void playingATrackStreamsItToTheSpeakerAndThePlayerControlsIt() throws Exception {
		openAlbum("Day");
		addAll();
		showsRow(TITLES[0]);

		// Morning's file is 20000 bytes, so the renderer must have read it all over HTTP and be
		// playing, with the DMR reporting PLAYING too.
		assertTrue("Kitchen fetched the track and plays it: " + renderer.state(),
				waitFor(() -> renderer.state().equals("PLAYING") && renderer.bytesRead() == files.get(0).length()
						&& kitchen.getState() == AirDMR.MediaStatus.PLAYING, 8000));
		assertTrue("player shows " + playerTitle(), waitFor(() -> TITLES[0].equals(playerTitle()), 5000));

		SeekBar progress = (SeekBar) player(R.id.track_progress_pb);
		// The assertion treats 50 as half the track, which is 100000 ms of 200000; the wait allows
		// up to 10 seconds of further play past that.
		progress.setProgress(50);
		// setProgress from code does not call onStopTrackingTouch, so the listener is called
		// directly, as when a finger lifts off the bar.
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		assertTrue("seek to 1:40 reached Kitchen: " + renderer.position(),
				waitFor(() -> renderer.position() >= 100000 && renderer.position() < 110000, 5000));

		player(R.id.play_ib).performClick();
		assertTrue("pause reached Kitchen: " + renderer.state() + " " + kitchen.getState(), waitFor(() -> renderer.state().equals("PAUSED_PLAYBACK")
				&& kitchen.getState() == AirDMR.MediaStatus.PAUSED, 5000));

		assertTrue("next shown", waitFor(() -> player(R.id.next_ib).isShown(), 3000));
		player(R.id.next_ib).performClick();
		// The 21000 bytes of Noon's file, read in full.
		assertTrue("Kitchen plays the next track", waitFor(() -> renderer.state().equals("PLAYING")
				&& renderer.bytesRead() == files.get(1).length(), 8000));
		assertTrue("player shows " + playerTitle(), waitFor(() -> TITLES[1].equals(playerTitle()), 5000));
	}

	/** Once the app goes to the background, the service's notification shows the track. */
	@Test
	public void theServiceNotificationShowsThePlayingTrack() throws Exception {
		openAlbum("Day");
		showsRow(TITLES[2]);
		assertTrue("Kitchen plays", waitFor(() -> kitchen.getState() == AirDMR.MediaStatus.PLAYING, 8000));
		AirController.instance().goForegroundService();
		assertTrue("foreground notification", waitFor(() -> shadowOf(AirService.instance()).getLastForegroundNotification() != null, 5000));
		Notification note = shadowOf(AirService.instance()).getLastForegroundNotification();
		// bigContentView is a RemoteViews; apply inflates it in the app's context, so its texts
		// can be read like any view.
		android.view.View shown = note.bigContentView.apply(app, new android.widget.FrameLayout(app));
		assertEquals(TITLES[2], ((TextView) shown.findViewById(R.id.notification_track_title)).getText().toString());
		assertEquals(kitchen.getName(), ((TextView) shown.findViewById(R.id.notification_speaker)).getText().toString());
	}

	@Test
	public void thePlayersMuteAndVolumeReachTheSpeaker() throws Exception {
		openAlbum("Day");
		showsRow(TITLES[0]);
		assertTrue("player", waitFor(() -> TITLES[0].equals(playerTitle()), 8000));
		SeekBar volume = (SeekBar) player(R.id.volume_bar);
		// 38 is 12/31 of 100, which is 38.7, with the fraction dropped.
		assertEquals("Kitchen's 12 of 31 steps", 38, volume.getProgress());

		player(R.id.mute_ib).performClick();
		assertTrue("muted", waitFor(() -> "1".equals(speaker("Kitchen").get("sys.audio.mute")) && kitchen.isMute(), 5000));

		tap(volume, 0.8f);
		// Maps the bar back to the speaker's 31 steps; for example, progress 80 gives 80 × 31 /
		// 100 = 24.8, rounded to 25. That step must be above the starting 12 and must reach
		// sys.audio.volume.
		int step = Math.round(volume.getProgress() * 31 / 100f);
		assertTrue("volume step " + step, step > 12 && waitFor(() -> String.valueOf(step).equals(speaker("Kitchen").get("sys.audio.volume")), 5000));
	}

	@Test
	public void addAllQueuesTheAlbumWithItsArtAndTheQueueScreenRemovesOrPlaysAnEntry() throws Exception {
		// An 8×8 PNG written next to the tracks serves as the Day album's art.
		File art = new File(files.get(0).getParentFile(), "day.png");
		try (FileOutputStream out = new FileOutputStream(art)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		((MediaStoreProvider) app.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider()).db
				.execSQL("UPDATE albums SET album_art = ? WHERE album_key = 'key-day'", new Object[] {art.getPath()});
		openAlbum("Day");
		addAll();
		showsRow(TITLES[0]);
		// Compared by identity: the player must show the very Bitmap the DMR holds, not just an
		// equal one.
		assertTrue("album art shown", waitFor(() -> kitchen.getAlbumArt() != null
				&& ((BitmapDrawable) ((ImageView) player(R.id.player_album_art_iv)).getDrawable()).getBitmap() == kitchen.getAlbumArt(), 8000));

		player(R.id.view_queue_ib).performClick();
		assertTrue("queue lists the album: " + visibleTexts(main), waitFor(() -> visibleTexts(main).containsAll(Arrays.asList(TITLES)), 5000));
		ListView queue = shown(DMRQueueFragment.class).getListView();
		// Long-clicks position 1, the second queued entry, which is Noon.
		queue.getOnItemLongClickListener().onItemLongClick(queue, null, 1, 1);
		assertTrue("Noon removed: " + visibleTexts(main), waitFor(() -> !visibleTexts(main).contains(TITLES[1])
				&& visibleTexts(main).contains(TITLES[0]) && visibleTexts(main).contains(TITLES[2]), 5000));
		assertEquals(2, kitchen.getQueueSize());
		showsRow(TITLES[2]);
		// Evening's file is 22000 bytes, read in full by the renderer.
		assertTrue("Kitchen plays Evening", waitFor(() -> renderer.state().equals("PLAYING") && renderer.bytesRead() == files.get(2).length(), 8000));
	}

	/** The local browser's search lists the tracks whose title, artist or album holds the typed text and plays the one tapped; no match says so. */
	@Test
	public void searchListsTheMatchingTracksAndPlaysOne() throws Exception {
		// Does not use openAlbum, so kitchen stays null here and only renderer is used.
		main = startMain();
		renderer = speaker("Kitchen").renderer;
		openSource(main, "Kitchen", "This device");
		assertTrue(waitFor(() -> view(main, R.id.action_search) != null, 5000));
		view(main, R.id.action_search).performClick();
		String none = main.getString(R.string.emptyview_browselocal_text);
		assertTrue("empty results pane", waitFor(() -> visibleTexts(main).contains(none), 5000));
		// The text field of the action bar's search view.
		TextView query = view(main, R.id.abs__search_src_text);
		// "oo" is in Noon only, among the titles, the album names and the artist.
		query.setText("oo");
		assertTrue(waitFor(() -> visibleTexts(main).contains("Noon"), 5000));
		assertFalse(visibleTexts(main).contains(TITLES[0]) || visibleTexts(main).contains(none));
		query.setText("zzz");
		// No title, album or artist holds "zzz", so the empty-results text returns.
		assertTrue(waitFor(() -> visibleTexts(main).contains(none) && !visibleTexts(main).contains("Noon"), 5000));
		query.setText("even");
		showsRow(TITLES[2]);
		assertTrue("Kitchen plays Evening", waitFor(() -> renderer.state().equals("PLAYING") && renderer.bytesRead() == files.get(2).length(), 8000));
	}

	@Test
	public void aTrackTheSpeakerCannotReadEndsInAPlaybackError() throws Exception {
		openAlbum("Night");
		final List<String> errors = new ArrayList<String>();
		// Records the action of every broadcast the DMR's filter lets through.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getAction());
			}
		}, kitchen.getActionsFilter(0x1000));
		// Lost has a row but no file, so the renderer cannot fetch it.
		showsRow("Lost");
		assertTrue("DMR_PLAYBACK_ERROR", waitFor(() -> !errors.isEmpty(), 8000));
		assertEquals("STOPPED", renderer.state());
		assertEquals(AirDMR.MediaStatus.STOPPED, kitchen.getState());
	}
}
