package com.philips.mrslib;

import com.philips.mrslib.MediaObject.AirMediaObject;

/**
 * AirDMSBrowseListener defines generic interface for browse listener
 * Listener would be called on customs parts of browsing progress. <br>
 * - Element browsing <br>
 * - Folder size detection <br>
 * - Total browsed elements <br>
 * 
 * <br>
 * It contains error codes definitions:  
 * - ERROR_BROWSEFAILED - browse failed <br>
 * - ERROR_DMSERROR - error reported by the browsed DMS <br>
 */
public interface AirDMSBrowseListener {

	/**
	 * Error codes passed as errorCode to onBrowseFailed.
	 */
	public static final int ERROR_BROWSEFAILED = 0;
	public static final int ERROR_DMSERROR = 1;

	
	void onContainerSizeDetected( int iChildCount );
	void onBrowseFinished();
	void onPlayableMediaObjectDetected();
    
    public void onBrowseStarted();
	
    public void onBrowseFailed( String message, int errorCode );
    
    public void onBrowseCancelled();

    public void onBrowseUpdated();

    /**
     * Called once per browsed element. The second argument carries the total browsed count
     * described above.
     */
    public void addMediaObject( AirMediaObject object, int totalDMSBrowsedObjects );
}
