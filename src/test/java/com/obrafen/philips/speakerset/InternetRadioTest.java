package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import com.philips.mrslib.Generation2.AirStation;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Speaker;

/**
 * The internet radio directory of the speaker, browsed, searched and played from the
 * "Internet radio" row of its music screen against the stand-in.
 */
public class InternetRadioTest extends StandInTestBase {

	/**
	 * Both folders and stations count here, because stations() collects every item that is an
	 * AirStation.
	 */
	static final List<String> TOP = Arrays.asList("Jazz", "News", "Search stations", "Classic Rock Radio");

	@Test
	public void browsesFoldersPageByPageGoesUpAndPlaysAStation() throws Exception {
		MainActivity main = openRadio("Living Room");
		assertTrue(waitFor(() -> stations(main).equals(TOP), 10000));

		click(main, "News");	// 31 stations: more than one page of 30
		assertTrue(waitFor(() -> stations(main).size() == 31, 10000));
		// Index 0 and index 30 are the first and last of the 31 News stations, so the row past the
		// first page of 30 was loaded too.
		assertEquals("News Amsterdam", stations(main).get(0));
		assertEquals("News Monaco", stations(main).get(30));

		main.onBackPressed();
		assertTrue(waitFor(() -> stations(main).equals(TOP), 10000));

		click(main, "Jazz");
		assertTrue(waitFor(() -> stations(main).contains("Jazz Cafe Radio"), 10000));
		click(main, "Jazz Cafe Radio");
		Speaker speaker = speaker("Living Room");
		assertTrue(waitFor(() -> speaker.get("play.info.name").equals("Jazz Cafe Radio") && speaker.get("play.status").equals("2"), 10000));
		assertTrue(waitFor(() -> {
			TextView name = view(main, R.id.track_artist_tv);
			return name != null && name.getText().toString().equals("Jazz Cafe Radio");
		}, 10000));
	}

	@Test
	public void searchFindsTheStationsWhoseNameHoldsTheTerm() throws Exception {
		MainActivity main = openRadio("Bedroom");
		assertTrue(waitFor(() -> stations(main).equals(TOP), 10000));
		click(main, "Search stations");
		assertTrue(waitFor(() -> searchView(main) != null, 5000));

		// The upper-case term still finds both stations, so the match ignores case; the expected
		// order is the order the results come back in.
		search(main, "JAZZ");
		assertTrue(waitFor(() -> stations(main).equals(Arrays.asList("Smooth Jazz Lounge", "Jazz Cafe Radio")), 10000));

		search(main, "polka");
		Speaker speaker = speaker("Bedroom");
		assertTrue(waitFor(() -> speaker.get("nav.searchTerm").equals("polka") && !busy(main), 10000));
		assertEquals(Arrays.asList(), stations(main));
		assertTrue(waitFor(() -> visibleTexts(main).contains("No stations found.") && view(main, R.id.emptylistview_browseradio_pb) == null, 5000));
	}

	@Test
	public void playingAStationUnmutesTheSpeaker() throws Exception {
		MainActivity main = startMain();
		openSource(main, "Bedroom", main.getString(R.string.source_radio));	// muted in the stand-ins' data
		assertTrue(waitFor(() -> stations(main).equals(TOP), 10000));
		click(main, "Classic Rock Radio");
		// Checks both sides: the speaker's own mute property and the app's DMR for that speaker.
		assertTrue(waitFor(() -> "0".equals(speaker("Bedroom").get("sys.audio.mute")) && !dmr("Bedroom").isMute(), 10000));
	}

	private MainActivity openRadio(String speakerName) throws Exception {
		MainActivity main = startMain();
		openSource(main, speakerName, "Internet radio");
		return main;
	}

	/** The fragment shown in the radio container of the current screen. */
	private static Fragment radioFragment(MainActivity main) {
		Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The radio fragment is a child of the fragment in fragment_container; this returns null
		// while either one is missing.
		return content == null ? null : content.getChildFragmentManager().findFragmentById(R.id.containerInternetRadioFragment);
	}

	private static ListView list(MainActivity main) {
		Fragment f = radioFragment(main);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The names of the stations the radio list holds. */
	private static List<String> stations(MainActivity main) {
		List<String> names = new ArrayList<String>();
		ListView list = list(main);
		ListAdapter a = list == null ? null : list.getAdapter();
		// Items that are not AirStation objects are skipped, so names holds only station and
		// folder names.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof AirStation) names.add(((AirStation) a.getItem(i)).getName());
		return names;
	}

	/** Whether the list still shows its loading row. */
	private static boolean busy(MainActivity main) {
		ListView list = list(main);
		// A footer row counts as the loading row.
		return list != null && list.getFooterViewsCount() > 0;
	}

	private void click(MainActivity main, String name) {
		ListView list = list(main);
		// The index in stations() is used as the ListView position, so the two line up only while
		// every list item is an AirStation.
		int pos = stations(main).indexOf(name);
		assertTrue(name + " not listed", pos >= 0);
		// The item id passed is the position itself; the view is null because no row view is
		// needed.
		list.performItemClick(null, pos, pos);
		// Runs the queued main-looper work so the click's effects take hold before the next check.
		idle();
	}

	private void search(MainActivity main, String term) throws Exception {
		searchView(main).setQuery(term, true);
		Thread.sleep(100);	// the fragment searches from a timer
		idle();
	}

	/** The search fragment's action-bar SearchView (Robolectric's action bar does not show it). */
	private static SearchView searchView(MainActivity main) throws Exception {
		Fragment f = radioFragment(main);
		if (!(f instanceof SearchInternetRadioFragment)) return null;
		// mSearchView is private, so the field is made accessible before it is read.
		Field field = SearchInternetRadioFragment.class.getDeclaredField("mSearchView");
		field.setAccessible(true);
		return (SearchView) field.get(f);
	}
}
