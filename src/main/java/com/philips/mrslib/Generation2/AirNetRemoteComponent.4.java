package com.philips.mrslib.Generation2;

import android.annotation.SuppressLint;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanScanList;
import com.pritelor.NetRemoteLib.Node.BaseSysRsaStatus;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioExtStaticDelay;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDhcp;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanInterfaceEnable;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanScan;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanScanList;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetPassphrase;
import com.pritelor.NetRemoteLib.Node.NodeSysRsaPublicKey;
import com.pritelor.NetRemoteLib.Node.NodeSysRsaStatus;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirIntents;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback
{
	private Radio mRadio;
	private String mUUID;
	
    interface GetRSAPublicKeyCallback
    {
        public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode);

        public void GetRSAPublicKeyCallbackSuccess();
    }

    private String mRSAPublicKey;
    private volatile int counterGetRSA;

	@Override
	public void loadAudioDelay()
	{
        mRadio.getNode(NodeSysAudioExtStaticDelay.class, false, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node)
            {
                ALog.d("NetRemotePhilips", "loadAudioDelaySetting success");
                if (node instanceof NodeSysAudioExtStaticDelay)
                {
                    long delay = ((NodeSysAudioExtStaticDelay) node).getValue();
                    if (delay != 0) {
                        delay = (delay / 1000) / mStepSize;
                    }
                    mAudioDelayStep = delay;
                    ALog.d("NetRemotePhilips", "loadAudioDelaySetting success, delay: "+mAudioDelayStep);
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }
            }

            @Override
            public void getNodeError(Class node, NodeErrorResponse error) {
                ALog.d("NetRemotePhilips", "loadAudioDelaySetting error: " + error+", speaker: "+mRadio.getFriendlyName());
            }
        });
	}
	
	@Override
	public void setAudioDelay(long delayStep)
	{
		ALog.d("NetRemotePhilips", "setAudioDelay("+delayStep+" step)->on="+mRadio.getFriendlyName());
        if (delayStep < 0) {
            delayStep = 0;
        }
        if (delayStep > mMaxAudioDelayStep) {
            delayStep = mMaxAudioDelayStep;
        }
        delayStep = (delayStep * 1000) * mStepSize;

        try {
            Constructor<?> con;
            con = NodeSysAudioExtStaticDelay.class.getConstructor(Long.class);
            Object[] args = new Object[] { delayStep };
            NodeInfo delayNode = (NodeInfo) con.newInstance(args);
            mRadio.setNode(delayNode, new ISetNodeCallback()
            {
                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "setAudioDelay() success");
                    if (node instanceof NodeSysAudioExtStaticDelay)
                    {
                        long delay = ((NodeSysAudioExtStaticDelay) node).getValue();
                        if (delay != 0) {
                            delay = (delay / 1000) / mStepSize;
                        }
                        mAudioDelayStep = delay;
                        ALog.d("NetRemotePhilips", "setAudioDelay() success, delay: "+mAudioDelayStep);
                    }
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }

                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "setAudioDelay() error: " + error+", speaker: "+mRadio.getFriendlyName());
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }
            });
        }
        catch (Exception e) {
        }
	}

    @Override
    public void scanForAccessPoints()
    {
        try {
            Constructor<?> con;
            con = NodeSysNetWlanScan.class.getConstructor(Long.class);
            Object[] args = new Object[] { 1L };
            NodeInfo scanNode = (NodeInfo) con.newInstance(args);
            mRadio.setNode(scanNode, new ISetNodeCallback() {
                @Override
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "scanForAccessPoints->success->now waiting for completion");
                }

                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "scanForAccessPoints->Error scanning access points=" + error);
                }
            });

        }
        catch (Exception e) {
        }
    }

    /**
     * 
     * @return the access points collected so far, or null if there are none.
     */
    private List<AirAccessPoint> getListOfAccessPoints()
    {
    	ALog.vWithThread("NetRemotePhilips", "getListOfAccessPoints");
    	
        final List<AirAccessPoint> accessPoints = new ArrayList<AirAccessPoint>();

        mRadio.getListNode(NodeSysNetWlanScanList.class, true, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node) {
                ALog.d("NetRemotePhilips", "getListOfAccessPoints->success");
                NodeSysNetWlanScanList scanList = (NodeSysNetWlanScanList) node;
                for( int i=0; i<scanList.getEntries().size(); i++ )
                {
                    BaseSysNetWlanScanList.ListItem scanItem = (BaseSysNetWlanScanList.ListItem) scanList.getEntries().get(i);
                    ALog.d("NetRemotePhilips", "     |-" + AirDeviceNetSetting.convertHexToASCII(scanItem.getSSID()));
                    AirAccessPoint accessPoint = new AirAccessPoint(scanItem.getKey(), scanItem.getSSID(), scanItem.getPrivacy(), scanItem.getWpsCapability());
                    accessPoints.add(accessPoint);
                }
            	AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AP_SCAN_COMPLETED"), mUUID);
                ALog.d("NetRemotePhilips", "getListOfAccessPoints->for=" + mUUID);
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error)
            {
                ALog.d("NetRemotePhilips", " |-getAccessPoints->error=" + error);
            }
        });
        if( accessPoints.isEmpty() )
        	return null;
        return accessPoints;
    }

    private void getRSAPublicKey(final GetRSAPublicKeyCallback callback)
    {
        ALog.v("NetRemotePhilips", "getRSAPublicKey");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {

                    //get node status
                    mRadio.getNode(NodeSysRsaStatus.class, true, new IGetNodeCallback() {
                        @Override
                        public void getNodeResult(NodeInfo node) {
                            ALog.d("NetRemotePhilips", "NodeSysRsaStatus() GetNodeResult: \"" + node + "\"");

                            //check node status
                            NodeSysRsaStatus status = (NodeSysRsaStatus) node;
                            if (status.getValueEnum().equals(BaseSysRsaStatus.Ord.KEY_AVAILABLE)) {
                                mRadio.getNode(NodeSysRsaPublicKey.class, true, new IGetNodeCallback()
                                {
                                    @Override
                                    public void getNodeResult(NodeInfo node) {

                                        String rsaPublicKey = node.toString();
                                        ALog.d("NetRemotePhilips", "getRSAPublicKey() GetNodeResult: \"" + rsaPublicKey + "\"");


                                        mRSAPublicKey = rsaPublicKey;
                                        if (callback != null)
                                            callback.GetRSAPublicKeyCallbackSuccess();
                                    }

                                    @Override
                                    public void getNodeError(Class node, NodeErrorResponse error) {
                                        ALog.d("NetRemotePhilips", "getRSAPublicKey() GetNodeError:" + error.getErrorCode());
                                        mRSAPublicKey = null;
                                        if (callback != null)
                                            callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                                    }
                                });
                            } else if (counterGetRSA == 0) {
                                counterGetRSA = 120;
                                if (callback != null)
                                    callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                            } else {
                                ALog.d("NetRemotePhilips", "getRSAPublicKey() retrying... counter:" + counterGetRSA);
                                counterGetRSA--;
                                getRSAPublicKey(callback);
                            }
                        }

                        @Override
                        public void getNodeError(Class nodeType, NodeErrorResponse error) {

                            ALog.d("NetRemotePhilips", "NodeSysRsaStatus() error: \"" + error + "\"");
                            if (callback != null)
                                callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                        }
                    });

                } catch (Exception e1) {
                    ALog.e("NetRemotePhilips", "getRSAPublicKey() error: " + e1.getMessage());
                    counterGetRSA = 120;
                    callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                }

            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 1000L);
    }

    @SuppressLint("TrulyRandom")
    private String RSAEncrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        String exponent = null;
        String modulus = null;

        String[] parts = mRSAPublicKey.split(":");
        exponent = parts[0];
        modulus = parts[1];

        BigInteger e = new BigInteger(exponent, 16);
        BigInteger m = new BigInteger(modulus, 16);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        RSAPublicKey pubKey = null;

        String encrypetd = null;
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            pubKey = (RSAPublicKey) fact.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encryptedBytes = cipher.doFinal(text.getBytes("UTF-8"));
            encrypetd = bytesToHex(encryptedBytes);
        } catch (Exception ex) {
            ALog.e("NetRemotePhilips", "RSAEncrypt() error: " + ex.getMessage());
        }

        return encrypetd;
    }

    private String bytesToHex(byte[] bytes)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];

        int v;
        for ( int j = 0; j < bytes.length; j++ )
        {
            v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

	@Override
	public void setWiFi(final AirAccessPoint ap, final String password, final AirComponentSetWifiCallback wifiCallback)
	{
		ALog.v("NetRemotePhilips", "setWiFi->called");
		
		getRSAPublicKey(new GetRSAPublicKeyCallback() {

            @Override
            public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode)
            {
				if( wifiCallback != null )
					wifiCallback.SetWifiCallbackError(errorCode);            	
            }
			
			@Override
			public void GetRSAPublicKeyCallbackSuccess()
			{
		        try {
		            Constructor<?> con;
		            con = NodeSysNetWlanInterfaceEnable.class.getConstructor(Long.class);
		            Object[] args = new Object[] { 1L };
		            NodeInfo wifiNode = (NodeInfo) con.newInstance(args);

	                mRadio.setNode(wifiNode, new ISetNodeCallback() {
	                    @Override
	                    public void setNodeSuccess(NodeInfo node) {
	                        ALog.d("NetRemotePhilips", "setWiFi() success setting WiFi on");

	                        try {
	                            Constructor<?> con;
	                            con = NodeSysNetIpConfigDhcp.class.getConstructor(Long.class);
	                            Object[] args = new Object[] { 1L };
	                            NodeInfo dhcpNode = (NodeInfo) con.newInstance(args);
	                            mRadio.setNode(dhcpNode, new ISetNodeCallback() {
	                                @Override
	                                public void setNodeSuccess(NodeInfo node)
	                                {
	                                    ALog.d("NetRemotePhilips", "setWiFi() success setting DHCP");

	                                    if (password == null || password.equals(""))
	                                    {
	                                    	setAccessPoint(ap, wifiCallback);
	                                    }
	                                    else
	                                    {
	                                        try {
	                                            Constructor<?> con = NodeSysNetWlanSetPassphrase.class.getConstructor(String.class);
	                                            String passPhrase = RSAEncrypt(password);
	                                            ALog.d("NetRemotePhilips", "Encrypted passphrase: " + passPhrase);

	                                            Object[] args = new Object[] { passPhrase };
	                                            NodeInfo passphraseNode = (NodeInfo) con.newInstance(args);

	                                            mRadio.setNode(passphraseNode, new ISetNodeCallback()
	                                            {
	                                                @Override
	                                                public void setNodeSuccess(NodeInfo node)
	                                                {
	                                                	setAccessPoint(ap, wifiCallback);
	                                                }

	                                                @Override
	                                                public void setNodeError(NodeInfo node, NodeErrorResponse error)
	                                                {
	                                                    ALog.e("NetRemotePhilips", "setWiFi() error setting passphrase: " + error);

	            										if( wifiCallback != null )
	            											wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SET_PASSPHARE_ERROR);
	                                                }
	                                            });

	                                        } catch (Exception e2) {
	                                        }
	                                    }
	                                }

	                                @Override
	                                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
	                                    ALog.e("NetRemotePhilips", "setWiFi() error setting DHCP: " + error);
	                                }
	                            });
	                        } catch (Exception e1) {
	                        }
	                    }

	                    @Override
	                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
	                        ALog.e("NetRemotePhilips", "setWiFi() error setting WiFi on: " + error);
	                    }
	                });

		        } catch (Exception e) {
		        }
			}
		});
	}

}
