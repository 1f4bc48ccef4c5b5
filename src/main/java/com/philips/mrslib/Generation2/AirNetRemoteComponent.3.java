package com.philips.mrslib.Generation2;
import com.pritelor.NetRemoteLib.Node.BaseSysCapsEqBands;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanInterfaceEnable;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanRegion;
import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeS16;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsEqBands;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDhcp;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDnsPrimary;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDnsSecondary;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigGateway;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigSubnetMask;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanConnectedSSID;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanInterfaceEnable;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanRegion;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanRssi;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.IGetNodesCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.NodeResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AirNetRemoteComponent extends AirComponent implements
				INodeNotificationCallback {
	//the radio for the device
	private Radio mRadio;
	//the UUID for the device
	private String mUUID;
	//is the WLAN on?
	private boolean mWlanOn;
	//network interface MAC address from NetRemote.
	private String mDeviceMAC;
	//current set device name.
	private String mFriendlyDeviceName;
	//reference to the matching DMR for the component
	private AirDMR mDMR;

	@Override
	public boolean isStandbyOn() {
		return mStandbyOn;
	}

	@Override
	public void toggleStandby(){
		BaseSysPower.Ord ordValue = BaseSysPower.Ord.OFF; //default to 'OFF'
		// The target state comes from the radio's own standby flag, not from mStandbyOn: OFF by
		// default, ON only when the radio reports standby.
		if (mRadio.isInStandby()) ordValue = BaseSysPower.Ord.ON; //this device is in standby, default to 'ON'
		
		NodeSysPower nodeToSet = new NodeSysPower(ordValue);
		this.mRadio.setNode(nodeToSet, new ISetNodeCallback(){

			@Override
			public void setNodeSuccess(NodeInfo node) {
				//standby state flipped, reload.
				AirNetRemoteComponent.this.loadStandby();

				if (mRadio.isInStandby()){
					ALog.d("NetRemotePhilips", "toggleStandby->" + mRadio.getFriendlyName() + " now in standby.");
				} else {
					ALog.d("NetRemotePhilips", "toggleStandby->" + mRadio.getFriendlyName() + " now out of standby.");
				}
				// Listeners are told that sources changed, not that settings changed, after a
				// standby flip.
				AirIntents.broadcastAction(AirIntents.createDeviceAction(AirNetRemoteComponent.this.mUUID, "DMR_SOURCES_UPDATED"), AirNetRemoteComponent.this.mUUID);
			}

			@Override
			public void setNodeError(NodeInfo node, NodeErrorResponse error) {
				ALog.d("NetRemotePhilips","toggleStandby->failure");
			}
		});
		
	}

	@Override
	public List<AirDeviceSetting> getToplevelSettings() {
		// Entries are added in a fixed order; the network, firmware upgrade, factory reset and
		// legal entries are always present.
		List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
		
		// The sound settings entry appears only after browseEQBands has cached at least one band.
		if ((mLastEqBands != null) && !mLastEqBands.isEmpty()){
			settings.add(new AirDeviceSetting(1, 
					AirService.instance().getResources().getString(R.string.sound_settings), true));
		}
		
		// A step of -1 hides the audio delay entry.
		if ((mAudioDelayStep != -1L)){
			settings.add(new AirDeviceSetting(21, 
					AirService.instance().getResources().getString(R.string.setting_audio_delay_title), true));
		}
		
		settings.add(new AirDeviceSetting(5, 
				AirService.instance().getResources().getString(R.string.network_settings), true));
		
		settings.add(new AirDeviceSetting(7, 
				AirService.instance().getResources().getString(R.string.firmware_upgrade_settings), true));
		
		settings.add(new AirDeviceSetting(9, 
				AirService.instance().getResources().getString(R.string.factory_reset_settings), true));
		
		settings.add(new AirDeviceSetting(10, 
				AirService.instance().getResources().getString(R.string.legal_settings), true));
		
		return settings;
	}

	@Override
	public void browseEQBands(AirComponentBandsCallback bandsCallback) {
		final AirComponentBandsCallback callback = bandsCallback;
		final List<AirEQBandSetting> mBands = new ArrayList<AirEQBandSetting>();
		//first, we need to get the actual number of bands for this radio
		mRadio.getListNode(NodeSysCapsEqBands.class, 30, new IGetNodeCallback() {
			@Override
			public void getNodeResult(NodeInfo node) {
				ALog.d("NetRemotePhilips","getEQBands->success");
				NodeSysCapsEqBands bands = (NodeSysCapsEqBands) node;
				if (mBands != null) {
					mBands.clear();
				}
				for (int i = 0; i < bands.getEntries().size(); i++) {
					final BaseSysCapsEqBands.ListItem item = (BaseSysCapsEqBands.ListItem)bands.getEntries().get(i);
					try {
						// Each band's value lives in its own node, found by appending the band key
						// to the eqCustom param path.
						Class nodeType = (Class) NodeDefs.Instance().GetNodeClass("netRemote.sys.audio.eqCustom.param" + item.getKey());
						mRadio.getNode(nodeType, false, new IGetNodeCallback() {
							//then, querying each band should give us the EQ values!
							@Override
							public void getNodeResult(NodeInfo node) {
								ALog.d("NetRemotePhilips","getEQBand() success");
								NodeS16 valueNode = (NodeS16)node;
								Long value = valueNode.getValue();
								AirNetRemoteEQBand band = new AirNetRemoteEQBand(node,item.getKey(), item.getLabel(), item.getMax(), item.getMin(), value);
								mBands.add(band);
								// Sorting after each add keeps the list ordered whatever order the
								// per-band replies come back in, so the final callback always gets
								// a sorted list.
								if (mBands.size() > 1) Collections.sort(mBands);
								//cache last bands retrieved successfully.
								mLastEqBands = mBands;
								// The callback fires only once every band listed by the radio has
								// been read, so one failed band read means the caller is never
								// called back for this request.
								if ((callback != null) && (mBands.size() == bands.Size())){
									callback.bandsResults(mBands);
								}
							}
							
							//an error occurred.
							@Override
							public void getNodeError(Class nodeType, NodeErrorResponse error) {
								ALog.d("NetRemotePhilips","getEQBand() error: " + error);
							}
						});
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
						ALog.d("NetRemotePhilips", e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void getNodeError(Class nodeType, NodeErrorResponse error) {
				ALog.d("NetRemotePhilips","getEQBands->error->" + error);
			}
		});

	}
	
	@Override
	public void setEQBand(AirEQBandSetting band, int value) {
		//only support setting bands associated with AirNetRemoteEQBands
		if ((band != null) && (band instanceof AirNetRemoteEQBand)){
			Long lProgress = Long.valueOf(value);
			NodeInfo node;
			try {
				Class nodeType = NodeDefs.Instance().GetNodeClass("netRemote.sys.audio.eqCustom.param" + band.getKey());
				Class[] paramNodeSingature = new Class[1];
				paramNodeSingature[0] = Long.class;
				// The node class must have a public constructor taking a single Long; otherwise
				// the exception is caught below and nothing is sent.
				Constructor con = nodeType.getConstructor(paramNodeSingature);
				Object[] paramValues = new Object[1];
				paramValues[0] = lProgress;
				node = (NodeInfo) con.newInstance(paramValues);
				// The local band value changes before the radio confirms, so after a failed set it
				// still holds the requested value.
				band.setValue((long) value);
				mRadio.setNode(node, new ISetNodeCallback() {

					@Override
					public void setNodeSuccess(NodeInfo node) {
						//make sure node set on band
						if (band instanceof AirNetRemoteEQBand){
							((AirNetRemoteEQBand)band).setNode(node);
						}
						ALog.d("NetRemotePhilips", "setEQBands success");
					}

					@Override
					public void setNodeError(NodeInfo node, NodeErrorResponse error) {
						ALog.e("NetRemotePhilips", "setEQBands error:" + error);
					}

				});
			} catch (Exception e1) {
			}
		}

	}
	
	@Override
	public String getDeviceNameFromRadio(){
		return mRadio.getFriendlyName();
	}
	
	@Override
	public String getDeviceNameFriendly() {
		// The field is cleared first so a failed read cannot return a name from an earlier call.
		mFriendlyDeviceName = ""; //default to empty name
		try {
			mRadio.getNode(NodeSysInfoFriendlyName.class,true, true, new IGetNodeCallback() {

				@Override
				public void getNodeError(Class node, NodeErrorResponse error) {
					ALog.d("NetRemotePhilips","getDeviceNameFriendly() GetNodeError: " + error);
				}

				@Override
				public void getNodeResult(NodeInfo node) {
					NodeSysInfoFriendlyName name = (NodeSysInfoFriendlyName) node;
					mFriendlyDeviceName = name.getValue();
				}
			});
		} catch (Exception e) {
			ALog.e("NetRemotePhilips","getDeviceNameFriendly() error: " + e.getMessage()); 
		}
		// This returns whatever the callback has stored by the time getNode returns; if the result
		// has not arrived yet, or the read failed, the empty default from above is returned.
		return mFriendlyDeviceName;
	}
	
	@Override
	public void setDeviceName(String name){
		// A null name is ignored and no request is sent.
		if (name != null){
			NodeInfo nodeToSet = null;
			try {
				nodeToSet = new NodeSysInfoFriendlyName(name);
				mRadio.setNode(nodeToSet, new ISetNodeCallback() {
	
					@Override
					public void setNodeSuccess(NodeInfo node) {
						ALog.d("NetRemotePhilips","setDeviceName success name:"+name);
					}
	
					@Override
					public void setNodeError(NodeInfo node, NodeErrorResponse error) {
						ALog.e("NetRemotePhilips","setDeviceName error:"+error+", name:"+name);
					}
				});
			} catch (Exception e1) {
			}
		}
	}

	@Override
	public void loadNetworkSettings() {
		ALog.d("NetRemotePhilips","loadNetworkSettings->invoked for " + mRadio.getFriendlyName());
		// Every network node is fetched in one request, so all settings below come from the same
		// reply.
		mRadio.getNodes(new Class[]{NodeSysNetWlanInterfaceEnable.class, NodeSysNetIpConfigAddress.class, NodeSysNetIpConfigDhcp.class,
				NodeSysNetIpConfigDnsPrimary.class, NodeSysNetIpConfigDnsSecondary.class, NodeSysNetIpConfigGateway.class, NodeSysNetIpConfigSubnetMask.class,
				NodeSysNetWlanMacAddress.class, NodeSysNetWlanConnectedSSID.class, NodeSysNetWlanRegion.class, NodeSysNetWlanRssi.class  },
				new IGetNodesCallback() {

					@Override
					public void onResult(Map<Class, NodeResponse> nodes) {
						ALog.d("NetRemotePhilips","loadNetworkSettings() result for " + mRadio.getFriendlyName());
						
						try{
							//detect whether wlan is on or not
							BaseSysNetWlanInterfaceEnable.Ord mWlanInterfaceOrd = ((NodeSysNetWlanInterfaceEnable)nodes.get(NodeSysNetWlanInterfaceEnable.class).mNodeInfo).getValueEnum();
							// Any value other than INTERFACE_ENABLE counts as WLAN off.
							if (mWlanInterfaceOrd == BaseSysNetWlanInterfaceEnable.Ord.INTERFACE_ENABLE){
								mWlanOn = true;
								ALog.d("NetRemotePhilips","loadNetworkSettings() WLAN ON for " + mRadio.getFriendlyName());
								AirDeviceNetSetting wlanEnabledSetting = new AirDeviceNetSetting(2, 
										AirService.instance().getResources().getString(R.string.net_wlan), 
										R.string.enabled);
								mNetworkSettings.put(501, wlanEnabledSetting);
								String wlanConnectedSSIDValue = ((NodeSysNetWlanConnectedSSID)nodes.get(NodeSysNetWlanConnectedSSID.class).mNodeInfo).getValue();
								AirDeviceNetSetting wlanSSIDSetting = new AirDeviceNetSetting(17, 
										AirService.instance().getResources().getString(R.string.net_ssid), 
										wlanConnectedSSIDValue, false);
								// Keys 502, 504 and 505 are written only while WLAN is on and
								// never removed here, so with WLAN off they keep any values from
								// an earlier load.
								mNetworkSettings.put(502, wlanSSIDSetting);
							} else {
								mWlanOn = false;
								ALog.d("NetRemotePhilips","loadNetworkSettings() WLAN OFF for " + mRadio.getFriendlyName());
								AirDeviceNetSetting wlanDisabledSetting = new AirDeviceNetSetting(2, 
										AirService.instance().getResources().getString(R.string.net_wlan), 
										AirService.instance().getResources().getString(R.string.disabled), false);
								mNetworkSettings.put(501, wlanDisabledSetting);
							}
							
							//if the wlan is on, try to grab the proper settings for it
							if (mWlanOn){
								//mDeviceMAC (wlan interface MAC)
								mDeviceMAC = ((NodeSysNetWlanMacAddress)nodes.get(NodeSysNetWlanMacAddress.class).mNodeInfo).getValue();
								AirDeviceNetSetting wlanMACSetting = new AirDeviceNetSetting(13, 
										AirService.instance().getResources().getString(R.string.net_macaddress), 
										mDeviceMAC, false);
								mNetworkSettings.put(504, wlanMACSetting);
								
								BaseSysNetWlanRegion.Ord mWlanRegionOrd = ((NodeSysNetWlanRegion)nodes.get(NodeSysNetWlanRegion.class).mNodeInfo).getValueEnum();
								AirDeviceNetSetting regionSetting;
								if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.EUROPE){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.europe), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.CANADA){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.canada), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.FRANCE){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.france), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.JAPAN){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.japan), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.SPAIN){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.spain), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.USA){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.usa), false);
								} else {
									// Regions without their own string are shown as unknown.
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.unknown_region), false);
								}
								mNetworkSettings.put(505, regionSetting);
							}
							//IP address
							Long ipValue = ((NodeSysNetIpConfigAddress)nodes.get(NodeSysNetIpConfigAddress.class).mNodeInfo).getValue();
							AirDeviceNetSetting ipSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_ipaddress), 
																				ipValue, false);
							mNetworkSettings.put(508, ipSetting);
							ALog.d("NetRemotePhilips","loadNetworkSettings() ip: " + ipSetting.getIPAddress() + ", for radio: " + mRadio.getFriendlyName());
							// The DMR gets the IP as soon as it is read, before the remaining
							// settings, so it is updated even if a later node is missing.
							if (mDMR != null){
								ALog.d("NetRemotePhilips","loadNetworkSettings() set ip: " + ipSetting.getIPAddress() + ", for radio: " + mRadio.getFriendlyName());
								mDMR.setIP(ipSetting.getIPAddress());
							}
		
							//subnet mask
							Long maskValue = ((NodeSysNetIpConfigSubnetMask)nodes.get(NodeSysNetIpConfigSubnetMask.class).mNodeInfo).getValue();
							AirDeviceNetSetting maskSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_subnetmask), 
																				maskValue, false);
							mNetworkSettings.put(509, maskSetting);
							//gateway
							Long gatewayValue = ((NodeSysNetIpConfigGateway)nodes.get(NodeSysNetIpConfigGateway.class).mNodeInfo).getValue();
							AirDeviceNetSetting gatewaySetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_gateway), 
																				gatewayValue, false);
							mNetworkSettings.put(510, gatewaySetting);
							//primary DNS
							Long primaryDNSValue = ((NodeSysNetIpConfigDnsPrimary)nodes.get(NodeSysNetIpConfigDnsPrimary.class).mNodeInfo).getValue();
							AirDeviceNetSetting primaryDNSSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_primarydns), 
																				primaryDNSValue, false);
							mNetworkSettings.put(511, primaryDNSSetting);
							//secondary DNS
							Long secondaryDNSValue = ((NodeSysNetIpConfigDnsSecondary)nodes.get(NodeSysNetIpConfigDnsSecondary.class).mNodeInfo).getValue();
							AirDeviceNetSetting secondaryDNSSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_secondarydns), 
																				secondaryDNSValue, false);
							mNetworkSettings.put(512, secondaryDNSSetting);
						
							//trigger update to the network settings
							AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY"), mUUID);
							ALog.d("NetRemotePhilips","browseNetworkSettings success");
						} catch (Exception e){
							ALog.e("NetRemotePhilips","browseNetworkSettings: " + e.getMessage());
						}
					}

		});
	}

	@Override
	public void updateRSSI() {
		mRadio.getNodes(new Class[]{NodeSysNetWlanConnectedSSID.class, NodeSysNetWlanRssi.class}, new IGetNodesCallback() {

			@Override
			public void onResult(Map<Class, NodeResponse> nodeResponses) {
				try {
					Long rssiValue = ((NodeSysNetWlanRssi)nodeResponses.get(NodeSysNetWlanRssi.class).mNodeInfo).getValue();
					mRSSI = new RSSI(rssiValue);
					// Key 503 sits among the network settings, between the SSID (502) and MAC
					// (504) entries written by loadNetworkSettings.
					mNetworkSettings.put(503, 
							new AirDeviceNetSetting(6, 
													AirService.instance().getResources().getString(R.string.net_rssi), 
													mRSSI.getRSSIString(), false));
					ALog.d("NetRemotePhilips","updateRSSI success: " + mRSSI.getRSSIString());
				} catch (Exception e){
					ALog.e("NetRemotePhilips","updateRSSI: " + e.getMessage());
				}
				//rssi update triggered
				AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_RSSI_UPDATED"), mUUID);
			}
		});
	}
	
	@Override
	public RSSI getRSSI(){
		return mRSSI;
	}

}
