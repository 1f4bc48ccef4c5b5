/*
 * Declares the operations a media renderer object offers to the app. These cover building and
 * playing a queue, transport and skipping, shuffle and repeat modes, volume and mute, seeking,
 * current-track metadata and album art, device URLs and firmware details, web-source polling,
 * standby and closing. Tracks enter the queue as AirMediaPlayableObject values, one at a time, as
 * an AirMediaContainerObject such as those produced by AirDMS browsing, as a LocalMediaStoreQuery,
 * or as an array of files. Several operations come as a blocking call paired with an Async
 * variant.
 */
package com.philips.mrslib;

import android.graphics.Bitmap;

import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.MediaObject.AirMediaContainerObject;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.io.File;
import java.util.Vector;

/**
 * AirDMRActions interface declares a set of actions to control Music and Video
 * rendering devices
 */
public interface AirDMRActions {

	/**
	 * Gives the AirError recorded for an Async operation, whose code is UNKNOWN_ERROR or
	 * FATAL_ERROR.
	 */
	AirError getAsyncError();

	boolean isAddingToQueue( );
	
    /**
     * Takes the object and its original position in the queue, so both identify the entry being
     * removed.
     */
    void removeFromQueueAsync( AirMediaPlayableObject mediaObject, int originalOrder );

    void updateTrackWithProgress( AirMediaPlayableObject mediaObject );

	void addToQueueAsync( AirMediaPlayableObject mediaObject );

    void addContainerToQueueAsync( AirMediaContainerObject container );


	void addAllLocalTracksToQueueAsync( LocalMediaStoreQuery query );

	void addAllByFolderTracksToQueueAsync( File [] mediaFiles );

	void clearQueue();

	void playQueueAsync();
	
	void playQueueNowAsync();

	boolean isFirstTrackOnQueue();

	boolean isLastTrackOnQueue();

	void playNowAsync( AirMediaPlayableObject mediaObject );
	

	void skipNextAsync( );
	
	/**
	 * Blocking form of skipNextAsync; the boolean reports the outcome to the caller.
	 */
	boolean skipNext( );


	void skipPreviousAsync( );
	
	boolean skipPrevious( );



	void shuffleAsync( boolean isShuffleMode );

	boolean isShuffleMode();

	void repeatAllAsync( boolean isRepeatAllMode );

	boolean isRepeatAllMode();


	int getVolume();

	void setVolume( int volume );
	

	void setMute( boolean isMute );

	boolean isMute();



	void pause();

	void resume();

	boolean isPlaying();

	boolean isTrackPlaying( int trackIndex );


	void stop();

	/**
	 * One of three stop variants, alongside the direct stop and stopAsync.
	 */
	void stopViaHandler();

	void stopAsync();


	AirDMR.MediaStatus getState();


	/**
	 * Query before calling seek, whose position is a whole number of seconds.
	 */
	boolean canSeek();

	void seek( long timeInSeconds );


	/**
	 * Takes the same metadata and arguments as createPlayableObjectFromLocalFile below.
	 */
	AirMediaPlayableObject createPendingMediaObjectFromLocalFile( String title, String album, 
			String artist, String genre, String albumArtURI, 
			String uri, long size );
	
	AirMediaPlayableObject createPlayableObjectFromLocalFile( String title, String album, 
			String artist, String genre, String albumArtURI, 
			String uri, long size );
	
	boolean canPlay( AirMediaPlayableObject mediaObject);
	
	Vector<AirMediaPlayableObject> getQueueAsList();

	int getQueueSize();

	AirMediaPlayableObject createLocalMediaObject(File dmsFile);


	
	AirMediaObject getCurrentTrack( );

	void reloadMetaData();

	/**
	 * Looks the renderer up by a UDN string, the form AirDevice.getUDN returns without the "uuid:"
	 * prefix.
	 */
	boolean isInQueue( String dmrUDN );
	
	void downloadAlbumArt();
	
	Bitmap getAlbumArt();

	String getNowPlayingURL();

	String getSoundSettingsURL();

	String getRemoteUIBaseURL();
	
	String getDeviceStatusURL();
	
	boolean isPhilipsDMR();
	
	boolean isLocalMediaObjectInQueue( String uuid );
	
	boolean newFirmwareAvailable();
	
	String getDeviceTypeNumber();
	
	String getDeviceFirmwareVersion();

	void startAsyncWebSourcesPolling();
	
	/**
	 * Unlike the start call, reports a boolean result.
	 */
	boolean stopAsyncWebSourcesPolling();
	
	void close( );
	
	AirComponent getComponent();
	
	AirDMR.FIRMWARE_GENERATION getFirmwareGeneration();
	
	String getFirmwareUpgradeUrl();
	
	public String getInstallID(); 
	
	void issueStandbyAsync( WebViewSource source );
	
	/**
	 * Blocks until the sources at the given URL are updated or the timeout passes.
	 */
	boolean updateWebSourcesSynchronous( String sourceURL, int timeout );
	
	AirMediaObject setCurrentTrack( );
	
	boolean isPlayingFromOurQueue();
	
	boolean hasDeviceStatusURL();
}
