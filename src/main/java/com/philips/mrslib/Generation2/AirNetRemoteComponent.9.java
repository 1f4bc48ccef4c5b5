package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomDeviceServerStatus;
import com.pritelor.NetRemoteLib.Node.BasePlayStatus;
import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume3;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceListAllVersion;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceServerStatus;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupAttachedClients;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupMasterVolume;
import com.pritelor.NetRemoteLib.Node.NodeNavStatus;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoArtist;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoName;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoText;
import com.pritelor.NetRemoteLib.Node.NodePlayStatus;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioMute;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioVolume;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuState;
import com.pritelor.NetRemoteLib.Node.NodeSysLang;
import com.pritelor.NetRemoteLib.Node.NodeSysMode;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanScan;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirIntents;

/**
 * This class interacts with the Frontier GEN2 devices.
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback
    {
    private String  mUUID;
    private String  mPlayName;
    private String  mPlayInfo;
    private boolean mNextCapable;
    private boolean mPreviousCapable;
    private boolean mPresetCapable;
    private boolean mShuffleCapable;

    private boolean                  isNodeSupported;
    private NodeSysCapsValidModes    mModes;
    private NodeSysCapsValidModes.Mode mMode;
    private boolean mStopCapable;
    private boolean mPauseCapable;
    private boolean mSeekCapable;
    private boolean mRepeatCapable;


    //region Notifications
    @Override
    public void onNodeUpdated(NodeInfo node)
      {
      // Every check below is a separate if, not else-if, so one node passes through all of them.
      // Node must not be null: it is dereferenced here, before the null check further down.
      ALog.v("NetRemotePhilips", "onNodeUpdated->" + node.getName());
      if (node instanceof NodePlayStatus)
        {
        NodePlayStatus status = (NodePlayStatus) node;
        ALog.d("NetRemotePhilips", "Playing status changed: " + status.toString());
        boolean stateChanged = false;
        // PLAYING, BUFFERING and REBUFFERING all count as playing; any other status counts as
        // stopped.
        if (status.getValueEnum() == BasePlayStatus.Ord.PLAYING ||
            status.getValueEnum() == BasePlayStatus.Ord.BUFFERING ||
            status.getValueEnum() == BasePlayStatus.Ord.REBUFFERING)
          {
          if (!mPlaying)
            {
            stateChanged = true;
            }
          mPlaying = true;
          }
        else
          {
          if (mPlaying)
            {
            stateChanged = true;
            }
          mPlaying = false;
          }
        // Metadata and mode are reloaded on every play status notification, even when the playing
        // flag did not change.
        downloadServiceMetadata();
        loadMode();
        // The two broadcasts go out only on a transition between playing and not playing, so
        // repeated identical statuses stay silent.
        if (stateChanged)
          {
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_SOURCES_UPDATED"), mUUID);
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
          }
        }
      // Each play info change is broadcast at once, then the full metadata is fetched again.
      if (node instanceof NodePlayInfoName)
        {
        NodePlayInfoName niname = (NodePlayInfoName) node;
        mPlayName = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }
      if (node instanceof NodePlayInfoText)
        {
        NodePlayInfoText niname = (NodePlayInfoText) node;
        mPlayInfo = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }
      // Text and artist both write mPlayInfo, so it holds whichever of the two was notified last.
      if (node instanceof NodePlayInfoArtist)
        {
        NodePlayInfoArtist niname = (NodePlayInfoArtist) node;
        mPlayInfo = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }

      if (node instanceof NodeSysAudioMute)
        {
        // The mute state is read back through loadMute(true) rather than taken from the notified
        // node.
        loadMute(true);
        }
      if (node instanceof NodeSysAudioVolume)
        {
        NodeSysAudioVolume nodeVolume = (NodeSysAudioVolume) node;
        mVolume = nodeVolume.getValue().intValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
        }
      if (node instanceof NodeMultiroomGroupMasterVolume)
        {
        NodeMultiroomGroupMasterVolume nodeVolume = (NodeMultiroomGroupMasterVolume) node;
        mGroupVolume = nodeVolume.getValue().intValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
        }

      // Client volume and mute nodes 0 to 3 map to slots 0 to 3 of mSlaveVolume and mSlaveMute, so
      // both arrays need at least four entries. The slot index is sent with the broadcast so
      // receivers know which client changed.
      if (node instanceof NodeMultiroomClientVolume0)
        {
        NodeMultiroomClientVolume0 nodeClass = (NodeMultiroomClientVolume0) node;
        mSlaveVolume[0] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:0 changed to " + mSlaveVolume[0]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 0);
        }
      if (node instanceof NodeMultiroomClientVolume1)
        {
        NodeMultiroomClientVolume1 nodeClass = (NodeMultiroomClientVolume1) node;
        mSlaveVolume[1] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:1 changed to " + mSlaveVolume[1]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 1);
        }
      if (node instanceof NodeMultiroomClientVolume2)
        {
        NodeMultiroomClientVolume2 nodeClass = (NodeMultiroomClientVolume2) node;
        mSlaveVolume[2] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:2 changed to " + mSlaveVolume[2]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 2);
        }

      if (node instanceof NodeMultiroomClientVolume3)
        {
        NodeMultiroomClientVolume3 nodeClass = (NodeMultiroomClientVolume3) node;
        mSlaveVolume[3] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:3 changed to " + mSlaveVolume[3]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 3);
        }

      if (node instanceof NodeMultiroomClientMute0)
        {
        NodeMultiroomClientMute0 nodeClass = (NodeMultiroomClientMute0) node;
        // Only MUTE sets the flag; every other value counts as unmuted.
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute0.Ord.MUTE)
          {
          mSlaveMute[0] = true;
          }
        else
          {
          mSlaveMute[0] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 0);
        }
      if (node instanceof NodeMultiroomClientMute1)
        {
        NodeMultiroomClientMute1 nodeClass = (NodeMultiroomClientMute1) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute1.Ord.MUTE)
          {
          mSlaveMute[1] = true;
          }
        else
          {
          mSlaveMute[1] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 1);
        }
      if (node instanceof NodeMultiroomClientMute2)
        {
        NodeMultiroomClientMute2 nodeClass = (NodeMultiroomClientMute2) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute2.Ord.MUTE)
          {
          mSlaveMute[2] = true;
          }
        else
          {
          mSlaveMute[2] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 2);
        }
      if (node instanceof NodeMultiroomClientMute3)
        {
        NodeMultiroomClientMute3 nodeClass = (NodeMultiroomClientMute3) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute3.Ord.MUTE)
          {
          mSlaveMute[3] = true;
          }
        else
          {
          mSlaveMute[3] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 3);
        }

      if (node instanceof NodeSysPower)
        {
        NodeSysPower nodeClass = (NodeSysPower) node;
        // Only ON leaves standby; every other power value is treated as standby.
        if (nodeClass.getValueEnum() == BaseSysPower.Ord.ON)
          {
          mStandbyOn = false;
          }
        else
          {
          mStandbyOn = true;
          }
        // A power change is announced as a sources update.
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_SOURCES_UPDATED"), mUUID);
        }

      if (node != null &&  node instanceof NodeSysMode)
        {
        // Mode notifications are dropped until mModes is loaded, since the enum mapping needs it;
        // mMode then keeps its previous value.
        if (mModes != null)
          {
          mMode = mModes.GetModeAsEnum((NodeSysMode) node);
          ALog.d("NetRemotePhilips", "NodeChanged() NodeSysMode mode: " + mMode);
          // Metadata is reset before DMR_MODE_CHANGED goes out, so receivers reading state after
          // the intent do not get the previous mode's track details.
          resetMetadata();
          ALog.d("NetRemotePhilips", "NodeChanged() resetMetadata");
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
          }
        }


      if (node instanceof NodeMultiroomDeviceListAllVersion)
        {
        ALog.d("NetRemotePhilips", "NodeMultiroomDeviceListAllVersion Node changed : " + node.toString());
        loadGroupInfo();
        }
      if (node instanceof NodeMultiroomGroupAttachedClients)
        {
        ALog.d("NetRemotePhilips", "NodeMultiroomGroupAttachedClients Node changed " + node.getName() + ": " + node.toString());
        }
      if (node instanceof NodeMultiroomDeviceServerStatus)
        {
        NodeMultiroomDeviceServerStatus status = (NodeMultiroomDeviceServerStatus)node;
        // Server status values other than these three leave mGroupStatus unchanged, but the update
        // is still broadcast.
        if(status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_UNPRESENTABLE)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_UNPRESENTABLE;
        } else if (status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_PRESENTABLE)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_PRESENTABLE;
        } else if (status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_STARTING)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_STARTING;

        }
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_STATUS_UPDATED"), mUUID);
        }

      if(node instanceof NodeNavStatus)
        {
        ALog.e("NetRemotePhilips", "event->NodeNavStatus->TODO");
        }

      if (node instanceof NodeSysIsuState)
        {
        // The firmware state is stored before release notes load and before
        // DMR_FW_CHECK_PERFORMED, which fires on every ISU state notification whatever its value.
        setFWState(node);
        NodeSysIsuState state = (NodeSysIsuState) node;
        ALog.d("NetRemotePhilips", "NodeSysIsuState changed: " + state.getValue());
          ALog.d("NetRemotePhilips", "checkFirmwareAvailable() Success");
          loadReleaseNotes();
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_FW_CHECK_PERFORMED"), mUUID);
        }

      if(node instanceof NodeSysNetWlanScan)
        {
        ALog.d("NetRemotePhilips", " |-scanForAccessPoints->NodeChanged");
        // The access point list is fetched on its own named thread so this callback returns
        // without waiting on it. mAccessPoints is replaced only when that thread finishes, so
        // until then readers see the previous list.
        Thread thread = new Thread(new Runnable()
          {
          @Override
          public void run()
            {
            mAccessPoints = getListOfAccessPoints();
            }
          });
        thread.setName("getAPList_T");
        thread.start();
        }
      }
    //endregion

    @Override
    public boolean isAudioNotificationSupported()
      {
      return false;
      }

    @Override
    public void setAuxInLevelDetection(boolean enable)
      {
      }

    @Override
    public void setBluetoothAutoReconnection(boolean enable)
      {
      }

    @Override
    public boolean isBluetoothAutoReconnectionSupported()
      {
      return false;
      }

    @Override
    public void setBluetoothPairingMode(boolean enable)
      {
      }

    @Override
    public boolean isBluetoothStatusSupported()
      {
      return false;
      }

    @Override
    public boolean isInternetRadioPlaying()
      {
      // True only when the mode is internet radio and the device is also playing; any other mode
      // gives false.
      boolean internetRadioPlaying = false;
      if (isRadioMode())
        {
        internetRadioPlaying = isPlaying();
        }
      return internetRadioPlaying;
      }

    @Override
    public boolean isRadioMode()
      {
      // While mMode is null, this check and the other mode checks all return false.
      boolean radio = (mMode == NodeSysCapsValidModes.Mode.IR);
      return radio;
      }

    @Override
    public boolean isAuxInMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.AuxIn);
      }

    @Override
    public void setAuxInMode()
      {
      ALog.e("NetRemotePhilips", "setAuxInMode->NEEDED??");
      }

    @Override
    public boolean isDMRMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.DMR);
      }

    @Override
    public void setDLNAMode()
      {
      ALog.e("NetRemotePhilips", "setDLNAMode->NEEDED??");
      }

    @Override
    public void initialiseBrowseSession()
      {
      ALog.e("NetRemotePhilips", "initialiseBrowseSession->NEEDED?");
      }

    @Override
    public void closeBrowseSession()
      {
      ALog.e("NetRemotePhilips", "closeBrowseSession-->NEEDED> ");
      }

    @Override
    public void browsePage(AirComponentBrowseCallback browseCallback, Long selectedStationKey, String startKey)
      {
      ALog.e("NetRemotePhilips", "browsePage->NEEDED??");
      }

    @Override
    public void searchPage(AirComponentBrowseCallback browseCallback, Long searchKey, String startKey, String criteria)
      {
      ALog.e("NetRemotePhilips", "searchPage->NEEDED??");
      }

    @Override
    public void navigateUp()
      {
      ALog.e("NetRemotePhilips", "navigateUp->NEEDED??");
      }

    @Override
    public void play(AirStation station)
      {
      ALog.e("NetRemotePhilips", "play->NEEDED??");
      }

    @Override
    public void stop()
      {
      ALog.e("NetRemotePhilips", "stop-->needed ?");
      }

    @Override
    public void pause()
      {
      ALog.e("NetRemotePhilips", "pause->needed ? ");
      }

    @Override
    public void resume()
      {
      ALog.e("NetRemotePhilips", "resume->NEEDED??");
      }

    @Override
    public boolean canStop()
      {
      // Capability getters only return their flags, which are false until something sets them.
      return mStopCapable;
      }

    @Override
    public boolean canPause()
      {
      return mPauseCapable;
      }

    @Override
    public boolean canSeek()
      {
      return mSeekCapable;
      }

    @Override
    public void seek(long position)
      {
      ALog.e("NetRemotePhilips", "seek->NEEDED??");
      }

    @Override
    public boolean canNext()
      {
      return mNextCapable;
      }

    @Override
    public boolean canPrevious()
      {
      return mPreviousCapable;
      }

    @Override
    public boolean canShuffle()
      {
      return mShuffleCapable;
      }

    @Override
    public boolean canRepeat()
      {
      return mRepeatCapable;
      }

    @Override
    public boolean canPreset()
      {
      return(mPresetCapable);
      }

    @Override
    public void updateControls()
      {
      ALog.v("NetRemotePhilips", "updateControls->NEEDED??");
      }

    @Override
    public void skipPrevious()
      {
      ALog.e("NetRemotePhilips", "skipPrevious->NEEDED??");
      }

    @Override
    public void skipNext()
      {
      ALog.e("NetRemotePhilips", "skipNext->NEEDED??");
      }

    @Override
    public AirStation getActiveStation()
      {
      ALog.e("NetRemotePhilips", "getActiveStation->NEEDED??");
      return null;
      }

    @Override
    public void browsePresets(AirComponentBrowseCallback presetsCallback)
      {
      ALog.e("NetRemotePhilips", "browsePresets->NEEDED??");
      }

    @Override
    public void setAudioNotifications(boolean enable)
      {
      ALog.e("NetRemotePhilips", "setAudioNotifications->NEEDED?");
      }

    @Override
    public boolean isLanguageSupported()
      {
      // Language support depends only on whether the device exposes the NodeSysLang node.
      return isNodeSupported(NodeSysLang.class);
      }

    @Override
    public void browseLanguages(AirComponentLanguageCallback langsCallback)
      {
      ALog.e("NetRemotePhilips", "browseLanguages->NEEDED??");
      }

    @Override
    public void setLanguage(AirLanguageSetting lang)
      {
      ALog.e("NetRemotePhilips", "setLanguage->NEEDED??");
      }

    public void loadCurrentLanguage()
      {
      ALog.e("NetRemotePhilips", "loadLanguage->NEEDED??");
      }

    @Override
    public boolean isBluetoothMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.Bluetooth);
      }

    @Override
    public void setBluetoothMode()
      {
      ALog.e("NetRemotePhilips", "setBluetoothMode->NEEDED??");
      }

    @Override
    public boolean isBluetoothPairingModeEnabled()
      {
      // Only the PAIRING status counts as pairing mode enabled.
      return (getBluetoothStatus() == AirNetRemoteBluetoothStatus.PAIRING);
      }

    /**
     * Callback for fetching an RSA public key; a failure is reported with an
     * AirComponentWifiError.
     */
    interface GetRSAPublicKeyCallback
      {
		  void GetRSAPublicKeyCallbackSuccess();
		
		  void GetRSAPublicKeyCallbackError(AirComponentWifiError error);
      }
	}
