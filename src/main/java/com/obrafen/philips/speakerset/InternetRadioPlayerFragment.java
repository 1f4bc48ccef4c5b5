/*
 * Drives a player screen for the device returned by MainActivity.getCurrentDMR(). It copies that
 * device's mute, volume, play state, artwork and metadata into the views, and sends button, slider
 * and seek-bar input back to the device's component. onResume registers three broadcast receivers
 * and binds the device through updateCurrentDMR and loadState; onPause unregisters them and stops
 * the progress timer, so the receivers live only while the fragment is resumed. Device broadcasts
 * handled by AirDMRReceiver re-run loadState or loadAllowableControls, dim the view while the
 * device is offline, and start or stop PlaybackTimer, which estimates the playback position
 * between reads from the device. Tapping the album art switches between the controls layout and an
 * enlarged-artwork layout using view animations.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class InternetRadioPlayerFragment extends SherlockFragment {

	/**
	 * Static monitor shared by every instance of this fragment. The play button handler and the
	 * play-state branches of AirDMRReceiver hold it while they read component state and set the
	 * play button, so those read-then-set sequences do not interleave.
	 */
	private static Object lock = new Object();
	public static final int VOLUME_ROCKER_STEP = 2;
	static NetworkEvent[] netEvent = NetworkEvent.values();

	// UI view items
	private AirPlayButton mPlayButton = null;
	private ImageButton mMuteButton = null;
	private ImageButton mPrevButton = null;
	private ImageButton mNextButton = null;
	private SeekBar mVolumeBar = null;
	private SeekBar mPlayingProgressBar = null;
	private TextView mTrackTimePlayedLabel = null;
	private TextView mTrackTotalTimeLabel = null;
	private AirMarqueeTextView mProgramNameView = null;
	private AirMarqueeTextView mProgramDescriptionView = null;

	/**
	 * Created in loadState the first time a device with a component is loaded, then reused. It is
	 * null until then.
	 */
	private PlaybackTimer mPlaybackTimer = null;

	private ImageView mAlbumArtImageView = null;
	/**
	 * True while the enlarged-artwork layout is shown. The album-art click toggles on it, and
	 * onPause uses it to restore the controls layout before the fragment leaves the screen.
	 */
	private boolean mIsEnlarged = false;

	/**
	 * Device currently shown, fetched from MainActivity in updateCurrentDMR. It is null when no
	 * device is selected and after onDestroy, so each use first checks it and its component.
	 */
	private AirDMR mDMR = null;
	/**
	 * Each receiver field is set when its receiver is registered with the activity, and onPause
	 * unregisters the receiver and clears the field. This way a later unregister call never
	 * targets a receiver that is already gone.
	 */
	private AirDMRReceiver mDMRReceiver = null;
	private AirActivityReceiver mActivityReceiver = null;
	private DMRChangeReceiver mChangeReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container supplies only layout parameters; the fragment manager attaches the
		// returned view itself.
		final View view = inflater.inflate(R.layout.fragment_dmrradioplayer,
				container, false);

		mProgramNameView = (AirMarqueeTextView) view
				.findViewById(R.id.track_artist_tv);
		mProgramDescriptionView = (AirMarqueeTextView) view
				.findViewById(R.id.track_title_tv);
		mAlbumArtImageView = (ImageView) view
				.findViewById(R.id.player_album_art_iv);
		mPlayButton = (AirPlayButton) view.findViewById(R.id.play_ib);
		mMuteButton = (ImageButton) view.findViewById(R.id.mute_ib);
		mVolumeBar = (SeekBar) view.findViewById(R.id.volume_bar);
		mTrackTimePlayedLabel = (TextView) view
				.findViewById(R.id.track_time_played_tv);
		mPlayingProgressBar = (SeekBar) view
				.findViewById(R.id.track_progress_pb);
		mTrackTotalTimeLabel = (TextView) view.findViewById(R.id.track_length_tv);

		// Taps are ignored until a device with a component is bound.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDMR != null && mDMR.getComponent() != null) {
					synchronized (lock) {
						// In radio mode the play button works as a mute toggle: muting shows the
						// paused state and unmuting shows the playing state. In other modes it
						// pauses or resumes only when canPause() is true; otherwise the tap does
						// nothing.
						if (mDMR.getComponent().isRadioMode()) {
							if (mDMR.getComponent().isMute()) {
								mDMR.getComponent().setMute(false);
								mPlayButton.setPlayPauseStates(true, false);
							} else {
								mDMR.getComponent().setMute(true);
								mPlayButton.setPlayPauseStates(false, true);
							}
						} else {
							if (mDMR.getComponent().canPause()) {
								if (mDMR.getComponent().isPlaying()) {
									mDMR.getComponent().pause();
									mPlayButton.setPlayPauseStates(false, true);
								} else {
									mDMR.getComponent().resume();
									mPlayButton.setPlayPauseStates(true, false);
								}

							}
						}
					}
				}
			}
		});

		// Previous and next start hidden. loadAllowableControls shows them and attaches their
		// listeners once the component reports canPrevious() or canNext().
		mPrevButton = (ImageButton) view.findViewById(R.id.previous_ib);
		if (mPrevButton != null) {
			mPrevButton.setVisibility(View.INVISIBLE);
		}

		mNextButton = (ImageButton) view.findViewById(R.id.next_ib);
		if (mNextButton != null) {
			mNextButton.setVisibility(View.INVISIBLE);
		}

		mAlbumArtImageView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A second tap on the enlarged art returns to the controls layout.
				if (mIsEnlarged)
					gotoControlsMode();
				else
					gotoAlbumArtMode();
			}
		});

		mMuteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mDMR != null && mDMR.getComponent() != null) {

					// The icon changes before the command is sent, and the pressed drawable marks
					// the muted state. DMR_MUTE_CHANGED broadcasts and loadState use the same
					// drawable mapping, so all three places must agree.
					if (mDMR.getComponent().isMute()) {
						mMuteButton
								.setImageResource(R.drawable.btn_volume_mute_enable_normal);
						mDMR.getComponent().setMute(false);
					} else {
						mMuteButton
								.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
						mDMR.getComponent().setMute(true);
					}

				}

			}

		});

		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Only user drags are forwarded. setProgress calls from loadState and the
				// receivers also fire this callback, with fromUser false, and those must not send
				// the volume back to the device.
				if (fromUser) {
					if (mDMR != null && mDMR.getComponent() != null) {
						// onResume sets the bar's range from getMaxVolume(), so progress is a raw
						// device volume step. The parent's volumePercent is then refreshed from
						// the component.
						mDMR.getComponent().setVolume(progress);
						MainActivity parent = (MainActivity) getActivity();
						if (parent != null) {
							parent.volumePercent = mDMR.getComponent().getVolumePercent();
							ALog.d("Player","Volume Slider::onProgressChanged:setVolume(step):" + progress);
						}
					} 
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mProgramNameView.setEnabled(true);
		mProgramNameView.setSelected(true); // enable marquee effect
		mProgramDescriptionView.setEnabled(true);
		mProgramDescriptionView.setSelected(true);

		return view;
	}

	/**
	 * Undoes gotoAlbumArtMode. A zero-offset translate with fill-after replaces each layout's held
	 * slide or scale, which returns the views to where they were laid out. The whole player is
	 * then re-enabled and the play button enabled when a device is bound.
	 */
	private void gotoControlsMode() {

		LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(
				R.id.player_album_art_layout);
		showOriginalView(albumArtLayout);

		RelativeLayout topLayout = (RelativeLayout) getView().findViewById(
				R.id.top_controls_placeholder_ll);
		showOriginalView(topLayout);

		RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(
				R.id.bottom_controls_placeholder_ll);
		showOriginalView(bottomLayout);

		RelativeLayout layout = (RelativeLayout) getView().findViewById(
				R.id.StationPlayer);
		enableDisableViewGroup(layout, true);
		enableActionButtons();

		mIsEnlarged = false;

	}

	/**
	 * Slides the top controls up and the bottom controls down, each by twice its own height, and
	 * scales the art layout so the image spans its parent's width. View animations move only the
	 * drawing, not the touch areas, so the controls stay tappable where they were laid out;
	 * disabling the player's children is what stops them from responding.
	 */
	private void gotoAlbumArtMode() {

		RelativeLayout topLayout = (RelativeLayout) getView().findViewById(
				R.id.top_controls_placeholder_ll);

		RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(
				R.id.bottom_controls_placeholder_ll);

		slideOffscreenVertically(topLayout, true);
		slideOffscreenVertically(bottomLayout, false);

		LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(
				R.id.player_album_art_layout);

		// The factor is read from the image's current matrix and drawable before the scale starts,
		// while the image is still at its normal size.
		float scaleFactor = calculateImageScaleFactor(mAlbumArtImageView);

		enlargeAnimation(albumArtLayout, scaleFactor, true);

		RelativeLayout layout = (RelativeLayout) getView().findViewById(
				R.id.StationPlayer);
		// Order matters: the whole player is disabled first and the art layout's children are
		// re-enabled second. If the art layout sits inside the player, the first call disables it
		// as well.
		enableDisableViewGroup(layout, false);
		enableDisableViewGroup(albumArtLayout, true);

		mIsEnlarged = true;

	}

	/**
	 * Makes the progress bar interactive only when the component reports canSeek(). Otherwise it
	 * installs a touch listener that consumes every event. It does nothing when no component is
	 * bound. Progress is treated as a percentage of the duration, which matches the SeekBar
	 * default maximum of 100, since no maximum is set here.
	 */
	private void loadSeekSupport() {
		if (mDMR != null && mDMR.getComponent() != null) {
			if (mDMR.getComponent().canSeek()) {

				mPlayingProgressBar.setFocusable(true);
				mPlayingProgressBar.setEnabled(true);
				// Removes the consuming touch listener that an earlier non-seekable source may
				// have left.
				mPlayingProgressBar.setOnTouchListener(null);
				mPlayingProgressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser) {
									// Calculate the position to display as
									// (progress / 100) * duration
									float progressFloat = (float) (progress / 100.0);
									// Example: progress 25 of a 240000 ms duration gives posLong
									// 60000, and the label shows 01:00. While dragging only the
									// label changes; the seek is sent on release.
									long posLong = (long) (progressFloat * mDMR
											.getComponent().getDuration());

									String posToDisplay = "";

									// Above one hour an hours field is added; for example, 3723000
									// ms shows 01:02:03. Exactly 3600000 ms still takes the mm:ss
									// branch. There, whole hours are subtracted from the minutes,
									// so it shows 00:00.
									if (posLong > 3600 * 1000) // hh:mm:ss
									{
										posToDisplay = String.format(Locale.getDefault(),
												"%02d:%02d:%02d",
												TimeUnit.MILLISECONDS
														.toHours(posLong),
												TimeUnit.MILLISECONDS
														.toMinutes(posLong)
														- TimeUnit.HOURS
																.toMinutes(TimeUnit.MILLISECONDS
																		.toHours(posLong)),
												TimeUnit.MILLISECONDS
														.toSeconds(posLong)
														- TimeUnit.MINUTES
																.toSeconds(TimeUnit.MILLISECONDS
																		.toMinutes(posLong)));

										mTrackTimePlayedLabel
												.setText(posToDisplay);

									} else // mm:ss
									{
										posToDisplay = String
												.format(Locale.getDefault(),
														"%02d:%02d",
														TimeUnit.MILLISECONDS
																.toMinutes(posLong)
																- TimeUnit.HOURS
																		.toMinutes(TimeUnit.MILLISECONDS
																				.toHours(posLong)),
														TimeUnit.MILLISECONDS
																.toSeconds(posLong)
																- TimeUnit.MINUTES
																		.toSeconds(TimeUnit.MILLISECONDS
																				.toMinutes(posLong)));

										mTrackTimePlayedLabel
												.setText(posToDisplay);
									}
								}

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// stop progress updates while dragging
								if (mPlaybackTimer != null) {
									// stop() delegates to pause(), which cancels the tick so it
									// cannot overwrite the progress the user is dragging.
									mPlaybackTimer.stop();
								}
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								if (mDMR != null && mDMR.getComponent() != null) {
									// Converts the released percentage back to milliseconds. For
									// example, 50 of a 200000 ms duration seeks to 100000. The
									// timer restarts one second later, and start() re-reads the
									// position from the device.
									long seekToPercent = seekBar.getProgress();
									mDMR.getComponent().seek(
											(long) ((float) (seekToPercent / 100.0) * mDMR
													.getComponent()
													.getDuration()));

									if (mPlaybackTimer != null) {
										mPlaybackTimer.start(1 * 1000);
									}
								}
							}
						});

			} else {
				mPlayingProgressBar.setFocusable(false);
				mPlayingProgressBar
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Returning true consumes every touch, so drags never move a bar
								// that cannot seek.
								return true;
							}
						});
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Order: the receivers are registered first, updateCurrentDMR then binds the device and
		// loads state, and only after that are volume events registered and the bar's range read
		// from the device.
		listenToActivityBroadcasts();
		listenToDMRSelections();
		updateCurrentDMR();
		if (mDMR != null && mDMR.getComponent() != null) {
			mDMR.getComponent().registerVolumeEvents();
			// setMax must come before setProgress; otherwise a volume above the old maximum would
			// be clamped.
			mVolumeBar.setMax(mDMR.getComponent().getMaxVolume());
			mVolumeBar.setProgress(mDMR.getComponent().getVolume());
			if (mDMR.getComponent().isSpotifyMode()) {
				LinearLayout progressLayout = (LinearLayout) getView()
						.findViewById(R.id.playback_progress_bar_layout);
				if (progressLayout != null) {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
			mDMR.getComponent().downloadServiceMetadata();
			mDMR.getComponent().downloadArtwork();
		}
		// The title follows the first mode that matches, in this order. If none matches, the title
		// is left unchanged.
		Activity parent = getActivity();
		if (parent != null && mDMR != null && mDMR.getComponent() != null) {
			if (mDMR.getComponent().isAuxInMode()) {
				parent.setTitle(R.string.auxin);
			} else if (mDMR.getComponent().isBluetoothMode()) {
				parent.setTitle(R.string.bluetooth);
			} else if (mDMR.getComponent().isRadioMode()) {
				parent.setTitle(R.string.internetradio);
			} else if (mDMR.getComponent().isSpotifyMode()) {
				parent.setTitle(R.string.spotify);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Activity parent = getActivity();
		// Each receiver is unregistered and its field nulled. Unregistering a receiver twice
		// throws, and updateCurrentDMR relies on the null check.
		if (parent != null && mDMRReceiver != null) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if (parent != null && mActivityReceiver != null) {
			parent.unregisterReceiver(mActivityReceiver);
			mActivityReceiver = null;
		}
		if (parent != null && mChangeReceiver != null) {
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if (mPlaybackTimer != null) {
			mPlaybackTimer.stop();
		}
		if (mDMR != null && mDMR.getComponent() != null) {
			mDMR.getComponent().unRegisterVolumeEvents();
		}
		if (mPlaybackTimer != null) {
			mPlaybackTimer.stop();
		}

		// Restores the controls layout so the fragment comes back unenlarged, with its controls
		// enabled.
		if (mIsEnlarged)
			gotoControlsMode();
	}

	@Override
	public void onDestroy() {
		// Clears the device so that a timer tick arriving late hits its null guard and returns.
		mDMR = null;
		super.onDestroy();
	}

	/**
	 * Rebinds the fragment to MainActivity's current device. The old device receiver is
	 * unregistered first so at most one is registered; a new one is registered with the device's
	 * action filter, and loadState refreshes the views. If the activity is missing or is not a
	 * MainActivity, the previous device and receiver are kept.
	 */
	private void updateCurrentDMR() {
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity) {
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			mDMR = ((MainActivity) parent).getCurrentDMR();

			if (mDMR != null) {
				ALog.d("Player","updated to DMR - " + mDMR.getName());
				mDMRReceiver = new AirDMRReceiver();
				// The receiver re-registered on DMR_ONLINE uses this same argument.
				IntentFilter filter = mDMR.getActionsFilter(3198936);
				parent.registerReceiver(mDMRReceiver, filter);
			}
			// Runs even when no device is returned; in that case it does nothing and the views
			// keep their content.
			loadState();
		} else
			ALog.d("Player","No DMR Set - No Activity bound");
	}

	/**
	 * Copies the component's full state into the views. That covers play-button visibility,
	 * artwork or a mode-specific default image, metadata text, seek support, volume, play and mute
	 * icons, an offline dim, and the progress timer. It does nothing when no component is bound.
	 */
	private void loadState() {
		if (mDMR != null && mDMR.getComponent() != null) {
			if (mDMR.getComponent() != null) {
				mDMR.getComponent().updateControls();

				if (mDMR.getComponent().isAuxInMode()) {
					mPlayButton.setVisibility(View.INVISIBLE);
				} else {
					mPlayButton.setVisibility(View.VISIBLE);
				}
				// A bitmap from the component takes priority. Otherwise the default image is
				// chosen by mode, and if no mode matches, the previous image stays.
				Bitmap bitmap = mDMR.getComponent().getArtwork();

				if (bitmap != null) {
					mAlbumArtImageView.setImageBitmap(bitmap);
				} else {
					if (mDMR.getComponent().isAuxInMode()) {
						mAlbumArtImageView
								.setImageResource(R.drawable.image_aux_art_default);
					} else if (mDMR.getComponent().isBluetoothMode()) {
						mAlbumArtImageView.setImageResource(R.drawable.image_bluetooth_art_default);
					} else if (mDMR.getComponent().isDMRMode() || mDMR.getComponent().isRadioMode() || mDMR.getComponent().isSpotifyMode()) {
						mAlbumArtImageView.setImageResource(R.drawable.image_music_art_default);
					}
				}

				// getArtwork() was read above, before this request, so the image view shows the
				// artwork the component held before the request.
				mDMR.getComponent().downloadArtwork();
				mDMR.getComponent().downloadServiceMetadata();
				mProgramNameView.setText(mDMR.getComponent()
						.getServiceMetadataName());

				mProgramDescriptionView.setText(mDMR.getComponent()
						.getServiceMetadataInfo());

				loadSeekSupport();

			}
			MainActivity parent = ((MainActivity) getActivity());
			if (parent != null) {				
				parent.volumePercent =  mDMR.getComponent().getVolumePercent();
				int volume = mDMR.getComponent().getVolume();
				// Set in code, so the volume listener sees fromUser false and sends nothing back.
				mVolumeBar.setProgress(volume);		
			}
			// Same mapping as the play button's handler: in radio mode, muted shows paused. In
			// other modes the state is set only when canPause() is true; otherwise the button
			// keeps its earlier state.
			if (mDMR.getComponent().isRadioMode()) {
				if (mDMR.getComponent().isMute()) {
					mPlayButton.setPlayPauseStates(false, true);
				} else {
					mPlayButton.setPlayPauseStates(true, false);
				}
			} else {
				if (mDMR.getComponent().canPause()) {
					if (mDMR.getComponent().isPlaying()) {
						mPlayButton.setPlayPauseStates(true, false);
					} else {
						mPlayButton.setPlayPauseStates(false, true);
					}
				}
			}

			if (mDMR.getComponent().isMute()) {
				mMuteButton
						.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
			} else {
				mMuteButton
						.setImageResource(R.drawable.btn_volume_mute_enable_normal);
			}


			enableActionButtons();

			// An instant alpha animation with fill-after keeps the whole view drawn at half
			// opacity. DMR_ONLINE reverses it with the opposite animation, and disabling the
			// player's children blocks input meanwhile.
			if (!mDMR.isOnline()) {
				View currentView = getView();
				if (currentView != null) {
					AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
					alpha.setDuration(0); // Make animation instant
					alpha.setFillAfter(true); // Tell it to persist after the
												// animation ends
					currentView.setAnimation(alpha);
					currentView.invalidate();

					RelativeLayout layout = (RelativeLayout) currentView
							.findViewById(R.id.StationPlayer);
					enableDisableViewGroup(layout, false);

				}

			}

			// The timer object is created once and reused. start(0) ticks at once and first
			// cancels any running schedule, so calling loadState repeatedly never stacks timers.
			if (mPlaybackTimer == null) {
				mPlaybackTimer = new PlaybackTimer();
			}
			if (mDMR.getComponent().isPlaying()) {
				mPlaybackTimer.start(0);
			}

		}
	}

	/**
	 * Shows the progress layout only in isSpotifyMode. It shows previous and next, each with a
	 * click listener, only when the component allows them, and hides them otherwise. Each call
	 * attaches a new listener, replacing the earlier one. It does nothing without an activity, a
	 * component or a view.
	 */
	private void loadAllowableControls() {
		Activity parent = getActivity();
		if (parent != null && mDMR != null && mDMR.getComponent() != null) {
			View view = getView();
			if (view != null) {

				LinearLayout ll = (LinearLayout) view
						.findViewById(R.id.playback_progress_bar_layout);
				if (mDMR.getComponent().isSpotifyMode()) {
					ll.setVisibility(View.VISIBLE);
				} else {
					ll.setVisibility(View.GONE);
				}

				ImageButton prevButton = (ImageButton) view
						.findViewById(R.id.previous_ib);
				if (mDMR.getComponent().canPrevious()) {
					prevButton.setVisibility(View.VISIBLE);
					prevButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mDMR != null && mDMR.getComponent() != null) {
								mDMR.getComponent().skipPrevious();
							}
						}
					});
				} else {
					prevButton.setVisibility(View.INVISIBLE);
				}

				ImageButton nextButton = (ImageButton) view
						.findViewById(R.id.next_ib);
				if (mDMR.getComponent().canNext()) {
					nextButton.setVisibility(View.VISIBLE);
					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mDMR != null && mDMR.getComponent() != null) {
								mDMR.getComponent().skipNext();
							}
						}
					});
				} else {
					nextButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Call only while mActivityReceiver is null, as it is after onPause, because the field is
	 * overwritten without unregistering the old receiver. All three actions lead to the same
	 * volume-bar refresh.
	 */
	private void listenToActivityBroadcasts() {
		Activity parent = getActivity();
		if (parent != null) {
			mActivityReceiver = new AirActivityReceiver();
			IntentFilter activityFilter = new IntentFilter();
			activityFilter.addAction("HARDWARE_VOLUME_KEYDOWN");
			activityFilter.addAction("HARDWARE_VOLUME_KEYUP");
			activityFilter.addAction("VOLUME_SET");
			parent.registerReceiver(mActivityReceiver, activityFilter);
		}
	}

	/**
	 * A VIEW_DMR_CHANGED broadcast rebinds the fragment through updateCurrentDMR. The same rule as
	 * above applies: call only after onPause has cleared mChangeReceiver.
	 */
	private void listenToDMRSelections() {
		Activity parent = getActivity();
		if (parent != null) {
			mChangeReceiver = new DMRChangeReceiver();
			parent.registerReceiver(mChangeReceiver, new IntentFilter(
					"VIEW_DMR_CHANGED"));
		}
	}

	/**
	 * Only ever enables: the play button is enabled when a device is bound, and nothing here
	 * disables it when none is.
	 */
	private void enableActionButtons() {

		if (mPlayButton != null) {
			if (mDMR != null) {
				mPlayButton.setEnabled(true);
				ALog.d("Player","PlayButton::enableActionButtons true");
			}
		}

	}

	/**
	 * Recursively sets the enabled state on every descendant, but not on viewGroup itself. The
	 * group passed in must be non-null.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}

	/**
	 * Moves the view by twice its own height, up when bSlideUp is true and down otherwise, over
	 * one second, and holds it at the end position. The negative Y delta means up.
	 */
	private Animation slideOffscreenVertically(View view, boolean bSlideUp) {
		Animation slide = null;
		if (bSlideUp)
			slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, -2.0f);
		else
			slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 2.0f);

		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		slide.setDuration(1000);
		view.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		return slide;
	}

	private Animation showOriginalView(View view) {
		// Both start and end are zero, so starting this replaces any held slide or scale, and the
		// view snaps straight back to its laid-out place rather than easing over the second.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);

		slide.setDuration(1000);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		view.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		return slide;
	}

	// Ratio of the parent's width to the displayed width of the image
	private float calculateImageScaleFactor(ImageView iv) {
		float xValueChange = 1.0f;
		// Any exception, such as the image having no parent yet, leaves the factor at 1.0, meaning
		// no enlargement. A missing drawable also keeps 1.0.
		try {
			float parentWidth = (float) ((View) iv.getParent()).getWidth();
			float[] values = new float[9];
			Matrix m = iv.getImageMatrix();
			m.getValues(values);
			// MSCALE_X is the horizontal scale applied to the drawable. For example, a 200 px
			// drawable at scale 1.5 is drawn 300 px wide, and a 600 px parent gives a factor of
			// 2.0.
			float scaleX = values[Matrix.MSCALE_X];
			Drawable d = iv.getDrawable();
			if (null != d) {
				int origW = d.getIntrinsicWidth();
				int actW = Math.round(origW * scaleX);
				xValueChange = parentWidth / (float) actW;
			}
		} catch (Exception e) {
		}

		return xValueChange;
	}

	private void enlargeAnimation(View view, float scale, boolean bEnlarge) {
		// Scales on both axes from 1 to scale around the view's centre, over one second, and holds
		// the result.
		Animation slide = new ScaleAnimation(1.0f, scale, 1.0f, scale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		slide.setDuration(1000);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);

		view.startAnimation(slide);

	}

	/**
	 * Keeps a locally advanced playback position. start() seeds position and duration from the
	 * device and schedules a fresh one-second tick; pause() and stop() read the device once more
	 * and cancel. A cancelled java.util.Timer and a used TimerTask cannot be scheduled again, so
	 * each start builds a new Timer and a new task.
	 */
	private class PlaybackTimer {

		/**
		 * This first Timer is never scheduled; the first start() cancels it and replaces it.
		 */
		private Timer mPlaybackTimer = new Timer();
		private TimerTask mPlaybackTimerTask = null;

		/**
		 * Both values are in milliseconds. start() and pause() reset them from the device, and
		 * each tick adds 1000 to the position and re-reads the duration.
		 */
		private long stackPosition = 0;
		private long stackDuration = 0;

		private void init() {
			// The task runs on the Timer's background thread. It only advances the counters there
			// and posts all label and progress-bar changes to the UI thread. Between start() and
			// pause() the position is a local estimate, moving 1000 ms per tick, and the duration
			// is read from the device on each tick.
			mPlaybackTimerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (this) {
						if (mPlayingProgressBar != null) {
							if (mDMR == null || mDMR.getComponent() == null) {
								return;
							}

							// Each tick adds one second whatever the device actually did, so the
							// estimate drifts until the next start() re-reads the device position.
							stackPosition += 1000;
							stackDuration = mDMR.getComponent().getDuration();
						}
					}

					Activity parent = getActivity();
					if (parent != null) {
						parent.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// The total label is refreshed on every tick, because the duration
								// is re-read on every tick.
								mTrackTotalTimeLabel
										.setText(formatTimeForDisplay(stackDuration));

								// Once the estimate passes the duration, the played label copies
								// the total instead of running past it, and the progress bar stays
								// where it was.
								if (stackPosition > stackDuration) {
									mTrackTimePlayedLabel
											.setText(mTrackTotalTimeLabel
													.getText());
								} else if (stackPosition > 0
										&& stackDuration > 0) {
									// Rounded percentage: 90000 ms of 240000 ms gives 37.5, plus
									// 0.5, which truncates to 38.
									int percentage = (int) ((stackPosition * 100.0 / stackDuration) + 0.5);
									mPlayingProgressBar.setProgress(percentage); // current
																	// position
																	// at
																	// certain
																	// percentage

									String posToDisplay = "";

									if (stackPosition > 3600 * 1000) // hh:mm:ss
									{
										posToDisplay = String
												.format(Locale.getDefault(),
														"%02d:%02d:%02d",
														TimeUnit.MILLISECONDS
																.toHours(stackPosition),
														TimeUnit.MILLISECONDS
																.toMinutes(stackPosition)
																- TimeUnit.HOURS
																		.toMinutes(TimeUnit.MILLISECONDS
																				.toHours(stackPosition)),
														TimeUnit.MILLISECONDS
																.toSeconds(stackPosition)
																- TimeUnit.MINUTES
																		.toSeconds(TimeUnit.MILLISECONDS
																				.toMinutes(stackPosition)));

										mTrackTimePlayedLabel
												.setText(posToDisplay);

									} else // mm:ss
									{
										posToDisplay = String
												.format(Locale.getDefault(),
														"%02d:%02d",
														TimeUnit.MILLISECONDS
																.toMinutes(stackPosition)
																- TimeUnit.HOURS
																		.toMinutes(TimeUnit.MILLISECONDS
																				.toHours(stackPosition)),
														TimeUnit.MILLISECONDS
																.toSeconds(stackPosition)
																- TimeUnit.MINUTES
																		.toSeconds(TimeUnit.MILLISECONDS
																				.toMinutes(stackPosition)));
										mTrackTimePlayedLabel
												.setText(posToDisplay);
									}
								} else {
									// A zero position or an unknown (zero) duration resets the bar
									// to 0, while the labels keep their last text.
									mPlayingProgressBar.setProgress(0);
								}
							}
						});
					}
				}
			};
		}

		/**
		 * Requires a bound component, since it reads mDMR.getComponent() without a check. Any
		 * earlier schedule is cancelled before the counters are reseeded.
		 */
		public synchronized void start(long delay) {
			if (mPlaybackTimer != null) {
				mPlaybackTimer.cancel();
				mPlaybackTimer.purge();
				mPlaybackTimer = null;
			}

			stackPosition = mDMR.getComponent().getPosition();
			stackDuration = mDMR.getComponent().getDuration();
			init();

			mPlaybackTimer = new Timer();
			// The first tick runs after delay ms. schedule with a period is fixed-delay, so a late
			// tick shifts the later ones instead of catching up.
			mPlaybackTimer.schedule(mPlaybackTimerTask, delay, 1000L);

		}

		/**
		 * stop is an alias for pause; neither one resets the counters to zero.
		 */
		public synchronized void stop() {
			pause();
		}

		/**
		 * Does nothing when no timer is scheduled. Otherwise it reads position and duration from
		 * the device before cancelling, so a bound component is required.
		 */
		public synchronized void pause() {
			if (mPlaybackTimer != null) {
				stackPosition = mDMR.getComponent().getPosition();
				stackDuration = mDMR.getComponent().getDuration();
				mPlaybackTimer.cancel();
				mPlaybackTimer.purge();
				mPlaybackTimer = null;
			}

		}
	}

	/**
	 * Formats milliseconds as mm:ss, or as hh:mm:ss above one hour. Minutes and seconds are the
	 * remainders after whole hours and whole minutes. For example, 185000 ms gives 03:05 and
	 * 3723000 ms gives 01:02:03.
	 */
	private String formatTimeForDisplay(long timeValue) {
		String str = "";
		str = String.format(Locale.getDefault(), "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(timeValue)
						- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
								.toHours(timeValue)), TimeUnit.MILLISECONDS
						.toSeconds(timeValue)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(timeValue)));

		if (timeValue > (3600 * 1000)) {
			str = String
					.format(Locale.getDefault(),
							"%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(timeValue),
							TimeUnit.MILLISECONDS.toMinutes(timeValue)
									- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
											.toHours(timeValue)),
							TimeUnit.MILLISECONDS.toSeconds(timeValue)
									- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes(timeValue)));
		}

		return str;
	}

	/********************** Broadcast Handlers ******************************/

	public class DMRChangeReceiver extends BroadcastReceiver {
		/**
		 * Registered only for VIEW_DMR_CHANGED. It rebinds the fragment to whichever device
		 * MainActivity now reports as current.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				ALog.d("Player","Received broadcast - current DMR changed");
				updateCurrentDMR();
			}
		}
	}

	private class AirActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the device volume for any of the three activity actions and moves the bar.
			// The bar listener sees fromUser false, so nothing is sent back to the device.
			if (mDMR != null && mDMR.getComponent() != null) {
				if (intent.getAction().equals("HARDWARE_VOLUME_KEYDOWN")|| intent.getAction().equals("HARDWARE_VOLUME_KEYUP")|| intent.getAction().equals(
								"VOLUME_SET")) {
					mVolumeBar.setProgress(mDMR.getComponent().getVolume());
				}
			}
		}
	}

	private class AirDMRReceiver extends BroadcastReceiver {
		/**
		 * Handles device broadcasts by action through AirIntents.isDeviceActionInIntent, tested in
		 * order with the first match winning. Nothing runs unless the activity, the device and its
		 * component are all present.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity parent = (MainActivity) getActivity();
			if (parent != null && mDMR != null && mDMR.getComponent() != null) {
				// Dims and disables the view; the timer is stopped only when the view exists. The
				// receiver stays registered so that DMR_ONLINE can restore the view.
				if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
					parent.showDMROfflineToast(mDMR);
					View currentView = getView();
					if (currentView != null) {
						AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);

						currentView.setAnimation(alpha);
						currentView.invalidate();
						RelativeLayout layout = (RelativeLayout) currentView
								.findViewById(R.id.StationPlayer);
						enableDisableViewGroup(layout, false);
						if (mPlaybackTimer != null) {
							mPlaybackTimer.stop();
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
					// Reverses the offline dim, reloads state and restarts the timer if playing.
					// The device receiver is then replaced with a fresh registration on the
					// device's action filter.
					View currentView = getView();
					if (currentView != null) {
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after
													// the animation ends
						currentView.setAnimation(alpha);
						currentView.invalidate();
						loadState();
						RelativeLayout layout = (RelativeLayout) currentView
								.findViewById(R.id.StationPlayer);
						// loadState disables the player again if the device still reports itself
						// offline; this call comes after it and re-enables the player.
						enableDisableViewGroup(layout, true);
						if (mDMR != null && mDMR.getComponent() != null) {
							if (mDMR.getComponent().isPlaying()) {
								mPlaybackTimer.start(0);
							}
						}

					}
					if (mDMRReceiver != null) {
						parent.unregisterReceiver(mDMRReceiver);
					}
					mDMRReceiver = new AirDMRReceiver();
					IntentFilter filter = mDMR.getActionsFilter(3198936);
					parent.registerReceiver(mDMRReceiver, filter);
					enableActionButtons();
				} else if (AirIntents.isDeviceActionInIntent(intent,"DMR_VOLUME_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null && parent != null) {
						// volumePercent is taken from the device object here, while the bar uses
						// the component's raw volume step.
						parent.volumePercent = mDMR.getVolume();
						mVolumeBar.setProgress(mDMR.getComponent().getVolume());
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						// The play button tracks mute only in radio mode, where the play button
						// itself toggles mute.
						if (mDMR.getComponent().isRadioMode()) {
							if (mDMR.getComponent().isMute()) {
								mPlayButton.setPlayPauseStates(false, true);
							} else {
								mPlayButton.setPlayPauseStates(true, false);
							}
						}

						if (mDMR.getComponent().isMute()) {
							mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_pressed);
						} else {
							mMuteButton.setImageResource(R.drawable.btn_volume_mute_enable_normal);
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PLAYING")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						synchronized (lock) {
							// Same play-button mapping as the click handler and loadState.
							if (mDMR.getComponent().isRadioMode()) {
								if (mDMR.getComponent().isMute()) {
									mPlayButton.setPlayPauseStates(false, true);
								} else {
									mPlayButton.setPlayPauseStates(true, false);
								}
							} else {
								if (mDMR.getComponent().canPause()) {
									if (mDMR.getComponent().isPlaying()) {
										mPlayButton.setPlayPauseStates(true, false);
									} else {
										mPlayButton.setPlayPauseStates(false,true);
									}

								}
							}
							enableActionButtons();
						}
					}

				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STOPPED")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						synchronized (lock) {
							// A stopped device always shows the paused state.
							mPlayButton.setPlayPauseStates(false, true);
							enableActionButtons();
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PAUSED")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						synchronized (lock) {
							// Both mute states show the paused button and enable the play button.
							if (mDMR.getComponent().isMute()) {
								mPlayButton.setPlayPauseStates(false, true);
								enableActionButtons();
							} else {
								mPlayButton.setPlayPauseStates(false, true);
								enableActionButtons();
							}

						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
					ALog.d("Player","Current device sources updated - Updating metadata");
					loadState();
				} else if (AirIntents.isDeviceActionInIntent(intent,"DMR_MODE_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						// Modes this fragment handles are reloaded in place. isDMRMode hands over
						// to the DMR player layout by removing this content fragment, so no state
						// is loaded here.
						if (mDMR.getComponent().isSpotifyMode()
								|| mDMR.getComponent().isAuxInMode()
								|| mDMR.getComponent().isRadioMode()
								|| mDMR.getComponent().isBluetoothMode()) {
							loadState();
							loadAllowableControls();
						} else if (mDMR.getComponent().isDMRMode()) {
							MainActivity act = (MainActivity) getActivity();
							if (act != null) {
								act.removeContentFragment();
								act.showPlayerLayout(ContentFragment.TYPE_DMRPLAYER);
							}
						}
					}

				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STATE_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null) {
						// loadState already starts the timer when the device is playing; this
						// block then restarts it at delay 0 or stops it, and sets the button to
						// match.
						loadState();
						synchronized (lock) {
							if (mDMR.getComponent().isPlaying()) {
								mPlaybackTimer.start(0);
								mPlayButton.setPlayPauseStates(true, false);
							} else {
								mPlaybackTimer.stop();
								mPlayButton.setPlayPauseStates(false, true);
							}
							enableActionButtons();
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent,"DMR_PLAYBACK_CONTROLS_UPDATED")) {
					// Only the progress layout and the previous/next buttons are refreshed; the
					// rest of the state is left as it is.
					loadAllowableControls();
					}
			}
		}
	}

	/**
	 * Has one constant; the static netEvent array holds the result of values().
	 */
	public enum NetworkEvent {
		DOWNLOAD_ALBUMART
	}
}
