/*
 * Builds the rows of a speaker volume list. Each speaker that is not a slave gets one row: a group
 * master's row holds a group-volume bar followed by nested rows for the master and each online
 * slave in its group, and every other speaker gets a single volume row. Slider moves become
 * VolumeCommand objects handed to the hosting MainActivity, while mute buttons change the speaker
 * component directly. Each bound bar and button is also stored in static lookup maps in
 * SpeakerVolumeControl, keyed by speaker UUID (plus slave number for slaves), so the nested
 * AirDMRReceiver can find a widget when a volume broadcast arrives and move it without rebinding
 * the list. A shared flag that is set while a finger is on any slider makes setData and
 * notifyDataSetChanged retry 100 ms later instead of redrawing under the drag, and receivers
 * registered during binding are released through unregisterReceivers.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Adapter over a Vector of AirDMR speakers whose context must be a MainActivity, because every
 * slider listener and deferred retry casts mContext to it.
 */
public class VolumeListAdapter extends ArrayAdapter<AirDMR> {

	/**
	 * Static, so it is shared by every adapter instance and every slider listener. It is true from
	 * onStartTrackingTouch to onStopTrackingTouch on any bar. While it is true, the binding
	 * methods leave bars untouched and list refreshes are postponed.
	 */
	private static boolean mSeekBarUpdating = false; 
	/**
	 * The same Vector is passed to the ArrayAdapter constructor, so clearing or filling it here
	 * changes what the adapter shows. setData and getSpeakerForPosition both lock on it.
	 */
	private Vector<AirDMR> mSpeakers = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private static final int TYPE_MASTER = 0;
	private static final int TYPE_OTHER = 1;
	/**
	 * Set by setData when any speaker in the latest list is a group master. It decides whether the
	 * group-name header is filled on master rows or hidden on individual rows.
	 */
	private boolean mShowHeaders = false;
	/**
	 * Pending deferred refresh. It has its own field so a new refresh cancels only an earlier
	 * refresh and not a pending setData retry.
	 */
	private TimerTask mTimerTask = null;
	private TimerTask mDataTimerTask = null;
	/**
	 * Daemon timer (the true argument) shared by all instances. Its tasks run on the timer thread,
	 * which is why each retry posts back through runOnUiThread.
	 */
	private static Timer mTimer = new Timer(true);
	/**
	 * One receiver per speaker UUID, so rebinding a recycled row does not register a second
	 * receiver for the same speaker.
	 */
	private HashMap<String, AirDMRReceiver> mReceivers = new HashMap<String, VolumeListAdapter.AirDMRReceiver>();
	/**
	 * The activity argument is not kept; later casts rely on context being the MainActivity
	 * itself.
	 */
	public VolumeListAdapter(Context context, int resource, MainActivity activity, Vector<AirDMR> speakers) {
		super(context, resource, speakers);
		mSpeakers = speakers;
		mContext = context;		
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values returned by getItemViewType, so that a recycled convertView
		// always arrives with the layout of its own type.
		return 2;
	}
	
	@Override
	public int getItemViewType(int pos) {

		// Out-of-range positions and speakers without a component fall back to TYPE_OTHER, and
		// getView then returns null for them.
		AirDMR current = getSpeakerForPosition(pos);
		if (current == null || current.getComponent()==null) {
			return TYPE_OTHER;
		} else if(current.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER){
			return TYPE_MASTER;
		} else {
			return TYPE_OTHER;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = null;
		if (mContext != null) {
			final AirDMR myDMR = getSpeakerForPosition(pos);
			if (myDMR != null) {
				int type = getItemViewType(pos);
				
				// Only a fresh view is inflated. A recycled one already has the right layout
				// because the view types match, and inflating with a null parent is why
				// InflateParams is suppressed.
				if (convertView == null) {
					switch (type) {
					case TYPE_MASTER:
						convertView = mInflater.inflate(R.layout.listitem_group_volume, null);
						break;
					case TYPE_OTHER:
						convertView = mInflater.inflate(R.layout.listitem_individual_volume, null);
						break;
					default:
						break;
					}
				}
				switch (type) {
				case TYPE_MASTER:
					// A row typed as master by group role is only drawn if isMaster() agrees;
					// otherwise the whole row comes back as null.
					if (myDMR.getComponent().isMaster()) {
						View groupView = convertView.findViewById(R.id.listitem_group_volume);
						if (groupView != null) {
							ALog.d("Volume", "VolumeListAdapter - " + "TYPE_MASTER, master name:" + myDMR.getName());
							setGroupView(groupView, myDMR);
							
							LinearLayout slaveLayout = (LinearLayout) convertView.findViewById(R.id.listitem_group_volume_slavelayout);
							// The nested member rows are rebuilt on every bind, because the
							// master's slave list may have changed since the view was last used.
							setGroupMembersView(slaveLayout, myDMR);
						}
					} else {
						ALog.d("Volume", "VolumeListAdapter - " + "TYPE_MASTER (Not Master), name:" + myDMR.getName());
						return null;
					}
					break;
				case TYPE_OTHER:
					setIndividualSpeakerView(convertView, myDMR);
					break;
				default:
					break;
					
				}
				view = convertView;
			}
		}
		// Null when there is no context or the position has no speaker.
		return view;
	}
		
	private void setGroupView(View convertView, final AirDMR myDMR) {
		
		// The whole bind is skipped while any slider is being dragged, so a recycled view keeps
		// what it last showed until a later refresh.
		if (!mSeekBarUpdating && myDMR != null && myDMR.getComponent() != null && myDMR.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {

			if (mShowHeaders) {

				TextView groupNameTV = (TextView) convertView.findViewById(R.id.popup_volume_group_name_tv);
				if (groupNameTV!=null) {
					groupNameTV.setText(myDMR.getComponent().getGroupName());
					groupNameTV.setBackgroundColor(mContext.getResources().getColor(R.color.group_header_background));
				}
				
			} 
			TextView nameTV = (TextView) convertView.findViewById(R.id.popup_volume_device_name_tv);
			if (nameTV!=null)
				nameTV.setText(mContext.getResources().getString(R.string.group_volume));

			SeekBar volBar = (SeekBar) convertView.findViewById(R.id.popup_volume_seekbar);
			if (volBar != null) {
				if (myDMR.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {
					volBar.setProgress(myDMR.getComponent().getGroupVolumePercent());
				} else {
					volBar.setProgress(myDMR.getComponent().getVolumePercent());
				}
				volBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// The true flag marks this as a group-volume command. The activity
							// queues it instead of the command being sent from here.
							VolumeCommand vol = new VolumeCommand(myDMR, true, progress);
							((MainActivity)mContext).addVolumeCommand(vol);
							ALog.d("Volume", "setGroupView() Volume Slider::addVolumeCommand:" + progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Setting the shared flag here makes every later bind and refresh wait
						// until the finger lifts.
						mSeekBarUpdating = true; 
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = false;
					}
				});
				// Registered under the master UUID, replacing any earlier bar. The receiver's
				// DMR_GROUP_VOLUME_CHANGED branch moves it.
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(volBar, false);
				SpeakerVolumeControl.addUpdateGroupVolumeControl(myDMR.getUUID(), volControl);
			}

			ImageButton muteButton = (ImageButton)  convertView.findViewById(R.id.popup_volume_mute_btn);
			if (muteButton != null) {
				Boolean groupMuted =  myDMR.getComponent().isGroupMute();
				if (groupMuted) {
					muteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
				} else {
					muteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
				}
				muteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Reads the current group mute at click time and sends its inverse, so
						// repeated clicks alternate even before the row is rebound.
						myDMR.getComponent().setGroupMute(!myDMR.getComponent().isGroupMute());
					}
				});
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(muteButton, false);
				SpeakerVolumeControl.addUpdateGroupMuteControl(myDMR.getUUID(), volControl);
			}
		}		
	}
	
	private void setIndividualSpeakerView(View convertView, final AirDMR myDMR) {
		
		if (!mSeekBarUpdating && myDMR != null && myDMR.getComponent() != null) {
			
			final TextView groupNameTV = (TextView) convertView.findViewById(R.id.popup_volume_group_name_tv);
			// Headers show only when some master is present. Otherwise the individual row hides
			// its group-name line entirely.
			if (!mShowHeaders) {
				if (groupNameTV!=null) {
					groupNameTV.setVisibility(View.GONE);
				}
			} 

			groupNameTV.setBackgroundColor(mContext.getResources().getColor(R.color.volume_header_background));
			
			TextView nameTV = (TextView) convertView.findViewById(R.id.popup_volume_device_name_tv);
			if (nameTV!=null)
				nameTV.setText(myDMR.getName());

			ImageView iconIV = (ImageView) convertView.findViewById(R.id.popup_volume_device_icon_iv);
			if (iconIV!=null) {
				Bitmap iconBitmap = myDMR.getIconBitmap();
				if (iconBitmap!=null)
					iconIV.setImageBitmap(iconBitmap);
				else
					iconIV.setImageDrawable(null);
			}
		
			SeekBar volBar = (SeekBar) convertView.findViewById(R.id.popup_volume_seekbar);
			if (volBar != null) {
				// Individual rows show the speaker's own volume, not a group volume.
				volBar.setProgress(myDMR.getComponent().getVolumePercent());
				volBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (myDMR != null && myDMR.getComponent() != null && fromUser) {
							// The false flag asks for the speaker's own volume rather than a group
							// volume.
							VolumeCommand vol = new VolumeCommand(myDMR, false, progress);
							((MainActivity)mContext).addVolumeCommand(vol);
							ALog.d("Volume", "setIndividualSpeakerView() Volume Slider::addVolumeCommand:" + progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = true; 
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = false;
					}
				});
				
				// A receiver is registered once per UUID with a filter the speaker builds from the
				// given flag value. It stays registered until unregisterReceivers runs.
				AirDMRReceiver receiver = mReceivers.get(myDMR.getUUID());
				if (receiver == null) {
					AirDMRReceiver mReceiver = new AirDMRReceiver();
					IntentFilter filter = myDMR.getActionsFilter(3072);
					mContext.registerReceiver(mReceiver, filter);
					mReceivers.put(myDMR.getUUID(), mReceiver);
				}

				
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(volBar, false);
				// Stores the bar in the per-UUID list that the receiver's plain DMR_VOLUME_CHANGED
				// branch reads.
				SpeakerVolumeControl.addUpdateSpeakerVolumeControl(volControl, myDMR, volBar, false);
			}
			
			ImageButton muteButton = (ImageButton)  convertView.findViewById(R.id.popup_volume_mute_btn);
			if (muteButton != null) {
				// Mute state is captured when the row is bound, and the click sends its inverse.
				// The button follows the component again once a DMR_MUTE_CHANGED broadcast rebinds
				// the list through notifyDataSetChanged.
				final boolean isMuted = myDMR.getComponent().isMute();
				if (isMuted) {
					muteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
				} else {
					muteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
				}
				muteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (myDMR != null && myDMR.getComponent() != null)
							myDMR.getComponent().setMute(!isMuted);
					}

				});
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(volBar, false);
				SpeakerVolumeControl.addUpdateSpeakerMuteControl(volControl, myDMR, muteButton, false);
			}
		}
	}

	private void setGroupMembersView(LinearLayout slaveLayout, AirDMR master) {

		// Any missing input leaves the nested layout exactly as it was.
		if (mContext == null || master == null || master.getComponent() == null || slaveLayout == null )
			return;
		
		// Cleared first because the row view is recycled. Without this, each rebind would add the
		// member rows again.
		slaveLayout.removeAllViews();

		AirDMR[] slaves = master.getComponent().getSlaves();
		
		// The master's own row comes first, followed by the slaves in the order of the master's
		// slave array.
		View masterSpeakerView = setMasterView(master);
		if (masterSpeakerView != null)
			slaveLayout.addView(masterSpeakerView);
			
		// Null slaves are skipped here. setSlaveView may still return null for slaves that are
		// offline or in another group, and those are left out.
		for (int i=0; i<slaves.length; i++) {
			AirDMR slave = slaves[i];
			if (slave != null && slave.getComponent() != null) {
				View speakerView = setSlaveView(slave, master);
				if (speakerView != null) {
					ALog.d("Volume", "setGroupMembersView() adding slave:" + slave.getName() + ", slaveNumber:" + slave.getComponent().getSlaveNumber());
					slaveLayout.addView(speakerView);
				}
			}
		}
	}
		
	@SuppressLint("InflateParams")
	private View setMasterView(final AirDMR master) {
		View speakerView = null;
		
		if (master == null || master.getComponent() == null)
			return null;	// failed to set view		

		// Offline masters get no nested row, and the caller adds nothing.
		if (master.isOnline() == false) {
			return null;	// failed to set view
		}

		speakerView = mInflater.inflate(R.layout.include_listitem_volume, null);
		if (speakerView == null) {
			return null;	// failed to set view
		}
		
		TextView nameTV = (TextView) speakerView.findViewById(R.id.popup_volume_device_name_tv);
		if (nameTV!=null)
			nameTV.setText(master.getName());

		ImageView iconIV = (ImageView) speakerView.findViewById(R.id.popup_volume_device_icon_iv);
		if (iconIV!=null) {
			Bitmap iconBitmap = master.getIconBitmap();
			if (iconBitmap!=null)
				iconIV.setImageBitmap(iconBitmap);
		}

		// During a drag the nested bar keeps its inflated default and gets no listener or
		// registration.
		if (!mSeekBarUpdating) {
			SeekBar volBar = (SeekBar) speakerView.findViewById(R.id.popup_volume_seekbar);
			if (volBar != null) {
				volBar.setProgress(master.getComponent().getVolumePercent());
				volBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (master != null && master.getComponent() != null && fromUser) {
							// The false flag targets the master device's own volume, separate from
							// the group bar set in setGroupView.
							VolumeCommand vol = new VolumeCommand(master, false, progress);
							((MainActivity)mContext).addVolumeCommand(vol);
							ALog.d("Volume", "setMasterView() Volume Slider::addVolumeCommand:" + progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = true; 
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = false;
					}
				});
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(volBar, false);
				// Registered under the master UUID, so a plain volume broadcast for the master
				// moves this bar.
				SpeakerVolumeControl.addUpdateSpeakerVolumeControl(volControl, master, volBar, false);
			}
		}

		ImageButton muteButton = (ImageButton)  speakerView.findViewById(R.id.popup_volume_mute_btn);
		if (muteButton != null) {
			final boolean isMuted = master.getComponent().isMute();
			if (isMuted) {
				muteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
			} else {
				muteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
			}
			muteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (master != null && master.getComponent() != null)
						master.getComponent().setMute(!isMuted);
				}
			});
			
			SpeakerVolumeControl volControl = new SpeakerVolumeControl(muteButton, false);
			SpeakerVolumeControl.addUpdateSpeakerMuteControl(volControl, master, muteButton, false);
		}
		
		// Same once-per-UUID registration as in setIndividualSpeakerView, but the filter is built
		// from a different flag value.
		AirDMRReceiver receiver = mReceivers.get(master.getUUID());
		if (receiver == null) {
			AirDMRReceiver mReceiver = new AirDMRReceiver();
			IntentFilter filter = master.getActionsFilter(134220800);
			mContext.registerReceiver(mReceiver, filter);
			mReceivers.put(master.getUUID(), mReceiver);
		}

		return speakerView;
	}

	@SuppressLint("InflateParams")
	private View setSlaveView(final AirDMR slave, final AirDMR master) {
		View speakerView = null;
		
		if (slave == null || slave.getComponent() == null || master == null || master.getComponent() == null)
			return null;	// failed to set view		

		if (slave.isOnline() == false || master.isOnline() == false) {
			return null;	// failed to set view
		}
		
		try {
			// A slave that reports a different group ID than the master is left out. A null group
			// ID throws on equals, and the catch treats it the same way.
			if (!slave.getComponent().getGroupID().equals(master.getComponent().getGroupID())) {
				return null;	// failed to set view
			}
		} catch (Exception e) {
			return null;	// failed to set view
		}

		speakerView = mInflater.inflate(R.layout.include_listitem_volume, null);
		if (speakerView == null) {
			return null;	// failed to set view
		}
		
		TextView nameTV = (TextView) speakerView.findViewById(R.id.popup_volume_device_name_tv);
		if (nameTV!=null)
			nameTV.setText(slave.getName());

		ImageView iconIV = (ImageView) speakerView.findViewById(R.id.popup_volume_device_icon_iv);
		if (iconIV!=null) {
			Bitmap iconBitmap = slave.getIconBitmap();
			if (iconBitmap!=null)
				iconIV.setImageBitmap(iconBitmap);
		}

		if (!mSeekBarUpdating) {

			SeekBar volBar = (SeekBar) speakerView.findViewById(R.id.popup_volume_seekbar);
			if (volBar != null) {
				// Slave volume is read from the master's component by slave number, not from the
				// slave itself.
				volBar.setProgress(master.getComponent().getSlaveVolumePercent((int)slave.getComponent().getSlaveNumber()));
				volBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (slave != null && slave.getComponent() != null && fromUser) {
							// The two-speaker constructor sends the slave's volume through its
							// master.
							VolumeCommand vol = new VolumeCommand(master, slave, progress);
							((MainActivity)mContext).addVolumeCommand(vol);
							ALog.d("Volume", "setSlaveView() Volume Slider::addVolumeCommand:" + progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = true; 
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mSeekBarUpdating = false;
					}
				});
				// The true flag is what addUpdate methods match on. The key is the master UUID
				// joined with the slave number, which is the same key the receiver rebuilds from
				// the broadcast's UUID and ClientNumber extras.
				SpeakerVolumeControl volControl = new SpeakerVolumeControl(volBar, true);
				SpeakerVolumeControl.addUpdateSlaveVolumeControl(master.getUUID(), (int)slave.getComponent().getSlaveNumber(), volControl);
			}
		}
		
		ImageButton muteButton = (ImageButton)  speakerView.findViewById(R.id.popup_volume_mute_btn);
		if (muteButton != null) {
			// Slave mute is also kept on the master and indexed by slave number.
			final boolean isMuted = master.getComponent().isSlaveMute((int)slave.getComponent().getSlaveNumber());
			if (isMuted) {
				muteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
			} else {
				muteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
			}
			muteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (slave != null)
						master.getComponent().setSlaveMute(!isMuted, (int)slave.getComponent().getSlaveNumber());
				}
			});
			
			SpeakerVolumeControl volControl = new SpeakerVolumeControl(muteButton, true);
			SpeakerVolumeControl.addUpdateSlaveMuteControl(master.getUUID(), (int)slave.getComponent().getSlaveNumber(), volControl);
		}

		return speakerView;
	}

	/**
	 * Overrides the adapter refresh so it never redraws during a drag. For example, if a broadcast
	 * arrives mid-drag, a retry is set for 100 ms later; if the finger is still down then, the
	 * retry schedules another, and the first retry after the touch ends calls
	 * super.notifyDataSetChanged.
	 */
	public void notifyDataSetChanged() {
		ALog.d("Volume", "notifyDataSetChanged() invoked...");
		if (mSeekBarUpdating) {
			ALog.d("Volume", "notifyDataSetChanged() - already updating - reschedule for later...");
			try {
				// Cancelling the earlier task keeps at most one refresh retry pending, however
				// many calls arrive during a drag.
				if (mTimerTask != null) {
					mTimerTask.cancel();
					mTimerTask = null;
				}
			} catch (Exception e) {}
				
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					ALog.d("Volume", "notifyDataSetChanged() - running rescheduled update...");
					if (mContext != null) {
						((MainActivity)mContext).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Re-enters this method on the UI thread, so the drag flag is
								// checked again before anything is redrawn.
								notifyDataSetChanged();
							}
						});
					}
				}
			};
			// The delay is in milliseconds, and the task runs once.
			mTimer.schedule(mTimerTask, 100);
		} else {
			ALog.d("Volume", "notifyDataSetChanged() running...");
	    	super.notifyDataSetChanged();
		}
	}

	public void setData(final ArrayList<AirDMR> onlineDMRs) {
		ALog.d("Volume", "setData() - invoked...");
		// Same deferral as notifyDataSetChanged, but with its own task field, so a deferred
		// refresh does not cancel a pending deferred setData.
		// The retry reuses the list captured here.
		if (mSeekBarUpdating) {
			ALog.d("Volume", "setData() - already updating - reschedule for later...");
			try {
				if (mDataTimerTask != null) {
					mDataTimerTask.cancel();
					mDataTimerTask = null;
				}
			} catch (Exception e) {}
				
			mDataTimerTask = new TimerTask() {
				@Override
				public void run() {
					ALog.d("Volume", "setData() - running rescheduled update...");
					if (mContext != null) {
						((MainActivity)mContext).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setData(onlineDMRs);
							}
						});
					}
				}
			};
			mTimer.schedule(mDataTimerTask, 100);
		} else {
			ALog.d("Volume", "setData() - about to update volume UI ...");

			// Holds the Vector lock across clearing and refilling, so getSpeakerForPosition never
			// sees a half-built list.
			synchronized(mSpeakers) {

				mSpeakers.clear();
		    	// Reset before the loop and set again only if some speaker in onlineDMRs is a
		    	// master.
		    	mShowHeaders = false;
				if (mSpeakers != null) {
			    	for (AirDMR speaker : onlineDMRs) {
			    		// Only non-slaves become top-level rows, and they connect with a session.
			    		// Slaves are shown only nested under their master, and here they connect
			    		// without a session and load their client index.
			    		if (!speaker.getComponent().isSlave()) {
			    			mSpeakers.add(speaker);
			    	    	speaker.getComponent().connectWithSession();
			    		} else {
			    			speaker.getComponent().connectWithoutSession();
			    			speaker.getComponent().loadDeviceClientIndex();
			    		}
			    		if (speaker.getComponent().isMaster()) {
			    			mShowHeaders = true;
			    		}
			    	}
				}
		    	// Goes through the overriding method. The drag flag was false on entry, so in the
		    	// normal case the refresh runs at once.
		    	notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Returns null for a negative or out-of-range position. It locks the same Vector as setData.
	 */
	public AirDMR getSpeakerForPosition(int position) {
		synchronized(mSpeakers) {
			if (mSpeakers != null && position >= 0 && position < mSpeakers.size()) {
				return mSpeakers.get(position);
			} 
			return null;
		}
	}
	
	/**
	 * Unregisters the speaker receivers that binding the rows registered. The owner calls it when
	 * it drops this adapter.
	 */
	public void unregisterReceivers() {
		// Unregisters every receiver registered while binding. Clearing the map afterwards lets a
		// later bind register fresh receivers.
		for (AirDMRReceiver receiver : mReceivers.values()) {
			mContext.unregisterReceiver(receiver);
		}
		mReceivers.clear();
	}
	
	/**
	 * Holds either a seek bar or a mute button, depending on the constructor, plus a flag that
	 * setSlaveView passes as true and the other call sites in this file pass as false. The static
	 * maps below are shared across all adapter instances.
	 */
	private static class SpeakerVolumeControl {
		
		private SeekBar mSeekBar = null;
		private boolean mIsMaster = false;
		private ImageButton mMuteButton = null;
		
		public SpeakerVolumeControl(ImageButton muteButton, boolean isMaster) {
			mMuteButton = muteButton;
			mIsMaster = isMaster;
		}
		
		public SpeakerVolumeControl(SeekBar seekBar, boolean isMaster) {
			mSeekBar = seekBar;
			mIsMaster = isMaster;
		}
		
		public boolean isMaster() {
			return mIsMaster;
		}
		
		public SeekBar getSeekBar() {
			return mSeekBar;
		}
		
		public void setSeekBar(SeekBar seekBar) {
			mSeekBar = seekBar;
		}

		private void setMuteButton(ImageButton muteButton) {
			mMuteButton = muteButton;
		}
		private ImageButton getMuteButton() {
			return mMuteButton;
		}

		/**
		 * Group controls keyed by master UUID; a later bind for the same master replaces the
		 * entry.
		 */
		private static HashMap<String, SpeakerVolumeControl> mGroupVolumeSeekBars = new HashMap<String, VolumeListAdapter.SpeakerVolumeControl>();
		private static HashMap<String, SpeakerVolumeControl> mGroupMuteButtons = new HashMap<String, VolumeListAdapter.SpeakerVolumeControl>();
		
		/**
		 * Per-speaker controls keyed by speaker UUID, each holding a list of controls.
		 */
		private static HashMap<String, ArrayList<SpeakerVolumeControl>> mSpeakerSeekBars = new HashMap<String, ArrayList<SpeakerVolumeControl>>();
		private static HashMap<String, ArrayList<SpeakerVolumeControl>> mSpeakerMuteButtons = new HashMap<String, ArrayList<SpeakerVolumeControl>>();

		/**
		 * Slave controls keyed by master UUID concatenated with the slave number.
		 */
		private static HashMap<String, SpeakerVolumeControl> mSlaveSeekBars = new HashMap<String, SpeakerVolumeControl>();
		private static HashMap<String, SpeakerVolumeControl> mSlaveMuteButtons = new HashMap<String, SpeakerVolumeControl>();

		/*
		 * Speaker seekbars
		 */
		
		public static SpeakerVolumeControl getSpeakerVolumeControl(String uuid) {
			// Resolves the UUID through AirController first and returns null when the device is
			// unknown or has no registered bar.
			SpeakerVolumeControl sbrControl = null;
			ArrayList<SpeakerVolumeControl> volControls = null;
			AirDMR dmr;
			
			if ((dmr = AirController.instance().getDMR(uuid)) !=null) {
				volControls = mSpeakerSeekBars.get(dmr.getUUID());
				if (volControls != null) {
					// only the first registered control is used
					for (SpeakerVolumeControl control : volControls) {
						sbrControl = control;
						break;
					}
				}
			}
			return sbrControl;
		}

		public static void addUpdateSlaveVolumeControl(String masterUUID, int slaveNumber, SpeakerVolumeControl volControl) {
			if (mSlaveSeekBars != null && masterUUID != null) {
				// For example, master UUID "m" with slave 2 is stored under "m2", and
				// getSlaveVolumeControl rebuilds the same key.
				mSlaveSeekBars.put(masterUUID+slaveNumber, volControl);
			}
		}

		public static SpeakerVolumeControl getSlaveVolumeControl(String masterUUID, int slaveNumber) {
			if (mSlaveSeekBars != null && masterUUID != null) {
				return mSlaveSeekBars.get(masterUUID+slaveNumber);
			} else {
				return null;
			}
		}

		public static void addUpdateGroupVolumeControl(String masterUUID, SpeakerVolumeControl volControl) {
			if (mGroupVolumeSeekBars != null && masterUUID != null) {
				mGroupVolumeSeekBars.put(masterUUID, volControl);
			}			
		}
		
		public static SpeakerVolumeControl getGroupVolumeControl(String masterUUID) {
			if (mGroupVolumeSeekBars != null && masterUUID != null) {
				return mGroupVolumeSeekBars.get(masterUUID);
			}
			return null;
		}

		public static void addUpdateGroupMuteControl(String masterUUID, SpeakerVolumeControl volControl) {
			if (mGroupMuteButtons != null && masterUUID != null) {
				mGroupMuteButtons.put(masterUUID, volControl);
			}
		}
		
		public static void addUpdateSlaveMuteControl(String masterUUID, int slaveNumber, SpeakerVolumeControl volControl) {
			if (mSlaveMuteButtons != null && masterUUID != null) {
				mSlaveMuteButtons.put(masterUUID+slaveNumber, volControl);
			}			
		}
		
		public static void addUpdateSpeakerVolumeControl( SpeakerVolumeControl volControl, AirDMR myDMR, SeekBar volBar, boolean isMaster) {
			// When a list already exists, every entry whose flag equals isMaster gets the new bar
			// instead of a new control being added.
			ArrayList<SpeakerVolumeControl> volControls = mSpeakerSeekBars.get(myDMR.getUUID());
			boolean volumeUpdated = false;
			if (volControls != null) {
				for (SpeakerVolumeControl control : volControls) {
					if (control.isMaster() == isMaster) {
						control.setSeekBar(volBar);
						volumeUpdated = true;
					}
				}
				if (volumeUpdated == false) {
					volControls = new ArrayList<SpeakerVolumeControl>();
					volControls.add(volControl);
				}
			} else {
				volControls = new ArrayList<SpeakerVolumeControl>();
				volControls.add(volControl);
				mSpeakerSeekBars.put(myDMR.getUUID(), volControls);
			}
		}
		
		public static void addUpdateSpeakerMuteControl( SpeakerVolumeControl volControl, AirDMR myDMR, ImageButton muteButton, boolean isMaster) {
			// Same matching as the volume version, applied to mute buttons.
			ArrayList<SpeakerVolumeControl> volControls = mSpeakerMuteButtons.get(myDMR.getUUID());
			boolean volumeUpdated = false;
			if (volControls != null) {
				for (SpeakerVolumeControl control : volControls) {
					if (control.isMaster() == isMaster) {
						control.setMuteButton(muteButton);
						volumeUpdated = true;
					}
				}
				if (volumeUpdated == false) {
					volControls = new ArrayList<SpeakerVolumeControl>();
					volControls.add(volControl);
				}
			} else {
				volControls = new ArrayList<SpeakerVolumeControl>();
				volControls.add(volControl);
				mSpeakerMuteButtons.put(myDMR.getUUID(), volControls);
			}
		}
		
	}
	
	/**
	 * Inner, not static, so the mute branch can refresh this adapter. Volume broadcasts move the
	 * registered bar directly, while mute broadcasts rebind the whole list.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			/* first check if the Intent has information about the current device */
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_GROUP_VOLUME_CHANGED")) {
				ALog.d("Volume", "VolumeListAdapter - " + "Current device ACTION_DMR_GROUP_VOLUME_CHANGED");
				int vol;
				SpeakerVolumeControl volControl = null;
				AirDMR master = null;
				// For the group case the UUID extra names the master whose group bar was
				// registered.
				String uuid = intent.getStringExtra("UUID");
				if (uuid!=null) {
					if ((volControl = SpeakerVolumeControl.getGroupVolumeControl(uuid)) != null) {
						if ((master = AirController.instance().getDMR(uuid)) != null && master.getComponent() != null) {
							vol = master.getComponent().getGroupVolumePercent();
							volControl.getSeekBar().setProgress(vol);
							ALog.d("Volume", "VolumeListAdapter - " + "Current device ACTION_DMR_GROUP_VOLUME_CHANGED group vol: " + vol);
						}
					}
				}
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")) {
				ALog.d("Volume", "VolumeListAdapter - " + "Current device ACTION_DMR_VOLUME_CHANGED");
				// Any exception in this branch is logged and swallowed, so onReceive returns
				// normally.
				try {
					int vol;
					int slaveNumber;
					SpeakerVolumeControl volControl = null;
					AirDMR master = null;
					String uuid = intent.getStringExtra("UUID");
					if (uuid!=null) {
						// A ClientNumber of -1, which is also the default when the extra is
						// absent, means the change is about the speaker's own volume rather than
						// one of its slaves.
						slaveNumber = intent.getIntExtra("ClientNumber", -1);
						if (slaveNumber != -1) {
							if ((volControl = SpeakerVolumeControl.getSlaveVolumeControl(uuid, slaveNumber)) != null) {
								if ((master = AirController.instance().getDMR(uuid)) != null && master.getComponent() != null) {
									vol = master.getComponent().getSlaveVolumePercent(slaveNumber);
									volControl.getSeekBar().setProgress(vol);
									ALog.d("Volume", "Current device ACTION_DMR_VOLUME_CHANGED slaveNumber:" + slaveNumber + " changed to " + vol);
								}
							}
						} else {
							AirDMR dmr = null;
							// Uses the first bar registered for this UUID, which is the one bound
							// by setIndividualSpeakerView or setMasterView.
							if ((volControl = SpeakerVolumeControl.getSpeakerVolumeControl(uuid)) != null) {
								if ((dmr = AirController.instance().getDMR(uuid)) != null && dmr.getComponent()!=null) {
									vol = dmr.getComponent().getVolumePercent();
									volControl.getSeekBar().setProgress(vol);
									ALog.d("Volume", "Current device ACTION_DMR_VOLUME_CHANGED master changed to " + vol);
								}
							}
						}
					}
				} catch (Exception e) {
					ALog.d("Volume", "Exception processing ACTION_DMR_VOLUME_CHANGED, Exception:" + e.getMessage());
				} finally {
					ALog.d("Volume", "onReceive() finally ... ACTION_DMR_VOLUME_CHANGED ");
				}
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
				ALog.d("Volume", "VolumeListAdapter - " + "Current device ACTION_DMR_MUTE_CHANGED");
				// Mute images are set only while binding, so the whole list is refreshed; during a
				// drag this is postponed like any other refresh.
				VolumeListAdapter.this.notifyDataSetChanged();
			} else {
				/* none of the handled actions matched */
				ALog.d("Volume", "Unknown event received from DMR");
			}
		}
	}
}
