/*
 * Lists the device's local audio library in one list fragment whose mode is an integer type stored
 * in its arguments. The modes are a home menu, MediaStore lists of playlists, artists, albums,
 * tracks, genres and podcasts, a file-system folder walk, and search results. onResume registers
 * broadcast receivers, fetches the current DMR from MainActivity and fills the list; onPause
 * unregisters the receivers and saves the scroll row. Clicking a category row asks the parent
 * BrowseFragment to push a new instance with narrower arguments (artist key, album key, playlist
 * id, genre id or folder path). Clicking a track re-queries MediaStore with the same arguments and
 * plays that row on the DMR. Per-row add buttons and the add-all menu action queue tracks, with
 * the shared fields mCursAdap, mFiles and noContentFound tying adapters to menu state.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.LocalMediaStoreQuery;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BrowseLocalFragment extends SherlockListFragment
{
	// Argument bundle keys
	private final static String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
	/**
	 * Keys for the arguments Bundle. PLAYLIST_ID and GENRE_ID hold longs and the others hold
	 * strings. getLocalTrackCursor, the bread-crumb methods and addAllTracksToCurrentDMR read them
	 * back, so a child list gets its filter only through these keys.
	 */
	private final static String PLAYLIST_ID = "com.philips.airstudio.playlistid";
	private final static String PLAYLIST_NAME = "com.philips.airstudio.playlistname";
	private final static String ARTIST_KEY = "com.philips.airstudio.artistkey";
	private final static String ARTIST_NAME = "com.philips.airstudio.artistname";
	private final static String ALBUM_KEY = "com.philips.airstudio.albumkey";
	private final static String ALBUM_NAME = "com.philips.airstudio.albumname";
	private final static String GENRE_ID = "com.philips.airstudio.genreid";
	private final static String GENRE_NAME = "com.philips.airstudio.genrename";
	private final static String BYFOLDER_FOLDER_KEY = "com.philips.airstudio.byfolder_folderkey";
	private final static String FOLDER_NAME = "com.philips.airstudio.foldername";
	
	
	// Fragment types
	public final static int TYPE_HOME = 0;
	/**
	 * Mode values stored under FRAGMENT_TYPE_KEY. populateListView, onListItemClick,
	 * getBreadCrumbName and BrowseCursorAdapter's prefix choice all switch on them, and homeTypes
	 * maps home rows 0 to 6 onto TYPE_PLAYLIST through TYPE_BY_FOLDER.
	 */
	public final static int TYPE_PLAYLIST = 1;
	public final static int TYPE_ARTIST = 2;
	public final static int TYPE_ALBUM = 3;
	public final static int TYPE_TRACK = 4;
	public final static int TYPE_GENRE = 5;
	public final static int TYPE_PODCAST = 6;
	public final static int TYPE_BY_FOLDER = 7;
	public static final int TYPE_SEARCH = 8;
	
	/**
	 * Stays -1 when the fragment has no arguments; populateListView then falls through to the home
	 * list and onListItemClick only logs an error.
	 */
	private int mCurrentType = -1;
	
	/**
	 * Renderer taken from MainActivity in updateCurrentDMR; while it is null the play and add
	 * methods return false and every add button stays enabled.
	 */
	private AirDMR mDMR;
	/**
	 * Registered by listenToCurrentDMRBroadcasts for the current DMR's actions, and unregistered
	 * either there before re-registering or in onPause.
	 */
	private AirDMRReceiver mDMRReceiver;
	/**
	 * Registered on each onResume and unregistered and nulled in onPause, so only one registration
	 * exists while the fragment is resumed.
	 */
	private DMRChangeReceiver mChangeReceiver;
	/**
	 * A row index, not a pixel offset: onPause stores the first visible position and onResume
	 * passes it to setSelection.
	 */
	private int mListScrollY = 0;
	/**
	 * Current cursor adapter for every MediaStore-backed mode. Each replacement first calls
	 * close() on the old one, which closes its cursor.
	 */
	private BrowseCursorAdapter mCursAdap;
	/**
	 * Set true after any list click. From then on populateListView does nothing, so when this
	 * fragment resumes after a child list it keeps its existing adapter instead of querying again.
	 */
	private boolean navigateBack = false;
	/**
	 * Starts true so the add-all action stays hidden until a cursor adapter reports at least one
	 * row through addAllButtonToOptionsMenu.
	 */
	private boolean noContentFound = true;
	/**
	 * Cursor behind the track list, owned here. It is closed before browseLocalTrack queries again
	 * and in onDestroy.
	 */
	private Cursor mTrackCursor = null;

	// BrowseByFolder - Keep track of the
	// current files/folders in the array list
	private String mCurrentFolder = null;
	/**
	 * Rows of the by-folder list, each a one-entry map under the key "file". browseLocalByFolder
	 * clears and refills it, and the click handlers, add-all path and BrowseByFolderListAdapter
	 * read it by position.
	 */
	private List<Map<String, File>> mFiles = new ArrayList<Map<String, File>>();
	
	// BrowseByFolder - Show the files/folders in a simple adapter
	BrowseByFolderListAdapter mByFolderAdapter = null;

	/**
	 * Last query taken from onQueryTextSubmit or the debounced onQueryTextChange.
	 * browseLocalSearch and getLocalTrackCursor(TYPE_SEARCH) wrap it in % for LIKE matching.
	 */
	private String mSearchQuery = null;
	/**
	 * Pending delayed search. Cancelling it also cancels the Timer that owns it, so only the
	 * latest submit or text change runs a search.
	 */
	private TimerTask mSearchTask = null;


	/**
	 * Parallel arrays indexed by home row position. HomeListAdapter takes its row count from
	 * homeTypes.length and onClickHomeItem indexes homeTypes by click position, so all three
	 * arrays must keep the same length and order.
	 */
	private static final int[] homeTypes = new int[]
	{
		TYPE_PLAYLIST,
		TYPE_ARTIST,
		TYPE_ALBUM,
		TYPE_TRACK,
		TYPE_GENRE,
		TYPE_PODCAST,
		TYPE_BY_FOLDER
	};

	/**
	 * Label for each home row, at the same index as its type in homeTypes.
	 */
	private static final int[] homeNames = new int[]
	{
		R.string.listitem_browse_playlist,
		R.string.listitem_browse_artist,
		R.string.listitem_browse_album,
		R.string.listitem_browse_track,
		R.string.listitem_browse_genre,
		R.string.listitem_browse_podcast,
		R.string.listitem_browse_by_folder
	};

	/**
	 * Icon for each home row, at the same index as its type in homeTypes.
	 */
	private static final int[] homeImages = new int[]
	{
		R.drawable.listitem_content_playlists,
		R.drawable.listitem_content_artists,
		R.drawable.listitem_content_albums,
		R.drawable.listitem_content_songs,
		R.drawable.listitem_content_genres,
		R.drawable.listitem_content_podcasts,
		R.drawable.listitem_content_folders
	};

	
	/**
	 * Create a new instance of BrowseLocalFragment, initialized to
	 * show the lists of local tracks.
	 */
	static public BrowseLocalFragment newInstance(int fragmentType, Bundle arguments)
	{
		// When the caller passes a bundle, that same bundle becomes the arguments, so the type key
		// is written into the caller's object rather than a fresh one.
		BrowseLocalFragment info = new BrowseLocalFragment();

		Bundle args;
		if (arguments == null)
		{
			args = new Bundle();
		}
		else
		{
			args = arguments;
		}
		
		// Written after any caller data, so it replaces a FRAGMENT_TYPE_KEY the caller's bundle
		// may already hold.
		args.putInt(FRAGMENT_TYPE_KEY, fragmentType);

		// Attach all details to the information fragment
		info.setArguments(args);
		
		return info;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With arguments but no type key the mode becomes TYPE_HOME; without arguments
		// mCurrentType keeps its initial -1.
		if (getArguments() != null)
			mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
		
		// On older Android versions show the browse-by-folder help prompt on the home list
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 &&
			mCurrentType == TYPE_HOME &&
			getActivity() != null)
		{
			// Shown only below API level HONEYCOMB_MR1, only on the home list and only while
			// attached. The preference key string and the final count argument go to
			// AirInformUserPrompt unchanged.
			AirInformUserPrompt rateDialog = new AirInformUserPrompt(getActivity(),
					"com.philips.airstudio.showByFolderHelp",
					getActivity().getResources().getString(R.string.unsupportedAudioFormats_browseByFolderHelp_title),  
					getActivity().getResources().getString(R.string.unsupportedAudioFormats_browseByFolderHelp_text),
					getActivity().getResources().getString(R.string.gen_txt_ok),
					3);
			
			rateDialog.show();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_browselocal, container, false);
		
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Child views of a row do not take focus, so a tap on the row reaches onListItemClick;
		// formatButton also makes each add button unfocusable.
		ListView listView = getListView();
		if (listView != null)
		{
			listView.setItemsCanFocus(false);
		}
	}
	

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Start listening to broadcasts from the host activity and the current DMR
    	initialiseDMRChangeReceiver();
    	// Reads mDMR from MainActivity and registers the DMR receiver, after the change receiver
    	// above is in place; onPause undoes both registrations.
    	updateCurrentDMR();
    	
    	// Does nothing once navigateBack is set, so a list that has already been clicked keeps its
    	// adapter and rows when shown again.
    	populateListView();
    	
    	// Invalidates the menu so onCreateOptionsMenu re-evaluates the add-all action for this
    	// type and the DMR's queue state.
    	updateOptionsMenu();
    	
    	if (getListView() != null)
    	{
    		// Restores the first visible row saved in onPause.
    		getListView().setSelection(mListScrollY);
    	}
    	
    	// The host is cast to MainActivity here, so this fragment expects that activity as its
    	// host.
    	MainActivity hostActivity = (MainActivity) getActivity();
    	if (hostActivity != null)
    	{
    		ActionBar actionBar = hostActivity.getSupportActionBar();
    		if (actionBar != null)
    		{
    			if (mDMR != null)
    			{
    				actionBar.setTitle(mDMR.getName());
    			}
    			// Subtitle per mode; TYPE_SEARCH and unknown types match no branch and leave the
    			// previous subtitle showing.
    			if (mCurrentType == TYPE_HOME)
    			{
    				actionBar.setSubtitle(R.string.source_music_library);
    			}
    			else if (mCurrentType == TYPE_PLAYLIST)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_playlist);
    			}
    			else if (mCurrentType == TYPE_ARTIST)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_artist);
    			}
    			else if (mCurrentType == TYPE_ALBUM)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_album);
    			}
    			else if (mCurrentType == TYPE_TRACK)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_track);
    			}
    			else if (mCurrentType == TYPE_GENRE)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_genre);
    			}
    			else if (mCurrentType == TYPE_PODCAST)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_podcast);
    			}
    			else if (mCurrentType == TYPE_BY_FOLDER)
    			{
    				actionBar.setSubtitle(R.string.listitem_browse_by_folder);
    			}
    		}
    	}
    	
    	VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
    	
		// The list view itself is kept out of focus in both key and touch modes, matching the row
		// setup in onActivityCreated.
		getListView().setFocusable(false);
		getListView().setFocusableInTouchMode(false);
    } 	
	
	
    @Override
    public void onPause()
    {
       	super.onPause();
       	
		// Both receivers are unregistered only while an activity is attached, and the fields are
		// nulled so the next onResume or listenToCurrentDMRBroadcasts does not unregister them
		// again.
		Activity hostActivity = getActivity();
		if (hostActivity != null)
		{
	    	if (mChangeReceiver != null)
	    	{
	    		hostActivity.unregisterReceiver(mChangeReceiver);
	    		mChangeReceiver = null;
	    	}
	    	
	       	if (mDMRReceiver != null)
	    	{
	    		hostActivity.unregisterReceiver(mDMRReceiver);
	    		mDMRReceiver = null;
	    	}
		}
       	
       	if (getListView() != null)
    	{
    		// Saved as a position, which onResume restores with setSelection.
    		mListScrollY = getListView().getFirstVisiblePosition();
    	}
       	
       	// Hides the indeterminate progress indicator that onCreateOptionsMenu shows while the DMR
       	// is still filling its queue.
       	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }
    
    
    @Override
    public void onDestroy()
    {
    	// Closing the adapter closes the cursor it wraps; for the track list that is the same
    	// cursor as mTrackCursor, which is then closed and dropped as well.
    	if (mCursAdap != null)
    	{
    		mCursAdap.close();
    	}
    	
    	if (mTrackCursor != null)
    	{
    		mTrackCursor.close();
    		mTrackCursor = null;
    	}
    	
    	// A search instance removes itself from the parent BrowseFragment so the parent no longer
    	// keeps a reference to this destroyed fragment.
    	if (mCurrentType == TYPE_SEARCH)
    	{
    		BrowseFragment hostFrag = (BrowseFragment)getParentFragment();
    		if (hostFrag != null)
    		{
    			hostFrag.setLocalSearchFragment(null);
    		}
    	}
    	
    	super.onDestroy();
    }


	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Only lists whose rows are tracks get the add-all action: by-folder, track and podcast
		// lists.
		if (mCurrentType != TYPE_BY_FOLDER &&
			mCurrentType != TYPE_TRACK &&
			mCurrentType != TYPE_PODCAST)
		{
			// Only display an add all button
			// on the Track/podcast/byfolder listview
	    	return;
		}

    	// While the DMR is still adding to its queue, no menu is inflated and only the progress
    	// indicator shows. AirDMRReceiver rebuilds the menu once adding ends.
    	boolean allowedToAdd = true;
    	boolean refreshingQueue = false;
    	if (mDMR != null)
    	{
    		if (mDMR.isAddingToQueue())
    		{
    			allowedToAdd = false;
    			refreshingQueue = true;
    		}
    	}
    	
    	if (!allowedToAdd)
    	{
    		// While the queue is being filled, only show the progress indicator
    		if (refreshingQueue)
    		{
    			getSherlockActivity().getSupportActionBar();
    			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    		}
    	}
    	else
    	{
    		// Nothing to add - no menu
    		if (mCurrentType == TYPE_BY_FOLDER)
    		{
    			// A by-folder list counts as having content only when at least one row is a file.
    			// Other lists use noContentFound, which BrowseCursorAdapter keeps in step with its
    			// cursor's row count.
    			if (!areTracksListed())
    	    	{
    				return;
    	    	}
    		}
    		else if (noContentFound)
    		{
    	    	return;
    		}
    		
    		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
   
    		// Inflated only once there is something to add, right after the progress indicator is
    		// turned off.
    		inflater.inflate(R.menu.browse, menu);
    		
			// Manually add an onClickListener to the action button
			final MenuItem addAllActionItem = menu.findItem(R.id.action_add);
			// The add action shows a custom action view, whose taps do not reach
			// onOptionsItemSelected by themselves, so this listener forwards them with the same
			// MenuItem.
			addAllActionItem.getActionView().setOnClickListener(new View.OnClickListener()
			{   
				public void onClick(View v)
				{
					onOptionsItemSelected(addAllActionItem);
				}   
			});
    	}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_add:
				// Adding all tracks leaves the current screen in place and does not open the
				// player.
				addAllTracksToCurrentDMR(false);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}    
	

    private void populateListView()
    {
    	// Reloads by type only until the first click. After that, returning to this fragment shows
    	// the adapter as it was left.
    	if (!navigateBack)
    	{
    		switch (mCurrentType)
    		{
    			case TYPE_HOME:
    				browseLocalHome();
    				break;
    			case TYPE_PLAYLIST:
    				browseLocalPlaylist();
    				break;
    			case TYPE_ARTIST:
    				browseLocalArtist();
    				break;
    			case TYPE_ALBUM:
    				browseLocalAlbum();
    	            break;
    			case TYPE_TRACK:
    				browseLocalTrack();
    				break;
    			case TYPE_GENRE:
    				browseLocalGenre();
    	            break;
    			case TYPE_PODCAST:
    				browseLocalPodcast();
    				break;
    			case TYPE_BY_FOLDER:
    				browseLocalByFolder();
    				break;
    			case TYPE_SEARCH:
    				browseLocalSearch();
    				break;
    			default:
    				// Unknown types, including the -1 left when there are no arguments, fall back
    				// to the home list.
    				browseLocalHome();
    				break;
    		}
    	}
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	switch (mCurrentType)
		{
			case TYPE_HOME:
				onClickHomeItem(position);
				break;
			case TYPE_PLAYLIST:
				onClickPlaylistItem(position);
				break;
			case TYPE_ARTIST:
				onClickArtistItem(position);
				break;
			case TYPE_ALBUM:
				onClickAlbumItem(position);
	            break;
			case TYPE_TRACK:
				onClickTrackItem(position);
				break;
			case TYPE_GENRE:
				onClickGenreItem(position);
	            break;
			case TYPE_PODCAST:
				onClickPodcastItem(position);
				break;
			case TYPE_BY_FOLDER:
				onClickByFolderItem(position);
				break;
			case TYPE_SEARCH:
				onClickSearchTrackItem(position);
    			break;
    			
			default:
				ALog.e("BrowseLocal", "No onClick action preformed - unknown fragment type");
				break;
		}
    	
    	// Rebinds rows so add buttons reflect the queue after a play, then marks that later
    	// resumes must not reload the list.
    	updateListViewAdapter();
    	navigateBack = true;
    }
    
    
    /**
     * Notifies whichever adapter exists. Rebinding rows makes each add button check again whether
     * its track is in the DMR queue; AirDMRReceiver and updateCurrentDMR use this.
     */
    public void updateListViewAdapter()
	{
		if (mCursAdap != null)
		{
			mCursAdap.notifyDataSetChanged();
		}
		
		if (mByFolderAdapter != null)
		{
			mByFolderAdapter.notifyDataSetChanged();
		}
	}


	@SuppressLint("NewApi")
	public void updateOptionsMenu()
    {
		SherlockFragmentActivity hostActivity = getSherlockActivity();
		if (hostActivity != null)
		{
			hostActivity.invalidateOptionsMenu();
		}
    }
	
	
	// Sets the "no content" empty view of the list
	private void addNoContentEmptyView(Context context)
	{
        // Works only once the list and fragment view exist. Podcast lists append a help paragraph
        // to the message, and a search with an empty query blanks the text so the list shows an
        // empty view with no message.
        ListView list = getListView();
        if (list != null &&
        	getView() != null)
        {
        	View emptyListView = getView().findViewById(R.id.emptylistview_browselocal_nocontent);
        	
			TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browselocal_nocontent_tv);
			if (emptyTextView != null)
			{
				if (mCurrentType == TYPE_PODCAST)
				{
					String builtText = getResources().getString(R.string.emptyview_browselocal_text);
					builtText = builtText + "\n\n" + getResources().getString(R.string.emptyview_browsePodcastsHelp_text);
					emptyTextView.setText(builtText);
				}
				else
				{
					emptyTextView.setText(R.string.emptyview_browselocal_text);
				}
				
				if (mCurrentType == TYPE_SEARCH &&
					mSearchQuery != null &&
					mSearchQuery.equals(""))
				{
					emptyTextView.setText(null);
				}
			}
        	
        	if (emptyListView != null)
        	{
        		list.setEmptyView(emptyListView);
        	}
        }
	}

	
	/**
	 * Reads the type from the arguments rather than from mCurrentType, so the name does not depend
	 * on onCreate having run. With no arguments it gives the local-source root name.
	 */
	public String getBreadCrumbName()
	{
		Resources res = ASApplication.getAppContext().getResources();
		if (res != null)
		{
	    	if (getArguments() == null)
	    		return res.getString(R.string.source_local);
	    	
	    	int framgentType = TYPE_HOME;
	    	
			if (getArguments() != null)
				framgentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);

			switch (framgentType)
	    	{
			case TYPE_HOME:
				return res.getString(R.string.source_local);
			case TYPE_PLAYLIST:
				return res.getString(R.string.listitem_browse_playlist);
			case TYPE_ARTIST:
				return res.getString(R.string.listitem_browse_artist);
			case TYPE_ALBUM:
				return getBreadCrumbNameAlbums();
			case TYPE_TRACK:
				return getBreadCrumbNameTracks();
			case TYPE_GENRE:
				return res.getString(R.string.listitem_browse_genre);
			case TYPE_PODCAST:
				return res.getString(R.string.listitem_browse_podcast);
			case TYPE_BY_FOLDER:
				return getBreadCrumbNameByFolder();
			case TYPE_SEARCH:
				return res.getString(R.string.search_results);
			default:
				return "unknown";
	    	}
		}
		
		return "unknown";
	}
	
	
	/**
	 * An album list narrowed to one artist is named after that artist. The presence check uses
	 * ARTIST_KEY, but the value returned is the stored ARTIST_NAME.
	 */
	private String getBreadCrumbNameAlbums()
	{
    	Bundle arguments = getArguments();
    	if (arguments != null &&
    		arguments.getString(ARTIST_KEY) != null)
    	{
    		return arguments.getString(ARTIST_NAME);
    	}

		Resources res = ASApplication.getAppContext().getResources();
		if (res != null)
		{
			return res.getString(R.string.listitem_browse_album);
		}
		
		return "unknown";
	}
	
	
	/**
	 * Checks the album key, then the playlist id, then the genre id, the same priority
	 * getLocalTrackCursor uses; ids of 0 or less count as absent. For example, a bundle holding
	 * both ALBUM_KEY and PLAYLIST_ID is named after the album.
	 */
	private String getBreadCrumbNameTracks()
	{
    	Bundle arguments = getArguments();
    	if (arguments == null)
    		return "unknown";
	
    	if (arguments.getString(ALBUM_KEY) != null)
    	{
    		return arguments.getString(ALBUM_NAME);
    	}
    	else if (arguments.getLong(PLAYLIST_ID, 0) > 0)
    	{
    		return arguments.getString(PLAYLIST_NAME);
    	}
    	else if (arguments.getLong(GENRE_ID, 0) > 0)
    	{
    		return arguments.getString(GENRE_NAME);
    	}
    	else
    	{
    		Resources res = ASApplication.getAppContext().getResources();
    		if (res != null)
    		{
    			return res.getString(R.string.listitem_browse_track);
    		}
    	}
    	
		return "unknown";
	}
	
	
	private String getBreadCrumbNameByFolder()
	{
		// The root folder has no folder name - show "by folder"
		// until any subfolder has been selected
    	Bundle arguments = getArguments();
    	// Only child folder lists carry FOLDER_NAME, set from File.getName in onClickByFolderItem.
    	if (arguments != null  &&
    		arguments.getString(FOLDER_NAME) != null)
    	{
    		return arguments.getString(FOLDER_NAME);
    	}
    	
		Resources res = ASApplication.getAppContext().getResources();
		if (res != null)
		{
			return res.getString(R.string.listitem_browse_by_folder);
		}
	
		return "unknown";
	}
	

    private void browseLocalHome()
    {
    	Activity hostActivity = getActivity();
    	if (hostActivity == null)
    	{
    		return;
    	}
    	
		// Home rows come from the static home arrays, so no MediaStore query is made.
		setListAdapter(new HomeListAdapter(hostActivity));
    	ALog.d("BrowseLocal", "Browse Home");
    }
    
    
    private void browseLocalPlaylist()
    {
        Uri content = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // The adapter binds from[i] to to[i] for each view id, so only NAME is shown; _ID stays in
        // the cursor for onClickPlaylistItem to read.
        String[] projection = new String[] { MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID };
        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Audio.Playlists.NAME;
        
        int[] to = new int[]
        {
        	R.id.listitem_content_tv1
        };
        
        int layout = R.layout.listitem_content_playlist;
        
        boolean success = setCursorAdapter(content, 
        								   projection,
        								   selectionClause,
        								   selectionArgs,
        								   sortOrder,
        								   to,
        								   layout);

        if (success)
        {
        	ALog.d("BrowseLocal", "Browse Playlist");
        }
        else
        {
        	ALog.e("BrowseLocal", "Failed to browse Playlist");
        }
    }
    
    
    private void browseLocalArtist()
    {
        Uri content = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        // ARTIST fills the text view and ARTIST_KEY goes to the image view, where setViewImage
        // hands it to the image loader; _ID is not bound.
        String[] projection = new String[] { MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.ARTIST_KEY, MediaStore.Audio.Artists._ID };
        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Audio.Artists.ARTIST;

        int[] to = new int[]
        { 
        	R.id.listitem_content_tv1,
        	R.id.listitem_content_iv
        };
        
        int layout = R.layout.listitem_content_doubleline;
        
        boolean success = setCursorAdapter(content, 
				   projection,
				   selectionClause,
				   selectionArgs,
				   sortOrder,
				   to,
				   layout);
        if (success)
    	{
        	ALog.d("BrowseLocal", "Browse Artist");
    	}
        else
        {
        	ALog.e("BrowseLocal", "Failed to browse Artist");
        }
    }
    
    
    private void browseLocalAlbum()
    {
        Uri content = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // ALBUM and ARTIST fill the two text views and ALBUM_ART goes to the image view; ALBUM_KEY
        // stays in the cursor for onClickAlbumItem.
        String[] projection =  new String[] { MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM_KEY, "_ID" };
        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Audio.Albums.ALBUM;
    	
        int[] to = new int[]
        { 
        	R.id.listitem_content_tv1,
        	R.id.listitem_content_tv2,
        	R.id.listitem_content_iv
        };
        
        int layout = R.layout.listitem_content_doubleline;
        
        // Check if we are running in the context of a single artist
        Bundle arguments = getArguments();
        // Opened from an artist row, the list is narrowed to that artist's albums; otherwise all
        // albums are listed.
        if (arguments != null &&
    		arguments.getString(ARTIST_KEY) != null)
        {
        	selectionClause = MediaStore.Audio.Albums.ARTIST_KEY + " = ? ";
        	selectionArgs = new String[] { arguments.getString(ARTIST_KEY) };
        }
        
        boolean success = setCursorAdapter(content, 
				   						   projection,
				   						   selectionClause,
				   						   selectionArgs,
				   						   sortOrder,
				   						   to,
				   						   layout);
        if (success)
    	{
            ALog.d("BrowseLocal", "Browse Album");
    	}
        else
        {
        	ALog.e("BrowseLocal", "Failed to browse Album");
        }
    }

    
    private void browseLocalTrack()
    {
		// TITLE and ARTIST fill the two text views and ALBUM_KEY goes to the image view. The rest
		// of the columns match getLocalTrackCursor's projection so the column readers work on
		// either cursor.
		String[] projection = new String[] { MediaStore.Audio.Media.TITLE,
		 									 MediaStore.Audio.Media.ARTIST,
		 									 MediaStore.Audio.Media.ALBUM_KEY,
		 									 MediaStore.Audio.Media.TITLE_KEY,
		 									 MediaStore.Audio.Media.ALBUM,
		 									 MediaStore.Audio.Media.DATA,
		 									 MediaStore.Audio.Media._ID,
		 									 MediaStore.Audio.Media.DURATION, };
		
		int[] to = new int[]
		{ 
			R.id.listitem_content_tv1,
			R.id.listitem_content_tv2,
			R.id.listitem_content_iv
		};
		
		int layout = R.layout.listitem_content_doubleline;
		
		// Keep a reference to the track cursor so it can be closed later
	    if (mTrackCursor != null)
	    {
	    	// Closes the previous track cursor before querying again; setCursorAdapter then closes
	    	// the adapter that wrapped it.
	    	mTrackCursor.close();
	    	mTrackCursor = null;
	    }
	    // Both this list and the play-on-click path use getLocalTrackCursor(TYPE_TRACK), so both
	    // queries use the same selection and order and a clicked position names the same row in
	    // each.
	    mTrackCursor = getLocalTrackCursor(TYPE_TRACK);
	    
	    boolean success = setCursorAdapter(mTrackCursor, 
	    								   projection,
	    								   to,
				   						   layout);
	    if (success)
	    {
	        ALog.d("BrowseLocal", "Browse Track");
	    }
	    else
	    {
	    	ALog.e("BrowseLocal", "Failed to browse Track");
	    }

    }
    
    
    private void browseLocalGenre()
    {
        Uri content = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        // Only NAME is bound; _ID stays in the cursor for onClickGenreItem, which uses it as the
        // genre id.
        String[] projection = new String[] { MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID };
        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Audio.Genres.NAME;
        
        int[] to = new int[]
        {
        	R.id.listitem_content_tv1
        };
        
        int layout = R.layout.listitem_content_genre;
        
        boolean success = setCursorAdapter(content, 
				   projection,
				   selectionClause,
				   selectionArgs,
				   sortOrder,
				   to,
				   layout);

        if (success)
    	{
        	ALog.d("BrowseLocal", "Browse Genres");
    	}
        else
        {
        	ALog.e("BrowseLocal", "Failed to browse Genres");
        }
    }
    
    
    private void browseLocalPodcast()
    {
		String[] projection = new String[] { MediaStore.Audio.Media.TITLE,
				 							 MediaStore.Audio.Media.ARTIST,
				 							 MediaStore.Audio.Media.ALBUM_KEY,
				 							 MediaStore.Audio.Media.TITLE_KEY,
				 							 "_ID",
				 							 MediaStore.Audio.Media.DATA,
				 							 MediaStore.Audio.Media.DURATION, };
		
		// Keeps the "0" argument, so the clause reads IS_PODCAST != 0.
		String selectionClause = MediaStore.Audio.Media.IS_PODCAST + " != ? ";
		String[] selectionArgs = new String[]{ "0" };
		
		String sortOrder = MediaStore.Audio.Media.TITLE;
    	
        int[] to = new int[]
        { 
        	R.id.listitem_content_tv1,
        	R.id.listitem_content_tv2,
        	R.id.listitem_content_iv
        };
        
        int layout = R.layout.listitem_content_doubleline;
        
        // Sorted by TITLE. For a podcast bundle with no album, playlist or genre entry,
        // getLocalTrackCursor(TYPE_PODCAST) gives the same filter and the same TITLE order, so
        // clicked positions line up.
        boolean success = setCursorAdapter(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				   						   projection,
				   						   selectionClause,
				   						   selectionArgs,
				   						   sortOrder,
				   						   to,
				   						   layout);
        if (success)
    	{
            ALog.d("BrowseLocal", "Browse Podcast");
    	}
        else
        {
        	ALog.e("BrowseLocal", "Failed to browse Podcast");
        }
    }
    
    
	public void browseLocalSearch()
	{
		// Called on the UI thread from the debounced search tasks. A non-empty query matches
		// title, artist or album; a null or empty one installs an adapter without a cursor, so
		// only the empty view shows.
		Activity hostActivity = getActivity();
		if (hostActivity != null)
		{
			if (mSearchQuery != null &&
				!mSearchQuery.equals(""))
			{
		        String[] searchProjection = new String[] { MediaStore.Audio.Media.TITLE,
								 							 MediaStore.Audio.Media.ARTIST,
								 							 MediaStore.Audio.Media.ALBUM_KEY,
								 							 MediaStore.Audio.Media.TITLE_KEY,
								 							 MediaStore.Audio.Media.ALBUM,
								 							 MediaStore.Audio.Media.DATA,
								 							 MediaStore.Audio.Media._ID,
								 							 MediaStore.Audio.Media.DURATION, };
		
				int[] to = new int[]
				{ 
					R.id.listitem_content_tv1,
					R.id.listitem_content_tv2,
					R.id.listitem_content_iv
				};
				
				int layout = R.layout.listitem_content_doubleline;
		        String searchSelection = MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
	                					 MediaStore.Audio.Media.ARTIST + " LIKE ? OR " +
	                					 MediaStore.Audio.Media.ALBUM + " LIKE ?";
		        // One %query% argument per LIKE; for example, the query "love" becomes "%love%"
		        // three times, matching the text anywhere in each field.
		        String[] searchArt = new String[] { "%" + mSearchQuery + "%", "%" + mSearchQuery + "%", "%" + mSearchQuery + "%" };

		        Cursor newCursor = null;
		        try
		        {
		        	ContentResolver contentResolver = hostActivity.getContentResolver();
		        	newCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, searchProjection, searchSelection, searchArt, MediaStore.Audio.Media.TITLE + " ASC");
		        }
		        catch (Exception e)
		        {
		        	ALog.e("BrowseLocal", "browseLocalSearch() failed:" + e.getMessage());
		        }
		        
		        // If the query threw or returned null, the previous adapter and its results stay
		        // on screen.
		        if (newCursor != null)
		        {
		            if (mCursAdap != null)
		            {
		        		mCursAdap.close();
		            }
		            
		            mCursAdap = new BrowseCursorAdapter(hostActivity, layout, newCursor, searchProjection, to);
		            // The no-content view is attached only when the search found nothing.
		            // Otherwise the search progress view set by showSearchBusy stays as the empty
		            // view.
		            if (mCursAdap.getCount() == 0)
		            {
		            	addNoContentEmptyView(hostActivity);
		            }

		            setListAdapter(mCursAdap);
		        }
			}
			else
			{
				hideSearchBusy();
				addNoContentEmptyView(getActivity());

				// Empty adapter - emptyview will be displayed
	            if (mCursAdap != null)
	            {
	        		mCursAdap.close();
	            }
	            // A null cursor with null from and to gives an adapter with zero rows, so the list
	            // shows its empty view.
	            mCursAdap = new BrowseCursorAdapter(hostActivity, R.layout.listitem_content_doubleline, null, null, null);
				setListAdapter(mCursAdap);
			}
		}
	}

    
    public void browseLocalByFolder()
    {
    	// With a folder path in the arguments, lists that folder's visible subfolders and audio
    	// files; without one, lists only the visible directories directly under the file-system
    	// root.
    	ALog.d("BrowseLocal", "Browse By Folder");
    	
    	Activity hostActivity = getActivity();
    	if (hostActivity != null)
    	{
    		// Check to see if the argument 
    		// has supplied a new folder to browse 
    		Bundle arguments = getArguments();
        	if (arguments != null &&
        		arguments.getString(BYFOLDER_FOLDER_KEY) != null)
        	{
        		mCurrentFolder = arguments.getString(BYFOLDER_FOLDER_KEY);
                if (mCurrentFolder != null)
                {
        			File f = new File(mCurrentFolder);
        			// Hidden entries are dropped. A file passes only when its name ends in one of
        			// the listed audio extensions; directories always pass.
        			FilenameFilter dlnaFilenameFilter = new FilenameFilter()
        			{
        				public boolean accept(File dir, String name)
        				{
        					File sel = new File(dir + "/" + name);
        					
        					if (sel.isHidden())
        						return false;
        					
        					if (sel.isFile())
        					{
        						// Lower-casing in the default locale makes the match
        						// case-insensitive; for example, SONG.MP3 passes as .mp3.
        						String filename = name.toLowerCase(Locale.getDefault());
        						return filename.endsWith(".3gp") ||
        							   filename.endsWith(".act") ||
        							   filename.endsWith(".aiff") ||
        							   filename.endsWith(".aac") ||
        							   filename.endsWith(".alac") ||
        							   filename.endsWith(".amr") ||
        							   filename.endsWith(".atrac") ||
        							   filename.endsWith(".au") ||
        							   filename.endsWith(".awb") ||
        							   filename.endsWith(".dct") ||
        							   filename.endsWith(".dss") ||
        							   filename.endsWith(".dvf") ||
        							   filename.endsWith(".flac") ||
        							   filename.endsWith(".gsm") ||
        							   filename.endsWith(".iklax") ||
        							   filename.endsWith(".ivs") ||
        							   filename.endsWith(".m4a") ||
        							   filename.endsWith(".m4p") ||
        							   filename.endsWith(".mmf") ||
        							   filename.endsWith(".mp3") ||
        							   filename.endsWith(".mpc") ||
        							   filename.endsWith(".msv") ||
        							   filename.endsWith(".ogg") ||
        							   filename.endsWith(".opus") ||
        							   filename.endsWith(".ra") ||
        							   filename.endsWith(".rm") ||
        							   filename.endsWith(".raw") ||
        							   filename.endsWith(".tta") ||
        							   filename.endsWith(".vox") ||
        							   filename.endsWith(".wav") ||
        							   filename.endsWith(".wma") ||
        							   filename.endsWith(".wavpack");
        					}
        					
        					return true;
        				}
        			};
        					
        			// listFiles returns null when the path is not a readable directory; mFiles is
        			// then left empty and the list shows no rows.
        			File[] files = f.listFiles(dlnaFilenameFilter);
        			mFiles.clear();
        			if (files != null)
                    {
        				// File sorts by path name, so folders and files are interleaved
        				// alphabetically rather than grouped.
        				Arrays.sort(files);
        				for (int i = 0; i < files.length; i++)
        				{
        	    			mFiles.add(createFile("file", files[i]));
        				}
                    }
                }
        	}
        	else
        	{
                // Root level: the filter lets through only non-hidden directories.
                File f = new File("/");
                FilenameFilter dlnaFilenameFilter = new FilenameFilter()
    			{
    				public boolean accept(File dir, String name)
    				{
    					File sel = new File(dir + "/" + name);
    					
    					// Only visible directories at root level
    					return sel.isDirectory() && !sel.isHidden();
    				}
    			};
                
                File[] folders = f.listFiles(dlnaFilenameFilter);
                if (folders != null)
                {
                	Arrays.sort(folders);
                }
 
                // Create a List to contain the file directories
                mFiles.clear();
                if (folders != null)
                {
	                for(int i = 0; i < folders.length; i++)
	     		    {
	             	   mFiles.add(createFile("file", folders[i]));
	     		    }
                }
        	}
    		
    		// Only the first text view is named; BrowseByFolderListAdapter.getView sets the name,
    		// icon and add button itself.
    		int[] to = new int[] { R.id.listitem_content_tv1 };
    		
    		// Each row is backed by a map holding the file under the "file" key
		    mByFolderAdapter =
   		    	    new BrowseByFolderListAdapter(hostActivity,
   		    								  mFiles,
   		    								  R.layout.listitem_content_track_singleline,
   		    								  new String[] {"file"},
   		    								  to);
	
		    setListAdapter(mByFolderAdapter);
    	}
    }
    
    
    private HashMap<String, File> createFile(String key, File fileObj)
    {
	    // SimpleAdapter takes a list of maps, so each File is wrapped under one key; every caller
	    // uses "file", which getView and the click handlers read back.
	    HashMap<String, File> file = new HashMap<String, File>();
	    file.put(key, fileObj);
	    return file;
    }
    
    
    private void onClickHomeItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Home");
	    
	    // Maps the row position through homeTypes (position 2 opens TYPE_ALBUM, for example) and
	    // lets the parent push that list with no extra arguments.
	    Fragment containerFragment = getParentFragment();
	    if (containerFragment != null &&
	    	containerFragment instanceof BrowseFragment)
	    {
	    	((BrowseFragment)containerFragment).browseLocal(getId(), homeTypes[listPosition], null);
	    }
    }
    
    
    private void onClickPlaylistItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Playlist");

        if (mCursAdap != null)
        {
    	    Fragment containerFragment = getParentFragment();
    	    if (containerFragment != null &&
    	    	containerFragment instanceof BrowseFragment)
    	    {
    	    	Bundle arguments = null;
    	    	// getLong moves the adapter's cursor to the clicked row. A missing id reads as 0,
    	    	// so arguments stay null and the unfiltered track list opens.
    	    	long playlistId = getPlaylistId(mCursAdap.getCursor(), listPosition);
    	    	if (playlistId > 0)
    	    	{
    	    		arguments = new Bundle();
    	    		arguments.putLong(PLAYLIST_ID, playlistId);
    	    		arguments.putString(PLAYLIST_NAME, getPlaylistName(mCursAdap.getCursor(), listPosition));
    	    	}
    	    	
    	    	((BrowseFragment)containerFragment).browseLocal(getId(), TYPE_TRACK, arguments);
    	    }
        }
    }
    
    
    private void onClickArtistItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Artist");

        if (mCursAdap != null)
        {
    	    Fragment containerFragment = getParentFragment();
    	    if (containerFragment != null &&
    	    	containerFragment instanceof BrowseFragment)
    	    {
    	    	Bundle arguments = null;
    	    	// A missing key leaves arguments null, so every album opens. The stored name has
    	    	// already had "<unknown>" replaced by getArtist.
    	    	String artistKey = getArtistKey(mCursAdap.getCursor(), listPosition);
    	    	if (artistKey != null)
    	    	{
    	    		arguments = new Bundle();
    	    		arguments.putString(ARTIST_KEY, artistKey);
    	    		arguments.putString(ARTIST_NAME, getArtist(mCursAdap.getCursor(), listPosition));
    	    	}

    	    	((BrowseFragment)containerFragment).browseLocal(getId(), TYPE_ALBUM, arguments);
    	    }
        }
    }
    
    
    private void onClickAlbumItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Album");

        if (mCursAdap != null)
        {
    	    Fragment containerFragment = getParentFragment();
    	    if (containerFragment != null &&
    	    	containerFragment instanceof BrowseFragment)
    	    {
    	    	Bundle arguments = null;
    	    	// A missing key leaves arguments null, which opens the unfiltered track list.
    	    	String albumKey = getAlbumKey(mCursAdap.getCursor(), listPosition);
    	    	if (albumKey != null)
    	    	{
    	    		arguments = new Bundle();
    	    		arguments.putString(ALBUM_KEY, albumKey);
    	    		arguments.putString(ALBUM_NAME, getAlbum(mCursAdap.getCursor(), listPosition));
    	    	}
    	    	
    	    	((BrowseFragment)containerFragment).browseLocal(getId(), TYPE_TRACK, arguments);
    	    }
        }
    }

    
    private void onClickTrackItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Track");

    	// Plays the clicked row and opens the player. playTrackOnCurrentDMR queries again instead
    	// of reading this adapter's cursor.
    	playTrackOnCurrentDMR(listPosition, true, TYPE_TRACK);
    }
    
    private void onClickSearchTrackItem(int listPosition)
    {
    	ALog.d("Search", "Clicked Search Result Track");

    	playTrackOnCurrentDMR(listPosition, true, TYPE_SEARCH);
    }
    
    
    private void onClickGenreItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Genre");
    	
    	if (mCursAdap != null)
        {
    	    Fragment containerFragment = getParentFragment();
    	    if (containerFragment != null &&
    	    	containerFragment instanceof BrowseFragment)
    	    {
    	    	Bundle arguments = null;
    	    	// The id is read before listGenreAlbums runs, and that call only logs. The track
    	    	// list that opens is filtered by GENRE_ID when the id is above 0.
    	    	long genreId = getGenreId(mCursAdap.getCursor(), listPosition);
    	    	if (genreId > 0)
    	    	{
    	    		arguments = new Bundle();
    	    		arguments.putLong(GENRE_ID, genreId);
    	    		arguments.putString(GENRE_NAME, getGenreName(mCursAdap.getCursor(), listPosition));
    	    	}

    	    	listGenreAlbums(genreId);
    	    	((BrowseFragment)containerFragment).browseLocal(getId(), TYPE_TRACK, arguments);
    	    }
        }
    }
    
    
    private void onClickPodcastItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked Podcast");

    	playTrackOnCurrentDMR(listPosition, true, TYPE_PODCAST);
    }
    
    
    private void onClickByFolderItem(int listPosition)
    {
    	ALog.d("BrowseLocal", "Clicked By_Folder");
    	
	    Fragment containerFragment = getParentFragment();
	    if (containerFragment != null &&
	    	containerFragment instanceof BrowseFragment)
	    {
	        // A folder row pushes a new by-folder list for its path, with its name for the bread
	        // crumb; a file row is played directly on the DMR.
	        if (mFiles != null)
	        {
	        	// If we are selecting a folder
	        	// then move to that folder and continue browsing the filesystem
		        if (mFiles.get(listPosition).get("file").isDirectory())
		        {
		        	Bundle arguments = new Bundle();
	        		File file = mFiles.get(listPosition).get("file");
		        	arguments.putString(BYFOLDER_FOLDER_KEY, file.getPath());
		        	arguments.putString(FOLDER_NAME, file.getName());
		        	
		        	((BrowseFragment)containerFragment).browseLocal(getId(), TYPE_BY_FOLDER, arguments);
		        	
		        }
		        else
		        {
		        	// If we are selecting a file
		        	// then try to play the file
		        	File track = mFiles.get(listPosition).get("file");
		        	playByFolderTrackOnCurrentDMR(track, true);
		        }
	    	}
	    }
    }
    
    
	private boolean onClickMediaAddButton(int listPosition)
	{
		ALog.d("BrowseLocal", "Clicked add button of Media Object");   

		Cursor trackCursor = null;
		try
		{
			// A fresh cursor for the current type is opened, the object at listPosition is built
			// and queued, and the cursor is closed in finally. Any exception gives false, so the
			// caller re-enables the button.
			trackCursor = getLocalTrackCursor(mCurrentType);
			if (trackCursor == null)
			{
				return false;
			}
			
			AirMediaObject selectedMediaObject = createLocalMediaObject(trackCursor, listPosition);
			if (selectedMediaObject == null)
			{
				return false;
			}
			
			if (selectedMediaObject instanceof AirMediaPlayableObject)
			{
				return addTrackToCurrentDMR((AirMediaPlayableObject)selectedMediaObject, false);
			}
		}
		catch (Exception e) {}
		finally
		{
			if (trackCursor != null)
			{
				trackCursor.close();
			}
		}
		
		return false;
	}
	
	
	private boolean onClickByFolderMediaAddButton(int listPosition)
	{
		ALog.d("BrowseLocal", "Clicked add button of By-Folder Media Object");   

		try
		{
			// Builds the object from the file through the DMR rather than from MediaStore. Any
			// exception, such as a position beyond mFiles, gives false.
			File selectedTrack = mFiles.get(listPosition).get("file");
			if (mDMR == null)
			{
				return false;
			}
			
			AirMediaObject selectedMediaObject = mDMR.createLocalMediaObject(selectedTrack);
			if (selectedMediaObject == null)
			{
				return false;
			}
			
			if (selectedMediaObject instanceof AirMediaPlayableObject)
			{
				return addTrackToCurrentDMR((AirMediaPlayableObject)selectedMediaObject, false);
			}
		}
		catch (Exception e) {}
		
		return false;
	}	
	
	
	private boolean setCursorAdapter(Uri dbUri, String[] projection, String selectionClause, String[] selectionArgs, String sortOrder, int[] to, int layout)
	{
		Activity hostActivity = getActivity();
		if (hostActivity == null)
		{
			return false;
		}
        
		// The no-content empty view is attached before querying. A failed or null query returns
		// false and keeps the previous adapter, whose cursor is closed only once the new query has
		// succeeded.
		addNoContentEmptyView(hostActivity);

        Cursor newCursor = null;
    	try
		{
	        newCursor = hostActivity.getContentResolver().query(dbUri, projection, selectionClause, selectionArgs, sortOrder);
		}
		catch (Exception e) {}
        
        if (newCursor == null)
        {
        	return false;
        }

        if (mCursAdap != null)
        {
    		mCursAdap.close();
        }
        
        mCursAdap = new BrowseCursorAdapter(hostActivity, layout, newCursor, projection, to);
        
        setListAdapter(mCursAdap);

        return true;
	}
	
	
	/**
	 * Wraps a cursor the caller has already opened. Replacing the adapter closes the old adapter's
	 * cursor, and the caller tracks this one through mTrackCursor.
	 */
	private boolean setCursorAdapter(Cursor cursor, String[] projection, int[] to, int layout)
	{
		Activity hostActivity = getActivity();
		if (hostActivity == null)
		{
			return false;
		}
        
		addNoContentEmptyView(hostActivity);
		
        if (cursor != null)
        {
            if (mCursAdap != null)
            {
        		mCursAdap.close();
            }
    		
            mCursAdap = new BrowseCursorAdapter(hostActivity, layout, cursor, projection, to);
            setListAdapter(mCursAdap);
            return true;
        }
        
        return false;
	}
	
    
    /**
     * Creates a cursor for content in the mediastore
     * @return The Cursor
     */
    private Cursor getLocalTrackCursor(int audioType)
	{
	    Uri mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    
		// Limit selection to audio files (exclude ringtones/recorded audio etc)
		//
	    String selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != ? ";
	    // Default is music only (IS_MUSIC != 0), ordered by track number.
	    String[] selectionArgs = new String[]{ "0" };
	    
	    String sortOrder = MediaStore.Audio.Media.TRACK;

	    // Limit selection to podcasts if such is requested
		//
	    if (audioType == TYPE_PODCAST)
    	{
	    	// The "0" argument is kept, so this becomes IS_PODCAST != 0.
	    	selectionClause = MediaStore.Audio.Media.IS_PODCAST + " != ? ";
    	}
	    else if (audioType == TYPE_SEARCH)
	    {
	    	// And add the query selection for search requests
	    	selectionClause = MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
	    					  MediaStore.Audio.Media.ARTIST + " LIKE ? OR " +
	    					  MediaStore.Audio.Media.ALBUM + " LIKE ?";
	    	// One %query% per LIKE, built the same way as in browseLocalSearch, with a matching
	    	// title order.
	    	selectionArgs = new String[] { "%" + mSearchQuery + "%", "%" + mSearchQuery + "%", "%" + mSearchQuery + "%" }; 
	    	
		    sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
	    }
    	
 		// Select by album key, playlist id, genre id or keep default query if none of them provided in args
		//
 	    Bundle arguments = getArguments();
	    // The arguments override the type's selection. An album key gives music in that album by
	    // track number. A playlist or genre id switches the URI to that collection's members and
	    // keeps the clause. With none of these the order becomes TITLE; for example, TYPE_PODCAST
	    // with an empty bundle ends as IS_PODCAST != 0 ordered by TITLE.
	    if (arguments != null)
	    {
	    	if (arguments.getString(ALBUM_KEY) != null)
	    	{
	    		selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != ? AND " + MediaStore.Audio.Media.ALBUM_KEY + " = ? ";
	    		selectionArgs = new String[]{ "0", arguments.getString(ALBUM_KEY) };
	    		sortOrder = MediaStore.Audio.Media.TRACK;
	    	}
	    	else if (arguments.getLong(PLAYLIST_ID, 0) > 0)
	    	{
	    	    mediaContentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", arguments.getLong(PLAYLIST_ID));
	    	}
	    	else if (arguments.getLong(GENRE_ID, 0) > 0)
	    	{
	    		mediaContentUri = MediaStore.Audio.Genres.Members.getContentUri("external", arguments.getLong(GENRE_ID));
	    	}
	    	else
	    	{
	    		sortOrder = MediaStore.Audio.Media.TITLE;
	    	}
	    }
	    
	    Cursor returnCursor = null;
	    
		Activity hostActivity = getActivity();
		if (hostActivity != null)
		{
		    ContentResolver contentResolver = hostActivity.getContentResolver();
		    if (contentResolver != null)
		    {
				try
				{
		    		// The projection matches the list projections, so getFilePath, getTitle and
		    		// the other column readers find their columns. The caller owns the returned
		    		// cursor and must close it.
		    		returnCursor = contentResolver.query(mediaContentUri, new String[] { MediaStore.Audio.Media.TITLE,
						 																 MediaStore.Audio.Media.ARTIST,
						 																 MediaStore.Audio.Media.ALBUM_KEY,
						 																 MediaStore.Audio.Media.TITLE_KEY,
						 																 MediaStore.Audio.Media.ALBUM,
						 																 MediaStore.Audio.Media.DATA,
						 																 MediaStore.Audio.Media._ID,
						 																 MediaStore.Audio.Media.DURATION, }, selectionClause, selectionArgs, sortOrder);
		    		
		    		if (returnCursor == null)
					{
			    	    ALog.e("BrowseLocal", "getLocalTrackCursor cursor is null");
					}
		    	}
				catch (Exception e)
				{
					ALog.e("BrowseLocal", "getLocalTrackCursor exception: " + e.getMessage());
				}
		    }
		    else
			{
			    ALog.e("BrowseLocal", "getLocalTrackCursor has null resolver");
			}
		}
	    
		// Null when there is no activity, no resolver, or the query failed or returned nothing.
		return returnCursor;
	}
	
    
	public void listGenreAlbums(long genreId)
	{
		Uri contentUri = MediaStore.Audio.Albums.getContentUri("external");
		Cursor cursor = null;
		try
		{
			// A subquery collects the album ids of audio rows mapped to genreId, and only the
			// names of those albums are fetched; each one is logged and nothing is returned.
			String selection = "album_info._id IN (SELECT (audio_meta.album_id) "
					   +"album_id FROM audio_meta, audio_genres_map WHERE audio_genres_map.audio_id=audio_meta._id AND "
					   +"audio_genres_map.genre_id=?)";
				String[] selectionArgs = { String.valueOf(genreId) };
				String[] proj = { MediaStore.Audio.Albums.ALBUM };
				cursor = getActivity().getContentResolver().query(contentUri, proj,
					    selection, selectionArgs, null);
			if (cursor != null)
			{
				ALog.d("BrowseLocal", "cursor rows count = " + cursor.getCount());
	            while(cursor.moveToNext())
	            {
	            	ALog.d("BrowseLocal", "  Album: " + cursor.getString(0));
	            }
			}
		} catch (Exception e)
		{
			ALog.e("BrowseLocal", "Error Querying Database");
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
				ALog.d("BrowseLocal", "cursor closed");
			}
		}
	}    

	
	private String getTrackAlbumArtUri(String trackAlbumKey)
	{
		Activity hostActivity = getActivity();
		if (hostActivity == null)
		{
			return null;
		}
		
		Uri newUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        String filterFields = MediaStore.Audio.Albums.ALBUM_ART;
        
        String filterSelection = MediaStore.Audio.Media.ALBUM_KEY + " = ?";
        String[] filterArguments = { trackAlbumKey };

        String orderBy = null;
        
        Cursor cursor = null;
		try
		{
			ContentResolver resolver = hostActivity.getContentResolver();

	        // Looks up the album art path for the album with the given key. There is no activity
	        // check inside the try, so a query exception ends in the final return null.
	        cursor = resolver.query(newUri, 
	        						new String[] { filterFields },
	        						filterSelection, 
	        						filterArguments, 
	        						orderBy);       

	        // Return early if the cursor is null/empty
	        if (cursor == null || cursor.getCount() <= 0)
	        {
	        	return null;
	        }
	         
	        String albumArt = null;
	        
	        // Only the first matching row is read; a missing or null ALBUM_ART gives null.
	        cursor.moveToFirst();
	        
	        try
	        {
	        	albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
	        }
	        catch (Exception e)
	        {
	        	ALog.d("BrowseLocal", "Exception caught fetching album art uri: " + e);
	        }

	        if (albumArt == null)
	        {
	        	ALog.d("BrowseLocal", "AlbumArt is null");
	        	return null;
	        }

	        return albumArt;
		}
		catch (Exception e) {}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return null;
	}
	
	
	private String getAlbumID(Cursor cursor, int position)
	{
		// Reads the row's _ID; for podcast rows this is the audio id that getContentUri turns into
		// an art URI.
		return getString(cursor, position, MediaStore.Audio.Media._ID);
	}
	
	
	private long getPlaylistId(Cursor cursor, int position)
	{
		return getLong(cursor, position, MediaStore.Audio.Playlists._ID);
	}
	
	
	private String getPlaylistName(Cursor cursor, int position)
	{
		return getString(cursor, position, MediaStore.Audio.Playlists.NAME);
	}
	
	
	private long getGenreId(Cursor cursor, int position)
	{
		return getLong(cursor, position, MediaStore.Audio.Genres._ID);
	}
	
	
	private String getGenreName(Cursor cursor, int position)
	{
		return getString(cursor, position, MediaStore.Audio.Genres.NAME);
	}
	
	
	private String getArtistKey(Cursor cursor, int position)
	{
		return getString(cursor, position, MediaStore.Audio.Media.ARTIST_KEY);
	}
	
	
	private String getAlbumKey(Cursor cursor, int position)
	{
		return getString(cursor, position, MediaStore.Audio.Media.ALBUM_KEY);
	}
	
	
	private String getTitle(Cursor cursor, int position)
	{
		// Null or the MediaStore placeholder "<unknown>", in any case, becomes the localized
		// unknown text.
		String title = getString(cursor, position, MediaStore.Audio.Media.TITLE);
		if (title == null ||
			title.equalsIgnoreCase("<unknown>"))
		{
			title = getResources().getString(R.string.unknow_metadata);
		}
		return title;
	}
	
	
	private String getArtist(Cursor cursor, int position)
	{
		// Same placeholder replacement as getTitle, here for the artist; onClickArtistItem stores
		// this replaced name as the bread-crumb name.
		String artist = getString(cursor, position, MediaStore.Audio.Media.ARTIST);
		if (artist == null ||
			artist.equalsIgnoreCase("<unknown>"))
		{
			artist = getResources().getString(R.string.unknow_metadata);
		}
		return artist;
	}
	
	
	private String getAlbum(Cursor cursor, int position)
	{
		String album = getString(cursor, position, MediaStore.Audio.Media.ALBUM);
		if (album == null ||
			album.equalsIgnoreCase("<unknown>"))
		{
			album = getResources().getString(R.string.unknow_metadata);
		}
		return album;
	}
	
	
	private String getFilePath(Cursor cursor, int position)
	{
		return getString(cursor, position, MediaStore.Audio.Media.DATA);
	}
	
	
	private String getFilePathForCurrentPosition(Cursor cursor)
	{
		// Reads at the cursor's current position without moving it; during binding the adapter has
		// already moved the cursor to the row being drawn.
		return getStringForCurrentPosition(cursor, MediaStore.Audio.Media.DATA);
	}
	
	
	private long getDuration(Cursor cursor, int position)
	{
		return getLong(cursor, position, MediaStore.Audio.Media.DURATION);
	}
	
	
	private long getLong(Cursor cursor, int position, String columnName)
	{
		// Moves the cursor to position and leaves it there, so it also moves the adapter's cursor
		// when given mCursAdap.getCursor(). A null cursor, out-of-range position, missing column
		// or read error gives 0, which callers treat as no id.
		if (cursor == null)
		{
			return 0;
		}
		
		if (cursor.moveToPosition(position) == false)
		{
			return 0;
		}
		
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
		{
			try
			{
				return cursor.getLong(columnIndex);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	
	private String getString(Cursor cursor, int position, String columnName)
	{
		// Same moves and checks as getLong, returning null instead of 0 on any failure.
		if (cursor == null)
		{
			return null;
		}
		
		if (cursor.moveToPosition(position) == false)
		{
			return null;
		}
		
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
		{
			try
			{
				return cursor.getString(columnIndex);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	private String getStringForCurrentPosition(Cursor cursor, String columnName)
	{
		if (cursor == null)
		{
			return null;
		}
		
		// Position -1, before the first row, gives null rather than a read error.
		if (cursor.getPosition() < 0)
		{
			return null;
		}
		
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0)
		{
			try
			{
				return cursor.getString(columnIndex);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Adds to SimpleCursorAdapter an image-loader prefix chosen by type, add buttons on track-like
	 * rows, replacement of "<unknown>" text, and upkeep of noContentFound, which controls the
	 * add-all action.
	 */
	private class BrowseCursorAdapter extends SimpleCursorAdapter
	{
		// Prefix for the image loader, depending on the list type
		// Home, Genre, Playlist will have no artwork
		private String loadPrefix = "";
		
		public BrowseCursorAdapter(Context context,
								   int layout,
								   Cursor c,
								   String[] from,
								   int[] to)
		{
			super(context, layout, c, from, to);
			
			// Reads the outer mCurrentType, so the behaviour is fixed by the fragment's type when
			// the adapter is built; home, playlist, genre and by-folder keep the empty prefix.
			switch (mCurrentType)
			{
				case TYPE_HOME:
					break;
				case TYPE_PLAYLIST:
					break;
				case TYPE_ARTIST:
					loadPrefix = "?querryartistdb=";
					break;
				case TYPE_ALBUM:
					loadPrefix = "?loadfile=";
		            break;
				case TYPE_TRACK:
					loadPrefix = "?querryalbumdb=";
					break;
				case TYPE_GENRE:
		            break;
				case TYPE_PODCAST:
					loadPrefix = "?content=";
					break;
				case TYPE_SEARCH:
					loadPrefix = "?querryalbumdb=";
					break;

			}
			
			// Note: Cursor add button will use a view binder
			if (mCurrentType == TYPE_TRACK ||
				mCurrentType == TYPE_PODCAST ||
				mCurrentType == TYPE_SEARCH)
			{
				setAddButtonViewBinder();
			}
			
			// While a search is open, this cursor does not change noContentFound or the menu;
			// onContentChanged still updates it later.
			BrowseFragment containerFragment = (BrowseFragment) getParentFragment();
			if (containerFragment != null &&
				!containerFragment.isSearchOpen())
			{
				addAllButtonToOptionsMenu(c);
			}
		}
		

		private void setAddButtonViewBinder()
		{
			setViewBinder(new ViewBinder()
	        {

				@Override
				public boolean setViewValue(View startItemView, Cursor cursor, int columnIndex)
				{
					// Acts once per row, on the first bound column, and returns false so
					// SimpleCursorAdapter still binds that column's text itself.
					if (columnIndex == 0)
					{
						// Walk up to the RelativeLayout of the list item
						View listItemView = startItemView;
						// Climbs at most five parents from the bound view until it reaches a view
						// whose class is exactly RelativeLayout; a subclass does not stop the
						// climb.
						int itterationLimit = 5;
						for (int k = 0; k < itterationLimit && listItemView.getClass() != RelativeLayout.class; ++k)
						{
							listItemView = (View) listItemView.getParent();
						}
						
						// Buttons are set up only when the climb ended on a RelativeLayout;
						// otherwise the row keeps whatever state its recycled view had.
						if (listItemView != null &&
							listItemView instanceof RelativeLayout)
						{
							ImageButton addButton = (ImageButton) listItemView.findViewById(R.id.listitem_content_add_btn);
							LinearLayout addButtonContainer = (LinearLayout) listItemView.findViewById(R.id.listitem_content_btn_ll); 

							formatButton(addButton, addButtonContainer, cursor.getPosition());
						}
					}
					return false;
				}
	        	
	        });
			
			ALog.d("BrowseLocal", "Viewbinder set");
		}
	

		private void formatButton(ImageButton addButton, View addButtonContainer, int position)
		{
			// A track whose DATA path is already in the DMR queue gets a disabled, selected
			// button; any other track gets an enabled one. The listener is replaced on every bind
			// because rows are recycled for other positions.
			if (addButton != null &&
				addButtonContainer != null)
			{
		        boolean isInQueue = false;

		        Cursor cursor = getCursor();
		        
	    		String candidateTrackPath = getFilePathForCurrentPosition(cursor);

	        	if (candidateTrackPath != null && mDMR != null)
	        	{
        			isInQueue = mDMR.isInQueue(candidateTrackPath);
	        	}
	        	
	        	addButtonListener(addButton, position);
	        	addButton.setEnabled(!isInQueue);
	        	addButton.setSelected(isInQueue);
	        	
	        	addButtonContainer.setVisibility(View.VISIBLE);
	        	addButton.setVisibility(View.VISIBLE);
	        	
	    		// Keep the button from taking the focus of the list item
	        	addButton.setFocusable(false);
			}
		}
		
		
		private void addButtonListener(ImageButton btn, int position)
		{
			// Disables the button at once and re-enables it only when queuing fails. After a
			// successful add it stays disabled until a queue update rebinds the row as queued.
			btn.setOnClickListener(new View.OnClickListener()
			{
				private int buttonId = position;
				
				@Override
				public void onClick(View view)
				{
					// Disable the button
					view.setEnabled(false);
					
					// Returns true on success, else false
					boolean success = onClickMediaAddButton(buttonId);
				
					if (!success)
					{
						view.setEnabled(true);
					}
				}
			});
		}

		
		/**
		 * Replaces the MediaStore placeholder "<unknown>", in any case, in every bound text view.
		 */
		@Override
		public void setViewText(TextView v, String text)
		{
			// Display unknown metadata values with a nicer looking Unknown.
			//
			if (text.equalsIgnoreCase("<unknown>"))
			{
				text = getResources().getString(R.string.unknow_metadata);
			}
			
			super.setViewText(v, text);
		}
		
		
		// Podcasts load their artwork through the content uri of the row id
		@Override
		public void setViewImage (ImageView imageView, String albumKey)
		{
    		if (loadPrefix.equals("?content="))
    		{
        		String albumID = getAlbumID(getCursor(), getCursor().getPosition());
        		if (albumID != null)
				{
        			Uri albumArtUri = getContentUri(albumID);
        			if (albumArtUri != null)
        			{
        				ASApplication.getImageLoader().DisplayImage(loadPrefix + albumArtUri.toString(), imageView);
        			}
				}
    		}
    		else
    		{
				// Other types pass the bound column value (artist key, album key or album art
				// path) to the image loader behind the prefix; with the empty prefix the value is
				// passed unchanged.
				ASApplication.getImageLoader().DisplayImage(loadPrefix + albumKey, imageView);
    		}
		}
		
		
		/**
		 * Runs when the cursor's content changes; noContentFound is updated before the base class
		 * handles the change.
		 */
		@Override
		protected void onContentChanged()
		{
			ALog.d("BrowseLocal", "Cursor content updated");
			Cursor cursor = getCursor();
			
			addAllButtonToOptionsMenu(cursor);
			
			super.onContentChanged();
		}
		
		
		private void addAllButtonToOptionsMenu(Cursor cursor)
		{
			if (cursor != null)
			{
				// Calls updateOptionsMenu only when the empty/non-empty state flips; for example,
				// going from 0 to 12 rows clears noContentFound and rebuilds the menu once, and a
				// later change to 15 rows does nothing.
				if (cursor.getCount() > 0 &&
					noContentFound == true)
				{
					noContentFound = false;
					updateOptionsMenu();
				}
				
				if (cursor.getCount() <= 0 &&
					noContentFound == false)
				{
					noContentFound = true;
					updateOptionsMenu();
				}
			}
		}
		
		
		public void close()
		{
			// Closes the cursor but keeps the adapter object; callers replace or drop the adapter
			// right after closing it.
			Cursor cursor = getCursor();
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	private void initialiseDMRChangeReceiver()
	{
    	// Listens for the VIEW_DMR_CHANGED action from the host; onPause unregisters it.
    	Activity hostActivity = getActivity();
    	if (hostActivity != null)
    	{
        	// Receiver to listen to "DMR Changed" events from the host activity
   			mChangeReceiver = new DMRChangeReceiver();
   	    	IntentFilter filter = new IntentFilter("VIEW_DMR_CHANGED");
   	    	hostActivity.registerReceiver(mChangeReceiver, filter);
    	}
	}
	
    
	/**
	 * Set up the DMR to listen to for broadcasts from the DMR it controls
	 */
	private void listenToCurrentDMRBroadcasts()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null)
		{
	    	// Any earlier DMR receiver is dropped first, so switching DMRs leaves one
	    	// registration; without a DMR none is registered.
	    	if (mDMRReceiver != null)
			{
	    		hostActivity.unregisterReceiver(mDMRReceiver);
	    		mDMRReceiver = null;
			}
	    	
			if (mDMR != null)
			{
		    	mDMRReceiver = new AirDMRReceiver();
		    	// The action filter comes from the DMR, with the numeric argument passed to it
		    	// unchanged.
		    	IntentFilter filter = mDMR.getActionsFilter(24600);
				hostActivity.registerReceiver(mDMRReceiver, filter);
			}
		}
	}
    
    
	/**
	 * Fetch the current DMR from the host activity and listen to its broadcasts
	 */
	private void updateCurrentDMR()
	{
		// Runs from onResume and on VIEW_DMR_CHANGED. After the switch it rebinds rows so the add
		// buttons reflect the new DMR's queue.
		Activity hostActivity = getActivity();
		if (hostActivity != null &&
			hostActivity instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity) hostActivity;
			mDMR = mainActivity.getCurrentDMR();
			
			listenToCurrentDMRBroadcasts();
			ALog.d("BrowseNetwork", "updated to DMR - " + ((mDMR != null) ? mDMR.getName() : "<none>") );
			updateListViewAdapter();
		}
		else
		{
			ALog.d("BrowseNetwork", "No DMR Set - No Activity bound");
		}
	}
	
	
	/**
	 * Creates a MediaObject from specified cursor index
	 * then tries to play it on the current dmr.
	 */
	private boolean playTrackOnCurrentDMR(int position, boolean showDMRPlayer, int audioType)
	{
		// Returns false without a DMR or a MainActivity host, or when the DMR is offline, after
		// showing the offline dialog. Otherwise it returns true, even when the track cannot be
		// played (a toast says so) or an exception was caught.
		if (mDMR != null)
		{
			Activity hostActivity = getActivity();
			if (hostActivity != null &&
				hostActivity instanceof MainActivity)
			{
				if (!mDMR.isOnline())
				{
					((MainActivity)hostActivity).showDMROfflineDialog(mDMR);
					return false;
				}

				Cursor trackCursor = null;
				try
				{
					// A fresh cursor for audioType is queried rather than the list's own, so the
					// click position points at the right row only while both queries return the
					// same rows in the same order.
					trackCursor = getLocalTrackCursor(audioType);
					if (trackCursor == null)
					{
						return false;
					}
					
					AirMediaPlayableObject selectedMediaObject = createLocalMediaObject(trackCursor, position);

					if (mDMR.canPlay(selectedMediaObject))
					{
						mDMR.playNowAsync(selectedMediaObject);
						ALog.d("BrowseLocal", "Playing track: " + selectedMediaObject.getIdentifier());
						
						if (showDMRPlayer)
						{
							((MainActivity) hostActivity).showDMRPlayerLayout();
							ALog.d("BrowseLocal", "Showing DMRPlayerFragment");
						}
					}
					else
					{
						ALog.d("BrowseLocal", "Cannot play track: " + selectedMediaObject.getTitle() + " on this DMR.");

						Toast.makeText(hostActivity,
								selectedMediaObject.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(),
								Toast.LENGTH_SHORT)
						.show();
					}
				}
				catch (Exception e) {}
				finally
				{
					if (trackCursor != null)
					{
						trackCursor.close();
					}
				}
				// Reached after the finally block has closed the cursor.
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Creates a track from the specified file
	 * then tries to play it on the current dmr.
	 */
	private boolean playByFolderTrackOnCurrentDMR(File selectedTrack, boolean showDMRPlayer)
	{
		if (mDMR != null &&
			selectedTrack != null)
		{
			Activity hostActivity = getActivity();
			if (hostActivity != null &&
				hostActivity instanceof MainActivity)
			{
				if (!mDMR.isOnline())
				{
					((MainActivity)hostActivity).showDMROfflineDialog(mDMR);
					return false;
				}

				// Same flow as playTrackOnCurrentDMR, but the DMR builds the media object straight
				// from the file.
				AirMediaPlayableObject selectedMediaObject = mDMR.createLocalMediaObject(selectedTrack);
				
				if (mDMR.canPlay(selectedMediaObject))
				{
					mDMR.playNowAsync(selectedMediaObject);
					ALog.d("BrowseLocal", "Playing track: " + selectedMediaObject.getIdentifier());
					
					if (showDMRPlayer)
					{
						((MainActivity) hostActivity).showDMRPlayerLayout();
						ALog.d("BrowseLocal", "Showing DMRPlayerFragment");
					}
				}
				else
				{
					ALog.d("BrowseLocal", "Cannot play track: " + selectedMediaObject.getTitle() + " on this DMR.");
					Toast.makeText(hostActivity,
							selectedMediaObject.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(),
							Toast.LENGTH_SHORT)
					.show();
				}
				return true;
			}
		}

		return false;
	}
	
    
    /**
     * Plays the track right away if the queue of the current dmr is empty,
     * else appends it to the queue
     */
    private boolean addTrackToCurrentDMR(AirMediaPlayableObject selectedMediaObject, boolean showDMRPlayer)
	{
    	if (selectedMediaObject == null ||
    		mDMR == null)
    	{
    		return false;
    	}
    	
		Activity hostActivity = getActivity();
		if (hostActivity != null &&
			hostActivity instanceof MainActivity)
		{
			if (!mDMR.isOnline())
			{
				((MainActivity)hostActivity).showDMROfflineDialog(mDMR);
				return false;
			}

			if (mDMR.canPlay(selectedMediaObject))
			{
		        // With an empty queue the track starts playing at once; otherwise it is appended
		        // to the end of the queue.
		        if (mDMR.getQueueSize() == 0)
		        {
		        	mDMR.playNowAsync(selectedMediaObject);
		        }
		        else
		        {
		        	mDMR.addToQueueAsync(selectedMediaObject);
		        }
			}
			else
			{
				ALog.d("BrowseLocal", "Cannot play track: " + selectedMediaObject.getTitle() + " on this DMR.");

				Toast.makeText(hostActivity,
						selectedMediaObject.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(),
						Toast.LENGTH_SHORT)
				.show();
			}


			ALog.d("BrowseLocal", "Add track to current dmr - " + selectedMediaObject.getTitle());
			
            // True once the DMR was online, whether or not it could play the track, so the add
            // button stays disabled in either case.
            return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Adds all listed tracks to the queue of the current dmr
	 * (by-folder, track and podcast listviews)
	 */
	private boolean addAllTracksToCurrentDMR(boolean showDMRPlayer)
	{
		// Needs a DMR and a MainActivity host, and shows the offline dialog instead of queuing
		// when the DMR is offline.
		if (mDMR == null)
		{
			return false;
		}

		Activity hostActivity = getActivity();
		if (hostActivity != null &&
			hostActivity instanceof MainActivity)
		{
			if (!mDMR.isOnline())
			{
				((MainActivity)hostActivity).showDMROfflineDialog(mDMR);
				return false;
			}

			// By-folder lists queue the listed files directly
			if (mCurrentType == TYPE_BY_FOLDER)
			{
				// Every row of mFiles, folders included, is copied in list order into one File
				// array and handed to the DMR in a single call.
				try {
					ListIterator<Map<String, File>> iter = mFiles.listIterator();
					File[] selectionArgs = new File[mFiles.size()];

					for (int i = 0; i < mFiles.size(); ++i)
					{
						Map<String, File> selectedFile = iter.next();
						File selectedTrack = selectedFile.get("file");
						selectionArgs[i] = selectedTrack;
						
						iter.hasNext();
					}

					mDMR.addAllByFolderTracksToQueueAsync(selectionArgs);

				} catch (Exception e)
				{
				}

				VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());

				return true;
			}
			else // all other lists are queued through a mediastore query
			{
				// Only logs when the type is neither track nor podcast, and still builds and
				// submits the query.
				if (mCursAdap == null)
				{
					return false;
				}
					
				if (mCurrentType != TYPE_TRACK &&
					mCurrentType != TYPE_PODCAST)
				{
					ALog.d("BrowseLocal", "Unable to add all tracks to queue - Fragment not in track/podcast mode");
				}
				
				// Rebuilds the selection getLocalTrackCursor uses for track and podcast lists, so
				// the DMR receives the query for the rows this list shows, wrapped in a
				// LocalMediaStoreQuery.
				Uri mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				
				String[] projection = new String[] { MediaStore.Audio.Media.TITLE,
						 							 MediaStore.Audio.Media.ARTIST,
						 							 MediaStore.Audio.Media.ALBUM_KEY,
						 							 MediaStore.Audio.Media.TITLE_KEY,
						 							 MediaStore.Audio.Media.ALBUM,
						 							 MediaStore.Audio.Media.DATA,
						 							 MediaStore.Audio.Media._ID,
						 							 MediaStore.Audio.Media.DURATION, };
				String selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != ? ";
				String[] selectionArgs = new String[]{ "0" };
				
				String sortOrder = MediaStore.Audio.Media.TRACK;
				
		    	if (mCurrentType == TYPE_PODCAST)
		    	{
		    		selectionClause = MediaStore.Audio.Media.IS_PODCAST + " != ? ";
		    	}
				
		    	Bundle arguments = getArguments();
				if (arguments != null)
				{
					if (arguments.getString(ALBUM_KEY) != null)
					{
						selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != ? AND " + MediaStore.Audio.Media.ALBUM_KEY + " = ? ";
						selectionArgs = new String[]{ "0", arguments.getString(ALBUM_KEY) };
						
			    		sortOrder = MediaStore.Audio.Media.TRACK;
					}
					else if (arguments.getLong(PLAYLIST_ID, 0) > 0)
					{
						mediaContentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", arguments.getLong(PLAYLIST_ID));
					}
					else if (arguments.getLong(GENRE_ID, 0) > 0)
					{
						mediaContentUri = MediaStore.Audio.Genres.Members.getContentUri("external", arguments.getLong(GENRE_ID));
					}
					else
					{
						sortOrder = MediaStore.Audio.Media.TITLE;
					}
				}
				
				
				// True only for podcast lists; passed to LocalMediaStoreQuery as its last
				// argument.
				boolean listFileUris = (mCurrentType == TYPE_PODCAST);
				
				LocalMediaStoreQuery localQuery = new LocalMediaStoreQuery(mediaContentUri, projection, selectionClause, selectionArgs, sortOrder, listFileUris);
				
				mDMR.addAllLocalTracksToQueueAsync(localQuery);
				
				// Refreshes the menu so onCreateOptionsMenu can replace the action with the
				// progress indicator while the DMR is adding.
				VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
				
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	
	private AirMediaPlayableObject createLocalMediaObject(Cursor cursor, int position)
	{
		// Every field is read from the given cursor at position; mCursAdap is only checked for
		// null.
		if (mDMR == null)
		{
			return null;
		}
		
		if (mCursAdap == null)
		{
			return null;
		}
		
		String uri = getFilePath(cursor, position);
		String title = getTitle(cursor, position);
		String artist = getArtist(cursor, position);
		String album = getAlbum(cursor, position);
		
		long duration = getDuration(cursor, position);

		String genre = null;
		
		String albumKey = getAlbumKey(cursor, position);
		String albumArt = getTrackAlbumArtUri(albumKey);
		
        // Podcasts without album art use the content uri of the row id
		if (albumArt == null &&
			mCurrentType == TYPE_PODCAST)
		{
			String albumID = getAlbumID(cursor, position);
			
			Uri albumArtUri = getContentUri(albumID);
			if (albumArtUri != null)
			{
				albumArt = albumArtUri.toString();
			}
		}

		ALog.d("BrowseLocal", "local Media: " + uri + ", title: " + title + ", artist: " + artist);
		
		// Genre is passed as null.
		return mDMR.createPlayableObjectFromLocalFile(uri, title, artist, album, genre, albumArt, duration);
	}
	
	
	private boolean areTracksListed()
	{
		// True as soon as any row is a file; a list of only folders, or an empty list, gives
		// false.
		if (mFiles != null)
        {
            for (int i = 0; i < mFiles.size(); ++i)
            {
    			if (mFiles.get(i).get("file").isFile())
    			{
    				return true;
    			}
            }
        }
        return false;
	}
	
	
    private Uri getContentUri(String id)
    {
        return Uri.parse("content://media/external/audio/media/" + id + "/albumart");
    }

    
    /**
     * Registered with a filter for VIEW_DMR_CHANGED, and reloads mDMR and its receiver when the
     * host switches renderer.
     */
    public class DMRChangeReceiver extends BroadcastReceiver
   	{
   		@Override
   		public void onReceive(Context context, Intent intent)
   		{
   			String action = intent.getAction();
    		if ( action.equals("VIEW_DMR_CHANGED") )
    		{
    			updateCurrentDMR();
    		}
   		}
       		
   	}
    
    
    public boolean onQueryTextSubmit(String query)
    {
    	// Cancels any pending search, stores the query and shows the busy view at once, then runs
    	// the search on the UI thread after 500 ms.
    	if (mSearchTask != null)
    	{
    		mSearchTask.cancel();
    	}
    	
    	mSearchQuery = query;
		showSearchBusy();
		
		// Each task owns its Timer. Cancelling the task cancels the timer, and run cancels it as
		// well, so the timer's thread ends after one run.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public boolean cancel()
			{
				timer.cancel();
				return super.cancel();
			}
			
			@Override
			public void run()
			{
				timer.cancel();
				Activity hostActivity = BrowseLocalFragment.this.getActivity();
				if (hostActivity != null)
				{
					hostActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							browseLocalSearch();
							BrowseLocalFragment.this.hideSearchBusy();
						}
					});
				}
			}
		};
		
		mSearchTask = task;
		timer.schedule(task, 500);

    	return true;
    }
    
    
    public boolean onQueryTextChange(String newText)
    {
    	// Debounces typing: text equal to the current query does nothing; any other change
    	// replaces the pending task. For example, "a" then "ab" 300 ms later cancels the first
    	// task and searches "ab" 1000 ms after the second keystroke.
    	if (newText != null &&
    		newText.equals(mSearchQuery))
    	{
    		// Nothing to do if there is no change
    	}
    	else
    	{
        	if (mSearchTask != null)
        	{
        		mSearchTask.cancel();
        	}
        	
    		final Timer timer = new Timer();
    		mSearchTask = new TimerTask()
    		{
    			public boolean cancel()
    			{
    				timer.cancel();
    				return super.cancel();
    			}
    			
    			public void run()
    			{
    				timer.cancel();
    				// Written on the timer thread, then read on the UI thread by the posted
    				// runnable and by browseLocalSearch.
    				mSearchQuery = newText;
    				Activity hostActivity = BrowseLocalFragment.this.getActivity();
    				if (hostActivity != null)
    				{
    					hostActivity.runOnUiThread(new Runnable()
    					{
    						public void run()
    						{
    							// The busy view shows only for non-empty text; empty text goes
    							// straight to browseLocalSearch's empty-adapter path.
    							if (mSearchQuery != null &&
    								!mSearchQuery.equals(""))
    							{
    								showSearchBusy();
    							}
    							browseLocalSearch();
    							BrowseLocalFragment.this.hideSearchBusy();
    						}
    					});
    				}
    			}
    		};
    		
    		timer.schedule(mSearchTask, 1000);
    	}
    	
    	return true;
    }
    
    
    private void showSearchBusy()
    {
        // Hides whichever empty view was attached before and makes the search progress view the
        // list's empty view.
        ListView list = getListView();
        if (list != null &&
        	getView() != null)
        {
        	View emptyListView = getView().findViewById(R.id.emptylistview_browselocal_search);
        	if (emptyListView != null)
        	{
        		// The "no content" view an earlier search showed is no longer the list's to hide.
        		if (list.getEmptyView() != null)
        			list.getEmptyView().setVisibility(View.GONE);
        		emptyListView.setVisibility(View.VISIBLE);
        		list.setEmptyView(emptyListView);
        	}
        }
    }
    
    
    private void hideSearchBusy()
    {
        // Only hides the search view; it stays set as the list's empty view until
        // addNoContentEmptyView attaches another one.
        ListView list = getListView();
        if (list != null &&
        	getView() != null)
        {
        	View emptyListView = getView().findViewById(R.id.emptylistview_browselocal_search);
        	if (emptyListView != null)
        	{
        		emptyListView.setVisibility(View.GONE);
        	}
        }
    }
    
    
	/**
	 * Broadcast receiver to handle updates coming from the currently
	 * selected dmr
	 */
	public class AirDMRReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A queue update rebinds rows so the add buttons show queue membership. Once the DMR
			// has finished adding, the progress indicator is hidden and the menu rebuilt so the
			// add-all action comes back. Other actions are only logged.
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED"))
			{
				ALog.d("BrowseLocal", "Queue updated - refreshing listView");
				updateListViewAdapter();
				
				if (mDMR != null)
				{
					if (!mDMR.isAddingToQueue())
					{
						SherlockFragmentActivity act = getSherlockActivity();
						if (act != null)
						{
							act.setSupportProgressBarIndeterminateVisibility(false);
							VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
						}
					}
				}
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR"))
			{
				ALog.d("BrowseLocal", "Async operation failed - refreshing listView");
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
			{
				ALog.d("BrowseLocal", "Current device went offline - ignoring for now");
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE"))
			{
				ALog.d("BrowseLocal", "Current device went online again - ignoring for now");
			}
			else
			{
				ALog.d("BrowseLocal", "Event received from DMR");
			}
		}
	}
	
	
	// Adapters
	private class HomeListAdapter extends ArrayAdapter<String>
	{
		/**
		 * The backing array holds only nulls and exists to fix the row count at homeTypes.length;
		 * getView draws each row from homeNames and homeImages.
		 */
		public HomeListAdapter(Context context)
		{
			super(context,
				  R.layout.listitem_content_singleline,
			      new String[homeTypes.length]);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position >= 0 &&
				position < homeTypes.length)
			{
				if (convertView == null)
				{
					Context context = BrowseLocalFragment.this.getActivity();
					if (context == null)
					{
						return null;
					}
					
					// Inflated without a parent, so the root's layout parameters from XML are not
					// applied.
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        convertView = inflater.inflate(R.layout.listitem_content_singleline, null);
				}
				
		        TextView openingBalanceText = (TextView) convertView.findViewById(R.id.listitem_content_tv1);
		        if (openingBalanceText != null)
		        {
		        	openingBalanceText.setText(homeNames[position]);
		        }
	
		        ImageView iconIv = (ImageView) convertView.findViewById(R.id.listitem_content_iv);
		        if (iconIv != null)
		        {
		        	iconIv.setImageResource(homeImages[position]);
		        }

				return convertView;
			}

			return null;
		}
	}
	

	/**
	 * Displays files and folders
	 * currently contained within the (mapped) file array
	 */
	private class BrowseByFolderListAdapter extends SimpleAdapter
	{

		/**
		 * Gets mFiles itself, so browseLocalByFolder's refill followed by a notify updates the
		 * rows.
		 */
		public BrowseByFolderListAdapter(Context context,
										 List<? extends Map<String, ?>> data, 
										 int resource, 
										 String[] from, 
										 int[] to)
		{
			// Building the adapter also invalidates the menu, so the add-all check runs against
			// the new file list.
			super(context, data, resource, from, to);

			updateOptionsMenu();
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types keep recycled rows from mixing the folder and track layouts; getView
			// picks the layout with the same isDirectory test.
			return 2;
		}

		
		// returns 0 for music (file)
		// returns 1 for folder
		@Override
		public int getItemViewType(int position)
		{
			// Type 1 for folders and 0 for everything else, matching the layout choice in getView.
			File selectedFile = mFiles.get(position).get("file");
			
			if (selectedFile.isDirectory())
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (position >= 0 &&
				position < mFiles.size())
			{
				File selectedFile = mFiles.get(position).get("file");
				if (convertView == null)
				{
					Context context = BrowseLocalFragment.this.getActivity();
					if (context == null)
					{
						return null;
					}
					
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					// A recycled convertView already has the right layout, because getItemViewType
					// groups rows by the same test.
					if (selectedFile.isDirectory())
					{
				        convertView = inflater.inflate(R.layout.listitem_content_singleline, null);
					}
					else
					{
				        convertView = inflater.inflate(R.layout.listitem_content_track_singleline, null);
					}
				}

		        TextView openingBalanceText = (TextView) convertView.findViewById(R.id.listitem_content_tv1);
		        if (openingBalanceText != null)
		        {
		        	openingBalanceText.setText(mFiles.get(position).get("file").getName());
		        }
	
		        ImageView iconIv = (ImageView) convertView.findViewById(R.id.listitem_content_iv);
		        if (iconIv != null)
		        {
	    			if (selectedFile.isDirectory())
	    			{
				        iconIv.setImageResource(R.drawable.listitem_content_folders);
	    		        iconIv.setScaleType(ImageView.ScaleType.CENTER);
			        }
			        else
			        {
			        	// Set the icon
				        iconIv.setImageResource(R.drawable.listitem_content_songs);
	    		        iconIv.setScaleType(ImageView.ScaleType.CENTER);
	    		        
				        // Add-To-Queue button for ByFolder-Tracks
				        ImageButton addButton = (ImageButton) convertView.findViewById(R.id.listitem_content_add_btn);
				        LinearLayout addButtonContainer = (LinearLayout) convertView.findViewById(R.id.listitem_content_btn_ll); 
						// Only file rows reach formatButton; folder rows get no add-button setup.
						formatButton(addButton, addButtonContainer, position);
			        }
				}

				return convertView;
			}

			return null;
		}
		
		private void formatButton(ImageButton addButton, View addButtonContainer, int position)
		{
			if (addButton != null &&
				addButtonContainer != null)
			{
		        boolean isInQueue = false;

	    		// Queue membership is checked by the file's full path, the same kind of key the
	    		// cursor adapter reads from the DATA column.
	    		String candidateTrackPath = mFiles.get(position).get("file").getPath();
	    		
	        	if (candidateTrackPath != null && mDMR != null)
	        	{
        			isInQueue = mDMR.isInQueue(candidateTrackPath);
	        	}
	        	
	        	addButtonListener(addButton, position);
	        	addButton.setEnabled(!isInQueue);
	        	addButton.setSelected(isInQueue);
	        	
	        	addButtonContainer.setVisibility(View.VISIBLE);
	        	addButton.setVisibility(View.VISIBLE);
	        	
	    		// Keep the button from taking the focus of the list item
	        	addButton.setFocusable(false);
			}
		}
		
		
		private void addButtonListener(ImageButton btn, int position)
		{
			btn.setOnClickListener(new View.OnClickListener()
			{
				// Position captured at bind time; onClickByFolderMediaAddButton reads mFiles at
				// that index when tapped.
				private int buttonId = position;
				
				@Override
				public void onClick(View view)
				{
					// Disable the button
					view.setEnabled(false);
					
					// Returns true on success, else false
					boolean success = onClickByFolderMediaAddButton(buttonId);
				
					if (!success)
					{
						view.setEnabled(true);
					}
				}
			});
		}
	}
}
