/*
 * Models a networked media renderer as a base player for subclasses. It holds the device's URLs,
 * capability flags, volume, media state, current track and a list of selectable sources, and
 * answers queries from them. setSources rebuilds the shared mSources list from the capabilities of
 * the attached AirComponent. The copy methods then filter or search that list under the same lock
 * and return copies, not the shared objects. The firmware generation comes from which URLs are
 * set, and the sound settings, now-playing and upgrade URLs build on the remote UI base URL. Most
 * playback and queue actions are inert defaults, while downloadAlbumArt fetches and caches a
 * bitmap for the current track.
 */
package com.philips.mrslib;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import com.syriren.alf.core.logging.ALog;
import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.DeviceSettingsSource;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.Generation2.StandbySource;
import com.philips.mrslib.MediaObject.AirMediaContainerObject;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Used to represent a Philips DMR as an abstract DMR (AirDMR).
 * 
 */
public class AirDMR extends AirDevice implements AirDMRActions
  {
    public enum MediaStatus
      {
        PLAYING, STOPPED, PAUSED, TRANSITIONING
      }

    public enum FIRMWARE_GENERATION
      {
        GENERATION_ZERO, GENERATION_ONE, GENERATION_TWO
      }

    // -------------------------------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------------------------------
    protected int mVolPercent = -1;

    protected String mPresentationURL = null;

    protected String mRemoteUIBaseURL = null;

    protected String mInstallID = null;
    
    protected String mCapabilitiesFileURL = null;
    
    protected String mSoundSettingsURL = null;
    
    protected String mDeviceStatusURL = null;
    
    protected String mNetRemoteURL = null;    
    
    protected String mNetRemoteHost = null;
    
    protected String mIP = null;
    
    /**
     * Read by getSoundSettingsURL, where false suppresses the URL whatever else is set.
     */
    protected boolean mSoundSettingsAvailable = true;

    protected boolean mFirmwareAvailable = false;
    
    /**
     * Latch for newFirmwareAvailable: once set, that method reports false for good.
     */
    protected boolean mFirmwareChecked = false;    

    protected boolean mPhilipsDMR = false;

    protected boolean mIsOnline = false;

    /**
     * Null until a subclass assigns a state, so getState can return null.
     */
    protected MediaStatus mMediaState;

    protected AirError mAsyncError = null;

    protected AirMediaObject mCurrentTrack = null;

    protected Bitmap mCurrentTrackAlbumArtBitmap = null;
    
    /**
     * Last art URL handed to downloadAlbumArt, kept so the same URL is not fetched and decoded
     * twice in a row.
     */
    private String mCurrentTrackAlbumArtURL = null;
    
    protected boolean mShuffleMode = false;

    protected boolean mRepeatMode = false;
    
    /**
     * Serves as its own lock. setSources and every copy method synchronize on it, so readers never
     * see a half-rebuilt list.
     */
    protected Vector<DMRSource> mSources = new Vector<DMRSource>();
    
    /**
     * Capability and mode source for setSources and getPlayingSourceAsCopy. While it is null only
     * the local and network sources are listed and no source counts as playing.
     */
    protected AirComponent mComponent = null;
    
    protected String mDeviceTypeNumber = null;
    protected String mDeviceFirmwareVersion = null;
    protected String mDeviceModelNumber = null;
    protected String mDeviceSerialNumber = null;
    
    protected CountDownTimer upgradeProgressBarTimer =  null;
    /**
     * Starts at -1 and is only stored and returned here.
     */
    protected int	  cdTimerPercentage = -1;
    
    // -------------------------------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------------------------------

    public AirDMR()
      {

      }

    /**
     * Constructor
     * 
     * @param uuid
     */
    public AirDMR(String uuid)
      {
        super(uuid);
      }
    
    /**
     * Gets the intentfilter to allow of actions that this player can fire broadcasts for. This can be customized by the dmr subclasses. 
     * @param actions - Actions to capture, as bit flags.
     * @return the filter
     */
	public IntentFilter getActionsFilter(int actions)
	  {
	    // Each set bit adds one action scoped to this device's UUID, so a receiver only hears this
	    // renderer. With actions of 0 the filter comes back empty. For example, FILTER_DMR_PLAYING
	    // | FILTER_DMR_PAUSED yields exactly the two actions for "DMR_MEDIA_PLAYING" and
	    // "DMR_MEDIA_PAUSED".
	    IntentFilter filter = new IntentFilter();
	    
	    // Add any that are flagged
	    if ((actions & AirIntents.FILTER_DMR_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_OFFLINE) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_OFFLINE"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_ONLINE) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_ONLINE"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_PLAYING) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MEDIA_PLAYING"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_STOPPED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MEDIA_STOPPED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_PAUSED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MEDIA_PAUSED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_VOLUME) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_VOLUME_CHANGED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_MUTE) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MUTE_CHANGED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_ICON_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_SOURCES_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_SOURCES_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_PLAYBACK_ASYNC_ERROR) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_PLAYBACK_ERROR"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_QUEUE_ASYNC_ERROR) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_QUEUE_ERROR"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_QUEUE_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_QUEUE_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_FW_CHECK_PERFORMED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_FW_CHECK_PERFORMED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_RSSI_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_RSSI_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_AP_SCAN_COMPLETED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_AP_SCAN_COMPLETED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_MODE_CHANGED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MODE_CHANGED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_EQUALIZER_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_EQUALIZER_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_PLAYBACK_CONTROLS_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_PLAYBACK_CONTROLS_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_MEDIA_STATE_CHANGED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_MEDIA_STATE_CHANGED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_BLUETOOTH_STATUS_CHANGED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_BLUETOOTH_STATUS_CHANGED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_DEVICE_SETTINGS_CHANGE_FAILED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_DEVICE_SETTINGS_CHANGE_FAILED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_GROUP_STATUS_UPDATED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_GROUP_STATUS_UPDATED"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_CONNECTION_LOST) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_CONNECTION_LOST"));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_GROUP_VOLUME_CHANGED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_GROUP_VOLUME_CHANGED"));
	      }
	    
	    if ((actions & 0x10) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_METADATA_LOADED "));
	      }
	    
	    if ((actions & AirIntents.FILTER_DMR_AUDIO_DELAY_CHANGED) != 0)
	      {
	    	filter.addAction(AirIntents.createDeviceAction(getUUID(), "DMR_AUDIO_DELAY_CHANGED"));
	      }
	  
	  return filter;
	  }

    protected void setPhilipsDMR(boolean tf)
      {
        mPhilipsDMR = tf;
      }

    @Override
    public boolean isPhilipsDMR()
      {
        return mPhilipsDMR;
      }
    
    @Override
    public String getInstallID()
      {
        return mInstallID;
      }

    public URL getRemoteUI()
      {
        // Null when the mPhilipsDMR flag is false, and also when getPresentationURL finds no URL
        // or fails to parse it.
        return isPhilipsDMR() ? getPresentationURL() : null;
      }
    
    @Override
    public String getDeviceTypeNumber() {
		return mDeviceTypeNumber;
	}

	@Override
	public String getDeviceFirmwareVersion() { 
		// Null (not yet known) when no component is set.
		return getComponent() != null ? getComponent().getFWVersion() : null;
	}
	
	 @Override
	 public FIRMWARE_GENERATION getFirmwareGeneration()
     {
       // Checked in order. A non-empty capabilities file URL gives GENERATION_ONE even if a net
       // remote URL is also set. Otherwise a net remote URL together with the mPhilipsDMR flag
       // gives GENERATION_TWO, and anything else is GENERATION_ZERO. For example, a capabilities
       // URL of "" and a set mNetRemoteURL with the flag true give GENERATION_TWO.
       return mCapabilitiesFileURL != null &&  ! mCapabilitiesFileURL.equals("")
               ? FIRMWARE_GENERATION.GENERATION_ONE
               : mNetRemoteURL != null && isPhilipsDMR() ? FIRMWARE_GENERATION.GENERATION_TWO
               : FIRMWARE_GENERATION.GENERATION_ZERO;
     }

    @Override
    public String getRemoteUIBaseURL()
      {
        return mRemoteUIBaseURL;
      }
        
    
    @Override
    public String getSoundSettingsURL()
      {
        // Nested choice: null unless the mPhilipsDMR flag and mSoundSettingsAvailable are both
        // true. Then an explicit mSoundSettingsURL is appended to the base URL. Failing that,
        // GENERATION_ONE devices get base + "/soundsettings" and other generations get null.
        return isPhilipsDMR() ? mSoundSettingsAvailable
            ? mSoundSettingsURL != null ? getRemoteUIBaseURL() + mSoundSettingsURL : getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ONE
                    ? getRemoteUIBaseURL() + "/soundsettings" : null
                : null:null;
      }
    
    @Override
    public String getNowPlayingURL()
      {
        // Only GENERATION_ONE devices have a now-playing page; every other generation gets null.
        return getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ONE ? getRemoteUIBaseURL() + "/nowplay" : null;
      }


    public void setSources()
      {
    	synchronized(mSources)
    	{
	    	// The list is cleared and refilled in one locked block, so the copy methods see either
	    	// the old list or the complete new one. Order matters to getPlayingSourceAsCopy, which
	    	// returns the first match.
	    	mSources.clear();
	        // Local and network sources are always listed, even with no component; the others
	        // depend on the component's support flags.
	        mSources.add(new LocalSource(AirService.instance().getResources().getString(R.string.source_local)));
	        if (mComponent != null && mComponent.isIRSupported()) {
	        	mSources.add(new RadioSource(AirService.instance().getResources().getString(R.string.source_radio)));
	        }
	        
	        if (mComponent != null && mComponent.isSpotifySupported()) {
	        	mSources.add(new SpotifySource(AirService.instance().getResources().getString(R.string.source_spotify)));
	        }
	        
	        mSources.add(new NetworkSource(AirService.instance().getResources().getString(R.string.source_network)));
	        
	        if (mComponent != null) {
		        if (mComponent.isAuxInSupported()) {
		        	mSources.add(new AuxInSource(AirService.instance().getResources().getString(R.string.source_auxin)));
		        }
		        
		        DeviceSettingsSource settingsSource = new DeviceSettingsSource(AirService.instance().getResources().getString(R.string.speaker_information));
		        if (settingsSource != null) {
		        	mSources.add(settingsSource);
		        }
		        
		        StandbySource standbySource = new StandbySource(AirService.instance().getResources().getString(R.string.standby));
		        if (standbySource != null) {
		        	mSources.add(standbySource);
		        }
		        
		        // Both Bluetooth entries are built every time but are only added when the
		        // component reports Bluetooth support, and they are added as a pair.
		        BluetoothSource bluetoothSource =  new BluetoothSource(AirService.instance().getResources().getString(R.string.source_bluetooth));
		        BluetoothSourcePairing bluetoothPairingSource = new BluetoothSourcePairing(AirService.instance().getResources().getString(R.string.source_bluetooth_pairing));
		        if (mComponent.isBluetoothSupported()) {
			        mSources.add(bluetoothSource);
			        mSources.add(bluetoothPairingSource);
		        }
		        
	        }
    	}
	        
        // Broadcast after the lock is released, so listeners that call back into the copy methods
        // do not wait on this thread's lock.
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_SOURCES_UPDATED"), mUUID);
      }
    
    public Vector<DMRSource> getAudioSourcesAsCopy()
		{
			// Returns copies of the aux-in, standby and Bluetooth sources in list order.
			// DeviceSettingsSource is in neither this list nor the music list, and null entries
			// are skipped.
			Vector<DMRSource> list = new Vector<DMRSource>();
			
			synchronized(mSources)
			{
				for (DMRSource dmrSource : mSources)
				  {
					if (dmrSource != null) {
						if (dmrSource instanceof AuxInSource ||
								dmrSource instanceof StandbySource ||
								dmrSource instanceof BluetoothSource ||
								dmrSource instanceof BluetoothSourcePairing) {
							list.add(dmrSource.createCopy());
						}
					}
				  }
			}
			return list;
		}
    
	public Vector<DMRSource> getMusicSourcesAsCopy()
		{
			// Complement of the audio list, minus DeviceSettingsSource: local, network, radio and
			// SpotifySource entries, as copies.
			Vector<DMRSource> list = new Vector<DMRSource>();
			
			synchronized(mSources)
			{
				for (DMRSource dmrSource : mSources)
				  {
					if (dmrSource != null) {
						if (!(dmrSource instanceof AuxInSource)
								&& !(dmrSource instanceof StandbySource)
								&& !(dmrSource instanceof DeviceSettingsSource)
								&& !(dmrSource instanceof BluetoothSource)
								&& !(dmrSource instanceof BluetoothSourcePairing)) {
							list.add(dmrSource.createCopy());
						}
					}
				  }
			}
			
			return list;
		}
        
    public DMRSource getPlayingSourceAsCopy()
      {
    	synchronized (mSources) {
    		if (mSources != null) {
	    		// Returns a copy of the first source in list order whose mode the component
	    		// reports as active. A SpotifySource also matches when the component is a slave,
	    		// whatever its mode. LocalSource and NetworkSource are never returned, and the
	    		// result is null when no component is set or no mode matches.
	    		for (DMRSource dmrSource : mSources) {
	    			if (dmrSource instanceof RadioSource) {
	    				if(getComponent() !=null && getComponent().isRadioMode()) {
	    					return dmrSource.createCopy();
	    				}
	    			}
	    			else if (dmrSource instanceof SpotifySource) {
	    				if (getComponent() != null) {
		    				if (getComponent().isSlave()) {
		    					return dmrSource.createCopy();
		    				}
		
		    				if (getComponent().isSpotifyMode()) {
			    				return dmrSource.createCopy();
			    			}
	    				}
		    		}
		    		else if (dmrSource instanceof AuxInSource) {
		    			if (getComponent() != null && getComponent().isAuxInMode()) {
		    				return dmrSource.createCopy();
		    			}
		    		}
		    		else if (dmrSource instanceof BluetoothSource) {
		    			if (getComponent() != null && getComponent().isBluetoothMode()) {
		    				return dmrSource.createCopy();
		    			}
		    		}
		    	}
    		}
    	}
		return null;
      }
    
    public WebViewSource getRemoteSourceAsCopy(String sourceName)
		{
    	synchronized (mSources) {
    		if (mSources != null) {
	    		for (DMRSource dmrSource : mSources) {
	    			
	    			if (dmrSource instanceof WebViewSource) {
	    				WebViewSource wvs = (WebViewSource) dmrSource;
	    				// Only WebViewSource entries are matched, by getID against sourceName; the
	    				// first hit is copied and returned, otherwise null.
	    				if (wvs.getID().equals(sourceName)) {
	    					return (WebViewSource) dmrSource.createCopy();
	    				}
	    			}	
	    		}
    		}
    	}
		return null;
		}

    public boolean isOnline()
      {
        return mIsOnline;
      }

    public void setOnline(boolean online)
      {
        mIsOnline = online;
      }

    protected URL getPresentationURL()
      {
        URL url = null;

        try
          {
            if (null != mPresentationURL)
              {            	
                if (mPresentationURL.startsWith("http://"))
                  {
                    url = new URL(mPresentationURL);
                  }
                else
                  {
                    url = new URL(mRemoteUIBaseURL + mPresentationURL);
                  }
              }
          }
        catch (MalformedURLException e)
          {
            // A malformed value is only printed, so callers get null just as when no presentation
            // URL is set.
            e.printStackTrace();
          }

        return url;
      }

    // -------------------------------------------------------------------------------------------------
    // AirDMRActions..
    // -------------------------------------------------------------------------------------------------

    @Override
    public void stop()
      {

      }

    /**
     * Like stop above, most actions below are inert defaults for subclasses to override: void
     * actions do nothing, and queries answer false, 0, null or a stored field.
     */
    @Override
    public void stopAsync()
      {

      }

    @Override
    public void stopViaHandler()
      {

      }

    @Override
    public void pause()
      {

      }

    @Override
    public void resume()
      {

      }

    @Override
    public AirError getAsyncError()
      {
        return mAsyncError;
      }

    @Override
    public boolean canPlay(AirMediaPlayableObject mediaObject)
      {
        return false;
      }

    @Override
    public boolean canSeek()
      {
        return false;
      }

    @Override
    public void seek(long position)
      {

      }

    @Override
    public void playNowAsync(AirMediaPlayableObject track)
      {

      }

    @Override
    public int getQueueSize()
      {
        return 0;
      }

    @Override
    public Vector<AirMediaPlayableObject> getQueueAsList()
      {
        return null;
      }

    @Override
    public boolean isInQueue(String identifier)
      {
        return false;
      }

    @Override
    public boolean isLocalMediaObjectInQueue(String title)
      {
        return false;
      }

    @Override
    public boolean isAddingToQueue()
      {
        return false;
      }

    @Override
    public void addToQueueAsync(AirMediaPlayableObject mediaObject)
      {

      }

    @Override
    public void addAllLocalTracksToQueueAsync(LocalMediaStoreQuery mediaStoreQuery)
      {
        
      }

	@Override
	public void addAllByFolderTracksToQueueAsync(File[] tracks) {
	}

	@Override
	public void addContainerToQueueAsync(AirMediaContainerObject containerObject) {
	}
    
    @Override
    public void playQueueNowAsync()
      {

      }

    @Override
    public void playQueueAsync()
      {

      }

    @Override
    public void removeFromQueueAsync(AirMediaPlayableObject track, int offset)
      {

      }

    @Override
    public void clearQueue()
      {

      }

    @Override
    public void skipPreviousAsync()
      {

      }

    @Override
    public boolean skipPrevious()
      {
        return false;
      }

    @Override
    public void skipNextAsync()
      {

      }

    @Override
    public boolean skipNext()
      {
        return false;
      }

    @Override
    public void shuffleAsync(boolean set)
      {

      }

    @Override
    public void repeatAllAsync(boolean set)
      {

      }

    @Override
    public boolean isShuffleMode()
      {
        return false;
      }

    @Override
    public boolean isRepeatAllMode()
      {
        return false;
      }

    /**
     * Both queue-edge queries default to true, so with no queue the current track counts as both
     * first and last.
     */
    @Override
    public boolean isLastTrackOnQueue()
      {
        return true;
      }

    @Override
    public boolean isFirstTrackOnQueue()
      {
        return true;
      }

    @Override
    public int getVolume()
      {
        return mVolPercent;
      }

    @Override
    public void setVolume(int percentage)
      {
        // Stored as given, with no range check; getVolume returns the same value.
        mVolPercent = percentage;
      }

    @Override
    public boolean isMute()
      {
        return false;
      }

    @Override
    public void setMute(boolean mute)
      {

      }

    @Override
    public MediaStatus getState()
      {
        return mMediaState;
      }

    @Override
    public AirMediaObject getCurrentTrack()
      {
        return mCurrentTrack;
      }

    @Override
    public boolean isTrackPlaying(int queueIndex)
      {
        return false;
      }

    @Override
    public boolean isPlayingFromOurQueue()
      {
        return false;
      }

    @Override
    public boolean isPlaying()
      {
        return false;
      }

    @Override
    public void downloadAlbumArt()
      {
        try
          {
            // Locked on this object so concurrent calls cannot interleave the URL check with the
            // bitmap update.
            synchronized (this)
              {
                // If no current track is set, this call throws inside the try, and the outer catch
                // only logs it.
                String url = getCurrentTrack().getAlbumArtURL();
                
                // The URL is recorded and the old bitmap dropped before any fetch. If the fetch
                // fails, the same URL is not retried until a different one arrives. A null URL
                // never matches, so it clears the bitmap each time.
                if (!(mCurrentTrackAlbumArtURL != null && mCurrentTrackAlbumArtURL.equals(url)))
                {
	            	mCurrentTrackAlbumArtURL = url;
	            	mCurrentTrackAlbumArtBitmap = null;
		            // Three cases: a content URI is read through the content resolver. Any other
		            // valid URL is opened with URL.getContent(). A non-null string that is not a
		            // valid URL is decoded as a local file path.
		            if (URLUtil.isValidUrl(url))
		            {          
		              if (url.startsWith("content://"))
		                {
		                  // Local media store art is read through a file descriptor on the content uri
		                  Uri uri = Uri.parse(url);
		                  
		                  try
		                    {
		                      ParcelFileDescriptor pfd = AirService.instance().getContentResolver()
		                          .openFileDescriptor(uri, "r");
		                                           
		                      if (pfd != null)
		                        {
		                          FileDescriptor fd = pfd.getFileDescriptor();
		                          try
		                            {
		                              mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFileDescriptor(fd);
		                            }
		                          finally
		                            {
		                              // Closed in finally, so the descriptor is released even if
		                              // decoding throws.
		                              pfd.close();
		                            }
		                        }
		                    }
		                  catch (IllegalStateException e)
		                    {
		                      
		                    }
		                  catch (FileNotFoundException e)
		                    {
		                    }
		                }
		              else // "http"
		                {
		                  // The cast assumes getContent returns a stream; any other content type
		                  // throws and is logged by the outer catch, leaving the bitmap null.
		                  InputStream is = (InputStream) new URL(url).getContent();
		                  try
		                    {
		                      mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeStream(is);
		                    }
		                  finally
		                    {
		                      is.close();
		                    }
		                }
		            }
		            else if (url != null)
		              {
		                mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFile(url);
		              }
                }
              }
          }
        catch (Exception e)
          {
            ALog.e("Player", "AirDMR::downloadAlbumArt: " + e.getMessage());
          }
      }

    @Override
    public Bitmap getAlbumArt()
      {
        return mCurrentTrackAlbumArtBitmap;
      }
    
    @Override
    public void issueStandbyAsync(WebViewSource standbySource)
      {

      }
    
    @Override
    public boolean updateWebSourcesSynchronous(String ip, int timeout)
      {
        return false;
      }
    
    
    @Override
    public void startAsyncWebSourcesPolling()
      {
        
      }
    
    
    @Override
    public boolean stopAsyncWebSourcesPolling()
      {    
        return false;
      }
    
    @Override
    public boolean hasDeviceStatusURL() {
		return true;
	}
    @Override
    public String getDeviceStatusURL() {
    	return mDeviceStatusURL;
    }

	public String getDeviceModelNumber() {
		return mDeviceModelNumber;
	}

	public String getDeviceSerialNumber() {
		return mDeviceSerialNumber;
	}
	
    @Override
    public boolean newFirmwareAvailable()
      {
    	// Reports an available update at most once: the first call that sees mFirmwareAvailable
    	// true latches mFirmwareChecked, so later calls return false. While no update is available
    	// nothing latches and each call re-reads the flag.
    	if (mFirmwareChecked) {
    		return false;
    	}
    	else {
    		if (mFirmwareAvailable) {
    			mFirmwareChecked = true;
    		}
    		return mFirmwareAvailable;
    	}
      }
    
    @Override
    public String getFirmwareUpgradeUrl()
      {
        // Null unless the mPhilipsDMR flag is set and firmware is flagged available; it does not
        // consult mFirmwareChecked.
        return isPhilipsDMR() ? mFirmwareAvailable ? getRemoteUIBaseURL() + "/firmware_start" : null : null;
      }
    
    @Override
    public AirMediaPlayableObject createPlayableObjectFromLocalFile(String url, String title, String artist, String album,
        String gernre, String albumArtURL, long lengthMS)
      {
        return null;
      }   
    

	@Override
	public AirMediaPlayableObject createPendingMediaObjectFromLocalFile(
			String url, String title, String artist, String album,
			String gernre, String albumArtURL, long lengthMS) {
		return null;
	}

    @Override
    public AirMediaPlayableObject createLocalMediaObject(File track)
      {
        return null;
      }
    
    @Override
    public AirMediaObject setCurrentTrack(){
    	return null;
    }

    @Override
    public void updateTrackWithProgress(AirMediaPlayableObject pendingObject) {
    }

    @Override
    public void close()
      {

      }
    
	public CountDownTimer getUpgradeProgressBarTimer() {
		return upgradeProgressBarTimer;
	}

	public void setUpgradeProgressBarTimer(CountDownTimer upgradeProgressBarTimer) {
		this.upgradeProgressBarTimer = upgradeProgressBarTimer;
	}
	
	public void cancelUpgradeProgressBarTimer() {
		// Cancels and clears the timer, so a second call does nothing.
		if (this.upgradeProgressBarTimer != null) {
			this.upgradeProgressBarTimer.cancel();
			this.upgradeProgressBarTimer = null;
		}
	}
	
	public int getCdTimerPercentage() {
		return cdTimerPercentage;
	}

	public void setCdTimerPercentage(int cdTimerPercentage) {
		this.cdTimerPercentage = cdTimerPercentage;
	}

	@Override
	public AirComponent getComponent() {
		return mComponent;
	}

	 @Override
	 public String toString()
     {
       return "AirDMR: " + getUUID();
     }

	@Override
	public void reloadMetaData() {
	}

	public void setIP(String ip) {
		this.mIP = ip;		
	}

	
  }
