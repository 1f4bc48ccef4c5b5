/*
 * Holds one multiroom group's identity and this device's part in it: the group id, name, UUID,
 * client number, sync version and role. The constructor and set write the same six fields, so set
 * can refresh an existing object instead of creating another. Only the UUID and role have getters
 * here. The status, status text, slave limit, mute flag and slave list are protected and are never
 * written by this class.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.AirDMR;

import java.util.Vector;

public class AirGroup {
	public enum GROUP_STATUS { IN_SYNC, NOT_IN_SYNC, STREAM_UNPRESENTABLE, STREAM_PRESENTABLE, STREAM_STARTING };
	public enum GROUP_ROLE { IS_MASTER, IS_SLAVE, IS_NONE };
	
	protected GROUP_STATUS mGroupStatus;
	protected String mGroupName = null;
	protected String mGroupID = null;
	protected String mSynchVersion = null;
	protected String mUUID = null;
	protected long mClientNumber = -1;
	protected GROUP_ROLE mGroupRole = GROUP_ROLE.IS_NONE;
	protected String mGroupStatusText = null;
	protected long mMaxSlaves = 4;
	protected boolean mSlaveMuted = false;
	protected Vector<AirDMR> mSlaves = new Vector<AirDMR>();
	
	
	public AirGroup(String groupID, String groupName, String uuid, long clientNumber, String synchVersion, GROUP_ROLE groupRole){
		mGroupID = groupID;
		mGroupName = groupName;
		mClientNumber = clientNumber;
		mSynchVersion = synchVersion;
		mGroupRole = groupRole;
		mUUID = uuid;
	}
	
	public void set(String groupID, String groupName, String uuid, long clientNumber, String synchVersion, GROUP_ROLE groupRole){
		mGroupID = groupID;
		mGroupName = groupName;
		mClientNumber = clientNumber;
		mSynchVersion = synchVersion;
		mGroupRole = groupRole;
		mUUID = uuid;
	}
	
    public String getUUID(){
    	return mUUID;
    }
    
    public GROUP_ROLE getGroupRole (){
    	return mGroupRole;
    }
    
}
