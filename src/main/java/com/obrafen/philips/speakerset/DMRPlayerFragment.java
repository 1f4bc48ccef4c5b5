/*
 * Mirrors the playback state of the renderer that MainActivity.getCurrentDMR returns, and sends
 * the user's actions to it. onResume registers three broadcast receivers: one for notifications
 * from the current DMR, one for the activity's hardware-volume broadcasts and one for
 * renderer-selection changes. onPause unregisters all of them and stops both timers, so the
 * receivers live only between resume and pause. Button clicks and device notifications both lead
 * into loadState and updateWithTrack, which reread the DMR and redraw the labels, progress,
 * buttons and album art. Play/pause clicks and the PLAYING, PAUSED and STOPPED notifications
 * coordinate through mPlayState under a static lock. PlaybackTimer polls progress once a second,
 * and VolumeTimer mutes DMR volume echoes for ten seconds after a slider move.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;
import com.philips.mrslib.WebViewSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Shows the current track of the DMR that the user has selected, with its playback, queue, volume and equalizer controls, and follows the device notifications.
 */
public class DMRPlayerFragment extends SherlockFragment {

	/**
	 * Percentage points added or removed per hardware volume key press. The volume value is always
	 * clamped to the range 0 to 100.
	 */
	public static final int VOLUME_ROCKER_STEP = 2;
	/**
	 * Set when the user moves the slider and cleared by VolumeTimer or onPause. While it is true,
	 * DMR_VOLUME_CHANGED notifications leave the slider alone. The field is static, so every
	 * instance of this fragment shares it.
	 */
	public static boolean bIgnoreVolumeChangesFromDMR = false;
	
	/**
	 * Static monitor shared by all instances. It guards mPlayState, which the click handler on the
	 * UI thread and the playback notifications in AirDMRReceiver both read and write.
	 */
	private static Object lock = new Object();
	
	/**
	 * Command strings for SetPlaybackStateAsynch. doInBackground compares params[0] against these
	 * strings with equals.
	 */
	private static String EXECUTE_RESUME = "Resume";
	private static String EXECUTE_PAUSE = "Pause";
	
	private ImageButton mSkipNextButton = null;
	private ImageButton mSkipPrevButton = null;
	private ImageButton mViewQueueButton = null;
	private ImageButton mRepeatButton = null;
	private ImageButton mShuffleButton = null;
	private AirPlayButton mPlayButton = null;
	private ImageButton mMuteButton = null;
	private ImageButton mEqualizerButton = null; 
	private SeekBar mPlayingProgressBar = null;
	private SeekBar mVolumeBar = null;
	private TextView mTrackTimePlayedLabel = null;
	private TextView mTrackTotalTimeLabel = null;
	private AirMarqueeTextView mTrackArtistView = null;
	private AirMarqueeTextView mTrackTitleView = null;
	private ImageView mAlbumArtImageView = null;
	
	/**
	 * True while album-art mode is shown. gotoControlsMode clears it, and onPause, stop handling
	 * and art updates call gotoControlsMode whenever it is set.
	 */
	private boolean mIsEnlarged = false;
	/**
	 * Local toggle flags that the button handlers read to pick the next value. setShuffleMode and
	 * setRepeatMode refresh the shuffle and repeat flags from the DMR.
	 */
	private boolean mIsMuted = false;
	private boolean mIsShuffle = false;
	private boolean mIsRepeat = false;
	/**
	 * Track length in milliseconds from the last progress read. The seek bar uses it to turn a 0
	 * to 100 percentage into a position. It stays 0 until a playable track has been read.
	 */
	private long mDuration = 0;

	private AirDMR mDMR = null;
	
	private AirDMRReceiver mDMRReceiver = null;
	private AirActivityReceiver mActivityReceiver = null;
	private DMRChangeReceiver mChangeReceiver = null;
	private AirMediaObject mCurrentTrack = null;
	
	private PlaybackTimer mPlaybackTimer = null;
	private VolumeTimer mVolumeTimer = null;
	
    /**
     * Clicks set this to PAUSING, RESUMING or STOPPING. The next PLAYING, PAUSED or STOPPED
     * notification resets it to NONE.
     */
    private PlayState mPlayState = PlayState.NONE; //used to get rid of concurrency issues between INTENT broadcast and actual playback state
    
    private enum PlayState {
    	PAUSING,
    	RESUMING,
    	STOPPING,
    	NONE
    }
	
    public enum NetworkEvent {    	
		DOWNLOAD_ALBUMART
    }
    
    /**
     * Cached result of NetworkEvent.values(). With the single constant, the array has length 1.
     */
    static NetworkEvent netEvent[] = NetworkEvent.values();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dmrplayer, container, false);
		
		mTrackArtistView = (AirMarqueeTextView)view.findViewById(R.id.track_artist_tv);
		mTrackTitleView = (AirMarqueeTextView)view.findViewById(R.id.track_title_tv);
		mTrackTimePlayedLabel= (TextView)view.findViewById(R.id.track_time_played_tv);
		mPlayingProgressBar = (SeekBar)view.findViewById(R.id.track_progress_pb);
		mTrackTotalTimeLabel = (TextView)view.findViewById(R.id.track_length_tv);

		mRepeatButton = (ImageButton)view.findViewById(R.id.repeat_ib);
		mViewQueueButton = (ImageButton)view.findViewById(R.id.view_queue_ib);
		mShuffleButton = (ImageButton)view.findViewById(R.id.shuffle_ib);
		mAlbumArtImageView = ((ImageView)view.findViewById(R.id.player_album_art_iv));

		mSkipPrevButton = (ImageButton)view.findViewById(R.id.previous_ib);
		mPlayButton = (AirPlayButton)view.findViewById(R.id.play_ib);
		mSkipNextButton = (ImageButton)view.findViewById(R.id.next_ib);
		mMuteButton = (ImageButton)view.findViewById(R.id.mute_ib);
		mVolumeBar = (SeekBar)view.findViewById(R.id.volume_bar);
		mEqualizerButton = (ImageButton)view.findViewById(R.id.equalizer_ib);

        // Chooses pause, resume or start from the DMR's current status. It ignores a click that
        // would contradict a command that has not yet been confirmed by a notification.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Runs under the same lock as the notification branches, so a click and a
            	// notification cannot interleave their reads and writes of mPlayState.
            	synchronized(lock) {
                    if(mDMR != null) {
                        if(mDMR.getState() ==  AirDMR.MediaStatus.PAUSED) {
                            // Example: the user presses pause, then presses again after the DMR
                            // reports PAUSED but before the PAUSED notification arrives.
                            // mPlayState is still PAUSING, so the second click is ignored.
                            if((mPlayState != PlayState.PAUSING) && (mPlayState != PlayState.STOPPING)) {
                            	mPlayState = PlayState.RESUMING;
                            	disableActionButtons();
                        		// A new task is created on each click because an AsyncTask can run
                        		// only once. The blocking pause or resume call runs off the UI
                        		// thread.
                        		SetPlaybackStateAsynch playbackExecutor = new SetPlaybackStateAsynch();
                        		playbackExecutor.execute(EXECUTE_RESUME);
                            }

                        } else if(mDMR.getState() == AirDMR.MediaStatus.PLAYING) {
                            if((mPlayState != PlayState.RESUMING) && (mPlayState != PlayState.STOPPING)) {
                            	mPlayState = PlayState.PAUSING;
                            	disableActionButtons();
                        		SetPlaybackStateAsynch playbackExecutor = new SetPlaybackStateAsynch();
                        		playbackExecutor.execute(EXECUTE_PAUSE);
                            }                      

                        } else if (mDMR.getState() == AirDMR.MediaStatus.STOPPED) {
                        	// Stopped branch: mPlayState is not checked here. Setting STOPPING
                        	// blocks both branches above until a playback notification resets it
                        	// to NONE.
                        	mPlayState = PlayState.STOPPING;
                        	disableActionButtons();
                        	// With an empty queue, only a toast is shown and no play command is
                        	// sent.
                        	if (mDMR.getQueueSize() == 0){
                        		//nothing to play
    	    					Activity parent = getActivity();
    	    					if (parent != null ){
    	    						Toast.makeText(parent.getApplicationContext(), getResources().getString(R.string.emptyview_queue_text), Toast.LENGTH_SHORT).show();
    	    					}                        		
                        	} else {
                        		mDMR.playQueueNowAsync();                			
                        	}
                        	
                        } else {
                        	// Any other status, including null, only triggers a redraw from the
                        	// DMR.
                        	updateWithTrack(mDMR.getState());
                        	
                        }
                    }
            	}
            	
            }
        });
        
        // The icon and flag flip at once, and the DMR is told asynchronously. The skip buttons are
        // then re-evaluated, because repeat-all shows both of them whatever the queue position.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDMR != null){
					if (mIsRepeat){
						mIsRepeat = false;
						mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_normal);		
						mDMR.repeatAllAsync(false);
					} else {
						mIsRepeat = true;
						mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_pressed);
						mDMR.repeatAllAsync(true);
					}
					setSkipButtonsStatus();
				}
			}
		});
        
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDMR != null){
					if (mIsShuffle){
						mIsShuffle = false;
						mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_normal);		
						mDMR.shuffleAsync(false);
					} else {
						mIsShuffle = true;
						mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_pressed);
						mDMR.shuffleAsync(true);
					}
					setSkipButtonsStatus();
				}
			}
		});
        
        // Toggles between the enlarged album art and the normal controls, using mIsEnlarged.
        mAlbumArtImageView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
           		if (mIsEnlarged){
        			gotoControlsMode();
           		} else {
           			gotoAlbumArtMode();
           		}
            }
        });
                   
        // Hides both skip buttons until a later notification calls enableActionButtons.
        mSkipNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDMR != null) {
					disableActionButtons();
					mDMR.skipNext();
				}
			}
		});

        mSkipPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDMR != null) {
					disableActionButtons();
					mDMR.skipPrevious();
				}
			}
		});
        
        // Acts only inside a ContentFragment that has no queue fragment yet. If the equalizer is
        // showing, onBackPressed is called instead of opening the queue.
        mViewQueueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Fragment parentFrag = getParentFragment();
				if (parentFrag != null && parentFrag instanceof ContentFragment && !((ContentFragment)parentFrag).hasQueueFragment()){
					Activity parent = getActivity();
					if (parent != null){ 
						if (((ContentFragment)parentFrag).hasEqualizerFragment()){
							((MainActivity)parent).onBackPressed();
						} else {
							((MainActivity)parent).showDMRQueueLayout();
						}
					}
				}
			}
		});	 
        
        // The icon flips before the DMR confirms. A DMR_MUTE_CHANGED notification later sets the
        // icon from the device's own state.
        mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDMR != null) {
					if (mIsMuted){
						mIsMuted = false;
						mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);		
						mDMR.setMute(false);
					} else {
						mIsMuted = true ;
						mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);					
						mDMR.setMute(true);
					}					
				}
			}
		});
        
        // Opens the equalizer web view only under these conditions: the DMR passes isPhilipsDMR,
        // its firmware generation is not GENERATION_ZERO, no equalizer is already shown, and a
        // sound-settings URL exists.
        mEqualizerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Fragment parentFrag = getParentFragment();
				if (parentFrag != null && parentFrag instanceof ContentFragment && mDMR != null && !((ContentFragment)parentFrag).hasEqualizerFragment()){
					if (mDMR.isPhilipsDMR() && mDMR.getFirmwareGeneration() != AirDMR.FIRMWARE_GENERATION.GENERATION_ZERO){
						try {
							String soundSettingsURL = mDMR.getSoundSettingsURL();
							if (soundSettingsURL != null){
								Activity parent = getActivity();
								if (parent != null){
									// new URL throws MalformedURLException for an unparsable
									// string. It is caught below, so the click then has no effect.
									URL targetURL = new URL(soundSettingsURL);
									WebViewSource source = new WebViewSource(mDMR.getUUID(), getResources().getString(R.string.equalizer), null, targetURL, false, false, false);
									((MainActivity)parent).showEqualizerWebViewLayout(source);
								}
							}
						} catch (MalformedURLException e) {
						}
					}
				}
			}
		});
        
		// Only drags by the user are forwarded. setProgress calls made from code report fromUser
		// false, so programmatic updates never turn into volume commands.
		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    public void onProgressChanged(SeekBar seekBar, 
		          int progress, boolean fromUser) {
		    		if(fromUser && mDMR!=null) {
                      	addToVolumeQueueIgnoringEvents(mDMR, progress);
                       	ALog.d("Player", "Volume Slider::onProgressChanged:setVolume:" + progress);	    			
		    		}
		    }

		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
		
		mTrackArtistView.setEnabled(true);
		mTrackArtistView.setSelected(true);
		
		mTrackTitleView.setEnabled(true);
		mTrackTitleView.setSelected(true);
		
		return view;
	}
	
	/**
	 * Plays a one-second animation that moves the three layouts back to their own position. This
	 * replaces the filled-after slide and scale animations. It then re-enables the player and
	 * restores the button states.
	 */
	private void gotoControlsMode() {
        LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(R.id.player_album_art_layout);
        showOriginalView(albumArtLayout);
        RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.top_controls_placeholder_ll);
        showOriginalView(topLayout);
        RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_controls_placeholder_ll);
        showOriginalView(bottomLayout);
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.DMRPlayer);
		ActivityHelper.enableDisableViewGroup(layout, true);
		if (mDMR != null){
			// Runs after the whole group has been enabled, so the queue-based play and skip rules
			// are applied last. It is guarded because enableActionButtons dereferences mDMR.
			enableActionButtons();
		}
		
		mIsEnlarged = false;
	}

	/**
	 * Slides the top controls up and the bottom controls down by twice their height, and scales
	 * the album art to the width of its parent. Everything in the player is disabled except the
	 * album-art layout, so a tap on the image can still return to controls mode.
	 */
	private void gotoAlbumArtMode() {
		RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.top_controls_placeholder_ll);
		RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_controls_placeholder_ll);
        slideOffscreenVertically(topLayout, true);
        slideOffscreenVertically(bottomLayout, false);

        LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(R.id.player_album_art_layout);
        // Measured from the image matrix currently shown, before the scale animation starts.
        float scaleFactor = calculateImageScaleFactor(mAlbumArtImageView);
        
        enlargeAnimation(albumArtLayout, scaleFactor, true);

        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.DMRPlayer);
		ActivityHelper.enableDisableViewGroup(layout, false);
        ActivityHelper.enableDisableViewGroup(albumArtLayout, true);
        
        mIsEnlarged = true;
	}
	
	/**
	 * Stores and queues the volume chosen by the user and ignores volume notifications from the DMR while the user interacts with the UI.
	 * After 10 seconds without a new change the volume bar is re-synced with the DMR.
	 * @param dmr
	 * @param percentage - volume percentage chosen by the user
	 */
	private void addToVolumeQueueIgnoringEvents(AirDMR dmr, int percentage){
		// For an offline DMR the slider value is neither stored, sent nor protected from DMR events.
		if (dmr != null && dmr.isOnline()){
           	// Calling start on every slider move restarts the countdown. The re-sync therefore
           	// happens ten seconds after the last move, not the first.
           	bIgnoreVolumeChangesFromDMR = true;
           	if (mVolumeTimer == null){
           		mVolumeTimer = new VolumeTimer();
           	}
           	mVolumeTimer.start();	
			MainActivity parent = (MainActivity)getActivity();
			if (parent != null) {
				// volumePercent on the activity is the shared value that the hardware-key and
				// VOLUME_SET handlers read and write.
				parent.volumePercent = percentage;
				parent.addVolumeCommand(new VolumeCommand(dmr, false, percentage));
			}
		}		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onResume(){
		// Receivers are registered before updateCurrentDMR runs. The previous PlaybackTimer was
		// stopped in onPause, and a fresh one replaces it here. It is started at once only when
		// the DMR is already playing.
		super.onResume();
		listenToActivityBroadcasts();
		listenToDMRSelections();

		updateCurrentDMR();
		mPlaybackTimer = new PlaybackTimer();
		if (mDMR != null && mDMR.getState() == AirDMR.MediaStatus.PLAYING){
			mPlaybackTimer.start(0);
		}
			
       	// The VolumeTimer is kept across pauses and only created once.
       	if (mVolumeTimer == null){
       		mVolumeTimer = new VolumeTimer();
       	}
    
		MainActivity activity= (MainActivity)getActivity();
		if (activity != null){
			// Puts the DMR name in the action bar title and clears any subtitle.
			ActionBar bar = activity.getSupportActionBar();
			if (bar != null && mDMR != null){
				bar.setTitle(mDMR.getName());
				bar.setSubtitle(null);
			}
		}		
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Activity parent = getActivity();
		// Each receiver is unregistered and nulled. This stops a later updateCurrentDMR or onPause
		// from unregistering it again, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		if (parent != null && mDMRReceiver != null){
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if (parent != null && mActivityReceiver != null){
			parent.unregisterReceiver(mActivityReceiver);
			mActivityReceiver = null;
		}
		
		if (parent != null && mChangeReceiver != null){
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		
		if (mPlaybackTimer != null){
			mPlaybackTimer.stop();
		}		
		if (mVolumeTimer != null){
			mVolumeTimer.stop();
		}
		// Cleared because the VolumeTimer that would clear it was just stopped.
		bIgnoreVolumeChangesFromDMR = false;
		// Leaves album-art mode, so the fragment comes back showing its controls.
		if (mIsEnlarged){
			gotoControlsMode();
		}
	}
	
	@Override
	public void onDestroy() {
		// The receivers, the timer tasks and the album-art task check mDMR for null, and after
		// this they skip their work.
		mDMR = null;
		super.onDestroy();
	}
	
	/**
	 * Swaps to the activity's current DMR. The old DMR receiver is unregistered before the
	 * reference changes, so the previous device's notifications stop arriving. loadState and the
	 * equalizer check run even when no DMR is set: loadState then does nothing and the equalizer
	 * button is hidden.
	 */
	private void updateCurrentDMR() {
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity){

			if (mDMRReceiver != null){
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			mDMR = ((MainActivity)parent).getCurrentDMR(); 
			
			if (mDMR != null){
				ALog.d("Player","updated to DMR - " + mDMR.getName());
				// register listeners on intent that this DMR will post for, when it does post, this broadcast will be picked up by one of the receivers
				this.mDMRReceiver = new AirDMRReceiver();
				// The filter comes from the DMR, and the same argument is used when the receiver
				// is rebuilt on DMR_ONLINE.
				IntentFilter filter = mDMR.getActionsFilter(53144);
				parent.registerReceiver(this.mDMRReceiver, filter);
				
			}
			loadState();
			setEqualizerButtonVisibility();
			
		} else {
			ALog.d("Player","No DMR Set - No Activity bound");
		}		
	}
	
	/**
	 * INVISIBLE rather than GONE, so the button keeps its place in the layout when hidden.
	 */
	private void setEqualizerButtonVisibility(){
		if (mEqualizerButton != null){
			if (mDMR != null && mDMR.getSoundSettingsURL() != null){
				mEqualizerButton.setVisibility(View.VISIBLE);
				mEqualizerButton.setEnabled(true);
			} else {
				mEqualizerButton.setVisibility(View.INVISIBLE);
				mEqualizerButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * For a seekable DMR, removes any touch-blocking listener left by an earlier DMR and installs
	 * the seek handlers. Otherwise the bar keeps its look but consumes every touch, so only the
	 * playback timer moves it.
	 */
	private void loadSeekSupport(){
		
		if (mDMR != null){
			if (mDMR.canSeek()){
				mPlayingProgressBar.setOnTouchListener(null);
				mPlayingProgressBar.setFocusable(true);
				mPlayingProgressBar.setEnabled(true);
				
				//implement the seek handlers
				mPlayingProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					//show the time of the position the user is dragging to
					public void onProgressChanged(SeekBar seekBar, 
					          int progressVal, boolean fromUser) {
						
						if (fromUser){
							// Converts the bar's percentage into milliseconds. Example: progress
							// 25 with mDuration 240000 gives 60000, shown as "01:00".
							long position = (long)((float)(progressVal/100.0) * mDuration);
							
							// Positions above one hour use hh:mm:ss. Example: 3725000 gives 1
							// hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as
							// "01:02:05".
							if (position > 3600000){
								String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(position),
								        TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
								        TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))); 	
								mTrackTimePlayedLabel.setText(hms);								

							} else {								
								
								String hms = String.format(Locale.getDefault(), "%02d:%02d",
										TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
										TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)));
								mTrackTimePlayedLabel.setText(hms);
							}
						
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						// stop the timer to prevent progress updates while scrubbing
						if (mPlaybackTimer != null){
							mPlaybackTimer.stop();							
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						if (mDMR != null){
							// Example: the bar released at 50 with mDuration 200000 seeks to
							// 100000 ms.
							long seekToPercent = (long)(seekBar.getProgress());
							mDMR.seek((long)((float)(seekToPercent/100.0) * mDuration));
							
							// start a new timer, but wait 2 seconds before the next progress update
							if (mPlaybackTimer != null){
								mPlaybackTimer.start(2000);
							}
						}
					}
				});
				
			} else {
				// Non-seekable branch: the bar loses focus, and the listener below swallows
				// touches.
				mPlayingProgressBar.setFocusable(false);
				mPlayingProgressBar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true; //consume touch
					}
				});
			}
		}
	}
	
	private void loadState() {
		// redraw the UI from the DMR's state
		if (mDMR != null){
			updateWithTrack(mDMR.getState());
			loadSeekSupport();
			
			if (mDMR.isMute()){
				mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
			} else {
				mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
			}
			
			// The play button is hidden only when the queue is empty and nothing is playing.
			if (mDMR.getQueueSize() == 0 && !mDMR.isPlaying()){
				mPlayButton.setVisibility(View.INVISIBLE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);				
			}
			MainActivity parent = (MainActivity)getActivity();
			if (parent != null){
				// Overwrites the activity's volumePercent with the device value, so hardware keys
				// step from the real volume.
				parent.volumePercent = mDMR.getVolume();
				mVolumeBar.setProgress(parent.volumePercent);
			}
			AirDMR.MediaStatus mediaState = mDMR.getState();
			// Checked first because a switch on a null enum throws NullPointerException.
			if (mediaState != null){
				switch(mediaState){
					case PLAYING:
						//playing, set to play states
						mPlayButton.setPlayPauseStates(true,  false); 
						break;
					case PAUSED:							
						//paused, set to paused state
						mPlayButton.setPlayPauseStates(false,  true);
						break;
					default:
						//can't interpret state
						mPlayButton.setPlayPauseStates(false,  false);
						break;
				}
			}
			
			setShuffleMode();
			setRepeatMode();
			enableActionButtons();
			
			//Source is offline
			if (!mDMR.isOnline()){
		    	View currentView = getView();
		    	if (currentView != null){
		    		AlphaAnimation alpha = new AlphaAnimation(1, 0.5F);		    		
		    		alpha.setDuration(0); // Make animation instant
		    		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		    		currentView.setAnimation(alpha);
		    		currentView.invalidate();
		    	    RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
		    		ActivityHelper.enableDisableViewGroup(layout, false);
		    	}
			}
			
		}
	}
	
	/**
	 * Reloads the shuffle flag from the DMR so the next click toggles from the device's value, and
	 * matches the icon to it.
	 */
	private void setShuffleMode(){
		if (mDMR != null){			
			mIsShuffle = mDMR.isShuffleMode();
			if (mIsShuffle){
				mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_pressed);
			} else {
				mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_normal);				
			}
		}
	}
	
	/**
	 * Same as setShuffleMode, but for the repeat-all flag and icon.
	 */
	private void setRepeatMode(){
		if (mDMR != null){
			mIsRepeat = mDMR.isRepeatAllMode();
			if (mIsRepeat){
				mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_pressed);
			} else {
				mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_normal);				
			}
		}
		
	}
	
	/**
	 * Registered in onResume and unregistered in onPause. A new receiver object is created on each
	 * resume.
	 */
	private void listenToActivityBroadcasts(){
		Activity parent = getActivity();
		if (parent != null){
			// register a new receiver of intents for activity specific messages
			mActivityReceiver = new AirActivityReceiver();
			IntentFilter activityFilter = new IntentFilter();
			activityFilter.addAction("HARDWARE_VOLUME_KEYDOWN");
			activityFilter.addAction("HARDWARE_VOLUME_KEYUP");
			activityFilter.addAction("VOLUME_SET");
			parent.registerReceiver(mActivityReceiver, activityFilter);
		}		
	}
	
	private void listenToDMRSelections(){
		Activity parent = getActivity();
		if (parent != null){
			// register a listener for when a DMR has been selected to view
			mChangeReceiver = new DMRChangeReceiver();
			IntentFilter activityFilter = new IntentFilter();
			activityFilter.addAction("VIEW_DMR_CHANGED");
			parent.registerReceiver(mChangeReceiver, activityFilter);
		}		
	}
	
	public class DMRChangeReceiver extends BroadcastReceiver {
		/*
		 * Listens for the broadcast of a selected DMR, updates the UI for the current DMR and restarts its playback timer
		 */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (action.equals("VIEW_DMR_CHANGED")){
	    		ALog.d("Player","Received broadcast - current DMR changed");
				// updateCurrentDMR swaps the DMR receiver first. The old timer is then stopped so
				// that its task stops rescheduling itself. A new timer starts only if the new DMR
				// is playing.
				updateCurrentDMR();
				
				if (mPlaybackTimer != null){
					mPlaybackTimer.stop();							
				} 
				
				mPlaybackTimer = new PlaybackTimer();
				if (mDMR != null && mDMR.getState() == AirDMR.MediaStatus.PLAYING){
					mPlaybackTimer.start(0);
				}
				
		       	if (mVolumeTimer == null){
		       		mVolumeTimer = new VolumeTimer();
		       	}
			}
	    }
	}
	
	/**
	 * Applies hardware-key and VOLUME_SET broadcasts to the slider and the activity's
	 * volumePercent. No command is sent from here. Because these setProgress calls report fromUser
	 * false, the slider listener does not send one either.
	 */
	private class AirActivityReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (mDMR != null){
				MainActivity parent = (MainActivity)getActivity();
				if (parent != null){
					if (intent.getAction().equals("HARDWARE_VOLUME_KEYDOWN")){
						int currentVolume = mVolumeBar.getProgress();						
						// Steps down by VOLUME_ROCKER_STEP and clamps at 0. Example: 10 becomes 8,
						// and 1 becomes 0. At 0 nothing changes.
						if (currentVolume > 0){
							if (currentVolume > VOLUME_ROCKER_STEP){
								parent.volumePercent = currentVolume - VOLUME_ROCKER_STEP;
							} else {
								parent.volumePercent = 0;
							}	
							mVolumeBar.setProgress(parent.volumePercent);
						}						
					} 
					else if (intent.getAction().equals("HARDWARE_VOLUME_KEYUP")){
						int currentVolume = mVolumeBar.getProgress();	
						
						// Steps up by VOLUME_ROCKER_STEP and clamps at 100. Example: 97 becomes
						// 99, and 98 becomes 100.
						if (currentVolume < (100-VOLUME_ROCKER_STEP)){
							parent.volumePercent = currentVolume + VOLUME_ROCKER_STEP;
						} else {
							parent.volumePercent = 100;
						}			
						
						mVolumeBar.setProgress(parent.volumePercent);
					} 
					else if (intent.getAction().equals("VOLUME_SET")){
						// Copies the value the activity already holds into the bar.
						mVolumeBar.setProgress(parent.volumePercent);
					}					
				}	    	
	    	}
	    }
	}	
	
	// receive notifications from the DMR and update the UI accordingly
	private class AirDMRReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			MainActivity parent = (MainActivity)getActivity();
			
			// ignore broadcasts that arrive while the fragment has no activity or DMR
			if (parent != null && mDMR != null){
				// Offline: shows the toast, dims and disables the player, and stops progress
				// polling. The timer is stopped only when the view exists.
				if(AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
					parent.showDMROfflineToast(mDMR);
					View currentView = getView();
					if(currentView != null) {									            	
						AlphaAnimation alpha = new AlphaAnimation(1, 0.5F);										            	
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						currentView.setAnimation(alpha);
						currentView.invalidate();
						
					    RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
						ActivityHelper.enableDisableViewGroup(layout, false);
						
						if (mPlaybackTimer != null){
							mPlaybackTimer.stop();							
						}
					}
				} else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {					
					// Online: restores full alpha, redraws from the DMR, restarts polling if it is
					// playing, and re-enables the layout.
					View currentView = getView();
					if(currentView != null) {									            	
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);										            	
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						currentView.setAnimation(alpha);
						currentView.invalidate();
						
						loadState();
						if (mDMR.getState() == AirDMR.MediaStatus.PLAYING){
							mPlaybackTimer.start(0);
						}
												
					    RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
						ActivityHelper.enableDisableViewGroup(layout, true);
					}
					
					// The receiver being unregistered is the one running this method. It is
					// replaced by a new receiver with a freshly built filter from the DMR.
					if (mDMRReceiver != null){
						parent.unregisterReceiver(mDMRReceiver);
					}
					mDMRReceiver = new AirDMRReceiver();
					IntentFilter filter = mDMR.getActionsFilter(53144);
					parent.registerReceiver(mDMRReceiver, filter);	
					
					// Called after the layout is re-enabled, so the queue-based button rules are
					// applied last.
					enableActionButtons();
					
				} else if(AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")){	
					if (mDMR != null && bIgnoreVolumeChangesFromDMR == false) {
						if (parent != null) {
							// volume events are ignored while the user changes the volume, this prevents a feedback-loop of volume events
							parent.volumePercent = mDMR.getVolume();
							mVolumeBar.setProgress(parent.volumePercent);
						}
					}

				} else if(AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")){								
					if (mDMR != null){
						if (mDMR.isMute()){
							mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
						} else {
							mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
						}
					}
				} 
				else if(AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PLAYING")) {				
		            // A PLAYING notification is ignored while a pause is unconfirmed, so it cannot
		            // flip the button back. The state is reset to NONE either way. Example: the
		            // user pauses, a stale PLAYING arrives and is ignored, and the later PAUSED
		            // notification is then applied.
		            synchronized(lock) {
			    		if((mPlayState != PlayState.PAUSING) && (mDMR != null)) {
			                if(mPlaybackTimer != null){
			        			mPlaybackTimer.start(0);
			                }

			                updateWithTrack(AirDMR.MediaStatus.PLAYING);				    				
							mPlayButton.setPlayPauseStates(true, false); 																
							enableActionButtons();

			    		} 		    		
			    		mPlayState = PlayState.NONE;
		            }
					

				} 
				else if(AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STOPPED")) {
			    	// The DMR's own isPlaying decides. A STOPPED notification while the device
			    	// still reports playing is handled like PLAYING, unless a pause is pending.
			    	// Otherwise polling stops and the track display is cleared.
			    	synchronized(lock) {
			            if (mDMR != null){
			    			if (mDMR.isPlaying()){
			    				if (mPlayState != PlayState.PAUSING){
			    					if (mPlaybackTimer != null){
			    						mPlaybackTimer.start(0);
			    					}
			    					updateWithTrack(AirDMR.MediaStatus.PLAYING);
			    					mPlayButton.setPlayPauseStates(true, false);
			    					enableActionButtons();
			    				}
			    			} else {
			    	            mPlaybackTimer.stop();
			    	            updateWithTrack(AirDMR.MediaStatus.STOPPED);
			    	            mPlayButton.setPlayPauseStates(false, false);
			    	            enableActionButtons();
			    			}
			            }
			            mPlayState = PlayState.NONE;
			    	}				

				} 
				else if(AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PAUSED")) {	
					// Ignored while a resume is unconfirmed. PlaybackTimer.pause cancels polling
					// in the same way stop does.
					synchronized(lock) {
			    		if((mPlayState != PlayState.RESUMING) && (mDMR != null)) {
	        				mPlaybackTimer.pause();
		    				updateWithTrack(AirDMR.MediaStatus.PAUSED);				    				
							mPlayButton.setPlayPauseStates(false, true); 
							enableActionButtons();

			    		}
			    		mPlayState = PlayState.NONE;
					}					

				} 
				else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")){
					// Queue changes can change play-button visibility and which skip buttons
					// apply, so both are re-evaluated.
					ALog.d("Player","Queue updated - refresh buttons");
					enableActionButtons();
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MODE_CHANGED")){
					// If the component reports one of the three other modes, the activity drops
					// this content and shows the TYPE_INTERNET_RADIO_PLAYER layout. A return to
					// DMR mode redraws the state here.
					if (mDMR != null && mDMR.getComponent() != null){
						if (mDMR.getComponent().isSpotifyMode() || mDMR.getComponent().isAuxInMode() || mDMR.getComponent().isRadioMode()){
							MainActivity act = (MainActivity)getActivity();
							if (act != null){
								act.removeContentFragment();
								act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);								
							}
						} else if (mDMR.getComponent().isDMRMode()){
							loadState();
						}
					}	    							
				}
			}
	    }
	}
	
    // load the text fields with the current track - whether it is playing, paused etc.
    private void updateWithTrack(AirDMR.MediaStatus mediaState) {
    	// Does nothing without a view. It refreshes the shuffle icon, reads the current track and
    	// its progress, and fills the labels. PAUSED swaps the text for the paused string. STOPPED
    	// clears everything and returns before the skip buttons and album-art steps. Other states
    	// update the text, the skip buttons and the art.
    	View v = getView();
    	if(v != null) {    	
    		
    		setShuffleMode();
    		if(mTrackTitleView!=null && mTrackArtistView!=null && mDMR!=null) {
    			mCurrentTrack = mDMR.getCurrentTrack();
    			if(mCurrentTrack!=null) {	    		
    				ALog.d("Player", "CurrentTrack: " + mCurrentTrack.getArtist() + " - " + mCurrentTrack.getTitle() + ", albumArtUrl:" + mCurrentTrack.getAlbumArtURL() );

    				long position = 0;
    				
    				if (mCurrentTrack instanceof AirMediaPlayableObject){
    	        	
	    	        	// Refreshes position and duration on the track object before they are
	    	        	// read, and mDuration is updated from it.
	    	        	mDMR.updateTrackWithProgress((AirMediaPlayableObject)mCurrentTrack);
	    	        	
	    	        	position = ((AirMediaPlayableObject)mCurrentTrack).getPosition();
	    	        	long duration = ((AirMediaPlayableObject) mCurrentTrack).getDuration();
	       	        	mDuration = duration;
	                
	    				ALog.d("Player", "CurrentTrack:position:" + position + ", duration:" + duration );
	                
	    				mTrackTotalTimeLabel.setText(formatTimeForDisplay(duration));
	                						
	    				// A position past the end shows the total time as the time played and
	    				// leaves the progress bar unchanged.
	    				if (position > duration){
	    					mTrackTimePlayedLabel.setText(mTrackTotalTimeLabel.getText());	
	    				} else 
	    				if (position > 0 && duration > 0){
	    			    	// Rounded to the nearest percent. Example: 90000 of 240000 gives 37.5
	    			    	// + 0.5 = 38.
	    			    	int percentage = (int) (((double)(position) * 100 / duration) + 0.5);
	    			    	mPlayingProgressBar.setProgress(percentage);
	    			    	if (position > 3600000){
	    			    		String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(position),
	    					        TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
	    					        TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))); 	
	    			    		
	    		            	mTrackTimePlayedLabel.setText(hms);
	    			    	} else {
	    			    		String hms = String.format(Locale.getDefault(), "%02d:%02d",
	    			    				TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
	    						        TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)));
	    		            	mTrackTimePlayedLabel.setText(hms);
	    			    	}
	    				} else {
	    					mPlayingProgressBar.setProgress(0);	    					
	    				}
    				}

    				String textForArtist = mCurrentTrack.getArtist();
    				String textForTitle = mCurrentTrack.getTitle();
    				
            		if (mediaState != null){
						switch(mediaState){
							case PAUSED:
								//Paused
								textForArtist = "";
								
								// While paused, the artist is blanked. The title becomes the
								// paused string, or stays empty when the position is still 0.
								if (position > 0){
									textForTitle = getResources().getString(R.string.paused);
								} else {
									textForTitle = "";
								}
							
								break;
							case STOPPED:
								//stopped
								mTrackArtistView.setText(null);
	    						mTrackTitleView.setText(null);
	    						mPlayingProgressBar.setProgress(0);
	    						mTrackTimePlayedLabel.setText(R.string.time_zero);
	    						mTrackTotalTimeLabel.setText(R.string.time_zero);
								// Leaves album-art mode before showing the default art, so the
								// controls are not left off screen.
								if (mIsEnlarged){
									gotoControlsMode();
								}
								mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));									
								return;
							default:
								break;							
						}
            		}
    				
					// update song title
					String oldTitle = mTrackTitleView.getText().toString();
    				
    				// Text is written only when the title differs from the one shown, so repeated
    				// calls for the same track leave both views untouched. The artist view is
    				// updated only together with the title.
    				if(textForTitle!=null && !textForTitle.equals(oldTitle)) {
	    				// set the tracks new info
						mTrackArtistView.setText(textForArtist);
						mTrackTitleView.setText(textForTitle);
    				}
                    // set the state of the skip buttons
                    setSkipButtonsStatus();
                    // No download for a null title or the literal "Unknown". Those cases show the
                    // default art instead.
                    if (mCurrentTrack.getTitle() != null && !mCurrentTrack.getTitle().equals("Unknown")){
                        // fetch the album art in the background
                        DownloadAlbumArtAsynch query = new DownloadAlbumArtAsynch();
                        query.execute("");
                    } else {
                    	if (mIsEnlarged){
        					gotoControlsMode();
        				}
                    	mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));	
                    }

    			} else {
    				ALog.d("Player", "CurrentTrack: is null");
	            	// With no current track while playing or paused, the previous text and art are
	            	// kept. Any other state clears them.
	            	if (mediaState != AirDMR.MediaStatus.PLAYING && mediaState != AirDMR.MediaStatus.PAUSED){
	            		mTrackArtistView.setText(null);
	            		mTrackTitleView.setText(null);
	            		mPlayingProgressBar.setProgress(0);
	            		mTrackTimePlayedLabel.setText(R.string.time_zero);
	            		mTrackTotalTimeLabel.setText(R.string.time_zero);
	    				if (mIsEnlarged){
	    					gotoControlsMode();
	    				}
	    				mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));
	            	}
    			}
    		}
    	}
    }
	
    // download the album art through the DMR and show it
    private class DownloadAlbumArtAsynch extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				if (mDMR != null){
					mDMR.downloadAlbumArt();
					
	    			// update the cover on the UI thread
	    			Activity parent = getActivity();
	    			if (parent != null){
	    				parent.runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								if (mDMR != null && mDMR.getState() != AirDMR.MediaStatus.STOPPED){
							    	Bitmap albumArt = mDMR.getAlbumArt();
							    	
							    	if (albumArt != null){
							    		// Leaves album-art mode before the image changes.
							    		if (mIsEnlarged){
											gotoControlsMode();
							    		}
						    			
							    		//set the track art
							    		try{
							    	    	// The cast throws when the current drawable is not a
							    	    	// BitmapDrawable, or when there is none. The exception
							    	    	// is caught, and the new bitmap is then set.
							    	    	Bitmap oldBitmap = ((BitmapDrawable)mAlbumArtImageView.getDrawable()).getBitmap();
							    	    	// Bitmap does not override equals, so this skips the
							    	    	// update only when the same Bitmap object is already
							    	    	// shown.
							    	    	if (oldBitmap != null && oldBitmap.equals(albumArt)){
							    	    		//no need to update, image is the same
							    	    		return;
							    	    	} 
							    		} catch (Exception e){}
							    		
							    		mAlbumArtImageView.setImageBitmap(albumArt);									    		
							    	} else {
							    		if (mIsEnlarged){
											gotoControlsMode();
							    		}
							    		mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));								    		
							    	}
								}
							}
						});	    			
	    				
	    			}
							    	
			    	
				}
			} catch (Exception e) {
				ALog.e("Player", "DMRPlayerFragment::DownloadAlbumArtAsynch():E: " + e.getMessage());
			}
			
			response = "DownloadAlbumArtAsynch executed";
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPostExecute(String result) {}
    	
    }
    
	/**
	 * Runs the blocking pause or resume on a worker thread and adjusts polling to match.
	 * PlaybackTimer.start and pause are synchronized methods.
	 */
	private class SetPlaybackStateAsynch extends AsyncTask<String, Void, String>{
		@Override
    	protected void onPreExecute() {}
    	
		@Override
		protected void onProgressUpdate(Void... values) {}
    	
		@Override
    	protected void onPostExecute(String result) {}
		
		@Override
		protected String doInBackground(String... params) {
			String response = "";

			// A missing or unknown parameter does nothing.
			if(params != null && params.length > 0 && params[0].equals(EXECUTE_PAUSE)) {
				ALog.d("Player", "SetPlaybackStateAsync::doInBackground:Pause...");
				mDMR.pause();
				mPlaybackTimer.pause();
			} else if(params != null && params.length > 0 && params[0].equals(EXECUTE_RESUME)) {
				ALog.d("Player", "SetPlaybackStateAsync::doInBackground:Resume...");
				mDMR.resume();
				mPlaybackTimer.start(0);
			}
		
			response = "SetPlaybackStateAsynch executed";
			return response;
		}
	}	
	
	/**
	 * Rules: an empty queue hides both skip buttons, and repeat-all or shuffle shows both.
	 * Otherwise previous is hidden on the first track and next on the last. Example: at the first
	 * of three tracks with neither mode on, previous is hidden and next is shown.
	 */
	private void setSkipButtonsStatus() {
		if (mDMR != null){
	        // status of skip next button
			if (mDMR.getQueueSize() == 0){
				// the queue is empty - nothing to skip to
				mSkipPrevButton.setEnabled(false);
				mSkipPrevButton.setVisibility(View.INVISIBLE);
				
				mSkipNextButton.setEnabled(false);
				mSkipNextButton.setVisibility(View.INVISIBLE);
			} 
			else if (mDMR.isRepeatAllMode() || mDMR.isShuffleMode()){
				mSkipPrevButton.setEnabled(true);
				mSkipPrevButton.setVisibility(View.VISIBLE);
				
				mSkipNextButton.setEnabled(true);
				mSkipNextButton.setVisibility(View.VISIBLE);
			}
			else {
				if (mDMR.isFirstTrackOnQueue()){
					mSkipPrevButton.setEnabled(false);
					mSkipPrevButton.setVisibility(View.INVISIBLE);
				} else {
					mSkipPrevButton.setEnabled(true);
					mSkipPrevButton.setVisibility(View.VISIBLE);			
				}
				
				if (mDMR.isLastTrackOnQueue()){
					mSkipNextButton.setEnabled(false);
					mSkipNextButton.setVisibility(View.INVISIBLE);					
				} else {
					mSkipNextButton.setEnabled(true);
					mSkipNextButton.setVisibility(View.VISIBLE);							
				}
				
			}
		}
		
	}
	
	/**
	 * Hides both skip buttons while a command is pending. Callers must ensure mDMR is non-null,
	 * because it is dereferenced without a check.
	 */
	private void disableActionButtons(){
		if (mDMR.getQueueSize() == 0 && !mDMR.isPlaying()){
			mPlayButton.setVisibility(View.INVISIBLE);
		} else {
			mPlayButton.setVisibility(View.VISIBLE);
		}

		if (mSkipPrevButton != null){
			mSkipPrevButton.setEnabled(false);
			mSkipPrevButton.setVisibility(View.INVISIBLE);
		}			
		if (mSkipNextButton != null){
			mSkipNextButton.setEnabled(false);
			mSkipNextButton.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Reapplies the play-button visibility rule and the skip-button rules. Like
	 * disableActionButtons, it needs a non-null mDMR.
	 */
	private void enableActionButtons(){
		if (mDMR.getQueueSize() == 0 && !mDMR.isPlaying()){
			mPlayButton.setVisibility(View.INVISIBLE);
		} else {
			mPlayButton.setVisibility(View.VISIBLE);
		}
		setSkipButtonsStatus();	
	}
	
	/*
	 * Slides the view two of its heights up or down, out of the screen
	 */
	private Animation slideOffscreenVertically(View view, boolean onScreen) {
		Animation slide = null;
		// onScreen true moves the view up by twice its own height, and false moves it down by the
		// same amount.
		if (onScreen)
	        slide = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f);		
		else 
	        slide = new TranslateAnimation(
		            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f);
	        
		
	    // Fill-after keeps the view off screen once the one-second slide ends, until
	    // showOriginalView starts a new animation on it.
	    slide.setFillAfter(true);
		slide.setFillEnabled(true);
		
	    slide.setDuration(1000);
	    view.startAnimation(slide);

	    slide.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {}
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        @Override
	        public void onAnimationEnd(Animation animation) {}
	    });
	    
	    return slide;
	}
	
	/**
	 * Animates from zero offset to zero offset. Starting it replaces the filled-after slide or
	 * scale, so the view shows at its layout position again for the second the animation runs.
	 */
	private Animation showOriginalView(View view) {
        Animation slide = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
	    slide.setDuration(1000);
	    slide.setFillAfter(true);
		slide.setFillEnabled(true);
	    view.startAnimation(slide);

	    slide.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {}
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        @Override
	        public void onAnimationEnd(Animation animation) {}
	    });
	    return slide;
	}
	
	/**
	 * Ratio of the parent's width to the width at which the image is drawn. Example: parent 1080,
	 * intrinsic width 500 and matrix scale 1.2 give a drawn width of 600 and a factor of 1.8. It
	 * returns 1 when there is no drawable or when anything throws.
	 */
	private float calculateImageScaleFactor(ImageView iv) {
		float xValueChange = 1.0f;
		try {
		    float screenWidth = ((View)iv.getParent()).getWidth();
		
		    float[] f = new float[9];
		    iv.getImageMatrix().getValues(f);
		
		    float scaleX = f[Matrix.MSCALE_X];
	
			final Drawable d = iv.getDrawable();
			if (d != null) {
				final int origW = d.getIntrinsicWidth();
				int actW = Math.round(origW * scaleX);
				xValueChange = screenWidth/actW;
			}
			
		} catch (Exception e) {
		}
		
		return xValueChange;
	}
	
	private void enlargeAnimation(View view, float scaleFactor, boolean fadeOut) {
	    // The same factor is used on both axes around the view's center, and fill-after keeps the
	    // enlarged size.
	    ScaleAnimation slide = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, 
	    								Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    slide.setDuration(1000);
	    slide.setFillAfter(true);
	    slide.setFillEnabled(true);
	    
	    view.startAnimation(slide);	
	}	
	
	/**
	 * Polls the playback progress of the current track every second and updates the time labels and the progress bar
	 */
    private class PlaybackTimer {
    	
    	private Timer mPlaybackTimer = new Timer();
    	private TimerTask mPlaybackTimerTask = null;
    	
        /**
         * Written by the timer thread and read by the UI runnable. When the track is not playable,
         * the values from the previous run are drawn again.
         */
        private long stackPosition = 0;
        private long stackDuration = 0;
    	
    	public PlaybackTimer(){

    	}
    	
    	private void init() {	    		
    		mPlaybackTimerTask = new TimerTask() {
    			@Override
    			public void run() {
					synchronized(this){
			        	// mDuration is refreshed here too, so seek conversions use the latest
			        	// length.
			        	if (mPlayingProgressBar != null && mDMR != null && mCurrentTrack != null && mCurrentTrack instanceof AirMediaPlayableObject){
							// update data
							mDMR.updateTrackWithProgress((AirMediaPlayableObject)mCurrentTrack);
							
							stackPosition = ((AirMediaPlayableObject)mCurrentTrack).getPosition();
			        		stackDuration = mDuration = ((AirMediaPlayableObject) mCurrentTrack).getDuration();

							ALog.d("Player" , "CurrentTrack:position:" + stackPosition + ", duration:" + stackDuration );
			        	}
					}
						
					Activity parent = getActivity();
					if (parent != null){
						parent.runOnUiThread(new Runnable() {
							public void run() {

								mTrackTotalTimeLabel.setText(formatTimeForDisplay(stackDuration));
								
								// Same display rules as updateWithTrack: a position past the end
								// copies the total, and a zero or missing position resets the bar.
								if (stackPosition > stackDuration){
									mTrackTimePlayedLabel.setText(mTrackTotalTimeLabel.getText());	
								} else 
								if (stackPosition > 0 && stackDuration > 0){
							    	int percentage = (int) (((double)(stackPosition) * 100 / stackDuration) + 0.5);
							    	mPlayingProgressBar.setProgress(percentage);
							    	if (stackPosition > 3600000){
							    		String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(stackPosition),
									        TimeUnit.MILLISECONDS.toMinutes(stackPosition) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(stackPosition)),
									        TimeUnit.MILLISECONDS.toSeconds(stackPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(stackPosition)));
							    		
							            mTrackTimePlayedLabel.setText(hms);
							    	} else {
							    		String hms = String.format(Locale.getDefault(), "%02d:%02d",
							    				TimeUnit.MILLISECONDS.toMinutes(stackPosition) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(stackPosition)),
										        TimeUnit.MILLISECONDS.toSeconds(stackPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(stackPosition)));
							            mTrackTimePlayedLabel.setText(hms);
							    	}
								} else {
									mPlayingProgressBar.setProgress(0);	    					
								}
						
			        		}
			        	});			        	
						
						// The task reschedules itself from inside: start() cancels this Timer,
						// which Timer allows from its own task, and the current run is the last
						// one on it. After stop() or pause() no further run is scheduled.
						synchronized(PlaybackTimer.this){
							if (mPlaybackTimer != null){
								start(1000);
							}
						}
					}
    			}
	    	};
    	}

    	/**
    	 * A cancelled Timer cannot schedule again, and a TimerTask cannot be scheduled twice. Both
    	 * are therefore rebuilt on each start. Delays used are 0 for immediate, 1000 between polls
    	 * and 2000 after a seek.
    	 */
    	public synchronized void start(long milliseconds){
				
    		if (mPlaybackTimer != null){
    			mPlaybackTimer.cancel();
    			mPlaybackTimer.purge();
    			mPlaybackTimer = null;
    		}
    		
    		init();
    		mPlaybackTimer = new Timer();
    		mPlaybackTimer.schedule(mPlaybackTimerTask, milliseconds);
    	}
    	
    	/**
    	 * Same effect as pause: the Timer is cancelled and dropped, so nothing reschedules.
    	 */
    	public synchronized void stop(){
    		pause();
    	}
    	
    	public synchronized void pause(){
    		if (mPlaybackTimer != null){
    			mPlaybackTimer.cancel();
    			mPlaybackTimer.purge();
    			mPlaybackTimer = null;
    		}
    	}
    }	
    
    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss above one hour. Example: 245000 gives 4 minutes
     * and 245 - 240 = 5 seconds, shown as "04:05".
     */
    private String formatTimeForDisplay(long timeValue){
    	String hms;
    	if (timeValue > 3600000){
    		hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", 
    				TimeUnit.MILLISECONDS.toHours(timeValue),
    				TimeUnit.MILLISECONDS.toMinutes(timeValue) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeValue)),
    				TimeUnit.MILLISECONDS.toSeconds(timeValue) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeValue)));    		
    	} else {
    		hms = String.format(Locale.getDefault(), "%02d:%02d", 
    				TimeUnit.MILLISECONDS.toMinutes(timeValue) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeValue)),
    				TimeUnit.MILLISECONDS.toSeconds(timeValue) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeValue)));
    	}    		
    	 	
    	return hms;
    }
    
    /**
     * Volume Timer for breathing space in between user interaction frequency 
     *
     */
    private class VolumeTimer {
    	
    	/**
    	 * The Timer created here is cancelled by the first start call, which replaces it.
    	 */
    	private Timer mVolumeTimer = new Timer();
    	private TimerTask mVolumeTimerTask = null;
    		    	
    	public VolumeTimer(){
    	}
    	
    	private void init() {	    		
    		mVolumeTimerTask = new TimerTask() {
    			@Override
    			public void run() {
					MainActivity parent = (MainActivity)getActivity();
					if (parent != null){
						parent.runOnUiThread(new Runnable() {
							public void run() {
					        	// Cleared on the UI thread, the same thread that runs the
					        	// receivers that read the flag.
					        	bIgnoreVolumeChangesFromDMR = false;
								MainActivity parent = (MainActivity)getActivity();
								if (parent != null && mDMR != null){
									// re-sync to the volume of the DMR
									parent.volumePercent = mDMR.getVolume();
									mVolumeBar.setProgress(parent.volumePercent);
								}				        		
				        	}
				        });
					}
    			}
	    	};
    	}

    	public synchronized void start(){
    		// Cancels any pending countdown, so only the latest start fires.
    		stop();
    		
    		init();
    		mVolumeTimer = new Timer();
    		mVolumeTimer.schedule(mVolumeTimerTask, 10000);
    	}
    	
    	public synchronized void stop(){
    		if (mVolumeTimer != null){
    			mVolumeTimer.cancel();
    			mVolumeTimer.purge();
    			mVolumeTimer = null;
    		}
    	}
    }
        
}
