package com.philips.mrslib.Generation2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.fedorvlasov.lazylist.ImageLoader;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AirNetRemoteDMR extends AirDMR 
{
	private Radio mRadio;
	private String mIconURL;
	private int mRetries = 0;
	
	public AirNetRemoteDMR(Radio radio)
	{
		mRadio = radio;
	}
	
	public void load(Radio radio)
	{
		mRadio = radio;
		load();
	}
	
	public void update(Radio radio) 
	{
		// When online, only the name and firmware version are refreshed. When offline, a full load
		// with the new Radio rebuilds the component and brings the device back online.
		if (isOnline())
		{
			mName = radio.getFriendlyName();
			mDeviceFirmwareVersion  = radio.getMultiroomVersion();
		}
		else
		{
			load(radio);
		}
	}

	public void load() 
	{
		try
		{
			mName = mRadio.getFriendlyName();
			mUUID = mRadio.getUDN();
			mDeviceSerialNumber = mRadio.getSN();
			mDeviceModelNumber = mRadio.getModelNumber();
			mDeviceTypeNumber = mRadio.getModelName();
			mDeviceFirmwareVersion  = mRadio.getMultiroomVersion();
			
			mComponent = new AirNetRemoteComponent(this, mRadio);
			mComponent.connectWithoutSession();
			setOnline(true);
		}
		catch (Exception e)
		{
			ALog.e("NetRemotePhilips", "load() Exception: " + e.getMessage());
		}
	}
	
	@Override
	public String getUUID() 
	{
		return mUUID;
	}
	
	@Override
	public synchronized void setOnline(boolean online)
	{
		super.setOnline(online);
		
		ALog.d("NetRemotePhilips", "DMR: " + getName() + " setOnline:" + online);
		
		// Going offline drops the Radio reference, so a later load must be given a new Radio
		// through load(radio) or update(radio).
		if (!online)
		{
			mIsOnline = false;

			ALog.d("NetRemotePhilips", "DMR: " + getName() + " is going offline");
			
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DMR_OFFLINE"), getUUID());
			
			if (mRadio != null)
			{
				mRadio = null;
			}
		}
		else 
		{
			mIsOnline = true;
			
			mPhilipsDMR = true;
			ALog.d("NetRemotePhilips", "DMR: " + getName() + " is online");
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DMR_ONLINE"), getUUID());
		}
		
		// The list-changed action is sent on every call, whether the device goes online or
		// offline.
		AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), getUUID());
	}
	
	private class DownloadIconTask extends AsyncTask<String, Void, String>    {

		@Override
		protected String doInBackground(String... urls) {
			downloadIconSync();
			
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}; 
	
	@Override
	@SuppressLint("NewApi")
	public void downloadIcon()
	{
		// The icon URL is read from the radio only once and then reused by every retry.
		if (mIconURL == null)
		{
			mIconURL = mRadio.getImageURL().toString();
			ALog.d("NetRemotePhilips", "downloadIcon() invoked with icon url:" + mIconURL);
		}

		if (mIconURL != null)
		{
			// From Honeycomb on, the task runs on the thread pool, so several devices' icons
			// download in parallel. Older AsyncTask versions must be started on the UI thread.
			// Retries arrive from a Timer thread, so the task is posted there first.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{	
				ALog.d("NetRemotePhilips", " |-downloadIcon() executeOnExecutor()");
			    new DownloadIconTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				ALog.d("NetRemotePhilips", " |-downloadIcon() execute()");
				AirController.instance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new DownloadIconTask().execute();
					}
				});
			}
		}
	}
	
	private void downloadIconSync() 
	{
		ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->for=" + mName + "->url=" + mIconURL);
		try 
		{
			if (mIconURL != null)
			{
				mIconBitmap = ImageLoader.downloadBitmap(mIconURL, AirController.instance().getActivity().getExternalFilesDir(null).getAbsolutePath());
			}
			// A null bitmap, whether from a failed download or a null URL, takes the same retry
			// path as an exception.
			if(mIconBitmap == null)
			{
				ALog.e("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->NullBitmap->for=" + mName);
				retryDownloadIcon();
			}
			else
			{
				ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->succeess->for=" + mName + "->url=" + mIconURL);
				AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"), getUUID());
			}
		} 
		catch (Exception e) 
		{
			retryDownloadIcon();
			
			ALog.e("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->Exception=" + e.getMessage() + "->for=" + mName);
		} 
		finally
		{
			ALog.d("NetRemotePhilips", "AirNetRemoteDMR->downloadIconSync->finished->for=" + mName);
		}
	}

	@SuppressLint("DefaultLocale")
	private void retryDownloadIcon() 
	{
		final int MAX_RETRIES = 20;
		
		// Allows retries while the count is 0 through 20, which gives 21 timed attempts before the
		// bundled icon is used.
		if(mRetries <= MAX_RETRIES)
		{
			//retry to download icon
			TimerTask task = new TimerTask()
			{
				@Override
				public void run() 
				{
					downloadIcon();
				}
			};

			mRetries++;
			// The delay grows with the attempt number and is capped: attempt 1 waits 100 ms,
			// attempt 2 waits 200 ms, and attempt 5 and later wait 500 ms.
			new Timer().schedule(task, Math.min(100 * mRetries, 500));

			ALog.d("NetRemotePhilips", "AirNetRemoteDMR::downloadIcon retry attempt (" + mRetries + ") for " + mName);
		}
		else
		{
			//fall back to a bundled icon matching the model
			String filename = "sw700.png";
			// The match is a case-insensitive substring test, tried in this order. A null or
			// unmatched model number keeps sw700.png.
			if( mDeviceModelNumber != null )
			{
				if(mDeviceModelNumber.toLowerCase().indexOf("sw700") != -1 )
				{
					filename = "sw700.png";
				} 
				else if(mDeviceModelNumber.toLowerCase().indexOf("sw750") != -1 )
				{
					filename = "sw750.png";
				} 
				else if(mDeviceModelNumber.toLowerCase().indexOf("sw100") != -1 )
				{
					filename = "sw100.png";
				}
			}
			
			// This can still be null if the asset is missing or cannot be decoded. The
			// icon-updated action is sent either way.
			mIconBitmap = getBitmapFromAsset(AirController.instance().getActivity(), "speaker_icons/" + filename);
			
			ALog.d("NetRemotePhilips", "AirNetRemoteDMR::downloadIconSync() <WORKAROUND> used local ASSET for " + mName);
			
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"), getUUID());
		}
	}
	
	public Bitmap getBitmapFromAsset(Context context, String strName)
	{
	    AssetManager assetManager = context.getAssets();

	    InputStream istr;
	    Bitmap bitmap = null;
	    try {
	        // An IOException is swallowed, and the caller receives null.
	        istr = assetManager.open(strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	    } catch (IOException e) {
	    }

	    return bitmap;
	}
}
