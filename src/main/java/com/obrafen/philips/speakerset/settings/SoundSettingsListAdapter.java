/*
 * Adapts a list of device settings to two kinds of rows: a reset button for settings of type 0 and
 * a labelled slider for every other setting. A slider bound to an AirEQBandSetting shows the
 * band's range from -max to +max shifted onto 0 to 2·max, and user moves are sent to the DMR
 * component through setEQBand. The reset row sets each band from getLastEqBands to 0 in the same
 * way. setData and setDMR swap the rows or the DMR under the adapter's lock and then refresh the
 * list.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.philips.mrslib.Generation2.AirEQBandSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sound settings list adapter
 */
public class SoundSettingsListAdapter extends DeviceSettingsListAdapter {
	
	/**
	 * Row types returned by getItemViewType; TYPES_COUNT must match the number of types so the
	 * list hands back recycled rows with the right layout.
	 */
	public static final int TYPE_RESET_BUTTON = 0;
	public static final int TYPE_EQ_ITEM = 1;
	protected static final int TYPES_COUNT = 2;

	private Context mContext;
	
	/**
	 * Constructor
	 * @param dmr The DMR controller
	 * @param context The application context
	 * @param attrs The attributed layout set
	 */
	public SoundSettingsListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		// Starts with no rows; they are supplied later through setData.
		super(dmr, context, new ArrayList<AirDeviceSetting>());
		mContext = context;
	}

	public SoundSettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> technicalList) {
		super(dmr, context, R.layout.listitem_setting_equalizer, technicalList);
		mContext = context;
	}	
	
	@Override
	public View getView(int posistion, View itemView, final ViewGroup parent) 
	{
		View view;
		// A recycled view is reused as is, which works because getViewTypeCount makes the list
		// pass back only views of the same row type.
		if(null == itemView)
		{
			LayoutInflater inflater = (LayoutInflater) MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (getItemViewType(posistion) == TYPE_EQ_ITEM)
				view = inflater.inflate(R.layout.listitem_setting_equalizer, null);
			else
				view = inflater.inflate(R.layout.listitem_setting_equalizer_reset, null);
			
		} else
			view = itemView;

		if(getItemViewType(posistion) == TYPE_EQ_ITEM) {
			TextView nameTv = (TextView) view.findViewById(R.id.listitem_tv);
			if (nameTv != null) {
				final AirDeviceSetting setting = getItem(posistion);
				String text = setting.getName();

				if (text != null)
				{
					// Only bass and treble, in any case, get localized labels; other names are
					// shown as given.
					if (text.equalsIgnoreCase("bass"))
						text = mContext.getResources().getString(R.string.sound_settings_bass);
					else if (text.equalsIgnoreCase("treble"))
						text = mContext.getResources().getString(R.string.sound_settings_treble);
				}

				nameTv.setText(text);
			}
			
			SeekBar bar = (SeekBar)view.findViewById(R.id.listitem_band_slider);
			if(bar != null) {
				final AirDeviceSetting setting = getItem(posistion);
				if (setting instanceof AirEQBandSetting) {
					final int maxValue = (int)(((AirEQBandSetting)setting).getMax() * 2);	// "Slide" the numbers to avoid negative values.
					bar.setMax(maxValue);
					// The bar position is the value plus max; with max 6 the bar runs from 0 to
					// 12, a value of -2 sits at 4, and moving it to 9 sends 9 - 6 = 3.
					bar.setProgress((int)(((AirEQBandSetting)setting).getValue() + ((AirEQBandSetting)setting).getMax()));
					// A new listener replaces the one from the row's previous binding, so a
					// recycled bar writes only to its current setting.
					bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// The onProgressChanged comes from user interaction OR from a programmatic change.
							// Setting a value by code should not create an equal call back.
							if (fromUser) {
								// Convert from the numbers that range from 0 to max to the numbers that range from negative to positive values. For example from 0 to 10 to -5 to 5.
								int finalValue = progress - (maxValue / 2);
								
								if(mDMR != null && mDMR.getComponent() != null) {
									mDMR.getComponent().setEQBand((AirEQBandSetting)setting, finalValue);
								}
							}
						}
					});
				}
			}
			
		} else {
			
			// Reset rows set each band in getLastEqBands to 0 and then ask the list to rebind its
			// rows.
			Button btnReset = (Button) view.findViewById(R.id.btnResetEq);
			btnReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDMR != null && mDMR.getComponent() != null)
						for (AirEQBandSetting eqBandSetting : mDMR.getComponent().getLastEqBands())
							mDMR.getComponent().setEQBand(eqBandSetting, 0);

					notifyDataSetChanged();
				}
			});
		}
				
		return view;
	}
	
	@Override
	public void setDMR(final AirDMR dmr) {
		// Uses the adapter as lock, the same one setData holds.
		synchronized (this) {
			mDMR = dmr;
			
			SoundSettingsListAdapter.this.notifyDataSetChanged();
		}
	}

	@Override
	public void setData(final List<AirDeviceSetting> list) {
		synchronized (this) {
			// Replaces all rows with the given list; a null list throws at the loop.
			clear();
			for(AirDeviceSetting item: list) {
				add(item);
			}
			
			SoundSettingsListAdapter.this.notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 settings become the reset button; any other type becomes a slider row.
		return (getItem(position).getType() == 0) ? TYPE_RESET_BUTTON : TYPE_EQ_ITEM;
	}	

	@Override
	public int getViewTypeCount() {
		return TYPES_COUNT;
	}

	 @Override
	public long getItemId(int position) {
		return position;
	}
	 
}
