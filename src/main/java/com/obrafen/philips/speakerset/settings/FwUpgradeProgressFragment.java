/*
 * Shows a progress bar while a speaker reboots after a firmware upgrade, then moves on to a
 * success, failure or timeout screen. A five-minute CountDownTimer is stored on the AirDMR, so it
 * outlives this fragment, and it advances the bar on each tick. A DMR_ONLINE broadcast marks the
 * speaker as back, and the next tick that sees a firmware version ends the wait through
 * checkUpdate. checkUpdate acts at most once per instance: for an online speaker it fills the bar
 * to 100 on a background thread and compares the reported version with the expected one, otherwise
 * it shows the timeout screen. setDMR must be called before onActivityCreated, or the failure
 * screen is shown at once.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class FwUpgradeProgressFragment extends FwUpgradeBaseFragment {
    /**
     * Interval between timer ticks in ms; each 3000 ms tick is 1% of the 5-minute timeout, so the
     * bar moves about one point per tick.
     */
    private static final int FW_CHECK_SLEEP    = 3000;
    private static final int MAX_FW_CHECK_COUNT = 100;

	private AirDMR mDMR;
	private String mNewFw;
	ProgressBar mProgressBar;
	/**
	 * Set once the speaker is seen online again; the next timer tick then waits for a firmware
	 * version and ends the wait through checkUpdate.
	 */
	private boolean didSpeakComeBackAlive = false;
    /**
     * Latch that lets checkUpdate run only once and stops onTick from touching the bar afterwards.
     */
    private boolean mSpeakerUpgradeDone = false;

	AirDMRReceiver mAirDMRReceiver = null;

	@Override
	public void onActivityCreatedInside() {
		if(getActivity() == null) return;
	}

	@Override
	public void onResume() {
		super.onResume();
		ALog.d("Fragment", "FwUpgradeProgressFragment::onResume() invoked...");
		
		// The action bar and speakers fragment stay off during the upgrade; FwUpgradeSuccessful
		// turns them back on.
		MainActivity.instance().getSupportActionBar().hide();
		MainActivity.instance().disableSpeakersFragment();
	
		// register device receiver
		mAirDMRReceiver = new AirDMRReceiver();
		IntentFilter filter = mDMR != null ? mDMR.getActionsFilter(16) : null;
		if(mContext != null && filter != null) {
			mContext.registerReceiver(mAirDMRReceiver, filter);
		}
        if(mDMR != null) {
		    ALog.d("Debug", "FwUpgradeProgressFragment onResume:: mDMR.getCdTimerPercentage(): " + mDMR.getCdTimerPercentage());
            // The timer saves its last percentage on the DMR, so 98 or more on resume means the
            // timer had nearly run out while the fragment was paused, and the wait is ended now
            // instead of relying on onFinish.
            if(mDMR.getCdTimerPercentage() >= 98) {
                mDMR.setUpgradeProgressBarTimer(null);
                didSpeakComeBackAlive = false;
                mDMR.setCdTimerPercentage(-1);
                checkUpdate();
                ALog.d("Debug", "FwUpgradeProgressFragment onResume:: percentage is more than 98");
            } else if(mDMR.getUpgradeProgressBarTimer() != null && mDMR.getCdTimerPercentage() > 40) {
                if(mDMR.isOnline()) {
                    ALog.d("Debug", "FwUpgradeProgressFragment onResume:: mDMR came back online after on resume");
                    didSpeakComeBackAlive = true;
                }
            }
        } else {
            // Without a DMR there is nothing to wait for; checkUpdate then takes its offline
            // branch and shows the timeout screen.
            didSpeakComeBackAlive = false;
            checkUpdate();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAirDMRReceiver != null) {
			// checkSpeakerIsUpgraded may already have unregistered this receiver while leaving the
			// field set; the catch absorbs the exception that a second unregister raises.
			try {
				mContext.unregisterReceiver(mAirDMRReceiver);
			} catch (Exception e) {
				ALog.e("Debug", "unregister receiver error: "+e.getMessage());
			}
			mAirDMRReceiver = null;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
        ALog.d("Debug", "FwUpgradeProgressFragment onActivityCreated invoked");

        AirService.instance().forceScanDevices(); //get devices immediately

        if (mDMR == null){
            ALog.d("Debug", "FwUpgradeProgressFragment DMR == null");
            if(getParentActivity() != null) {
                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getParentActivity() != null) {
                            getParentActivity().showFwUpgardeFailed();
                        }
                    }
                });
            }
        } else if (mDMR.getUpgradeProgressBarTimer() == null) {
		    // First creation for this DMR: reset the saved percentage and start the timer, stored
		    // on the DMR so a recreated fragment finds it and takes the else branch below.
		    ALog.d("Debug", "FwUpgradeProgressFragment getUpgradeProgressBarTimer::init ");
            mDMR.setCdTimerPercentage(-1);

			long to = 5 * 60 * 1000; // reboot timeout of 5 min
			mDMR.setUpgradeProgressBarTimer(new CountDownTimer(to, FW_CHECK_SLEEP) {
				@Override
				public void onFinish() {
					// When the five minutes pass without an earlier end, checkUpdate decides by
					// whether the DMR is online.
					ALog.d("Debug", "FwUpgradeProgressFragment::getUpgradeProgressBarTimer::"+" on finished called");
                    didSpeakComeBackAlive = false;
					checkUpdate();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					ALog.d("Debug", "FwUpgradeProgressFragment onTick invoked: "+millisUntilFinished);
                    if(!mSpeakerUpgradeDone) {
                        if (didSpeakComeBackAlive) {
                            ALog.d("Debug", "FwUpgradeProgressFragment onTick:: didSpeakerComeBackAlive");
                            // Once the speaker is back, the tick returns early, freezing the bar,
                            // until the device reports a firmware version.
                            if (mDMR != null) {
                                String version = mDMR.getDeviceFirmwareVersion(); //check if we finally got real values from the device
                                if (version == null) {
                                    return;
                                }
                            }
                             // put progress bar back on the track
                            didSpeakComeBackAlive = false;
                            checkUpdate();
                        }
                        // Elapsed share of the five minutes plus 1; for example, with 150000 ms
                        // left, (300000 - 150000) / 300000 * 100 + 1 = 51, and the first tick,
                        // with about 300000 ms left, gives 1.
                        double progress = (5 * 60 * 1000 - millisUntilFinished)/(double) (5 * 60 * 1000) * 100.0 + 1;
                        mProgressBar.setProgress((int) progress);
                        // Saved on the DMR so onResume can see how far the timer got.
                        mDMR.setCdTimerPercentage((int) progress);
                        if (getParentActivity() != null) {
                            getParentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView progressBarTextView = (TextView) getActivity().findViewById(R.id.progressBarText);
                                    if (progressBarTextView != null) {
                                        progressBarTextView.setText((int) progress + "%");
                                    }
                                }
                            });
                        }
                        // The window is one point wide and ticks are about one point apart, so the
                        // rescan usually fires once.
                        if (progress >= 60 && progress < 61) { //scan for devices again once the progress reaches 60%
                            AirService.instance().scanDevices();
                        }
                    }
				}
			}.start());
        } else {
            // A timer already exists for this DMR, so the wait is ended at once.
            ALog.d("Debug", "FwUpgradeProgressFragment mDMR.getUpgradeProgressBarTimer() != null");
            didSpeakComeBackAlive = false;
            checkUpdate();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listitem_fw_upgrade_progress, container, false);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBarFwUpgrade);

		return view;
	}

	public void setDMR(AirDMR dmr) {
		mDMR = dmr;
	}

	public void setNewFW(String fw) {
		mNewFw = fw;
	}

	/**
	 * Both receivers call this for any UUID, and it marks the speaker as back even when the UUID
	 * does not match; if the DMR found for the UUID has an id containing the current one's, that
	 * fresh object replaces mDMR and the receiver is unregistered.
	 */
	private void checkSpeakerIsUpgraded(String uuid) {
        didSpeakComeBackAlive = true;
        AirDMR dmr = AirController.instance().getDMR(uuid);
        if( dmr != null ) {
            String installID = dmr.getUUID();
            if(installID != null && installID.contains(mDMR.getUUID())) {
                setDMR(dmr);
                if (mAirDMRReceiver != null) {
                    try {
                        mContext.unregisterReceiver(mAirDMRReceiver);
                    } catch (Exception e) {
                        ALog.e("Debug", "unregister receiver error: " + e.getMessage());
                    }
                }
            }
        }
	}
	
	/**
	 * Clearing the timer on the DMR lets a later onActivityCreated start a new one; an online
	 * speaker leads to the final fill and version check, while an offline speaker or a missing DMR
	 * leads to the timeout screen.
	 */
	private void checkUpdate() {
        if(!mSpeakerUpgradeDone) {
            mSpeakerUpgradeDone = true;
            if (mDMR != null) {
                mDMR.setUpgradeProgressBarTimer(null);
            }
            if (mDMR != null && mDMR.isOnline()) {
                finishProgressUpdater();
            } else {
                if (getParentActivity() != null) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getParentActivity() != null) {
                                getParentActivity().showFwUpgardeFailedTimeout();
                            }
                        }
                    });
                }
            }
        }
	}
	
	private void finishProgressUpdater() {
		// Runs off the UI thread so the 20 ms sleeps don't block it; each step posts a one-point
		// increment, so from 70 the bar reaches 100 after about 30 steps, roughly 0.6 s, and the
		// loop also stops once the parent activity is gone.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ALog.d("Debug", "New FW: "+mNewFw+" Current FW: "+mDMR.getDeviceFirmwareVersion());
				while(mProgressBar.getProgress() < 100 && getParentActivity() != null){
					ALog.d("Debug", "PerformFWUpgradeAsync::onTick fill progress bar :"+mProgressBar.getProgress());
					if (getParentActivity() != null) {
						getParentActivity().runOnUiThread(new Runnable() {
							public void run() {
								mProgressBar.setProgress(mProgressBar.getProgress()+1);
								mDMR.setCdTimerPercentage(mProgressBar.getProgress());
								TextView progressBarTextView = getActivity() == null ? null : (TextView) getActivity().findViewById(R.id.progressBarText);
								if (progressBarTextView != null) {
									progressBarTextView.setText(mProgressBar.getProgress() + "%");	
									ALog.d("Debug", "PerformFWUpgradeAsync::onTick TV fill progress bar :"+mProgressBar.getProgress());
								}
							}
						});
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException ignoreException) {}
				}
				// Short pause at 100% before the result screen appears.
				try {
					Thread.sleep(1200);
				} catch (InterruptedException ignoreException) {}
								
				if (getParentActivity() != null) {
					getParentActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Failure is shown only when a target version is known and the
							// reported version is missing or does not contain it. With mNewFw null
							// the upgrade counts as successful.
							String currentFw = mDMR.getDeviceFirmwareVersion();
							if(mNewFw != null && (currentFw == null || !currentFw.contains(mNewFw))) {
								if (getParentActivity() != null) {
									getParentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getParentActivity() != null) {
												getParentActivity().showFwUpgardeFailed();
											}
										}
									});
								}
							}else{
								if (getParentActivity() != null) {
									getParentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getParentActivity() != null) {
												getParentActivity().showFwUpgardeSuccessful();
											}
										}
									});
								}
							}
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Some device specific intent receiver so we can drop 
	 * out when device state changes
	 */
	public class AirControllerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Same handling as AirDMRReceiver, but for any action that carries a UUID.
			String uuid = intent.getStringExtra("UUID");
			if( uuid != null ) {
				FwUpgradeProgressFragment.this.checkSpeakerIsUpgraded(uuid);
			}
		}
	}

	public class AirDMRReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String uuid = intent.getStringExtra("UUID");
			if (uuid != null)
			{
				// Only online events count; other device actions that carry a UUID are ignored.
				if( AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE") ) {
					FwUpgradeProgressFragment.this.checkSpeakerIsUpgraded(uuid);
				}
			}
		}
	}
}
