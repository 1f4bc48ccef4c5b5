/*
 * Builds a navigation bar fragment with a home entry, a now-playing entry and, on tablets, compact
 * player controls for the renderer that the hosting MainActivity currently selects. On resume,
 * loadDMR fetches that renderer, registers an AirDMRReceiver for its status broadcasts and fills
 * in metadata. Then loadControls wires the listeners and loadAllowableControls decides which
 * buttons show. Later broadcasts re-run the same loaders, and a DMRChangeReceiver swaps the
 * renderer when the activity announces a change. Play/pause requests run on a background task,
 * while mPlayState, guarded by a static lock, holds back button updates that would contradict a
 * request still in flight.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirDMR.MediaStatus;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AirNetRemoteBluetoothStatus;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.NetworkSource;

public class NavigateFragment extends SherlockFragment {

	/**
	 * Argument key under which newInstance stores the fragment type and from which getType reads
	 * it back.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";

	/**
	 * Type codes passed to newInstance; formatFragment switches on them to adjust the bar's
	 * entries.
	 */
	public static final int TYPE_HOME = 0;
	public static final int TYPE_DMRWEBVIEW = 1;
	public static final int TYPE_DMRPLAYER = 2;
	public static final int TYPE_DMRQUEUE = 3;
	public static final int TYPE_EQUALIZER = 4;
	public static final int TYPE_BROWSE = 5;
	public static final int TYPE_INTERNET_RADIO_BROWSE = 6;
	public static final int TYPE_INTERNET_RADIO_PLAYER = 7;

	/**
	 * Command strings for SetPlaybackStateAsynch; doInBackground compares them with equals, so any
	 * other string does nothing.
	 */
	private static String EXECUTE_RESUME = "Resume";
	private static String EXECUTE_PAUSE = "Pause";

	/**
	 * Static, so a single monitor is shared by every instance of this fragment; it guards
	 * mPlayState changes made by click handlers and by broadcast handlers.
	 */
	private static Object lock = new Object();

	private ImageButton mSkipNextButton = null;
	private ImageButton mSkipPrevButton = null;
	private AirPlayButton mPlayButton = null;
	private SeekBar mVolumeBar = null;
	private ImageButton mRootButton = null;
	private ImageView mSeparatorView = null;
	private LinearLayout mOpenPlayer = null;

	private ImageView mArtwork = null;
	private ImageView mPlaySourceIcon = null;

	private TextView mPlayInfo = null;
	private TextView mPlaySource = null;
	private LinearLayout mSourceLayout = null;

	/**
	 * Read from resources in onCreateView; loadControls attaches its listeners only when this is
	 * true, and it stays false if the lookup throws.
	 */
	private boolean tabletMode = false;

	/**
	 * Marks a request sent to the renderer whose outcome has not yet arrived; click handlers set
	 * it, and the DMR_MEDIA_PLAYING, DMR_MEDIA_STOPPED and DMR_MEDIA_PAUSED broadcasts reset it to
	 * NONE.
	 */
	private enum PlayState {
		PAUSING, RESUMING, STOPPING, NONE
	}

	private PlayState mPlayState = PlayState.NONE;
	private AirDMR mDMR = null;
	private AirDMRReceiver mDMRReceiver = null;
	private DMRChangeReceiver mChangeReceiver = null;

	/**
	 * The type goes into the fragment arguments rather than a field, so getType can read it
	 * whenever the view is created.
	 */
	public static NavigateFragment newInstance(int state) {
		NavigateFragment fragment = new NavigateFragment();

		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE_KEY, state);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_navigate, container,
				false);

		mRootButton = (ImageButton) view.findViewById(R.id.navigation_root);
		if (mRootButton != null) {
			mRootButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clickedHome();
				}
			});
		}

		mSeparatorView = (ImageView) view
				.findViewById(R.id.navigation_root_separator);

		mOpenPlayer = (LinearLayout) view.findViewById(R.id.navigation_ll);
		if (mOpenPlayer != null) {
			mOpenPlayer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clickedOpenPlayer();
				}
			});
		}

		// If the boolean resource cannot be read, the exception is swallowed and tabletMode keeps
		// false, so no player listeners are attached.
		try {
			tabletMode = this.getResources().getBoolean(R.bool.is_tablet);
		} catch (Exception e) {
		}

		// Runs after mRootButton and mOpenPlayer are looked up, because formatFragment changes
		// those views.
		int state = getType();
		formatFragment(state);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity parent = this.getActivity();

		// Order matters: loadDMR sets mDMR and, through loadMetadata, looks up the button and
		// volume views that loadControls and loadAllowableControls then use.
		if (parent != null && parent instanceof MainActivity) {
			loadDMR();
			loadControls();
			loadAllowableControls();
			mChangeReceiver = new DMRChangeReceiver();
			// Registered on every resume and unregistered in onPause, so registrations stay
			// paired.
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		} else {
			ALog.d("Player", "No Activity bound");
		}
	}

	/**
	 * Called when Fragment is set to paused. This is called also before baseActivity.onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// mDMRReceiver was registered by loadDMR; setting it to null tells a later loadDMR that
		// nothing is left to unregister.
		if (mDMRReceiver != null) {
			Activity parent = this.getActivity();
			if (parent != null) {
				parent.unregisterReceiver(mDMRReceiver);
			}
			mDMRReceiver = null;
		}
		if (mChangeReceiver != null) {
			this.getActivity().unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}

	}

	// This is called before baseActivity is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Attaches listeners only in tablet mode, to the views that loadMetadata found; it is re-run
	 * on source and mode broadcasts, and each set call replaces the previous listener.
	 */
	private void loadControls() {
		if (tabletMode) {
			mPlayButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mDMR != null && mDMR.getComponent() != null) {

						// Outside radio mode and isSpotifyMode, the button follows the renderer's
						// reported state and sends pause or resume through the background task.
						if (!mDMR.getComponent().isSpotifyMode() && !mDMR.getComponent().isRadioMode()) {

							// The mPlayState checks ignore a click while the opposite request is
							// pending: for example, with the state PAUSED but PAUSING still set,
							// no resume is sent until DMR_MEDIA_PAUSED resets it to NONE.
							synchronized (lock) {
								if (mDMR != null) {
									if (mDMR.getState() == MediaStatus.PAUSED) {
										if (mPlayState != PlayState.PAUSING && mPlayState != PlayState.STOPPING) {
											mPlayState = PlayState.RESUMING;
											disableActionButtons();
											SetPlaybackStateAsynch mPlaybackExecutor = new SetPlaybackStateAsynch();
											mPlaybackExecutor.execute(EXECUTE_RESUME);
										}
										return;
									} else if (mDMR.getState() == MediaStatus.PLAYING) {
										if (mPlayState != PlayState.RESUMING && mPlayState != PlayState.STOPPING) {
											mPlayState = PlayState.PAUSING;
											disableActionButtons();
											SetPlaybackStateAsynch mPlaybackExecutor = new SetPlaybackStateAsynch();
											mPlaybackExecutor.execute(EXECUTE_PAUSE);
										}
										return;
									} else if (mDMR.getState() == MediaStatus.STOPPED) {
										// STOPPING is set before the queue is checked, and while
										// it holds, both resume and pause clicks are ignored until
										// a media broadcast resets it. With an empty queue, only a
										// toast is shown.
										mPlayState = PlayState.STOPPING;
										disableActionButtons();
										if (mDMR.getQueueSize() == 0) {
											Activity parent = getActivity();
											if (parent != null) {
												Toast.makeText(parent.getApplicationContext(),
														getResources().getString(R.string.emptyview_queue_text),
														Toast.LENGTH_SHORT).show();
											}
										} else {
											mDMR.playQueueNowAsync();
										}
										return;
									}
								}
							}

						} else {

							// Radio mode toggles mute instead of playback, and other component
							// modes toggle pause only if canPause; both set the button at once
							// instead of waiting for a broadcast.
							synchronized (lock) {
								if (mDMR.getComponent().isRadioMode()) {
									if (mDMR.getComponent().isMute()) {
										mDMR.getComponent().setMute(false);
										mPlayButton.setPlayPauseStates(true, false);
									} else {
										mDMR.getComponent().setMute(true);
										mPlayButton.setPlayPauseStates(false, true);
									}
								} else if (mDMR.getComponent().canPause()) {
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
						// The three queue-state branches above return early and skip this refresh,
						// relying on broadcasts; any other state falls through to here.
						loadMetadata();
					}
				}
			});

			mSkipNextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mDMR != null && mDMR.getComponent() != null) {
						// In DMR mode the skip goes through the renderer's own queue; in every
						// other mode it goes to the component.
						if (mDMR.getComponent().isDMRMode()) {
							disableActionButtons(); // Disable skip until current
													// buffered content is played
													// or another song is
													// selected
							mDMR.skipNext();
						} else {
							mDMR.getComponent().skipNext();
						}
					}
				}
			});

			mSkipPrevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mDMR != null && mDMR.getComponent() != null) {
						if (mDMR.getComponent().isDMRMode()) {
							disableActionButtons(); // Disable skip until current
													// buffered content is played
													// or another song is
													// selected
							mDMR.skipPrevious();
						} else {
							mDMR.getComponent().skipPrevious();
						}
					}
				}
			});

			mVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser screens out the setProgress calls from loadMetadata and the volume
					// broadcast, so those programmatic updates are not sent back to the device.
					if (fromUser && mDMR != null) {
						mDMR.getComponent().setVolume(progress);
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							// Mirrors the component's percentage into the activity field that the
							// DMR_VOLUME_CHANGED handler also writes.
							activity.volumePercent = mDMR.getComponent().getVolumePercent();
							ALog.d("Player", "Volume Slider::onProgressChanged:setVolume(step):"
									+ (progress));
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
		}
	}

	/**
	 * Looks the views up again on every call, so it works against whatever view currently exists.
	 * Button and volume fields are assigned only when all five metadata views are present;
	 * otherwise they stay as before and loadAllowableControls may return early. Display is chosen
	 * by the concrete type of a copy of the playing source.
	 */
	private void loadMetadata() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			View view = getView();
			if (view != null) {
				mArtwork = (ImageView) view.findViewById(R.id.navigation_artwork);
				mPlayInfo = (TextView) view.findViewById(R.id.navigation_metadata_playinfo_tv);
				mPlaySource = (TextView) view.findViewById(R.id.navigation_metadata_source_tv);
				mPlaySourceIcon = (ImageView) view.findViewById(R.id.navigation_metadata_source_icon_iv);
				mSourceLayout = (LinearLayout) view.findViewById(R.id.navigation_metadata_source_ll);
				if (mArtwork != null && mPlayInfo != null && mPlaySource != null && mPlaySourceIcon != null
						&& mSourceLayout != null) {
					mSkipPrevButton = (ImageButton) view.findViewById(R.id.previous_ib);
					mPlayButton = (AirPlayButton) view.findViewById(R.id.play_ib);
					mSkipNextButton = (ImageButton) view.findViewById(R.id.next_ib);
					mVolumeBar = (SeekBar) view.findViewById(R.id.volume_bar);
					if (mDMR != null && mDMR.getComponent() != null) {
						// Set metadata layout according to the source currently
						// playing on the DMR
						DMRSource source = mDMR.getPlayingSourceAsCopy();
						if (source != null) {
							mSourceLayout.setVisibility(View.VISIBLE); // in case
																		// auxin
																		// removed
																		// it
							if (source instanceof LocalSource) {
								/* Load from local source */
								AirMediaObject curTrack = mDMR.getCurrentTrack();
								if (curTrack != null) {
									String trackName = mDMR.getCurrentTrack().getTitle();
									mPlayInfo.setText(trackName);
									mDMR.downloadAlbumArt();
									mArtwork.setImageBitmap(mDMR.getAlbumArt());
								} else {
									mArtwork.setImageResource(R.drawable.nowplay_icon_music);
								}
								mPlaySourceIcon.setImageResource(R.drawable.icon_player_source_local);
								mPlaySource.setText(getResources().getString(R.string.from_this_device));
							} else if (source instanceof NetworkSource) {
								/* Load from homeserver Net Queue */
								AirMediaObject curTrack = mDMR.getCurrentTrack();
								if (curTrack != null) {
									String trackName = mDMR.getCurrentTrack().getTitle();
									mPlayInfo.setText(trackName);
									mDMR.downloadAlbumArt();
									mArtwork.setImageBitmap(mDMR.getAlbumArt());
								} else {
									mArtwork.setImageResource(R.drawable.nowplay_icon_music);
								}
								mPlaySourceIcon.setImageResource(R.drawable.icon_player_source_homenetwork);
								mPlaySource.setText(getResources().getString(R.string.from_home_network));

							} else if (source instanceof AuxInSource) {
								mArtwork.setImageResource(R.drawable.nowplay_icon_aux);
								mPlayInfo.setText(getResources().getString(R.string.from_auxin));
								mSourceLayout.setVisibility(View.GONE);
							} else if (source instanceof BluetoothSource || source instanceof BluetoothSourcePairing) {
								mArtwork.setImageResource(R.drawable.nowplay_icon_bluetooth);
								loadBluetoothStatus();
								mSourceLayout.setVisibility(View.GONE);
							} else if (source instanceof RadioSource) {
								// Load internet radio metadata
								mDMR.getComponent().downloadArtwork();
								mDMR.getComponent().downloadServiceMetadata();
								// A null bitmap falls back to the default music icon.
								Bitmap artwork = mDMR.getComponent().getArtwork();
								if (artwork != null) {
									mArtwork.setImageBitmap(artwork);
								} else {
									mArtwork.setImageResource(R.drawable.nowplay_icon_music);
								}
								String metaData = mDMR.getComponent().getServiceMetadataName();
								// A null or empty service name shows the ready_to_play string
								// instead.
								if (metaData != null && !metaData.equals("")) {
									mPlayInfo.setText(metaData);
								} else {
									mPlayInfo.setText(getResources().getString(R.string.ready_to_play));
								}

								mPlaySource.setText(getResources().getString(R.string.from_internet_radio));
								mPlaySourceIcon.setImageResource(R.drawable.icon_player_source_services);
							} else if (source instanceof SpotifySource) {
								/* Load Spotify Metadata to Player UI */
								// Check Artwork
								mDMR.getComponent().downloadArtwork();
								mDMR.getComponent().downloadServiceMetadata();
								Bitmap artwork = mDMR.getComponent().getArtwork();
								if (artwork != null) {
									mArtwork.setImageBitmap(artwork);
								} else {
									mArtwork.setImageResource(R.drawable.nowplay_icon_music);
								}
								String metaData = mDMR.getComponent().getServiceMetadataName();
								if (metaData != null && !metaData.equals("")) {
									mPlayInfo.setText(metaData);
								} else {
									mPlayInfo.setText(getResources().getString(R.string.ready_to_play));
								}

								mPlaySource.setText(getResources().getString(R.string.from_spotify));
								mPlaySourceIcon.setImageResource(R.drawable.icon_player_source_spotify);
							}
						} else {
							// With no playing source, only the source row is hidden; artwork and
							// text keep whatever they last showed.
							mSourceLayout.setVisibility(View.GONE);
						}

						// Load DMR Volume
						if (mVolumeBar != null) {
							// The max is set before the progress because SeekBar clamps progress
							// to the current max; a level above an old, smaller max would
							// otherwise be cut.
							mVolumeBar.setMax(mDMR.getComponent().getMaxVolume());
							mVolumeBar.setProgress(mDMR.getComponent().getVolume());
						}

						// Load play states of button and common action buttons
						if (mPlayButton != null) {
							// The mute state decides the radio button: muted shows the same
							// (false, true) pair that a paused track shows.
							if (mDMR.getComponent().isRadioMode()) { // Radio first
								if (mDMR.getComponent().isMute()) {
									mPlayButton.setPlayPauseStates(false, true);
								} else {
									mPlayButton.setPlayPauseStates(true, false);
								}
							} else if (mDMR.getComponent().canPause()) { // Everything
																			// else
								if (mDMR.getComponent().isPlaying()) {
									mPlayButton.setPlayPauseStates(true, false);
								} else {
									mPlayButton.setPlayPauseStates(false, true);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts from a fixed baseline (play visible, both skips invisible), and each mode then only
	 * reveals or hides what applies. For example, aux-in hides play as well, and DMR mode with a
	 * foreign, non-empty queue keeps both skips hidden from the baseline.
	 */
	private void loadAllowableControls() {

		if (mDMR == null || mDMR.getComponent() == null || mPlayButton == null || mSkipPrevButton == null
				|| mSkipNextButton == null) {
			return;
		}

		mPlayButton.setVisibility(View.VISIBLE);
		mSkipPrevButton.setVisibility(View.INVISIBLE);
		mSkipNextButton.setVisibility(View.INVISIBLE);

		if (mDMR.getComponent().isSpotifyMode()) {
			if (mDMR.getComponent().canNext()) {
				mSkipNextButton.setVisibility(View.VISIBLE);
			}
			if (mDMR.getComponent().canPrevious()) {
				mSkipPrevButton.setVisibility(View.VISIBLE);
			}
		} else if (mDMR.getComponent().isAuxInMode()) {
			mPlayButton.setVisibility(View.INVISIBLE);
		} else if (mDMR.getComponent().isDMRMode()) {
			// Playing from this app's queue hands skip visibility to setDLNAControls through
			// enableActionButtons.
			if (mDMR.isPlayingFromOurQueue()) {
				enableActionButtons();
			} else if (mDMR.getQueueSize() == 0) {
				disableActionButtons();
			}

			// A null status leaves the play button as loadMetadata last set it.
			MediaStatus status = mDMR.getState();
			if (status != null) {
				switch (status) {
				case PLAYING:
					mPlayButton.setPlayPauseStates(true, false);
					break;
				case PAUSED:
					mPlayButton.setPlayPauseStates(false, true);
					break;
				default:
					mPlayButton.setPlayPauseStates(false, false);
					break;
				}
			}
		}
	}

	/**
	 * Acts only while the playing source is a Bluetooth type; it is called from loadMetadata and
	 * from the DMR_BLUETOOTH_STATUS_CHANGED broadcast, and it maps IDLE and UNKNOWN to the same
	 * text.
	 */
	protected void loadBluetoothStatus() {
		if (mDMR == null || mDMR.getComponent() == null) {
			return;
		}

		DMRSource source = mDMR.getPlayingSourceAsCopy();
		if (source != null && (source instanceof BluetoothSource || source instanceof BluetoothSourcePairing)) {
			AirNetRemoteBluetoothStatus btStatus = mDMR.getComponent().getBluetoothStatus();
			ALog.d("Navigate", "Bluetooth status: " + btStatus);
			switch (btStatus) {
			case PAIRING:
				mPlayInfo.setText(getResources().getString(R.string.bt_pairing));
				break;
			case CONNECTED:
				mPlayInfo.setText(getResources().getString(R.string.from_bluetooth));
				break;
			case IDLE:
			case UNKNOWN:
				mPlayInfo.setText(getResources().getString(R.string.bt_idle));
				break;
			case OFF:
				mPlayInfo.setText(getResources().getString(R.string.bt_off));
				break;
			default:
				break;
			}
		}

	}

	/* Toggle navigate to root */
	public boolean clickedHome() {
		// Returns false only when the fragment has no activity, so no navigation took place.
		ALog.d("Navigate", "Clicked Navigate Home");
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showHomeLayout(false);
		} else {
			return false;
		}

		return true;
	}

	/* Toggle navigate to player and queue */
	public boolean clickedOpenPlayer() {
		ALog.d("Navigate", "Clicked Navigate NowPlaying");

		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return false;
		}

		/* For Queue toggle back to DMR Player if click Now Playing */
		if (getType() == TYPE_DMRQUEUE) {
			activity.onBackPressed();
		} else {
			if (mDMR != null) {
				// Load appropriate player type - Radio, DMR, AuxIn
				DMRSource source = mDMR.getPlayingSourceAsCopy();

				// For a radio source, it opens the internet radio player unless that fragment is
				// already on top, in which case it shows the DMR player. Service and Bluetooth
				// sources use the same on-top check to pick the service player. Any other source,
				// a null source or a null mDMR goes straight to the DMR player.
				if (source != null) {
					if (source instanceof RadioSource) {
						if (!activity.internetRadioPlayerFragmentOnTop()) {
							activity.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
						} else {
							activity.showDMRPlayerLayout();
						}
					} else if (source instanceof AuxInSource || source instanceof SpotifySource
							|| source instanceof BluetoothSource || source instanceof BluetoothSourcePairing) {
						if (!activity.internetRadioPlayerFragmentOnTop()) {
							activity.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
						} else {
							activity.showDMRPlayerLayout();
						}
					} else {
						activity.showDMRPlayerLayout();
					}
				} else {
					activity.showDMRPlayerLayout();
				}
			} else {
				activity.showDMRPlayerLayout();
			}
		}
		return true;
	}

	/**
	 * Bundle.getInt returns 0 for a missing key, and negative values are clamped to 0, so either
	 * case yields TYPE_HOME.
	 */
	private int getType() {
		int type = getArguments().getInt(FRAGMENT_TYPE_KEY);
		if (type < 0) {
			type = 0;
		}
		return type;
	}

	/**
	 * Player types disable and select the now-playing entry, so tapping it does nothing on the
	 * screen it already leads to; queue, equalizer and 10 hide the root entry and its separator.
	 */
	private void formatFragment(int type) {
		switch (type) {
		case TYPE_HOME:
			break;
		case TYPE_DMRWEBVIEW:
			break;
		case TYPE_DMRPLAYER:
			mOpenPlayer.setEnabled(false);
			mOpenPlayer.setSelected(true);
			break;
		case TYPE_DMRQUEUE:
			hideRootButton();
			break;
		case TYPE_EQUALIZER:
			hideRootButton();
			break;
		case TYPE_BROWSE:
			break;
		case 10:
			hideRootButton();
			break;
		case TYPE_INTERNET_RADIO_PLAYER:
			mOpenPlayer.setEnabled(false);
			mOpenPlayer.setSelected(true);
			break;
		default:
			break;
		}
	}

	private void hideRootButton() {
		if (mRootButton != null) {
			mRootButton.setEnabled(false);
			mRootButton.setSelected(false);
			mRootButton.setVisibility(View.GONE);
		}
		if (mSeparatorView != null) {
			mSeparatorView.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty queue hides both skips, and repeat-all or shuffle shows both. Otherwise previous is
	 * hidden at the first track and next at the last, so a queue where both checks hold shows
	 * neither.
	 */
	private void setDLNAControls() {
		if (mDMR == null) {
			return;
		}

		if (mDMR.getQueueSize() == 0) {
			mSkipPrevButton.setEnabled(false);
			mSkipPrevButton.setVisibility(View.INVISIBLE);
			mSkipNextButton.setEnabled(false);
			mSkipNextButton.setVisibility(View.INVISIBLE);
		} else if (mDMR.isRepeatAllMode() || mDMR.isShuffleMode()) {
			mSkipPrevButton.setEnabled(true);
			mSkipPrevButton.setVisibility(View.VISIBLE);
			mSkipNextButton.setEnabled(true);
			mSkipNextButton.setVisibility(View.VISIBLE);
		} else {
			if (mDMR.isFirstTrackOnQueue()) {
				mSkipPrevButton.setEnabled(false);
				mSkipPrevButton.setVisibility(View.INVISIBLE);
			} else {
				mSkipPrevButton.setEnabled(true);
				mSkipPrevButton.setVisibility(View.VISIBLE);
			}

			if (mDMR.isLastTrackOnQueue()) {
				mSkipNextButton.setEnabled(false);
				mSkipNextButton.setVisibility(View.INVISIBLE);
			} else {
				mSkipNextButton.setEnabled(true);
				mSkipNextButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The play button is hidden only when the queue is empty and nothing is playing; both skip
	 * buttons are always disabled and hidden. Nothing changes if mPlayButton is null.
	 */
	private void disableActionButtons() {
		if (mPlayButton != null) {
			if (mDMR.getQueueSize() == 0 && !mDMR.isPlaying()) {
				mPlayButton.setVisibility(View.INVISIBLE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
			if (mSkipPrevButton != null) {
				mSkipPrevButton.setEnabled(false);
				mSkipPrevButton.setVisibility(View.INVISIBLE);
			}
			if (mSkipNextButton != null) {
				mSkipNextButton.setEnabled(false);
				mSkipNextButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Uses the same play-button rule as disableActionButtons, then leaves the skip buttons to
	 * setDLNAControls.
	 */
	private void enableActionButtons() {
		if (mPlayButton != null) {
			if (mDMR.getQueueSize() == 0 && !mDMR.isPlaying()) {
				mPlayButton.setVisibility(View.INVISIBLE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
			setDLNAControls();
		}
	}

	/**
	 * Recurses through nested groups, setting every descendant but not viewGroup itself.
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
	 * Registered by loadDMR with the renderer's action filter; the else-if chain means only the
	 * first matching action is handled per broadcast.
	 */
	private class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver notifies player UI of the status of the DMR and
			// updates the UI accordingly
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null && mDMR != null) {
				if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
					activity.showDMROfflineToast(mDMR);
					/* Disable controls */
					View view = getView();
					if (view != null) {
						// A zero-duration, fill-after AlphaAnimation dims the whole bar to half
						// opacity at once and keeps it there; DMR_ONLINE runs the reverse
						// animation.
						AlphaAnimation alpha = new AlphaAnimation(1F, 0.50F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist
						view.setAnimation(alpha);
						view.invalidate();
						LinearLayout linearLayout = (LinearLayout) view
								.findViewById(R.id.navigation_ll);
						enableDisableViewGroup(linearLayout, false);
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
					View view = getView();
					if (view != null) {
						AlphaAnimation alpha = new AlphaAnimation(0.50F, 1F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist
						view.setAnimation(alpha);
						view.invalidate();

						// loadDMR unregisters this very receiver instance and registers a fresh
						// one before metadata and controls are reloaded.
						loadDMR();
						loadMetadata();
						loadAllowableControls();
						LinearLayout linearLayout = (LinearLayout) view
								.findViewById(R.id.navigation_ll);
						enableDisableViewGroup(linearLayout, true);
					}

					enableActionButtons();
				}

				// Post-Volume
				else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null && activity != null) {
						activity.volumePercent = mDMR.getVolume();
						if (mVolumeBar != null) {
							mVolumeBar.setProgress(mDMR.getComponent().getVolume());
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
					if (mDMR != null && mDMR.getComponent() != null && mPlayButton != null) {
						if (mDMR.getComponent().isRadioMode()) {
							if (mDMR.getComponent().isMute()) {
								mPlayButton.setPlayPauseStates(false, true);
							} else {
								mPlayButton.setPlayPauseStates(true, false);
							}
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PLAYING")) {
					synchronized (lock) {
						loadMetadata();
						loadAllowableControls();
						// A pending PAUSING keeps a late PLAYING broadcast from flipping the
						// button back; mPlayState is reset to NONE either way.
						if (mPlayButton != null && mPlayState != PlayState.PAUSING && mDMR != null) {
							mPlayButton.setPlayPauseStates(true, false);
							enableActionButtons();
						}
						mPlayState = PlayState.NONE;
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STOPPED")) {
					synchronized (lock) {
						if (mDMR != null) {
							loadMetadata();
							loadAllowableControls();
							if (mPlayButton != null) {
								// The stop broadcast still asks isPlaying, so the button shows
								// play when the renderer reports playback, unless a pause is
								// pending.
								if (mDMR.isPlaying()) {
									if (mPlayState != PlayState.PAUSING && mPlayButton != null) {
										mPlayButton.setPlayPauseStates(true, false);
										enableActionButtons();
									}
								} else {
									if (mPlayButton != null) {
										mPlayButton.setPlayPauseStates(false, false);
										enableActionButtons();
									}
								}
							}
						}
						mPlayState = PlayState.NONE;
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PAUSED")) {
					synchronized (lock) {
						loadMetadata();
						loadAllowableControls();
						// Mirrors the PLAYING case: a pending RESUMING keeps a late PAUSED
						// broadcast from showing the paused state.
						if (mPlayButton != null && mPlayState != PlayState.RESUMING && mDMR != null) {
							mPlayButton.setPlayPauseStates(false, true);
							enableActionButtons();
						}
						mPlayState = PlayState.NONE;
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
					ALog.d("Player", "Queue updated - refresh buttons");
					enableActionButtons();
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
					ALog.d("Player", "Current device sources updated - Updating metadata");
					loadMetadata(); // Metadata
					loadControls(); // Controls: onclick listeners
					loadAllowableControls(); // Controls: enabled states
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MODE_CHANGED")) {
					loadMetadata(); // Metadata
					loadControls(); // Controls: onclick listeners
					// updateControls runs after listeners are re-attached and before
					// loadAllowableControls reads canNext and canPrevious.
					mDMR.getComponent().updateControls();
					loadAllowableControls(); // Controls: enabled states
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STATE_CHANGED")) {
					loadMetadata(); // Metadata
					loadControls(); // Controls: onclick listeners
					mDMR.getComponent().updateControls();
					loadAllowableControls(); // Controls: enabled states
				} else if (AirIntents.isDeviceActionInIntent(intent,
						"DMR_PLAYBACK_CONTROLS_UPDATED")) {
					loadAllowableControls(); // Controls: enabled states
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_BLUETOOTH_STATUS_CHANGED")) {
					loadBluetoothStatus();
				}
			}
		}
	}

	/**
	 * Runs renderer pause or resume off the UI thread; the returned string is not used, and the UI
	 * waits for the renderer's media broadcasts.
	 */
	private class SetPlaybackStateAsynch extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			if (params != null && params.length > 0 && params[0].equals(EXECUTE_PAUSE)) {
				ALog.d("Player", "SetPlaybackStateAsync::doInBackground:Pause...");
				mDMR.pause();
			} else if (params != null && params.length > 0 && params[0].equals(EXECUTE_RESUME)) {
				ALog.d("Player", "SetPlaybackStateAsync::doInBackground:Resume...");
				mDMR.resume();
			}

			return ("SetPlaybackStateAsynch executed");
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Registered in onResume for VIEW_DMR_CHANGED; reloading rebinds the status receiver and
	 * metadata to the new current renderer.
	 */
	public class DMRChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				ALog.d("Player", "Received broadcast - current DMR changed");
				loadDMR();
			}
		}
	}

	/**
	 * 
	 * Initialize all components to current DMR (device or server)
	 * Register the DMR receiver
	 * 
	 */
	private void loadDMR() {
		MainActivity activity = null;
		Activity parent = this.getActivity();
		if (parent != null && parent instanceof MainActivity) {
			activity = (MainActivity) parent;
			// The old receiver is removed before mDMR is replaced, so the fragment holds at most
			// one AirDMRReceiver at a time.
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}

			mDMR = activity.getCurrentDMR();

			if (mDMR != null) {
				ALog.d("Player", "updated to DMR - " + mDMR.getName());

				mDMRReceiver = new AirDMRReceiver();
				IntentFilter filter = mDMR.getActionsFilter(7393240);
				activity.registerReceiver(mDMRReceiver, filter);

				// Register for volume, download metadata and artwork if necessary
				if (mDMR.getComponent() != null) {
					mDMR.getComponent().registerVolumeEvents();
					mDMR.getComponent().downloadServiceMetadata();
					mDMR.getComponent().downloadArtwork();
				}
			}

			// loadMetadata runs even when mDMR is null; it then only looks up views and leaves
			// their content unchanged.
			if (mDMR != null && mDMR.getComponent() != null) {
				mDMR.getComponent().updateControls();
			}
			loadMetadata();
		} else {
			ALog.d("Player", "No DMR Set - No Activity bound");
		}
	}
}
