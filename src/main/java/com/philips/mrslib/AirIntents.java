package com.philips.mrslib;

import android.content.Intent;

/**
 * Class holds methods for creating and handling app specific intent actions
 */
public class AirIntents {

	/** additional key for UUID in intent */
	public static final String UUID = "UUID";

    /**
     * Extra key used by broadcastSourceChange for the new source value.
     */
    public static final String NEW_SOURCE = "NewSource";

    /** additional key for additional owner info */
    public static final String OWNER = "Owner";

    /**
     * Extra key for the int passed to broadcastClientVolume.
     */
    public static final String CLIENT_NUMBER = "ClientNumber";
	
	/** filter for events */
	public static final int FILTER_DMS_UPDATED = 0x80000000;
	/**
	 * Together with FILTER_DMS_UPDATED these form the mask tested by AirDMS.getActionsFilter.
	 * FILTER_DMS_UPDATED uses 0x80000000, the sign bit of an int, so that constant is negative;
	 * the & test still works for it.
	 */
	public static final int FILTER_DMS_OFFLINE = 0x00000001;
	public static final int FILTER_DMS_ONLINE = 0x00000002;
	
	/** filter: DMR with uuid got updated */
	public static final int FILTER_DMR_UPDATED 				= 0x00000004;
	/** filter: DMR with uuid changed its playback info */
	public static final int FILTER_DMR_METADATA_LOADED 		= 0x00000010;
	/** filter: DMR with uuid changed its icon  */
	public static final int FILTER_DMR_ICON_UPDATED 		= 0x00000020;
	/** filter: DMR with uuid got offline */
	public static final int FILTER_DMR_OFFLINE 				= 0x00000008;
	/** filter: DMR with uuid got online */
	public static final int FILTER_DMR_ONLINE 				= 0x00000010;
	
	/** filter: DMR with uuid paused */
	public static final int FILTER_DMR_PAUSED 				= 0x00000200;
	/** filter: DMR with uuid stopped */
	public static final int FILTER_DMR_STOPPED				= 0x00000100;
	/** filter: DMR with uuid started playing */
	public static final int FILTER_DMR_PLAYING			 	= 0x00000080;
	/** filter: DMR with uuid changes its volume */
	public static final int FILTER_DMR_VOLUME				= 0x00000400;
	/** filter: DMR with uuid changes its mute state */
	public static final int FILTER_DMR_MUTE				 	= 0x00000800;
	/** filter: DMR async internal error indicator. DMR object is still usable and async actions are 
	 * suppressed (like skip next / previous etc) */
	public static final int FILTER_DMR_PLAYBACK_ASYNC_ERROR = 0x00001000;
	/** filter: DMR async internal error indicator. More specific. Async adding tracks to queue was interrupted
	 * this could be caused some of internal errors like no data and fast abandoning of queue ( stops immediately ) */
	public static final int FILTER_DMR_QUEUE_ASYNC_ERROR	= 0x00002000;
	/** filter: DMR queue is synchronized and UI should be updated */
	public static final int FILTER_DMR_QUEUE_UPDATED		= 0x00004000;
	/** filter: DMR mode changed (network | bluetooth) */
	public static final int FILTER_DMR_MODE_CHANGED			= 0x00008000;
	/** filter: DMR equalizer updated */
	public static final int FILTER_DMR_EQUALIZER_UPDATED	= 0x00010000;
	/** filter: DMR firmware check performed */
	public static final int FILTER_DMR_FW_CHECK_PERFORMED	= 0x00020000;
	/** filter: indicates that DMR's sources have been updated  */
	public static final int FILTER_DMR_SOURCES_UPDATED		= 0x00000040;
	/** filter: indicates that DMR's RSSI has been updated  */
	public static final int FILTER_DMR_RSSI_UPDATED = 0x00040000;
	/** filter: DMR AP scan completed */
	public static final int FILTER_DMR_AP_SCAN_COMPLETED = 0x00080000;
	/** filter: indicates that DMR's playback controls have been updated  */
	public static final int FILTER_DMR_PLAYBACK_CONTROLS_UPDATED = 0x00100000;
	/** filter: indicates that DMR's media state changed */
	public static final int FILTER_DMR_MEDIA_STATE_CHANGED = 0x00200000;
	/** filter: indicates that Bluetooth status of the DMR changed */
	public static final int FILTER_DMR_BLUETOOTH_STATUS_CHANGED = 0x00400000;
	/** filter: indicates that a temporary connection loss has happened */
	public static final int FILTER_DMR_CONNECTION_LOST = 0x04000000;
    /** filter: indicates that a settings change was successful */
    public static final int FILTER_DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY = 0x00800000;
    /** filter: indicates that a settings change failed */
    public static final int FILTER_DMR_DEVICE_SETTINGS_CHANGE_FAILED = 0x01000000;
    /** filter: indicates that groups of DMR have been updated */
    public static final int FILTER_DMR_GROUP_STATUS_UPDATED = 0x02000000;
    /** filter: indicates that group volume has changed */
    public static final int FILTER_DMR_GROUP_VOLUME_CHANGED = 0x08000000;
    /** filter: indicates that delay of lip-sync has changed */
    public static final int FILTER_DMR_AUDIO_DELAY_CHANGED = 0x10000000;
	
	/** filter: indicates that controller was reset */
	public static final int FILTER_CTL_SESSION_LOST = 0x00000020;
	/** filter: indicates that controller connection was lost */
	public static final int FILTER_CTL_CONNECTION_LOST = 0x00000008;
	/** filter: indicates that a DMS was added */
	public static final int FILTER_CTL_DMS_ADDED = 0x40000000;
	/** filter: indicates that a DMR was added */
	public static final int FILTER_CTL_DMR_ADDED = 0x00000002;
	
	/**
	 * CTL flags reuse bits of the DMR group, e.g. 0x40 is also FILTER_DMR_SOURCES_UPDATED. Build
	 * CTL masks only from CTL values.
	 */
	public static final int FILTER_CTL_GROUP_CREATED = 0x00000040;
	
	public static final int FILTER_CTL_GROUP_CREATION_NEW_MASTER = 0x00000080;

    public static final int FILTER_CTL_SLAVE_NUMBER_CHANGED = 0x00000100;

    public static final int FILTER_CTL_GROUP_UPDATED = 0x00000004;
 	
	public static final String ACTION_WIFI_CONNECTED = "WIFI_CONNECTED";
	public static final String ACTION_WIFI_NOT_CONNECTED = "WIFI_NOT_CONNECTED";
	
	/**
	 * ACTION_* strings are bare names. Device actions become UUID + name through
	 * createDeviceAction. Controller actions are used unchanged through createControllerAction.
	 */
	public static final String ACTION_DMS_UPDATED = "DMS_UPDATED";
	public static final String ACTION_DMS_OFFLINE = "DMS_OFFLINE";
	public static final String ACTION_DMS_ONLINE = "DMS_ONLINE";
	
	public static final String ACTION_DMR_UPDATED = "DMR_UPDATED";
	public static final String ACTION_DMR_OFFLINE = "DMR_OFFLINE";
	public static final String ACTION_DMR_ONLINE = "DMR_ONLINE";
	public static final String ACTION_DMR_METADATA_LOADED = "DMR_METADATA_LOADED ";
	public static final String ACTION_DEVICE_ICON_UPDATED = "DEVICE_ICON_UPDATED";
	
	public static final String ACTION_VIEW_DMR_CHANGED = "VIEW_DMR_CHANGED";
	public static final String ACTION_DMR_PLAYBACK_ASYNC_ERROR = "DMR_PLAYBACK_ERROR";
	
	public static final String ACTION_DMR_MEDIA_PLAYING = "DMR_MEDIA_PLAYING";
	public static final String ACTION_DMR_MEDIA_PAUSED = "DMR_MEDIA_PAUSED";
	public static final String ACTION_DMR_MEDIA_STOPPED = "DMR_MEDIA_STOPPED";
	public static final String ACTION_DMR_MUTE_CHANGED = "DMR_MUTE_CHANGED";
	public static final String ACTION_DMR_VOLUME_CHANGED = "DMR_VOLUME_CHANGED";
	public static final String ACTION_DMR_QUEUE_UPDATED = "DMR_QUEUE_UPDATED";
	public static final String ACTION_DMR_MODE_CHANGED = "DMR_MODE_CHANGED";
	public static final String ACTION_DMR_EQUALIZER_UPDATED = "DMR_EQUALIZER_UPDATED";
	public static final String ACTION_DMR_FW_CHECK_PERFORMED = "DMR_FW_CHECK_PERFORMED";
	public static final String ACTION_DMR_SOURCES_UPDATED = "DMR_SOURCES_UPDATED";
	public static final String ACTION_DMR_RSSI_UPDATED = "DMR_RSSI_UPDATED";
	public static final String ACTION_DMR_AP_SCAN_COMPLETED = "DMR_AP_SCAN_COMPLETED";
	public static final String ACTION_DMR_QUEUE_ASYNC_ERROR = "DMR_QUEUE_ERROR";
	public static final String ACTION_DMR_PLAYBACK_CONTROLS_UPDATED = "DMR_PLAYBACK_CONTROLS_UPDATED";
	public static final String ACTION_DMR_MEDIA_STATE_CHANGED = "DMR_MEDIA_STATE_CHANGED";
	public static final String ACTION_DMR_BLUETOOTH_STATUS_CHANGED = "DMR_BLUETOOTH_STATUS_CHANGED";
	public static final String ACTION_DMR_CONNECTION_LOST = "DMR_CONNECTION_LOST";
    public static final String ACTION_DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY = "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY";
    public static final String ACTION_DMR_DEVICE_SETTINGS_CHANGE_FAILED = "DMR_DEVICE_SETTINGS_CHANGE_FAILED";
    public static final String ACTION_DMR_GROUP_STATUS_UPDATED = "DMR_GROUP_STATUS_UPDATED";
    public static final String ACTION_DMR_GROUP_VOLUME_CHANGED = "DMR_GROUP_VOLUME_CHANGED";
    public static final String ACTION_DMR_AUDIO_DELAY_CHANGED = "DMR_AUDIO_DELAY_CHANGED";

	public static final String ACTION_CTL_GROUP_CREATED = "CTL_GROUP_CREATED";

	public static final String ACTION_CTL_CONNECTION_LOST = "CTL_CONNECTION_LOST";
	
	public static final String ACTION_CTL_DMR_LIST_CHANGED = "DMR_LIST_CHANGED";
	
	public static final String ACTION_CTL_DMS_LIST_CHANGED = "DMS_LIST_CHANGED";
	
	public static final String ACTION_CTL_GROUP_CREATION_NEW_MASTER = "CTL_GROUP_CREATION_NEW_MASTER";

    public static final String ACTION_CTL_SLAVE_NUMBER_CHANGED = "CTL_SLAVE_NUMBER_CHANGED";

    public static final String ACTION_CTL_GROUP_UPDATED = "CTL_GROUP_UPDATED";
	
	/**
	 * Checks if intent passed has been sent from Controller ( not device )
	 */
	public static boolean isControllerActionInIntent( Intent intent, String action )
	{
		// Plain string equality, since controller actions carry no UUID prefix. Throws
		// NullPointerException if the intent has no action.
		return intent.getAction().equals( action );
	}
	
	/**
	 * Rebuilds UUID + action from the intent's "UUID" extra and compares the result with the
	 * intent's action. For example, extra "abc" with action "DMR_UPDATED" matches an intent action
	 * "abcDMR_UPDATED".
	 */
	public static boolean isDeviceActionInIntent( Intent intent, String action )
	{
		boolean isMatch = false;
		
		String UUID = intent.getStringExtra( "UUID" );
		
		// Without the extra there is no match, so intents from broadcastSourceChange always give
		// false here.
		if( UUID != null )
		{
			isMatch = intent.getAction().equals( UUID + action );
		}
		
		return isMatch;
	}
	
	/**
	 * Returns the name unchanged, because controller actions have no device prefix.
	 */
	public static String createControllerAction( String actionName )
	{
		return actionName;
	}
	
	public static String createDeviceAction( String UUID, String actionName )
	{
		// No separator is added, e.g. "uuid:1" and "DMR_ONLINE" give "uuid:1DMR_ONLINE". Sender
		// and receiver must use the same id form (getUUID, not getUDN), or the actions will not
		// match.
		return UUID + actionName;
	}
	
	/**
	 * action is sent exactly as given. For device actions, pass the createDeviceAction result; the
	 * "UUID" extra lets isDeviceActionInIntent rebuild it.
	 */
	public static void broadcastAction( String action, String UUID ) {

		Intent intent = new Intent();
		intent.setAction( action );
		intent.putExtra( "UUID", UUID );
		
		// Sent through the application context held by the AirController singleton. Receivers
		// match on the action string alone.
		AirController.instance().getApp().sendBroadcast( intent );
	}

    public static void broadcastSourceChange( String action, String source ) {

        Intent intent = new Intent();
        intent.setAction( action );
        // Carries no "UUID" extra. Match these intents with isControllerActionInIntent.
        intent.putExtra( "NewSource", source );

        AirController.instance().getApp().sendBroadcast( intent );
    }

    public static void broadcastClientVolume( String action, String UUID, int clientNumber ) {

        Intent intent = new Intent();
        intent.setAction( action );
        intent.putExtra( "UUID", UUID );
        // The client number travels as an int extra under "ClientNumber".
        intent.putExtra( "ClientNumber", clientNumber );

        AirController.instance().getApp().sendBroadcast( intent );
    }

	public static void broadcastOwner( String action, String UUID, String owner ) {

        Intent intent = new Intent();
        intent.setAction( action );
        intent.putExtra( "UUID", UUID );
        // The owner travels as a string extra under "Owner", next to the "UUID" extra that
        // isDeviceActionInIntent needs.
        intent.putExtra( "Owner", owner );

        AirController.instance().getApp().sendBroadcast( intent );
    }
}
