package com.philips.mrslib.Generation2;

import android.graphics.Bitmap;
import com.pritelor.NetRemoteLib.Node.BaseSysAudioMute;
import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupMasterVolume;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoArtist;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoDuration;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoName;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoText;
import com.pritelor.NetRemoteLib.Node.NodePlayPosition;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioMute;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioVolume;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsVolumeSteps;
import com.pritelor.NetRemoteLib.Node.NodeSysCfgIrAutoPlayFlag;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.IGetNodesCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.NodeResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import java.util.Map;

/**
 * Drives one radio over NetRemote. Every request is asynchronous, and its callback fills cached
 * fields. The getters only read those caches, so a getter returns the previous value until the
 * matching load or set call completes. Changes are announced as device actions for mUUID through
 * AirIntents.
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback
{
    private Radio mRadio;
    private String mUUID;
    private NodeSysCapsValidModes.Mode mMode;
    private AirDMR mDMR;

    private boolean mMuted;

    private long mDuration;
    private long mPosition;
    private String mPlayName;
    private String mPlayInfo;

    /**
     * isSpotifyPlaying refers to the playing state OF THE SPOTIFY MODE! therefore if the mode is
     * not Spotify, we can only return false
     */
    @Override
    public boolean isSpotifyPlaying() {
        return isSpotifyMode() ? isPlaying() : false;
    }

    @Override
    public void setRadioMode() {
        // If the radio is already in IR mode, nothing is sent and no mode action is broadcast.
        if (mRadio.getModeSync() == NodeSysCapsValidModes.Mode.IR) {
            ALog.v("NetRemotePhilips", "setRadioMode->Already->Mode.IR");
        } else {
            // The flag write and the mode change are both sent without waiting for each other, so
            // this code does not order their completion. A failure of either one is only logged.
            final NodeSysCfgIrAutoPlayFlag nodeAutoPlayOFF = new NodeSysCfgIrAutoPlayFlag(Long.valueOf(1));
            mRadio.setNode(nodeAutoPlayOFF, false, new ISetNodeCallback() {
                public void setNodeSuccess(NodeInfo arg0) {
                    ALog.d("NetRemotePhilips", "Success setting IR AutoPlay to off");
                }

                public void setNodeError(NodeInfo arg0, NodeErrorResponse arg1) {
                    ALog.e("NetRemotePhilips", "Error setting IR AutoPlay to off, error:" + arg1);
                }
            });
            mRadio.setMode(NodeSysCapsValidModes.Mode.IR, false, new ISetNodeCallback() {
                @Override
                public void setNodeError(NodeInfo result, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "Error setting Internet Radio mode:" + error);
                }

                @Override
                public void setNodeSuccess(NodeInfo result) {
                    ALog.d("NetRemotePhilips", "Internet Radio mode set");
                    // mMode is re-read from the radio only after the mode change succeeds, and
                    // DMR_MODE_CHANGED is sent afterwards so listeners see the new mode.
                    mMode=mRadio.getModeSync();
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
                }
            });
        }
    }

    @Override
    public boolean isSpotifyMode() {
        ALog.d("NetRemotePhilips","isSpotifyMode->return->Mode="+mMode);
        // The mode is an enum, so identity comparison is enough. mMode holds only the value last
        // stored in this class.
        return mMode==NodeSysCapsValidModes.Mode.Spotify?true:false;
    }

    @Override
    public void toggleMute() {
        mRadio.getNode(NodeSysAudioMute.class, false, new IGetNodeCallback()
        {
            public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {}
            public void getNodeResult(final NodeInfo result) {
                final NodeSysAudioMute muteStatus = (NodeSysAudioMute) result;
                // The toggle is based on the mute value just read from the radio, not on mMuted.
                // mMuted is not updated here and no mute action is broadcast, so callers need
                // loadMute to refresh it. A failed read is ignored silently.
                mRadio.setNode(muteStatus.ToggleValue(), new ISetNodeCallback() {
                    public void setNodeSuccess(NodeInfo arg0) {
                        ALog.e("NetRemotePhilips", "toggleMute() success");
                    }

                    public void setNodeError(NodeInfo arg0, NodeErrorResponse arg1) {
                        ALog.e("NetRemotePhilips", "toggleMute() error:" + arg1);
                    }
                });
            }
        });
    }

    @Override
    public void initMaxVolume() {
        mRadio.getNode(NodeSysCapsVolumeSteps.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                ALog.d("NetRemotePhilips","initMaxVolume->success");
                NodeSysCapsVolumeSteps nodeVolumeSteps=(NodeSysCapsVolumeSteps)result;
                // The device reports a count of volume steps, and the highest settable step is one
                // less than that count. For example, 32 steps gives a maximum of 31, so the valid
                // steps are 0 to 31.
                mMaxVolume=nodeVolumeSteps.getValue().intValue()-1;
            }
            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","initMaxVolume->error->"+error);
            }
        });
    }

    @Override
    public int getMaxVolume() {
        return mMaxVolume;
    }

    public void loadVolume(final boolean broadcastEvent) {
        mRadio.getNode(NodeSysAudioVolume.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                NodeSysAudioVolume nodeVolume=(NodeSysAudioVolume)result;
                // mVolume is overwritten even when unchanged, and the action is broadcast only
                // when the caller asks for it.
                mVolume = nodeVolume.getValue().intValue();
                ALog.d("NetRemotePhilips", "loadVolume() success, step:" + mVolume);
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                }
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadVolume() error: " + error);
            }
        });
    }

    @Override
    public int getVolumePercent() {
        float vol = getVolume();
        if(vol<=0)return (int)vol;
        // The result is truncated, not rounded. For example, step 15 with a maximum of 31 gives
        // 15/31*100 = 48.38, which returns 48.
        float ff = vol/(float) mMaxVolume*100f;
        return (int)ff;
    }

    @Override
    public void setVolumePercent(final int volumePercent) {
        final int vol;
        // A zero or negative percent is passed through unchanged as the step, with no scaling and
        // no division.
        if(volumePercent<=0)vol = volumePercent;
        else{
            // Percent is rounded to the nearest step, so a round trip returns the same step. For
            // example, 48% of 31 is 14.88, which rounds to step 15, and step 15 reads back as 48%.
            float f = (((float) volumePercent / 100f) * (float) mMaxVolume);
            vol = Math.round(f);
        }
        setVolume(vol);
    }

    @Override
    public void setVolume(final int volumeStep) {
        mRadio.setNode(new NodeSysAudioVolume(Long.valueOf(volumeStep)), new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo result) {
                // This log line prints the step held before this update, because mVolume is
                // assigned on the next line.
                ALog.d("NetRemotePhilips", "setVolume() succeeded, step:" + mVolume);
                mVolume = volumeStep;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo result, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setVolume() failed: " + error);
                // The action is broadcast on failure as well, so listeners re-read mVolume, which
                // still holds the last confirmed step, and can undo an optimistic UI change.
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
            }
        });
    }

    @Override
    public int getGroupVolumePercent() {
        float vol = getGroupVolume();
        if(vol<=0)return (int)vol;
        float ff = vol/(float) mMaxVolume*100f;
        return (int)ff;
    }

    @Override
    public void setGroupVolumePercent(final int volumePercent) {
        final int vol;
        if(volumePercent<=0)vol = volumePercent;
        else{
            float f = (((float) volumePercent / 100f) * (float) mMaxVolume);
            vol = Math.round(f);
        }
        setGroupVolume(vol);
    }

    /**
     * Unlike setVolume, the success log uses the requested step. mGroupVolume changes only on
     * success, but the action is broadcast in both cases so listeners re-read it.
     */
    public void setGroupVolume(final int volumeStep) {
        mRadio.setNode(new NodeMultiroomGroupMasterVolume(Long.valueOf(volumeStep)), new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo arg0) {
                ALog.d("NetRemotePhilips", "setGroupVolume() succeeded, step:" + volumeStep);
                mGroupVolume = volumeStep;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setGroupVolume() failed: " + error);
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
            }
        });
    }

    public void loadGroupVolume(final boolean broadcastEvent) {
        mRadio.getNode(NodeMultiroomGroupMasterVolume.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodeMultiroomGroupMasterVolume nodeVolume=(NodeMultiroomGroupMasterVolume)result;
                // A changed value is always announced. If broadcastEvent is also true, the same
                // action is broadcast a second time below.
                if (mGroupVolume != nodeVolume.getValue().intValue()) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
                }
                mGroupVolume = nodeVolume.getValue().intValue();
                ALog.d("NetRemotePhilips", "loadGroupVolume() success, step:" + mGroupVolume);
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
                }
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadGroupVolume() error: " + error);
            }
        });
    }

    @Override
    public void setMute(final boolean muted) {
        mRadio.setNode(new NodeSysAudioMute(muted ? BaseSysAudioMute.Ord.MUTE : BaseSysAudioMute.Ord.NOT_MUTE)
        , false, new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo arg0) {
                // The cached mute state changes only after the radio confirms. On failure, mMuted
                // keeps its previous value and nothing is broadcast.
                mMuted = muted;
                ALog.d("NetRemotePhilips", "setMute() succeeded mute:" + muted + ", for: " + mRadio.getFriendlyName());
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setMute() failed: " + error);
            }
        });
    }

    @Override
    public boolean isMute() {
        return mMuted;
    }

    @Override
    public void loadMute(final boolean broadcastEvent) {
        ALog.v("NetRemotePhilips", "loadMute->invoked->broadcastEvent->" + broadcastEvent);
        mRadio.getNode(NodeSysAudioMute.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                NodeSysAudioMute nodeMuted = (NodeSysAudioMute) result;

                // Any value other than MUTE counts as unmuted.
                if (nodeMuted.getValueEnum() == BaseSysAudioMute.Ord.MUTE) {
                    mMuted = true;
                } else {
                    mMuted = false;
                }
                ALog.d("NetRemotePhilips", "loadMute-->muted==" + mMuted);
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID);
                }
            }
            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadMute->error: " + error);
            }
        });
    }

    /**
     * the group mute is implemented by calling set mute for master and all slaves
     */
    @Override
    public void setGroupMute(final boolean mute) {
        ALog.d("NetRemotePhilips", "setGroupMute() mute: " + mute + ", invoked for: " + mRadio.getFriendlyName());
        // The master and each slave are set by separate requests. A failure on one leaves the
        // group partly muted, and isGroupMute then reports false.
        setMute(mute);
        for (AirDMR slave : getSlaves()) {
            setSlaveMute(mute, (int) slave.getComponent().getSlaveNumber());
        }
    }

    /**
     * The group is muted only if the master (when known) and every slave are muted.
     */
    @Override
    public boolean isGroupMute() {
        ALog.d("NetRemotePhilips","isGroupMute->for->"+mRadio.getFriendlyName());
        // The master check is skipped when mDMR is null. With no mDMR and no slaves, the group
        // counts as muted.
        if(mDMR!=null&&!mDMR.getComponent().isMute())
        {
            ALog.d("NetRemotePhilips","isGroupMute->Master->isMute->false");
            return false;
        }

        for (AirDMR slave : getSlaves()) {
            if(!isSlaveMute((int)slave.getComponent().getSlaveNumber()))
            {
                ALog.d("NetRemotePhilips","isGroupMute->slave->isMute->false");
                return false;
            }
        }
        ALog.d("NetRemotePhilips","isGroupMute->true");
        return true;
    }

    public void loadDuration() {
        mRadio.getNode(NodePlayInfoDuration.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodePlayInfoDuration nodeDuration=(NodePlayInfoDuration)result;
                // The value is stored exactly as returned. A failed request keeps the previous
                // duration, and getDuration only returns this cached value.
                mDuration=nodeDuration.getValue();
                ALog.d("NetRemotePhilips","getDuration->success->duration=="+mDuration);
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","getDuration->error->"+error);
            }
        });
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    public void loadPosition() {
        mRadio.getNode(NodePlayPosition.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodePlayPosition nodePosition=(NodePlayPosition)result;
                // The value is stored exactly as returned. A failed request keeps the previous
                // position, and getPosition only returns this cached value.
                mPosition=nodePosition.getValue();
                ALog.d("NetRemotePhilips","getPosition->success->position=="+mPosition);
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","getPosition->error->"+error);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public AirDMR.MediaStatus getState() {
        return null;
    }

    @Override
    public void downloadArtwork() {
        ALog.e("NetRemotePhilips","downloadArtwork-->Needed?");
    }

    @Override
    public Bitmap getArtwork() {
        return null;
    }

    /**
     * This will cause an asynchronous request to load service metadata. If the value changes,
     * a "DMR_MEDIA_STATE_CHANGED" action will be broadcast which you can listen to
     */
    @Override
    public void downloadServiceMetadata() {
        ALog.d("NetRemotePhilips", "downloadServiceMetadata->invoked");
        if (mMode == NodeSysCapsValidModes.Mode.Spotify) {
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoName");
            // In Spotify mode, name and artist are fetched separately. Each one can broadcast on
            // its own, so one call may produce two DMR_MEDIA_STATE_CHANGED actions. Errors are
            // ignored, and the cached values stay as they were.
            mRadio.getNode(NodePlayInfoName.class, false, true, new IGetNodeCallback() {
                @Override
                public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
                }

                @Override
                public void getNodeResult(NodeInfo result) {
                    if (result instanceof NodePlayInfoName) {
                        boolean broadcast = false;
                        String name = ((NodePlayInfoName) result).getValue();
                        // A null cached value always counts as a change, so the first result after
                        // resetMetadata is always broadcast.
                        if (mPlayName == null || !mPlayName.equals(name)) {
                            mPlayName = name;
                            broadcast = true;
                        }
                        if (broadcast) {
                            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                        }
                    }
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->playname->" + mPlayName);
                }
            });
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoArtist");
            mRadio.getNode(NodePlayInfoArtist.class, false, true, new IGetNodeCallback() {
                @Override
                public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
                }

                @Override
                public void getNodeResult(NodeInfo result) {
                    if (result instanceof NodePlayInfoArtist) {
                        boolean broadcast = false;
                        String info = ((NodePlayInfoArtist) result).getValue();
                        if (mPlayInfo == null || !mPlayInfo.equals(info)) {
                            mPlayInfo = info;
                            broadcast = true;
                        }
                        if (broadcast) {
                            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                        }
                    }
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->artist=" + mPlayInfo);
                }
            });
        } else {
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoText&NodePlayInfoName");
            // Outside Spotify mode, mPlayInfo holds the play text rather than the artist. Both
            // values arrive in one result, so at most one action is broadcast.
            mRadio.getNodes(new Class[]{NodePlayInfoText.class, NodePlayInfoName.class},  new IGetNodesCallback()
            {
                public void onResult(@SuppressWarnings("rawtypes") Map<Class, NodeResponse> results) {
                    boolean broadcast=false;

                    // A missing node value is only logged, and the previous cached value is kept.
                    if(results.get(NodePlayInfoName.class).mNodeInfo!=null) {
                        String name = ((NodePlayInfoName) results.get(NodePlayInfoName.class).mNodeInfo).getValue();
                        if(mPlayName==null||!mPlayName.equals(name)){ mPlayName=name; broadcast=true; }
                    } else ALog.e("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoName->mNodeInfo->null");
                    if(results.get(NodePlayInfoText.class).mNodeInfo!=null) {
                        String info = ((NodePlayInfoText) results.get(NodePlayInfoText.class).mNodeInfo).getValue();
                        if(mPlayInfo==null||!mPlayInfo.equals(info)){ mPlayInfo=info; broadcast=true; }
                    } else ALog.e("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoText->mNodeInfo->null");

                    if(broadcast) AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->result:" + mPlayName);
                }
            });
        }
        // This runs in both modes, right after the requests are sent and before their results
        // arrive.
        registerForEvents();
    }

    @Override
    public String getServiceMetadataName() {
        return mPlayName;
    }

    @Override
    public String getServiceMetadataInfo() {
        return mPlayInfo;
    }

    /**
     * Clearing both values makes the next metadata download treat its results as changed and
     * broadcast them.
     */
    private void resetMetadata() {
        mPlayName=null;
        mPlayInfo=null;
    }

    @Override
    public void loadStandby()
    {
        ALog.v("NetRemotePhilips","loadStandby->invoked");
        mRadio.getNode(NodeSysPower.class, false, true, new IGetNodeCallback() {
            @Override
            public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
            }
            @Override
            public void getNodeResult(NodeInfo result) {
                // Any power state other than ON is treated as standby. A failed read or a result
                // of another type leaves mStandbyOn unchanged.
                if(result instanceof NodeSysPower) {
                    if (((NodeSysPower) result).getValueEnum() == BaseSysPower.Ord.ON) {
                        mStandbyOn=false;
                        ALog.v("NetRemotePhilips","loadStandby==false");
                    }else{
                        mStandbyOn=true;
                        ALog.v("NetRemotePhilips","loadStandby==true");
                    }
                }
            }
        });
    }
}
