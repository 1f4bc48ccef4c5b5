/*
 * Shows the factory-reset row, which has an "ask" button group with cancel and confirm and a "do"
 * group with one further button. Cancel calls onBackPressed on the hosting activity. Confirm swaps
 * the groups, posts an analytics event, asks the device component for a factory reset with empty
 * callbacks, and changes the description text. The button in the "do" group sends the app to the
 * background.
 */
package com.obrafen.philips.speakerset.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponentFactoryResetCallback;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

public class DeviceSettingsFactoryResetListAdapter extends DeviceSettingsListAdapter {

	private Context mContext;
	private LinearLayout layoutButtonsAsk;
	private LinearLayout layoutButtonsDo;
	/**
	 * Used only by the cancel action, which casts it to MainActivity.
	 */
	private Activity mActivity;
	
	public DeviceSettingsFactoryResetListAdapter(AirDMR dmr, Activity activity, List<AirDeviceSetting> objects) {
		super(dmr, activity.getApplicationContext(), R.layout.listitem_factory_reset, objects);
        // The application context is kept for string lookups, while the activity is kept
        // separately for navigation.
        mContext = activity.getApplicationContext();
        mActivity = activity;
	}
	
	public DeviceSettingsFactoryResetListAdapter(AirDMR dmr, Context context, int textViewResourceId, List<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_factory_reset, objects);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = convertView;
	    if (listItemView == null) {
	        LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listItemView = inflater.inflate(R.layout.listitem_factory_reset, null);
	    }
	    
	    // Kept in fields so that the confirm click can toggle them; they point at the groups of
	    // the row bound last.
	    layoutButtonsAsk = (LinearLayout)listItemView.findViewById(R.id.layoutFactoryResetButtonAsk);
	    layoutButtonsDo = (LinearLayout)listItemView.findViewById(R.id.layoutFactoryResetButtonDo);
	    final TextView txtFactoryResetDescription = (TextView)listItemView.findViewById(R.id.txtFactoryResetDescription); 
	    
	    final Button btnNo = (Button)listItemView.findViewById(R.id.btnFactoryResetCancel);
	    btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
					// The null check covers a missing activity; the cast expects the host to be a
					// MainActivity.
					MainActivity mainActivity = (MainActivity)mActivity;
					if(mainActivity != null) {
						mainActivity.onBackPressed();
					}
			}
		});  
	    
	    
	    final Button btnYes = (Button)listItemView.findViewById(R.id.btnFactoryResetOk);
	    btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The groups are swapped before the reset request, so the row changes even when no
				// component is available.
				layoutButtonsAsk.setVisibility(View.GONE);
				layoutButtonsDo.setVisibility(View.VISIBLE);
				
				if(mDMR != null && mDMR.getComponent() != null) {
					Analytics.instance().postUserActionEvent("factoryreset", null, null);
	         	    // Both callbacks are empty, so the result of the reset never changes this row.
	         	    mDMR.getComponent().performFactoryReset(new AirComponentFactoryResetCallback() {
	         	    	
	         	    	@Override
	         			public void onFactoryResetCallbackSuccess(){
	         	    		
	         	    	}
	         	    	
	         	    	@Override
	         	    	public void onFactoryResetCallbackError(){
	         	    		
	         	    	}
	         			
	         		});
				} 
				
				// Set whether or not the reset was requested; the app name fills the format
				// argument of the description string.
				txtFactoryResetDescription.setText( mContext.getString(R.string.factory_reset_description_start, mContext.getString(R.string.app_name)) );
			}
	    });
	    
	    final Button btnFactoryReset = (Button)listItemView.findViewById(R.id.btnFactoryResetDo);
	    // This button may be absent from the layout, unlike the cancel and confirm buttons, which
	    // are used without a null check.
	    if(btnFactoryReset != null) {
		    btnFactoryReset.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
				
					MainActivity.instance().pressHomeButton(true);
				}
		    });  
	    }
		return listItemView;
	}

	

	@Override
	public void setData(List<AirDeviceSetting> objects) {
		// Replaces the contents under the adapter's lock, then refreshes the list once.
		synchronized (this) {

			this.clear();
			for (AirDeviceSetting airDeviceSetting : objects) {
				this.add(airDeviceSetting);
			}
		    
		    this.notifyDataSetChanged();
		}
	}
}
