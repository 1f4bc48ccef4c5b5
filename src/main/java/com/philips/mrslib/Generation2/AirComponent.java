/*
 * Abstract model of one networked speaker on the controller side. It caches device state in
 * protected fields: modes, volumes, group membership, audio delay, firmware and settings. Concrete
 * getters return that cache, while the device commands and load methods are left abstract. Nothing
 * in this class fills most fields, so until a subclass writes them they read as their defaults:
 * false, null or -1. Group fields are written together through setGroupInfo. Reads of the slave
 * list lock on mSlaves. A change of slave number broadcasts a controller intent.
 */
package com.philips.mrslib.Generation2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public abstract class AirComponent {
	/**
	 * Sizes the per-slave arrays mSlaveVolume and mSlaveMute and seeds mMaxSlaves.
	 * getSlaveVolumePercent bounds-checks a slave number against mMaxSlaves before indexing
	 * mSlaveVolume, so mMaxSlaves must stay no larger than these arrays.
	 */
	private static final int DEFAULT_MAX_SLAVES = 4;
	public static final int MODE_IR = 1;
	public static final int MODE_AUXIN = 2;
	public static final int MODE_SPOTIFY = 3;
	public static final int MODE_BLUETOOTH = 4;
	/**
	 * No code in this class sets these availability flags, so each isXSupported getter returns
	 * false until something else assigns the flag.
	 */
	protected boolean bSpotifyModeAvailable = false;
	protected boolean bAuxInModeAvailable = false;
	protected boolean bIRModeAvailable = false;
	protected boolean bBluetoothModeAvailable = false;
	
	protected boolean mStandbyOn = false;
	protected RSSI mRSSI = null;
	protected String mNewFWVersion = null;
	protected String mFWVersion = null;
	protected List<AirAccessPoint> mAccessPoints = null;
	protected String mReleaseNotes = null;
	protected String mDMRUUID = null;
	protected String mSessionOwner = null;
	protected boolean mActiveSession = false;
	/**
	 * mFWState starts at IDLE; getFWState and readFWState are left to subclasses.
	 */
	public enum FW_VERSION_STATE { IDLE, CHECK_IN_PROGRESS, UPDATE_AVAILABLE, UPDATE_NOT_AVAILABLE, CHECK_FAILED };
	protected FW_VERSION_STATE mFWState = FW_VERSION_STATE.IDLE;
	
	/**
	 * Computed once per instance from android.os.Build, as the brand and model joined by one
	 * space.
	 */
	protected String mThisControllerName = Build.BRAND + " " + Build.MODEL;
	protected boolean mPlaying = false;
	
	/**
	 * The annotation only silences Android lint's advice to use SparseArray for Integer keys.
	 * getNetworkSettings hands out this same map, so callers see and share later changes.
	 */
	@SuppressLint("UseSparseArrays")
	protected HashMap<Integer,AirDeviceSetting> mNetworkSettings = new HashMap<Integer, AirDeviceSetting>();
	/**
	 * Stays null until assigned, and browseLastKnownEQBands forwards it unchanged.
	 */
	protected List<AirEQBandSetting> mLastEqBands;
	
	protected boolean mLanguageSupported = false;
	protected boolean mAuxInLevelDetectionEnabled = false;
	protected boolean mAuxInLevelDetectionSupported = false;
	protected boolean mAudioNotificationSupported = false;
	protected boolean mAudioNotificationEnabled = false;
	protected boolean mBluetoothAutoReconnectionEnabled = false;
	protected AirLanguageSetting mCurrentLanguageSetting = null;
	/**
	 * -1 marks a volume or maximum that is not yet known; getVolume and getGroupVolume return it
	 * raw.
	 */
	protected int mVolume =  -1;
	protected int mMaxVolume =  -1;
	protected int mGroupVolume = -1;
	/**
	 * Raw per-slave volume indexed by slave number; zero or negative entries, such as an unknown
	 * -1, come back unchanged from getSlaveVolumePercent.
	 */
	protected int[] mSlaveVolume = new int[DEFAULT_MAX_SLAVES];
	protected AirNetRemoteBluetoothStatus mBluetoothStatus = AirNetRemoteBluetoothStatus.UNKNOWN;
	
	protected AirGroup.GROUP_STATUS mGroupStatus;
	protected String mGroupName = null;
	protected String mGroupID = null;
	protected String mSynchVersion = null;
	/**
	 * -1 means this component has no slave number yet.
	 */
	protected long mSlaveNumber = -1;
	protected AirGroup.GROUP_ROLE mGroupRole = AirGroup.GROUP_ROLE.IS_NONE;
	protected String mGroupStatusText = null;
	protected long mMaxSlaves = DEFAULT_MAX_SLAVES;
	protected boolean[] mSlaveMute = new boolean[DEFAULT_MAX_SLAVES];
	/**
	 * mSlaves is the ordered slave list, whose reads here lock on the Vector itself. mSlaveDMRs
	 * maps a slave number to its DMR for getSlave.
	 */
	protected Vector<AirDMR> mSlaves = new Vector<AirDMR>();
	protected HashMap<Integer, AirDMR> mSlaveDMRs = new HashMap<Integer, AirDMR>();
	
	protected long mSleepDuration = 0;
	/**
	 * -1 means the delay is unknown. isMinDelay and isMaxDelay compare the step against 0 and
	 * mMaxAudioDelayStep.
	 */
	protected long mAudioDelayStep = -1;
	protected long mStepSize = 25;
	protected long mMaxAudioDelayStep = 20;
	/**
	 * -1 means the version is not loaded; isUpdateRequired then returns false.
	 */
	protected long mProtocolVersion = -1;
	
	public abstract void updateControls();
	
	public abstract boolean isConnected();

	public abstract boolean canPause();

	public abstract boolean canSeek();

	public abstract boolean canNext();

	public abstract boolean canPrevious();

	public abstract boolean canShuffle();

	public abstract boolean canRepeat();

	public abstract boolean canStop();

	public abstract boolean canPreset();

	public boolean isSpotifySupported() {
		return bSpotifyModeAvailable;
	}

	public boolean isAuxInSupported() {
		return bAuxInModeAvailable;
	}

	public boolean isIRSupported() {
		return bIRModeAvailable;
	}

	public boolean isBluetoothSupported() {
		return bBluetoothModeAvailable;
	}

	public abstract boolean isSpotifyMode();

	public abstract boolean isAuxInMode();

	public abstract boolean isBluetoothMode();

	public abstract boolean isDMRMode();

	public abstract void setRadioMode();

	public abstract boolean isRadioMode();

	public abstract void setAuxInMode();

	public abstract void setBluetoothMode();

	public abstract void setDLNAMode();

	public abstract void connectWithSession();

	public abstract void connectWithoutSession();

	public abstract boolean isSessionInUse();

	public abstract boolean isMute();

	public abstract String getDeviceNameFromRadio();

	public abstract String getDeviceModel();

	public abstract String getDeviceNameFriendly();

	public abstract void setDeviceName(String pNewDeviceName);

	public abstract long getPosition();

	public abstract long getDuration();

	public boolean isPlaying() {
		return mPlaying;
	}

	public abstract AirDMR.MediaStatus getState();

	public abstract void doFirmwareAvailableCheck();

	public abstract void play(AirStation station);

	public abstract RSSI getRSSI();

	public abstract String getIpAddress();

	public abstract String getWifiMACaddress();

	public abstract void connectWithSessionSynch();

	public abstract void skipNext();

	public abstract void skipPrevious();

	public abstract void pause();

	public abstract void stop();

	public abstract void toggleStandby();

	public abstract boolean isStandbyOn();

	public abstract void toggleMute();

	public abstract void resume();

	public int getVolume() {
		return mVolume;
	}

	public int getGroupVolume() {
		return mGroupVolume;
	}

	public abstract int getMaxVolume();

	public abstract void setVolume(int pVol);

	public abstract void initMaxVolume();

	public abstract void setMute(boolean pMuteOn);

	public abstract void registerVolumeEvents();

	public abstract void unRegisterVolumeEvents();

	public abstract void registerSpeakerEvents();

	public abstract void unRegisterSpeakerEvents();

	public abstract void seek(long pPosition);

	public abstract void initialiseBrowseSession();

	public abstract void closeBrowseSession();

	public abstract void browsePage(AirComponentBrowseCallback browseCallback, Long offset, String browseId);
	
	public abstract void searchPage(AirComponentBrowseCallback browseCallback, Long offset, String criteria, String browseId);

	public abstract void navigateUp();

	public abstract void loadMute(boolean pPolling);

	public abstract void loadPlayState(boolean pPolling);

	public abstract List<AirDeviceSetting> getToplevelSettings();

	public abstract boolean isSpotifyPlaying();

	public abstract void browseEQBands(AirComponentBandsCallback bandsCallback);

	public abstract void browsePresets(AirComponentBrowseCallback browseCallback);

	public abstract void setEQBand(AirEQBandSetting band, int value);

	/**
	 * No device query is made: the callback gets the cached bands, which may be null, and a null
	 * callback is ignored.
	 */
	public void browseLastKnownEQBands(AirComponentBandsCallback bandsCallback) {
		if (bandsCallback != null)
			bandsCallback.bandsResults(mLastEqBands);
	}

	public List<AirEQBandSetting> getLastEqBands() {
		return mLastEqBands;
	}

	public HashMap<Integer, AirDeviceSetting> getNetworkSettings() {
		return mNetworkSettings;
	}

	public abstract void loadNetworkSettings();

	public abstract void scanForAccessPoints();

	public abstract void setWiFi(AirAccessPoint accessPoint, String password, AirComponentSetWifiCallback setWifiCallback);

	public List<AirAccessPoint> getAccessPoints() {
		return mAccessPoints;
	}

	public abstract void browseLanguages(AirComponentLanguageCallback languageCallback);

	public abstract void setLanguage(AirLanguageSetting language);

	public abstract void refreshGroupDefinitions();

	public abstract void updateRSSI();

	public abstract boolean isWifiMACaddressAvailable();

	public abstract boolean isLanguageSupported();

	public boolean isAuxInLevelDetectionEnabled() {
		return mAuxInLevelDetectionEnabled;
	}

	public boolean isAuxInLevelDetectionSupported() {
		return mAuxInLevelDetectionSupported;
	}

	public abstract void setAuxInLevelDetection(boolean enabled);

	public abstract boolean isNewerFirmwareKnown();

	public abstract String getNewFWVersion();

	public String getNewFWReleaseNotes() {
		return mReleaseNotes;
	}

	public abstract FW_VERSION_STATE getFWState();

	public abstract FW_VERSION_STATE readFWState();

	public abstract void loadFirmwareAvailability();

	public abstract void loadReleaseNotes();

	public abstract void performFirmwareUpgrade();

	public abstract long getFirmwareProgress();

	public abstract void loadProtocolVersion();

	public abstract boolean isAudioNotificationSupported();

	public boolean isAudioNotificationEnabled() {
		return mAudioNotificationEnabled;
	}

	public abstract void setAudioNotifications(boolean enabled);

	public abstract boolean isBluetoothAutoReconnectionSupported();

	public boolean isBluetoothAutoReconnectionEnabled() {
		return mBluetoothAutoReconnectionEnabled;
	}

	public abstract void setBluetoothAutoReconnection(boolean setOn);

	public abstract boolean isBluetoothPairingModeEnabled();

	public abstract void setBluetoothPairingMode(boolean setOn);

	public abstract boolean isBluetoothStatusSupported();

	public AirNetRemoteBluetoothStatus getBluetoothStatus() {
		return mBluetoothStatus;
	}

	public abstract void performFactoryReset(AirComponentFactoryResetCallback factoryResetCallback);

	public abstract String getServiceMetadataName();

	public abstract void downloadServiceMetadata();

	public abstract String getServiceMetadataInfo();

	public abstract void downloadArtwork();

	public abstract Bitmap getArtwork();

	public abstract boolean isSessionInUseByAnotherController();

	public abstract String getSessionOwner();

	public AirLanguageSetting getCurrentLanguage() {
		return mCurrentLanguageSetting;
	}

	public abstract void loadGroupInfo();

	public void loadDeviceClientIndex() {
	}

	/**
	 * Writes the five group fields under this instance's lock, so they change together;
	 * mGroupStatus and mGroupStatusText are left untouched.
	 */
	protected synchronized void setGroupInfo(String groupID, String groupName, long slaveNumber, String synchVersion,
			AirGroup.GROUP_ROLE groupRole) {
		mGroupID = groupID;
		mGroupName = groupName;
		mSlaveNumber = slaveNumber;
		mSynchVersion = synchVersion;
		mGroupRole = groupRole;
	}

	public abstract void clearGroupInfo();

	public String getGroupName() {
		return mGroupName;
	}

	public String getGroupID() {
		return mGroupID;
	}

	public abstract int getVolumePercent();

	public abstract void setVolumePercent(int volumePercent);

	public abstract int getGroupVolumePercent();

	public abstract void setGroupVolumePercent(int volumePercent);

	/**
	 * Both role checks go through getGroupRole rather than the field, so an override of
	 * getGroupRole is respected.
	 */
	public boolean isMaster() {
		return getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER;
	}

	public boolean isSlave() {
		return getGroupRole() == AirGroup.GROUP_ROLE.IS_SLAVE;
	}

	public long getMaxSlaves() {
		return mMaxSlaves;
	}

	public abstract long getSlaveCapacity();

	/**
	 * Returns the slave's volume as a percentage of its maximum volume (falls back to this
	 * component's maximum when the slave is unknown), the raw value when it is not positive,
	 * or -1 for an invalid slave number.
	 */
	public int getSlaveVolumePercent(int slaveNumber) {
		int percent;
		// Valid slave numbers run from 0 to mMaxSlaves - 1; anything else yields -1.
		if (slaveNumber >= 0 && slaveNumber < mMaxSlaves) {
			float vol = mSlaveVolume[slaveNumber];
			// A zero or negative raw value is returned as is, so an unknown volume stays
			// distinguishable from a real percentage.
			if (vol <= 0.0F) {
				percent = (int) vol;
			} else {
				AirDMR slave = getSlave(slaveNumber);
				if (slave != null) {
					int slaveMaxVolume = slave.getComponent().getMaxVolume();
					// Float division keeps fractions: a raw volume of 30 on a slave whose maximum
					// is 60 gives 0.5 * 100 = 50.
					percent = (int) ((vol / slaveMaxVolume) * 100.0F);
				} else {
					// Without a known slave DMR, this component's own maximum is used: raw 20 with
					// mMaxVolume 40 gives 50.
					percent = (int) ((vol / mMaxVolume) * 100.0F);
				}
			}
		} else {
			percent = -1;
		}
		return percent;
	}

	public abstract boolean isSlaveMute(int slaveNumber);

	public abstract void loadSlaveMutes(boolean pPolling);

	public abstract void setSlaveMute(boolean mute, int slaveNumber);

	public abstract void setSlaveVolumePercent(int slaveNumber, int volumePercent, int slaveMaxVolume);

	public boolean isUpdateRequired() {
		// True only when the version is known and below the controller's highest. For example, 3
		// against a highest of 5 is true, while -1 is false.
		return mProtocolVersion >= 0 && mProtocolVersion < AirController.instance().getHighestProtocolVersion();
	}

	public long getSlaveNumber() {
		return mSlaveNumber;
	}

	/**
	 * The Long is unboxed for the comparison, so a null argument throws NullPointerException. The
	 * broadcast fires only when the number actually changes, so setting the same value twice sends
	 * one intent.
	 */
	public void setSlaveNumber(Long slaveNumber) {
		if (mSlaveNumber != slaveNumber){
			mSlaveNumber = slaveNumber;
			AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_SLAVE_NUMBER_CHANGED"), null);
		}
	}

	public String getSynchVersion() {
		return mSynchVersion;
	}

	public AirGroup.GROUP_ROLE getGroupRole() {
		return mGroupRole;
	}

	public String getGroupStatusText() {
		return mGroupStatusText;
	}

	public AirGroup.GROUP_STATUS getGroupStatus() {
		return mGroupStatus;
	}

	public abstract boolean isGroupMute();

	public abstract void setGroupMute(boolean mute);

	public AirDMR[] getSlaves() {
		// Copies under the Vector's lock, so the array length and contents form one consistent
		// snapshot that callers can iterate without holding the lock.
		synchronized (mSlaves) {
			AirDMR[] slaves = new AirDMR[mSlaves.size()];
			for (int i = 0; i < slaves.length; i++)
				slaves[i] = mSlaves.elementAt(i);
			return slaves;
		}
	}

	public int getNumSlaves() {
		synchronized (mSlaves) {
			return mSlaves.size();
		}
	}

	public AirDMR getSlave(int pSlaveNumber) {
		// Returns null for a slave number with no mapped DMR.
		return mSlaveDMRs == null ? null : mSlaveDMRs.get(pSlaveNumber);
	}

	public abstract void addSlave(AirDMR slave);

	public abstract void setSlave(AirDMR slave);

	public abstract void removeSlave(AirDMR slave);

	public abstract void becomeMaster(long slaveCount);

	public abstract void destroyGroup();

	public abstract AirDMR getBestMaster(ArrayList<AirDMR> possibleMasters, AirDMR currentForecastMaster);

	public abstract void doGroupChanges(String groupName, String ID, ArrayList<AirDMR> slavesAdded, ArrayList<AirDMR> slavesRemoved, boolean turnStreamingOn);

	public abstract boolean isSlaveOfThisMaster(String deviceID);

	public abstract String getGroupMaster();

	public abstract String getDMRUUID();

	public long getSleepDuration() {
		return mSleepDuration;
	}

	public abstract boolean isSleepOn();

	public abstract void setSleep(long pTotalSleepTime);

	public abstract void loadStandby();

	public abstract void loadSleepState();

	public abstract boolean isInternetRadioPlaying();

	public abstract void setAudioDelay(long pTemp);

	public abstract void loadAudioDelay();

	/**
	 * With the unknown step of -1, isMaxDelay is false and isMinDelay is true.
	 */
	public boolean isMaxDelay() {
		return mAudioDelayStep >= mMaxAudioDelayStep;
	}

	public boolean isMinDelay() {
		return mAudioDelayStep <= 0;
	}

	public long getAudioDelay() {
		return mAudioDelayStep;
	}

	/**
	 * True whenever a delay step has been loaded, including a step of 0; false only for the
	 * unknown -1.
	 */
	public boolean warnAboutAudioDelay() {
		return mAudioDelayStep != -1;
	}

	/**
	 * Yields "-1" while the version is unknown.
	 */
	public String getProtocolVersionAsString() {
		return String.valueOf(mProtocolVersion);
	}

	public long getProtocolVersion() {
		return mProtocolVersion;
	}

	public abstract AirStation getActiveStation();

	public String getFWVersion() {
		return mFWVersion;
	}
	
	public abstract boolean isNewSpeaker();
	
	public abstract void setNewSpeakerFlag(boolean pNewSpeakerFlag);
}
