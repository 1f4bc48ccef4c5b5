package com.philips.mrslib;

/**
 * AirDMSActions interface declares a set of actions to control Music and Video
 * media servers
 */
public interface AirDMSActions {

	boolean browse( String browseFolderID, AirDMSBrowseListener browseListener );
	
	boolean browse( String browseFolderID, AirDMSBrowseListener browseListener, int startIndex, int lastIndex );

	/**
	 * Timeout is in milliseconds. startIndex and lastIndex bound the range of children requested.
	 */
	boolean browseSynchronous( String browseFolderID, AirDMSBrowseListener browseListener, int startIndex, int lastIndex, long timeoutInMiliseconds );


}
