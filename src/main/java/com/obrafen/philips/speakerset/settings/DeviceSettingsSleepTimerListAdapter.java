/*
 * Shows the device's sleep timer as list rows: a toggle switches the timer on or off, a spinner
 * offers five durations, and a button sends the chosen duration to the component of the current
 * AirDMR. Adapter fields carry state between calls. mSleepTimerSetOn decides which controls are
 * visible, and mSelectedPosition keeps the spinner choice across repeated getView calls. setData
 * refills the rows and then asks the component to load its sleep state, while setDMR switches the
 * target device and redraws.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension of DeviceSettingsListAdapter to display sleep timer fields.
 *
 */
public class DeviceSettingsSleepTimerListAdapter extends DeviceSettingsListAdapter {
	
	/**
	 * Context used to build the spinner labels and the spinner's own ArrayAdapter inside getView.
	 */
	private Context mContext = null;
	/**
	 * Values are in minutes. Spinner position i maps to mSleepMinutes[i], so the spinner labels
	 * must be built in this order.
	 */
	private long[] mSleepMinutes = { 5, 15, 30, 60, 90 }; //The sleep duration values.
	/**
	 * Read from the component's isSleepOn() in the constructors, afterwards written only by the
	 * toggle listener.
	 */
	private boolean mSleepTimerSetOn = false;
	/**
	 * -1 means no remembered choice, so getView leaves the rebuilt spinner at its default
	 * selection.
	 */
	private int mSelectedPosition = -1;
	/**
	 * This class's own reference, separate from the base class's protected mDMR; every listener
	 * here reads this one, and only the constructors and the setDMR override write it.
	 */
	private AirDMR mDMR = null;
	/**
	 * Both view fields point at the views of the most recently bound row and are overwritten on
	 * each getView call.
	 */
	private ToggleButton mOnOffButton = null;
	private TextView mSleepTimerDuration = null;
	
	public DeviceSettingsSleepTimerListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		// A fresh empty list goes to the superclass in both constructors, so rows appear only
		// after setData is called.
		super(dmr, context, R.layout.listitem_sleep_timer, new ArrayList<AirDeviceSetting>());
		mContext = context;
		mDMR = dmr;
		if (mDMR != null && mDMR.getComponent() != null) {
			mSleepTimerSetOn = mDMR.getComponent().isSleepOn();
		}
	}

	public DeviceSettingsSleepTimerListAdapter(AirDMR dmr, Context context, ArrayList<AirDeviceSetting> dms) {
		super(dmr, context, R.layout.listitem_sleep_timer, new ArrayList<AirDeviceSetting>());
		mContext = context;
		mDMR = dmr;
		if (mDMR != null && mDMR.getComponent() != null) {
			mSleepTimerSetOn = mDMR.getComponent().isSleepOn();
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		
        if (res == null) {
            LayoutInflater li=(LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            res = li.inflate(R.layout.listitem_sleep_timer, null);
        }

        // The spinner's adapter is rebuilt on every getView call, with label i made from
        // mSleepMinutes[i]; for example position 3 reads "60" followed by the minutes string.
        final Spinner spinner = (Spinner) res.findViewById(R.id.spinnerSleepTimerMinutes);
        if (spinner != null) {
        	ArrayList<String> items = new ArrayList<String>(5);

            items.add(mSleepMinutes[0] + " " + mContext.getResources().getString(R.string.sleep_minutes));
            items.add(mSleepMinutes[1] + " " + mContext.getResources().getString(R.string.sleep_minutes));
            items.add(mSleepMinutes[2] + " " + mContext.getResources().getString(R.string.sleep_minutes));
            items.add(mSleepMinutes[3] + " " + mContext.getResources().getString(R.string.sleep_minutes));
            items.add(mSleepMinutes[4] + " " + mContext.getResources().getString(R.string.sleep_minutes));
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinneritem_timer, R.id.spinneritem_timer_tv, items);
            adapter.setDropDownViewResource(R.layout.spinneritem_timer);
            spinner.setAdapter(adapter);
            // Restores the choice remembered from an earlier binding, because the new adapter
            // would otherwise reset the spinner.
            if (mSelectedPosition != -1) {
	            spinner.setSelection(mSelectedPosition);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      	          @Override
      	          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          	    	  mSelectedPosition = position;
          	      }

          	      @Override
          	      public void onNothingSelected(AdapterView<?> parent) {
          	    	  mSelectedPosition = -1;
          	      }
      		});
        }
        
        final Button btnSetTimer = ((Button)res.findViewById(R.id.btnSetSleepTimer));
        if (btnSetTimer != null) {
        	btnSetTimer.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The chosen minutes are multiplied by 60 before setSleep, so position 2 sends
        			// 30 * 60 = 1800.
        			long position = spinner.getSelectedItemPosition();
        			if (mDMR != null && mDMR.getComponent() != null) {
        				mDMR.getComponent().setSleep(mSleepMinutes[(int)position] * 60);
        			}
        		}
        	});
        }
        
        final TextView timerTitle = (TextView) res.findViewById(R.id.txtSleepTimerTitle);
        mSleepTimerDuration = (TextView) res.findViewById(R.id.txtSleepTimerDuration);
        mOnOffButton = (ToggleButton)res.findViewById(R.id.btnSleepTimerOnOff);
        if (this.mOnOffButton != null) {
        	if (mSleepTimerSetOn) {
        		if (spinner != null) {
    	            spinner.setVisibility(View.VISIBLE);
        		}
                if (btnSetTimer != null) {
        	        btnSetTimer.setVisibility(View.VISIBLE);
                }
	            if (timerTitle != null) {
	            	timerTitle.setText(getContext().getString(R.string.sleep_timer_on_colon));
	            }
	            
	            // The duration is split with integer division and remainder, so a
	            // getSleepDuration() of 1825 shows 1825 / 60 = 30 minutes and 1825 % 60 = 25
	            // seconds; the text is shown only while the component also reports sleep on.
	            if ((this.mDMR != null) && (mDMR.getComponent() != null) && mDMR.getComponent().isSleepOn() && (mSleepTimerDuration != null)) {
	            	String durationString = getContext().getString(R.string.sleep_timer_duration) + " " + mDMR.getComponent().getSleepDuration() / 60 + " " + getContext().getString(R.string.sleep_minutes) + " " + mDMR.getComponent().getSleepDuration() % 60 + " " + getContext().getString(R.string.sleep_seconds) + ".";
	    			mSleepTimerDuration.setText(durationString);
	    			mSleepTimerDuration.setVisibility(View.VISIBLE);
	    		}
        	} else {
        		if (spinner != null) {
    	            spinner.setVisibility(View.INVISIBLE);
        		}
                if (btnSetTimer != null) {
        	        btnSetTimer.setVisibility(View.INVISIBLE);
                }
                if (timerTitle != null) {
	            	timerTitle.setText(getContext().getString(R.string.sleep_timer_off_colon));
	            }
                if (mSleepTimerDuration != null) {
                	mSleepTimerDuration.setVisibility(View.INVISIBLE);
                }
        	}
    	    
        	// The listener is attached before setChecked below, so setChecked runs it whenever it
        	// changes the button's state, and an off transition then also sends setSleep(0).
        	this.mOnOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSleepTimerSetOn = isChecked;
					
					if (isChecked) {
						if (spinner != null) {
    	                    spinner.setVisibility(View.VISIBLE);
						}
                        if (btnSetTimer != null) {
		                    btnSetTimer.setVisibility(View.VISIBLE);
                        }
		                
		                if (timerTitle != null) {
		                    timerTitle.setText(getContext().getString(R.string.sleep_timer_on_colon));
		                }
        			} else {
        				
        				// Switching off clears the timer on the device at once, while switching on
        				// sends nothing; a duration reaches the device only through the Set
        				// button.
        				if ((mDMR != null) && (mDMR.getComponent() != null)) {
		    	    		mDMR.getComponent().setSleep(0);
		    	    	}
        				
						if (spinner != null) {
    	                    spinner.setVisibility(View.INVISIBLE);
						}
                        if (btnSetTimer != null) {
		                    btnSetTimer.setVisibility(View.INVISIBLE);
                        }
		                    
		                if (timerTitle != null) {
		                	timerTitle.setText(getContext().getString(R.string.sleep_timer_off_colon));
		                }
		                if (mSleepTimerDuration != null) {
		                	mSleepTimerDuration.setVisibility(View.INVISIBLE);
		                }
        			}
				}
        	});
        	
        	// Makes the toggle match mSleepTimerSetOn, which matters when a recycled row still
        	// carries an older checked state.
        	this.mOnOffButton.setChecked(mSleepTimerSetOn);
        }
        
		return res;
    }
	
	@Override
    public void setDMR(AirDMR dmr) {
    	// Assigns this class's own mDMR, so the listeners built in later getView calls talk to the
    	// new device.
    	synchronized(this) {
    		mDMR = dmr;
    		this.notifyDataSetChanged();
    	}
    }
	
	@Override
	public void setData(List<AirDeviceSetting> dms) {
		synchronized(this) {
			clear();
			for (AirDeviceSetting ds : dms) {
				add(ds);
			}
			this.notifyDataSetChanged();
		}
		
		// Runs after the rows are refilled; this method does not itself update mSleepTimerSetOn.
		if ((mDMR != null) && (mDMR.getComponent() != null)) {
			mDMR.getComponent().loadSleepState();
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Rows cannot be clicked or selected as list items; the spinner, buttons and toggle inside
	    // them still take input.
	    return false;
	}
}
