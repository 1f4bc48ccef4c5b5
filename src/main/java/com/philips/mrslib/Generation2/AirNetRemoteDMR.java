/*
 * Stands for one networked speaker as a renderer. It reads the speaker's identity from a Radio,
 * broadcasts online changes, and fetches the device icon with timed retries and a bundled-asset
 * fallback. It also plays a queue held on the phone through the speaker's UPnP AVTransport
 * service. Queue additions and removals, transport commands and state polls run as Runnables on
 * one single-thread scheduled executor, so they run one at a time in submission order and share
 * mQueueIndex, mCurrentTrack and mMediaState without locks. playIndex sends SetAVTransportURI and
 * then Play, and starts a 500 ms poll. poll starts the next track when the renderer stops on its
 * own, and setState ends polling on STOPPED.
 */
package com.philips.mrslib.Generation2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.fedorvlasov.lazylist.ImageLoader;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirDMS;
import com.philips.mrslib.AirDMSBrowseListener;
import com.philips.mrslib.AirError;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirMediaHttpServer;
import com.philips.mrslib.AirQueue;
import com.philips.mrslib.AirService;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.LocalMediaStoreQuery;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.NetworkSource;
import com.philips.mrslib.MediaObject.AirMediaContainerObject;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AirNetRemoteDMR extends AirDMR 
{
	/**
	 * Source of identity and URLs; dropped to null when the device goes offline.
	 */
	private Radio mRadio;
	private String mIconURL;
	/**
	 * Icon download retries so far. Only retryDownloadIcon changes it, by counting up, so once it
	 * passes 20 every further failure uses the bundled icon.
	 */
	private int mRetries = 0;

	// Playback of the phone's queue: the speaker's renderer (UPnP AVTransport, instance 0) fetches
	// each track from AirMediaHttpServer. Commands and state polls run in turn on mPlayer.
	private String mAVTransportURL;
	private final AirQueue mQueue = new AirQueue();
	/**
	 * Queue position of the current track, or -1 for none. It is volatile because the player
	 * thread writes it while other threads read it through the queue queries.
	 */
	private volatile int mQueueIndex = -1;
	/**
	 * Set on the caller's thread before a bulk add is queued and cleared when its Runnable ends,
	 * so isAddingToQueue also covers the time spent waiting on the executor.
	 */
	private volatile boolean mAddingToQueue = false;
	/**
	 * Set by stopNow and cleared by playIndex. poll uses it to tell a requested stop from a track
	 * ending, and only a track ending auto-advances.
	 */
	private volatile boolean mStopRequested = false;
	/**
	 * Position and length in milliseconds, taken from the last poll, a seek, or the track's own
	 * duration when it starts.
	 */
	private volatile long mTrackPosition = 0;
	private volatile long mTrackDuration = 0;
	private ScheduledExecutorService mPlayer;
	/**
	 * Handle of the repeating state poll, or null when none is scheduled. playIndex starts a poll
	 * only while this is null, and setState clears it on STOPPED.
	 */
	private ScheduledFuture<?> mPoll;
	private final Random mRandom = new Random();
	
	public AirNetRemoteDMR(Radio radio)
	{
		mRadio = radio;
	}
	
	/**
	 * Replaces the radio and rereads everything from it; update calls this when the device is
	 * offline.
	 */
	public void load(Radio radio)
	{
		mRadio = radio;
		load();
	}
	
	public void update(Radio radio) 
	{
		// When online, only the name and firmware version are refreshed. When offline, a full load
		// reconnects the component and marks the device online.
		if (isOnline())
		{
			mName = radio.getFriendlyName();
			mDeviceFirmwareVersion  = radio.getMultiroomVersion();
			broadcast(AirIntents.ACTION_DMR_METADATA_LOADED);	// screens showing the name redraw it
		}
		else
		{
			load(radio);
		}
	}

	public void load() 
	{
		// setOnline(true) comes last. Any exception on the way is logged and swallowed, so the
		// device is not announced online and mComponent may be left as it was.
		try
		{
			mName = mRadio.getFriendlyName();
			mUUID = mRadio.getUDN();
			mDeviceSerialNumber = mRadio.getSN();
			mDeviceModelNumber = mRadio.getModelNumber();
			mDeviceTypeNumber = mRadio.getModelName();
			mDeviceFirmwareVersion  = mRadio.getMultiroomVersion();
			// When this is null, canPlay and canSeek both report false.
			mAVTransportURL = mRadio.getAVTransportControlURL();
			mPresentationURL = mRadio.getPresentationURL();
			
			mComponent = new AirNetRemoteComponent(this, mRadio);
			mComponent.connectWithoutSession();
			setOnline(true);
		}
		catch (Exception e)
		{
			ALog.e("NetRemotePhilips", "load() Exception: " + e.getMessage());
		}
	}
	
	@Override
	public String getUUID() 
	{
		return mUUID;
	}
	
	@Override
	public synchronized void setOnline(boolean online)
	{
		super.setOnline(online);
		
		ALog.d("NetRemotePhilips", "DMR: " + getName() + " setOnline:" + online);
		
		// Going offline drops the radio reference. In both directions the change ends with a
		// DMR_LIST_CHANGED broadcast.
		if (!online)
		{
			mIsOnline = false;

			ALog.d("NetRemotePhilips", "DMR: " + getName() + " is going offline");
			
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DMR_OFFLINE"), getUUID());
			
			if (mRadio != null)
			{
				mRadio = null;
			}
		}
		else 
		{
			mIsOnline = true;
			
			mPhilipsDMR = true;
			ALog.d("NetRemotePhilips", "DMR: " + getName() + " is online");
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DMR_ONLINE"), getUUID());
		}
		
		AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), getUUID());
	}
	
	/**
	 * Runs downloadIconSync on a background thread; the url parameters and the result string are
	 * not used.
	 */
	private class DownloadIconTask extends AsyncTask<String, Void, String>    {

		@Override
		protected String doInBackground(String... urls) {
			downloadIconSync();
			
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}; 
	
	@Override
	@SuppressLint("NewApi")
	public void downloadIcon()
	{
		// The URL is read from the radio once and kept, so every retry reuses it.
		if (mIconURL == null)
		{
			mIconURL = mRadio.getImageURL().toString();
			ALog.d("NetRemotePhilips", "downloadIcon() invoked with icon url:" + mIconURL);
		}

		if (mIconURL != null)
		{
			// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread
			// pool executor lets icon downloads for several devices run in parallel. Older
			// versions start the task from the UI thread.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{	
				ALog.d("NetRemotePhilips", " |-downloadIcon() executeOnExecutor()");
			    new DownloadIconTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				ALog.d("NetRemotePhilips", " |-downloadIcon() execute()");
				AirController.instance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new DownloadIconTask().execute();
					}
				});
			}
		}
	}
	
	/**
	 * Downloads into mIconBitmap, passing the app's external files directory to the loader. A null
	 * bitmap and an exception both lead to retryDownloadIcon; success broadcasts
	 * DEVICE_ICON_UPDATED.
	 */
	private void downloadIconSync() 
	{
		ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->for=" + mName + "->url=" + mIconURL);
		try 
		{
			if (mIconURL != null)
			{
				mIconBitmap = ImageLoader.downloadBitmap(mIconURL, AirController.instance().getActivity().getExternalFilesDir(null).getAbsolutePath());
			}
			if(mIconBitmap == null)
			{
				ALog.e("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->NullBitmap->for=" + mName);
				retryDownloadIcon();
			}
			else
			{
				ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->succeess->for=" + mName + "->url=" + mIconURL);
				AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"), getUUID());
			}
		} 
		catch (Exception e) 
		{
			retryDownloadIcon();
			
			ALog.e("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->Exception=" + e.getMessage() + "->for=" + mName);
		} 
		finally
		{
			ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->finished->for=" + mName);
		}
	}

	/**
	 * Schedules downloadIcon after 100 ms times the attempt number, capped at 500 ms: attempts 1
	 * to 4 wait 100 to 400 ms and later attempts wait 500 ms. The check passes while mRetries is 0
	 * to 20, giving 21 retries; after that a bundled icon chosen by model number is used and
	 * announced.
	 */
	@SuppressLint("DefaultLocale")
	private void retryDownloadIcon() 
	{
		final int MAX_RETRIES = 20;
		
		if(mRetries <= MAX_RETRIES)
		{
			//retry to download icon
			final Timer timer = new Timer();
			TimerTask task = new TimerTask()
			{
				@Override
				public void run() 
				{
					// Each retry gets its own Timer. Cancelling it inside its only task lets the
					// timer's thread end once the task returns.
					timer.cancel();
					downloadIcon();
				}
			};

			mRetries++;
			timer.schedule(task, Math.min(100 * mRetries, 500));

			ALog.d("NetRemotePhilips", "AirNetRemoteDMR::downloadIcon retry attempt (" + mRetries + ") for " + mName);
		}
		else
		{
			//fall back to a bundled icon matching the model
			String filename = "sw700.png";
			// Case-insensitive substring match on the model number. A null or unmatched model
			// keeps the default file name.
			if( mDeviceModelNumber != null )
			{
				if(mDeviceModelNumber.toLowerCase().indexOf("sw700") != -1 )
				{
					filename = "sw700.png";
				} 
				else if(mDeviceModelNumber.toLowerCase().indexOf("sw750") != -1 )
				{
					filename = "sw750.png";
				} 
				else if(mDeviceModelNumber.toLowerCase().indexOf("sw100") != -1 )
				{
					filename = "sw100.png";
				}
			}
			
			mIconBitmap = getBitmapFromAsset(AirController.instance().getActivity(), "speaker_icons/" + filename);
			
			ALog.d("NetRemotePhilips", "AirNetRemoteDMR::downloadIconSync() <WORKAROUND> used local ASSET for " + mName);
			
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"), getUUID());
		}
	}
	
	/**
	 * Decodes an asset into a Bitmap. It returns null when the asset cannot be opened or decoded,
	 * and closes the stream whenever it was opened.
	 */
	public Bitmap getBitmapFromAsset(Context context, String strName)
	{
	    AssetManager assetManager = context.getAssets();

	    InputStream istr = null;
	    Bitmap bitmap = null;
	    try {
	        istr = assetManager.open(strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	    } catch (IOException e) {
	    } finally {
	        if (istr != null) {
	            try {
	                istr.close();
	            } catch (IOException e) {
	            }
	        }
	    }

	    return bitmap;
	}

	// -------------------------------------------------------------------------------------------------
	// Playback of the phone's music: the queue and the speaker's renderer
	// -------------------------------------------------------------------------------------------------

	@Override
	public AirMediaPlayableObject createPlayableObjectFromLocalFile(String url, String title, String artist, String album,
			String genre, String albumArtURL, long lengthMS)
	{
		AirMediaPlayableObject track = new AirMediaPlayableObject(url, title, artist, album, genre, albumArtURL, lengthMS);
		// Timing starts at 0:00:00 against the full length; for example, 185000 ms gives 0:03:05.
		track.setTrackTiming(toTime(0), toTime(lengthMS));
		return track;
	}

	@Override
	public AirMediaPlayableObject createLocalMediaObject(File file)
	{
		// The absolute path becomes the identifier and the file name the title. The length is 0
		// because the file is not read here.
		return file == null ? null : createPlayableObjectFromLocalFile(file.getAbsolutePath(), file.getName(), null, null, null, null, 0);
	}

	@Override
	public boolean canPlay(AirMediaPlayableObject track)
	{
		// Requires an identifier to fetch the track by and a known AVTransport URL, besides being
		// online.
		return track != null && track.getIdentifier() != null && mAVTransportURL != null && isOnline();
	}

	@Override
	public void playNowAsync(final AirMediaPlayableObject track)
	{
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				// The duplicate check goes by identifier, but indexOf goes by equals. When no
				// entry equals the track, indexOf gives -1 and playIndex returns without playing.
				if (!mQueue.isInQueue(track.getIdentifier()))
				{
					mQueue.add(track);
				}
				playIndex(mQueue.getSharelist().indexOf(track));
			}
		});
	}

	@Override
	public void addToQueueAsync(final AirMediaPlayableObject track)
	{
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				if (!mQueue.isInQueue(track.getIdentifier()))
				{
					mQueue.add(track);
				}
				broadcast("DMR_QUEUE_UPDATED");
			}
		});
	}

	@Override
	public void addAllLocalTracksToQueueAsync(final LocalMediaStoreQuery query)
	{
		// Set before queueing so isAddingToQueue is already true while the task waits behind
		// others on the executor.
		mAddingToQueue = true;
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				Cursor cursor = null;
				try
				{
					cursor = AirService.instance().getContentResolver().query(query.getContentUri(), query.getProjection(),
							query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
					while (cursor.moveToNext())
					{
						// A track goes by its file path, as the browser marks queued rows; its content
						// URI stands in when the path cannot be read (podcasts keep the path).
						String path = column(cursor, MediaStore.Audio.Media.DATA);
						// For example, a readable path is used as it is, while an unreadable one
						// becomes the external audio content URI plus "/" plus the row's _ID.
						String url = path != null && (query.isListFileUris() || new File(path).canRead()) ? path
								: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + column(cursor, MediaStore.Audio.Media._ID);
						String duration = column(cursor, MediaStore.Audio.Media.DURATION);
						// The album's art, as the browser gives a single track; a podcast without one has its own.
						String albumArt = albumArt(column(cursor, MediaStore.Audio.Media.ALBUM_KEY));
						if (albumArt == null && query.isListFileUris())
						{
							albumArt = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + column(cursor, MediaStore.Audio.Media._ID) + "/albumart";
						}
						// Entries already queued under the same URL are skipped, so adding an
						// album again adds only the missing tracks. A missing DURATION gives
						// length 0. A non-numeric one throws and ends the whole add with
						// DMR_QUEUE_ERROR, and the tracks added before it stay queued.
						if (!mQueue.isInQueue(url))
						{
							mQueue.add(createPlayableObjectFromLocalFile(url, column(cursor, MediaStore.Audio.Media.TITLE),
									column(cursor, MediaStore.Audio.Media.ARTIST), column(cursor, MediaStore.Audio.Media.ALBUM), null, albumArt,
									duration == null ? 0 : Long.parseLong(duration)));
						}
					}
					mAddingToQueue = false;
					broadcast("DMR_QUEUE_UPDATED");
				}
				catch (Exception e)
				{
					ALog.e("NetRemotePhilips", "addAllLocalTracksToQueueAsync: " + e);
					mAddingToQueue = false;
					broadcast("DMR_QUEUE_ERROR");
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		});
	}

	/**
	 * Returns null when the projection lacks the column, instead of failing on index -1.
	 */
	private static String column(Cursor cursor, String name)
	{
		int index = cursor.getColumnIndex(name);
		return index < 0 ? null : cursor.getString(index);
	}

	/** The media store's art path of the album with that key; null when there is none or it cannot be read, as in the browser. */
	private static String albumArt(String albumKey)
	{
		Cursor cursor = null;
		try
		{
			// The key is passed as a bound selection argument. Any failure, including a null
			// cursor, yields null.
			cursor = AirService.instance().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums.ALBUM_KEY + " = ?", new String[] { albumKey }, null);
			return cursor.moveToFirst() ? column(cursor, MediaStore.Audio.Albums.ALBUM_ART) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	@Override
	public void addAllByFolderTracksToQueueAsync(final File[] files)
	{
		mAddingToQueue = true;
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				// Skips null entries, non-files and paths already queued. The array itself must
				// not be null.
				for (File file : files)
				{
					if (file != null && file.isFile() && !mQueue.isInQueue(file.getAbsolutePath()))
					{
						mQueue.add(createLocalMediaObject(file));
					}
				}
				mAddingToQueue = false;
				broadcast("DMR_QUEUE_UPDATED");
			}
		});
	}

	/** The tracks directly in a media server's folder, browsed on the server the app browsed last. */
	@Override
	public void addContainerToQueueAsync(final AirMediaContainerObject container)
	{
		mAddingToQueue = true;
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				final Vector<AirMediaPlayableObject> tracks = new Vector<AirMediaPlayableObject>();
				AirDMS dms = AirDMS.getLastBrowsed();
				// Browses synchronously on the player thread, so later commands wait for the
				// browse to finish. Only playable children are kept. With no last-browsed server,
				// browsed is false: the queue is unchanged and DMR_QUEUE_ERROR is sent.
				boolean browsed = dms != null && dms.browseSynchronous(container.getIdentifier(), new AirDMSBrowseListener() {
					public void addMediaObject(AirMediaObject object, int index)
					{
						if (object instanceof AirMediaPlayableObject)
						{
							tracks.add((AirMediaPlayableObject) object);
						}
					}
					public void onContainerSizeDetected(int count) {}
					public void onBrowseFinished() {}
					public void onPlayableMediaObjectDetected() {}
					public void onBrowseStarted() {}
					public void onBrowseFailed(String message, int errorCode) {}
					public void onBrowseCancelled() {}
					public void onBrowseUpdated() {}
				}, 0, 0, 10000);
				for (AirMediaPlayableObject track : tracks)
				{
					if (!mQueue.isInQueue(track.getIdentifier()))
					{
						mQueue.add(track);
					}
				}
				mAddingToQueue = false;
				broadcast(browsed ? "DMR_QUEUE_UPDATED" : "DMR_QUEUE_ERROR");
			}
		});
	}

	@Override
	public boolean isAddingToQueue()
	{
		return mAddingToQueue;
	}

	@Override
	public boolean isInQueue(String identifier)
	{
		return mQueue.isInQueue(identifier);
	}

	@Override
	public int getQueueSize()
	{
		return mQueue.getCount();
	}

	@Override
	public Vector<AirMediaPlayableObject> getQueueAsList()
	{
		return mQueue.getSharelist();
	}

	@Override
	public void removeFromQueueAsync(final AirMediaPlayableObject track, final int order)
	{
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				Vector<AirMediaPlayableObject> list = mQueue.getSharelist();
				// The given order is trusted only if the entry there equals the track; otherwise
				// the list is searched. For example, order 3 after an earlier removal has shifted
				// the list falls back to indexOf.
				int index = order >= 0 && order < list.size() && list.get(order).equals(track) ? order : list.indexOf(track);
				if (index < 0)
				{
					broadcast("DMR_QUEUE_ERROR");
					return;
				}
				mQueue.remove(index);
				// Keeps mQueueIndex on the same track. Removing an entry before it shifts it down
				// by one, so current 5 with entry 2 removed gives 4. Removing the current entry
				// clears it.
				if (index < mQueueIndex)
				{
					mQueueIndex--;
				}
				else if (index == mQueueIndex)
				{
					mQueueIndex = -1;
					if (isPlayingFromOurQueue())
					{
						// Calls stopNow directly, not stop, because this already runs on the
						// player thread.
						stopNow();
					}
				}
				broadcast("DMR_QUEUE_UPDATED");
			}
		});
	}

	@Override
	public void clearQueue()
	{
		// Runs on the caller's thread rather than the executor. stop then queues the Stop behind
		// any pending work.
		mQueue.clear();
		mQueueIndex = -1;
		if (isPlayingFromOurQueue())
		{
			stop();
		}
		broadcast("DMR_QUEUE_UPDATED");
	}

	@Override
	public void playQueueAsync()
	{
		// Shuffle starts at a random position. Math.max(1, size) keeps nextInt's bound positive on
		// an empty queue, where playIndexAsync then returns false.
		playIndexAsync(mShuffleMode ? mRandom.nextInt(Math.max(1, getQueueSize())) : 0);
	}

	@Override
	public void playQueueNowAsync()
	{
		// Resumes at the current track, or at the first one when there is none.
		playIndexAsync(mQueueIndex >= 0 ? mQueueIndex : 0);
	}

	@Override
	public boolean skipNext()
	{
		// Returns false when nextIndex gives -1, that is at an end of the queue without repeat.
		return playIndexAsync(nextIndex(true));
	}

	@Override
	public boolean skipPrevious()
	{
		return playIndexAsync(nextIndex(false));
	}

	/** The track after (or before) the current one: any other one in shuffle mode, wrapping in repeat mode; -1 at an end. */
	private int nextIndex(boolean forward)
	{
		// In shuffle mode it draws from size - 1 slots and moves draws at or above the current
		// index up by one. With size 5 and current 2, draws 0 and 1 stay as they are, while 2 and
		// 3 become 3 and 4. Otherwise it steps by one: past either end, repeat wraps (-1 to size -
		// 1, size to 0) and no repeat gives -1.
		int size = getQueueSize();
		if (mShuffleMode && size > 1)
		{
			int index = mRandom.nextInt(size - 1);
			return index >= mQueueIndex ? index + 1 : index;
		}
		int index = mQueueIndex + (forward ? 1 : -1);
		if (index >= size || index < 0)
		{
			return mRepeatMode && size > 0 ? (index < 0 ? size - 1 : 0) : -1;
		}
		return index;
	}

	@Override
	public void shuffleAsync(boolean shuffle)
	{
		mShuffleMode = shuffle;
		broadcast("DMR_PLAYBACK_CONTROLS_UPDATED");
	}

	@Override
	public void repeatAllAsync(boolean repeat)
	{
		mRepeatMode = repeat;
		broadcast("DMR_PLAYBACK_CONTROLS_UPDATED");
	}

	@Override
	public boolean isShuffleMode()
	{
		return mShuffleMode;
	}

	@Override
	public boolean isRepeatAllMode()
	{
		return mRepeatMode;
	}

	@Override
	public boolean isFirstTrackOnQueue()
	{
		// Also true when there is no current track (-1).
		return mQueueIndex <= 0;
	}

	@Override
	public boolean isLastTrackOnQueue()
	{
		// Also true for an empty queue, where size - 1 is -1.
		return mQueueIndex >= getQueueSize() - 1;
	}

	@Override
	public void pause()
	{
		// Transport commands go through command, so they queue behind any pending play and refresh
		// the state while polling runs.
		command("Pause");
	}

	@Override
	public void resume()
	{
		command("Play", "Speed", "1");
	}

	@Override
	public void seek(long positionMS)
	{
		// Stored at once so progress shows the target before the next poll confirms it.
		mTrackPosition = positionMS;
		command("Seek", "Unit", "REL_TIME", "Target", toTime(positionMS));
	}

	@Override
	public int getVolume()
	{
		// Volume and mute go through the component, not AVTransport.
		return mComponent.getVolumePercent();
	}

	@Override
	public boolean isMute()
	{
		return mComponent.isMute();
	}

	@Override
	public void setMute(boolean mute)
	{
		mComponent.setMute(mute);
	}

	@Override
	public void stop()
	{
		// Queued on the executor, so a stop cannot overtake an earlier play request.
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				stopNow();
			}
		});
	}

	@Override
	public void stopAsync()
	{
		stop();
	}

	@Override
	public boolean canSeek()
	{
		return mAVTransportURL != null;
	}

	@Override
	public boolean isPlaying()
	{
		return mMediaState == MediaStatus.PLAYING;
	}

	@Override
	public boolean isPlayingFromOurQueue()
	{
		// Any current track whose state is not STOPPED counts, so PAUSED and TRANSITIONING count
		// too.
		return mCurrentTrack != null && mMediaState != null && mMediaState != MediaStatus.STOPPED;
	}

	@Override
	public boolean isTrackPlaying(int index)
	{
		return index == mQueueIndex && isPlayingFromOurQueue();
	}

	@Override
	public void updateTrackWithProgress(AirMediaPlayableObject track)
	{
		// Only the current track gets live timing, compared by identity, not equals.
		if (track != null && track == mCurrentTrack)
		{
			track.setTrackTiming(toTime(mTrackPosition), toTime(mTrackDuration));
		}
	}

	/** While the queue plays, the phone (or home network, for tracks with an http URL) is the source. */
	@Override
	public DMRSource getPlayingSourceAsCopy()
	{
		if (isPlayingFromOurQueue())
		{
			// Returns a copy of the first source of the matching kind; with none, it falls through
			// to the inherited source.
			boolean network = mCurrentTrack.getIdentifier().startsWith("http");
			synchronized (mSources)
			{
				for (DMRSource source : mSources)
				{
					if (network ? source instanceof NetworkSource : source instanceof LocalSource)
					{
						return source.createCopy();
					}
				}
			}
		}
		return super.getPlayingSourceAsCopy();
	}

	/**
	 * Created on first use and kept. It is synchronized so concurrent first calls share one
	 * executor, and that single executor is what puts every queued command in order.
	 */
	private synchronized ScheduledExecutorService player()
	{
		if (mPlayer == null)
		{
			mPlayer = Executors.newSingleThreadScheduledExecutor();
		}
		return mPlayer;
	}

	private boolean playIndexAsync(final int index)
	{
		// Checked against the size now; playIndex checks again when it runs, since the queue may
		// shrink in between.
		if (index < 0 || index >= getQueueSize())
		{
			return false;
		}
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				playIndex(index);
			}
		});
		return true;
	}

	/** Puts the queue's track at index on the renderer and starts it; the state polls report the rest. */
	private void playIndex(int index)
	{
		AirMediaPlayableObject track;
		try
		{
			track = mQueue.getSharelist().get(index);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// The index went out of range before the task ran, so the request is dropped quietly.
			return;
		}
		mQueueIndex = index;
		mCurrentTrack = track;
		mTrackPosition = 0;
		mTrackDuration = track.getDuration();
		// The track becomes current before the renderer calls. Clearing the stop flag lets poll
		// auto-advance when this track ends.
		mStopRequested = false;
		try
		{
			mComponent.setDLNAMode();
			String id = track.getIdentifier();
			// Identifiers starting with http are sent as they are. Any other identifier gets a URL
			// from AirMediaHttpServer.getURL, built from the renderer's host and the identifier.
			String uri = id.startsWith("http") ? id : AirMediaHttpServer.getURL(new URL(mAVTransportURL).getHost(), id);
			soap("SetAVTransportURI", "CurrentURI", uri, "CurrentURIMetaData", didl(track, uri));
			soap("Play", "Speed", "1");
			// Stored directly without a broadcast, and setState never announces TRANSITIONING, so
			// listeners first hear about the track from a poll.
			mMediaState = MediaStatus.TRANSITIONING;
			// One poll serves every track. With a fixed delay, each run waits 500 ms after the
			// previous run ends.
			if (mPoll == null)
			{
				mPoll = player().scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run()
					{
						poll();
					}
				}, 500, 500, TimeUnit.MILLISECONDS);
			}
			broadcast("DMR_QUEUE_UPDATED");
		}
		catch (Exception e)
		{
			playbackError(e.toString());
		}
	}

	/** Reads the renderer's state and position; a track that ends starts the next one. */
	private void poll()
	{
		try
		{
			Map<String, String> info = soap("GetTransportInfo");
			// A renderer error stops playback and polling through playbackError.
			if ("ERROR_OCCURRED".equals(info.get("CurrentTransportStatus")))
			{
				playbackError("renderer error");
				return;
			}
			Map<String, String> position = soap("GetPositionInfo");
			mTrackPosition = toMS(position.get("RelTime"));
			// NOT_IMPLEMENTED or unparsable times read as 0, so a zero TrackDuration keeps the
			// duration already known.
			if (toMS(position.get("TrackDuration")) > 0)
			{
				mTrackDuration = toMS(position.get("TrackDuration"));
			}
			String state = info.get("CurrentTransportState");
			// Any other state, such as NO_MEDIA_PRESENT, maps to STOPPED.
			MediaStatus status = "PLAYING".equals(state) ? MediaStatus.PLAYING : "PAUSED_PLAYBACK".equals(state) ? MediaStatus.PAUSED
					: "TRANSITIONING".equals(state) ? MediaStatus.TRANSITIONING : MediaStatus.STOPPED;
			// A stop nobody requested means the track ended, so the next track starts; at an end
			// without repeat, -1 lets the stop be reported. nextIndex is called twice, so in
			// shuffle mode the track played comes from a second random draw.
			if (status == MediaStatus.STOPPED && !mStopRequested && nextIndex(true) >= 0)
			{
				playIndex(nextIndex(true));
				return;
			}
			setState(status);
		}
		catch (Exception e)
		{
			playbackError(e.toString());
		}
	}

	/**
	 * A failed Stop is only logged. The state becomes STOPPED either way, which also ends polling.
	 */
	private void stopNow()
	{
		mStopRequested = true;
		try
		{
			soap("Stop");
		}
		catch (Exception e)
		{
			ALog.e("NetRemotePhilips", "stop: " + e);
		}
		setState(MediaStatus.STOPPED);
	}

	/**
	 * Keeps the error in mAsyncError, sets STOPPED (ending polling), then broadcasts
	 * DMR_PLAYBACK_ERROR.
	 */
	private void playbackError(String message)
	{
		ALog.e("NetRemotePhilips", "DMR " + getName() + " playback error: " + message);
		mAsyncError = new AirError("DMR_PLAYBACK_ERROR", message, AirError.UNKNOWN_ERROR);
		setState(MediaStatus.STOPPED);
		broadcast("DMR_PLAYBACK_ERROR");
	}

	/** Keeps the state and announces a change; polling ends with STOPPED. */
	private void setState(MediaStatus status)
	{
		// The false argument lets a poll already running finish. Clearing mPoll lets the next
		// playIndex schedule a fresh poll. This step runs even when the state was already STOPPED.
		if (status == MediaStatus.STOPPED && mPoll != null)
		{
			mPoll.cancel(false);
			mPoll = null;
		}
		if (status == mMediaState)
		{
			return;
		}
		mMediaState = status;
		if (status != MediaStatus.TRANSITIONING)
		{
			broadcast(status == MediaStatus.PLAYING ? "DMR_MEDIA_PLAYING" : status == MediaStatus.PAUSED ? "DMR_MEDIA_PAUSED" : "DMR_MEDIA_STOPPED");
		}
	}

	/** Sends a transport command in turn with the others, then reads the new state. */
	private void command(final String action, final String... arguments)
	{
		player().execute(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					soap(action, arguments);
					// Polls at once only while polling is active, so a command on a stopped
					// renderer does not restart state tracking.
					if (mPoll != null)
					{
						poll();
					}
				}
				catch (Exception e)
				{
					playbackError(e.toString());
				}
			}
		});
	}

	private void broadcast(String action)
	{
		AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), action), getUUID());
	}

	/** Calls an AVTransport action of instance 0 with name/value arguments; returns the out arguments. */
	private Map<String, String> soap(String action, String... arguments) throws Exception
	{
		// The envelope is built by hand: InstanceID 0, then each name/value pair as an element
		// with the value escaped, and an odd trailing argument is ignored. For example, ("Seek",
		// "Unit", "REL_TIME", "Target", "0:01:30") produces
		// <Unit>REL_TIME</Unit><Target>0:01:30</Target>.
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AVTRANSPORT
				+ "\"><InstanceID>0</InstanceID>");
		for (int i = 0; i + 1 < arguments.length; i += 2)
		{
			body.append('<').append(arguments[i]).append('>').append(escape(arguments[i + 1])).append("</").append(arguments[i]).append('>');
		}
		byte[] bytes = body.append("</u:").append(action).append("></s:Body></s:Envelope>").toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(mAVTransportURL).openConnection();
		try
		{
			// The 5 s connect and read limits bound how long an unreachable speaker can hold up
			// the player thread.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestProperty("SOAPACTION", "\"" + AVTRANSPORT + "#" + action + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			// Any reply other than 200 throws. playIndex, poll and command report that through
			// playbackError, while stopNow only logs it.
			if (connection.getResponseCode() != 200)
			{
				throw new IOException(action + ": HTTP " + connection.getResponseCode());
			}
			Element root = RadioHttp.xmlFactory().newDocumentBuilder().parse(connection.getInputStream()).getDocumentElement();
			Map<String, String> result = new HashMap<String, String>();
			// The out arguments are the children of the element whose name ends in the action plus
			// Response, matched by suffix so any namespace prefix is accepted. For example,
			// GetPositionInfoResponse yields RelTime and TrackDuration.
			NodeList elements = root.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
			{
				Node parent = elements.item(i).getParentNode();
				if (parent.getNodeName().endsWith(action + "Response"))
				{
					result.put(elements.item(i).getNodeName(), elements.item(i).getTextContent());
				}
			}
			return result;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

	/**
	 * Minimal DIDL-Lite item for SetAVTransportURI. Title, artist, album and URI are escaped, and
	 * the MIME type comes from AirMediaHttpServer by identifier.
	 */
	private static String didl(AirMediaPlayableObject track, String uri)
	{
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
				+ "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>"
				+ escape(track.getTitle()) + "</dc:title><upnp:artist>" + escape(track.getArtist()) + "</upnp:artist><upnp:album>"
				+ escape(track.getAlbum()) + "</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:"
				+ AirMediaHttpServer.getMimeType(track.getIdentifier()) + ":*\" duration=\"" + toTime(track.getDuration()) + "\">"
				+ escape(uri) + "</res></item></DIDL-Lite>";
	}

	private static String escape(String text)
	{
		// The ampersand is replaced first so the entities added afterwards are not escaped twice;
		// null becomes the empty string.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Milliseconds as UPnP H:MM:SS. */
	private static String toTime(long ms)
	{
		// Negative values clamp to 0. For example, 3725000 ms is 3725 s, which gives 1:02:05.
		long s = Math.max(0, ms) / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** UPnP H:MM:SS[.F] as milliseconds; 0 for anything else (NOT_IMPLEMENTED). */
	private static long toMS(String time)
	{
		try
		{
			String[] parts = time.split(":");
			// For example, 0:03:05.500 is (0 × 60 + 3) × 60 + 5.5 = 185.5 s, which gives 185500.
			// Null, fewer than three parts, or non-numbers throw and give 0.
			return (long) (((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Double.parseDouble(parts[2])) * 1000);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
