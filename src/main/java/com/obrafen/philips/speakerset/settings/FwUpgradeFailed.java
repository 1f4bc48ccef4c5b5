/*
 * Shows the screen for a failed firmware upgrade in MainActivity. onCreateView inflates the
 * layout, keeps its OK button, shows the action bar and re-enables the speakers fragment. The base
 * class then calls onActivityCreatedInside, which makes OK call pressHomeButton(true). The options
 * menu is replaced by the setup menu.
 */
package com.obrafen.philips.speakerset.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

/**
 * FwUpgradeFailed is displayed if the firmware upgrade of the speaker failed.
 */
public class FwUpgradeFailed extends FwUpgradeBaseFragment {
	private Button btnOk;

	/**
	 * Constructor
	 */
	public FwUpgradeFailed() { }

	/**
	 * Runs from onActivityCreated, after onCreateView has set btnOk; a layout without that button
	 * leaves OK with no handler.
	 */
	@Override
	public void onActivityCreatedInside() {
		// event handler for ok button
		if(btnOk != null){
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
				    MainActivity.instance().pressHomeButton(true);
				}
			});
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 
		View view = inflater.inflate(R.layout.listitem_fw_upgrade_failed, container, false);
		
		btnOk = (Button)view.findViewById(R.id.btnFwUpgradeFailedOk);
		MainActivity.instance().getSupportActionBar().show();
		MainActivity.instance().enableSpeakersFragment();		
	    return view;
	 }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so that the menu holds only the setup items.
		menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}  
}
