/*
 * Lets the user choose how the speaker joins the home network and shows the matching instruction
 * fragment in a child container. onCreateView binds the spinner, and onActivityCreatedInside then
 * fills it, so the view must exist before the spinner is filled. Picking an entry records the
 * chosen type and replaces the child fragment. Next presses are forwarded to whichever setup
 * fragment sits in the container.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.syriren.alf.core.logging.ALog;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;

public class WifiSetupConfigureSpeaker extends WifiSetupFragmentSkeleton
{
	/**
	 * Both showFragment (to replace) and onNextPressed (to look up) use this id, so the two always
	 * address the same child fragment.
	 */
	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container_wifi_setup; // Id of container where setup framgents are placed
	protected Spinner spinnerSetupMethod = null;
	protected WifiSetupDeviceManager mSetupDeviceManager;
	
	/**
	 * Integer codes held in mCurrentType; the spinner listener writes 0 for WIFI and 1 for WPS.
	 */
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_WPS = 1;
	public static final int TYPE_MANUAL = 2;
	
	protected int mCurrentType = TYPE_WIFI;
	
	@Override
	public void onActivityCreatedInside()
	{
		mSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
		// Create spinner with setup types
		initSpinner();
	}

	/**
	 * Needs spinnerSetupMethod from onCreateView and mSetupDeviceManager from
	 * onActivityCreatedInside. WIFI is always the first entry. WPS is added only when a home
	 * network is known and is WPS-capable, so a router without WPS leaves a single-entry spinner.
	 */
	protected void initSpinner()
	{
		// Add standard wifi ad wps supported adapters
		ArrayList<WifiConfigurationSetupType> capabilityList = new ArrayList<WifiConfigurationSetupType>();
		
		capabilityList.add(WifiConfigurationSetupType.WIFI);
		// The null check comes first because getCurrentHomeNetwork may have no network to return;
		// the WPS capability is only read after it.
		if (mSetupDeviceManager.getCurrentHomeNetwork() != null && mSetupDeviceManager.getCurrentHomeNetwork().isWPSCapable())
		{
			Analytics.instance().postSystemInfoEvent("setup", "wpscapablerouter", null);
			capabilityList.add(WifiConfigurationSetupType.WPS);
		}
		SetupTypeArrayAdapter adapter = new SetupTypeArrayAdapter(getParentActivity(), android.R.layout.simple_spinner_item, capabilityList);
		adapter.setDropDownViewResource(R.layout.dropdown_item_wifi_setup);
		spinnerSetupMethod.setAdapter(adapter);
		
		// If setup type is selected, open appropriate setup mirror screen.
		spinnerSetupMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The item is taken from the spinner itself rather than from position. Android's
			// Spinner also reports its initial selection, so the first entry's fragment appears
			// without a user tap.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				WifiConfigurationSetupType selectedItem = (WifiConfigurationSetupType)spinnerSetupMethod.getSelectedItem();
				
				// Any constant other than WIFI or WPS goes to default and leaves both mCurrentType
				// and the child fragment unchanged.
				switch (selectedItem)
				{
					case WIFI:
					{
						mCurrentType = TYPE_WIFI;
						showWifiSetupConfigureSpeakerWifi();
						Analytics.instance().postUserActionEvent("setup", "wifiselected", null);
						break;
					}
					case WPS:
					{
						mCurrentType = TYPE_WPS;
						showWifiSetupConfigureSpeakerWPS();
						Analytics.instance().postUserActionEvent("setup", "wpsselected", null);
						break;
					}
					default:
					{
						break;
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_wifisetup_select_configuration, container, false);

		spinnerSetupMethod = (Spinner) view.findViewById(R.id.spinnerSetupMethod);

		return view;
	}
	
	/**
	 * Method shows fragment asking user to connect to speaker App.
	 */
	protected void showWifiSetupConfigureSpeakerWifi()
	{
		ALog.d("Activitie", "showWifiSetupConfigureSpeakerWifi called");
		Fragment webViewFragment = new WifiSetupConfigureSpeakerWifiConfig();
		showFragment(webViewFragment);
	}
	
	/**
	 * Method shows fragment asking user to connect to its speaker fro WPS setup.
	 */
	protected void showWifiSetupConfigureSpeakerWPS()
	{
		ALog.d("Activitie", "showWifiSetupConfigureSpeakerWPS called");
		Fragment webViewFragment = new WifiSetupConfigureSpeakerWPSInfo();
		showFragment(webViewFragment);
	}
	
	/**
	 * Method shows fragment asking user to use manual wifi setup.
	 */
	protected void showWifiSetupConfigureSpeakerManual()
	{
		ALog.d("Activitie", "showWifiSetupConfigureSpeakerWPS called");
		Fragment webViewFragment = new WifiSetupConfigureSpeakerManualInfo();
		showFragment(webViewFragment);
	}
	
	/**
	 * Replaces whatever is in the container. An exception from commit is caught and logged, so the
	 * earlier child stays shown and the caller never sees the error.
	 */
	protected void showFragment(Fragment fragment)
	{
		FragmentTransaction fragTrans = getParentActivity().getSupportFragmentManager().beginTransaction();
		fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);

		try
		{
			fragTrans.commit();

			ALog.d("Activitie", "Added new fragment: " + fragment.getClass());
		}
		catch (Exception e)
		{
			ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
		}
	}
	
	public int getCurrentSetupType()
	{
		return mCurrentType;
	}
	
	/**
	 * Any int is stored unchecked.
	 */
	public void setCurrentSetupType(int type)
	{
		mCurrentType = type;
	}
	
	/**
	 * Returns the child's own answer when the container holds a WifiSetupFragmentSkeleton, and
	 * true when it is empty or holds another type.
	 */
	@Override
	public boolean onNextPressed()
	{
		// Informs fragments inside FRAGMENT_CONTAINER_ID that next button is pressed
		Fragment current = getParentActivity().getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER_ID);
		
		if (current != null && current instanceof WifiSetupFragmentSkeleton)
		{
			WifiSetupFragmentSkeleton wifiFrag = (WifiSetupFragmentSkeleton) current;
			return wifiFrag.onNextPressed();
		}
		
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
