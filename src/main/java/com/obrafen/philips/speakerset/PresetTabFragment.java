/*
 * Lists the sources of the current device (an AirDMR taken from MainActivity) and acts on a tapped
 * source. Local, network, radio and device-settings sources open browse layouts. Standby toggles
 * the device, aux-in and Bluetooth switch its mode, and the Spotify source launches that app or
 * its store page. Each onResume registers four broadcast receivers and reloads the current device;
 * onPause unregisters them. The receivers all end in updateCurrentDMR or updateListAdapter.
 * AirDMRReceiver also moves the player layout to match what the device is playing. Rows are shown
 * dimmed and disabled while the device is offline.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.DeviceSettingsSource;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.Generation2.StandbySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.NetworkSource;
import com.philips.mrslib.WebViewSource;

import java.util.Vector;

public class PresetTabFragment extends SherlockListFragment {

	/**
	 * Refreshed in updateCurrentDMR; read by click handling, row rendering, isEnabled and the
	 * receivers. It may be null, and every use checks for that.
	 */
	private AirDMR mDMR;
	/**
	 * Created lazily by updateListAdapter the first time a DMR is present. It is null before that
	 * and after onDestroy, which is why onListItemClick checks it.
	 */
	private SourcesListAdapter mListAdap;
	/**
	 * Each receiver field is non-null only while it is registered. onPause unregisters it and
	 * nulls it, so it is never unregistered twice; unregistering an unregistered receiver throws
	 * IllegalArgumentException.
	 */
	private AirControllerReceiver mCtrlReceiver;
	private DMRChangeReceiver mChangeReceiver;
	/**
	 * Bound to the current device's action filter and replaced each time the device changes.
	 */
	private AirDMRReceiver mDMRReceiver;
	private AirMainReceiver mMainReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_source_music, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		listenToMainActivityEvents();

		// Runs after the other listeners are registered. It picks up the host's current device,
		// registers that device's receiver and makes sure the adapter exists.
		updateCurrentDMR();

		// avoids focus on listview item on resume of the activity
		getListView().setFocusable(false);
		getListView().setFocusableInTouchMode(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		Activity activity = this.getActivity();
		if (activity != null && mCtrlReceiver != null) {
			activity.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if (activity != null && mChangeReceiver != null) {
			activity.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if (activity != null && mDMRReceiver != null) {
			activity.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if (activity != null && mMainReceiver != null) {
			activity.unregisterReceiver(mMainReceiver);
			mMainReceiver = null;
		}
		// Clears the action-bar progress spinner so it does not stay visible after the fragment is
		// paused.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		mDMR = null;
		mListAdap = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mListAdap != null) {
			DMRSource selectedSource = mListAdap
					.getSourceForPosition(position);
			if (selectedSource != null) {
				Activity activity = this.getActivity();
				if (activity != null && activity instanceof MainActivity) {

					// Announces a sources update for the current device before the click is
					// handled.
					if (mDMR != null) {
						AirIntents
								.broadcastAction(AirIntents.createDeviceAction(
										mDMR.getUUID(),
										"DMR_SOURCES_UPDATED"),
										mDMR.getUUID());
					}
					// Local, network and radio sources open browse layouts and end the handling.
					// Every other type falls into the separate instanceof checks below, and a type
					// matching none of them does nothing.
					if (selectedSource instanceof LocalSource) {
						((MainActivity) activity).showBrowseLocalLayout();
					} else if (selectedSource instanceof NetworkSource) {
						((MainActivity) activity).showBrowseNetworkLayout();
					} else if (selectedSource instanceof RadioSource) {
						((MainActivity) activity).showBrowseRadioLayout();
					} else {
						if (selectedSource instanceof StandbySource) {
							// Standby acts on MainActivity's current DMR, not on mDMR.
							AirDMR currentDMR = ((MainActivity) activity)
									.getCurrentDMR();
							if (currentDMR != null
									&& currentDMR.getComponent() != null) {
								currentDMR.getComponent().toggleStandby();
							}
						}
						if (selectedSource instanceof SpotifySource) {
							try {
								PackageManager manager = activity
										.getPackageManager();
								if (manager != null) {
									// If the app is installed it is launched with ACTION_VIEW.
									// Otherwise the store page is opened by web address, falling
									// back to the market: URI when no activity handles that. The
									// outer catch ends the click quietly if the launch or the
									// fallback finds no activity.
									Intent spotifyIntent = manager
											.getLaunchIntentForPackage("com.spotify.music");
									if (spotifyIntent != null) {
										spotifyIntent
												.setAction(Intent.ACTION_VIEW);
										startActivity(spotifyIntent);
									} else {
										// Spotify is not installed
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music")));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.spotify.music")));
										}
									}
								}
							} catch (ActivityNotFoundException anfe) {

							}
						}
						if (selectedSource instanceof AuxInSource) {
							// Aux-in and Bluetooth need a device component. Without one, the mode
							// is not set and no toast is shown.
							if (mDMR != null && mDMR.getComponent() != null) {
								mDMR.getComponent().setAuxInMode();
								Toast.makeText(activity, R.string.auxin_active,
										Toast.LENGTH_SHORT).show();
							}
						}
						if (selectedSource instanceof BluetoothSource) {
							if (mDMR != null && mDMR.getComponent() != null) {
								mDMR.getComponent().setBluetoothMode();
								Toast.makeText(activity, "bluetooth active",
										Toast.LENGTH_SHORT).show();
							}
						}
						if (selectedSource instanceof DeviceSettingsSource) {
							((MainActivity) activity)
									.showBrowseDeviceSettingsLayout();
						}
					}
				} else {
					ALog.d("SourceFrag",
							"No Action Performed when clicking source - No Activity bound");
				}
			}
		}
	}

	/**
	 * Unregisters the previous device's receiver before switching, so events from only one device
	 * are received at a time. With no current device, no receiver is registered and the adapter
	 * update that follows does nothing.
	 */
	private void updateCurrentDMR() {
		Activity activity = this.getActivity();
		if (activity != null && activity instanceof MainActivity) {
			if (mDMRReceiver != null) {
				activity.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			mDMR = ((MainActivity) activity).getCurrentDMR();

			if (mDMR != null) {
				ALog.d("SourceFrag",
						"updated to DMR - " + mDMR.getName());
				mDMRReceiver = new AirDMRReceiver();
				IntentFilter filter = mDMR
						.getActionsFilter(1112);
				activity.registerReceiver(mDMRReceiver, filter);
			}
			updateListAdapter();
		} else {
			ALog.d("SourceFrag",
					"No DMR Set - No Activity bound");
		}
	}

	/**
	 * Returns false when the fragment is detached. Otherwise it attaches a new adapter backed by a
	 * new empty Vector.
	 */
	private boolean addListAdapter() {
		boolean listAddSuccess = true;
		Context context = this.getActivity();
		if (context == null) {
			listAddSuccess = false;
		} else {
			mListAdap = new SourcesListAdapter(context,
					R.layout.listitem_source, R.id.listitem_sources_tv,
					new Vector<DMRSource>());
			setListAdapter(mListAdap);
		}
		return listAddSuccess;
	}

	/**
	 * Acts only when a DMR is set and no adapter exists yet. In every other case it returns
	 * without changes.
	 */
	private void updateListAdapter() {
		// we ignore the update request if there's no DMR
		if (mDMR != null) {
			if (mListAdap == null) {
				if (!addListAdapter()) {
					ALog.d("SourceFrag",
							"ListAdapter not updated - ListAdapter initialisation failed");
				}
			}
		}
	}

	private void listenToDMRChanges() {
		Activity activity = this.getActivity();
		if (activity != null) {
			// A new receiver is created on every resume, paired with the unregister in onPause.
			mChangeReceiver = new DMRChangeReceiver();
			activity.registerReceiver(mChangeReceiver, new IntentFilter(
					"VIEW_DMR_CHANGED"));
		}
	}

	private void listenToAirControllerBroadcasts() {
		Activity activity = this.getActivity();
		if (activity != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("WIFI_CONNECTED");
			filter.addAction("WIFI_NOT_CONNECTED");

			mCtrlReceiver = new AirControllerReceiver();
			activity.registerReceiver(mCtrlReceiver, filter);
		}
	}

	private void listenToMainActivityEvents() {
		Activity activity = this.getActivity();
		if (activity != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.philips.cl.multiroomsound.actionbackstackchanged");
			filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstart");
			filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstop");
			mMainReceiver = new AirMainReceiver();
			activity.registerReceiver(mMainReceiver, filter);
		}
	}
	
	/**
	 * All three main-activity actions lead to the same adapter update, and all three log the same
	 * message.
	 */
	public class AirMainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AirIntents.isControllerActionInIntent(intent,
					"com.philips.cl.multiroomsound.actionbackstackchanged")) {
				updateListAdapter();
				ALog.d("SourceFrag",
						"Broadcast received - BackStack changed");
			} else if(AirIntents.isControllerActionInIntent(intent,
					"com.philips.cl.multiroomsound.actionwebviewloadingstart")) {
				updateListAdapter();
				ALog.d("SourceFrag",
						"Broadcast received - BackStack changed");
			} else if (AirIntents.isControllerActionInIntent(intent,
					"com.philips.cl.multiroomsound.actionwebviewloadingstop")) {
				updateListAdapter();
				ALog.d("SourceFrag",
						"Broadcast received - BackStack changed");
			}
		}
	}

	// ************** Inner Receiver classes ****************************//

	public class AirControllerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A Wi-Fi change in either direction only re-runs the adapter update.
			if (AirIntents.isControllerActionInIntent(intent,
					"WIFI_NOT_CONNECTED")) {
				updateListAdapter();
				ALog.d("SourceFrag",
						"Broadcast received - Network offline");
			} else if (AirIntents.isControllerActionInIntent(intent,
					"WIFI_CONNECTED")) {
				updateListAdapter();
				ALog.d("SourceFrag",
						"Broadcast received - Network online");
			}
		}
	}

	public class DMRChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so any intent here leads to reloading the
			// current device.
			if (action.equals("VIEW_DMR_CHANGED")) {
				updateCurrentDMR();
			}
		}
	}

	public class AirDMRReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On a sources update it hides the progress spinner and refreshes the action-bar menu,
			// unless the search text field has focus. It then updates the adapter and, when a
			// player fragment is on top, switches the player layout to match the playing source.
			if (AirIntents.isDeviceActionInIntent(intent,
					"DMR_SOURCES_UPDATED")) {
				ALog.d("SourceFrag",
						"Current device sources updated");

				// The cast assumes the host is MainActivity; a null result skips the UI work.
				MainActivity act = (MainActivity) getActivity();
				if (act != null) {
					Window w = act.getWindow();
					if (w != null) {
						View focusedView = w.getCurrentFocus();
						if (focusedView == null
								|| !(focusedView instanceof SearchView.SearchAutoComplete)) {
							act.setSupportProgressBarIndeterminateVisibility(false);
							VersionHelper
									.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
						}
					}
				}

				updateListAdapter();

				if (act != null
						&& (act.internetRadioPlayerFragmentOnTop() || act
								.dmrPlayerFragmentOnTop())) {
					if (mDMR != null) {
						DMRSource playingSource = mDMR
								.getPlayingSourceAsCopy();
						if (playingSource != null) {
							// If the DMR player is on top and a RadioSource is playing, the
							// internet-radio player is not on top, so it is shown. A radio source
							// while the radio player is already on top changes nothing.
							if (playingSource instanceof RadioSource) {
								if (!act.internetRadioPlayerFragmentOnTop()) {
									act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
								}
							} else if (playingSource instanceof AuxInSource
									|| playingSource instanceof SpotifySource
									|| playingSource instanceof BluetoothSource) {
								// Aux-in, Spotify and Bluetooth go to the service player unless
								// the internet-radio player is on top. Any other source type goes
								// to the DMR player.
								if (!act.internetRadioPlayerFragmentOnTop()) {
									act.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
								}
							} else {
								act.showDMRPlayerLayout();
							}
						}
					}
				}

			} else if (AirIntents.isDeviceActionInIntent(intent,
					"DMR_OFFLINE")) {
				ALog.d("SourceFrag",
						"Current device went offline - disabling listView");
				MainActivity parent = (MainActivity) getActivity();
				if (parent != null) {
					// The offline toast is built from mDMR, the device this fragment is tracking.
					parent.showDMROfflineToast(mDMR);
				}
				ALog.d("SourceFrag",
						"Broadcast received - DMR offline");
				updateListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent,
					"DMR_ONLINE")) {
				ALog.d("SourceFrag",
						"Broadcast received - DMR online: enabling listView");
				updateListAdapter();
			} else {
				ALog.d("SourceFrag",
						"Event received from DMR");
			}
		}
	}

	private class SourcesListAdapter extends ArrayAdapter<DMRSource> {

		/**
		 * Its own reference to the backing Vector, used by getSourceForPosition.
		 */
		private Vector<DMRSource> dmrSources;

		public SourcesListAdapter(Context context, int resource,
				int textViewResourceId, Vector<DMRSource> objects) {
			super(context, resource, textViewResourceId, objects);
			dmrSources = objects;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View listItemView, ViewGroup parent) {
			// Returns null when there is no source at pos or when the fragment is detached and no
			// new row can be inflated.
			View retView = null;
			DMRSource currentSource = getSourceForPosition(pos);
			if (currentSource != null) {
				// populate ListItem view
				if (listItemView == null) {
					Context context = PresetTabFragment.this.getActivity();
					if (context == null) {
						return null;
					}
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// A row is inflated only when there is no view to reuse.
					listItemView = vi.inflate(R.layout.listitem_source, null);
				}

				TextView sourceNameTV = (TextView) listItemView
						.findViewById(R.id.listitem_sources_tv);
				setSourceName(sourceNameTV, currentSource);

				ImageView sourceIconIV = (ImageView) listItemView
						.findViewById(R.id.listitem_sources_iv);
				setSourceIcon(sourceIconIV, currentSource);

				ImageView playIndicatorIV = (ImageView) listItemView
						.findViewById(R.id.listitem_source_playindicator_iv);
				// Hidden first because a reused row may still show it. It becomes visible only
				// when the device is online and the playing source's ID equals this row's ID.
				playIndicatorIV.setVisibility(View.GONE);
				if (mDMR != null && mDMR.isOnline()) {
					DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
					if(playingSource != null && playingSource.getID().equals(currentSource.getID())) {
						playIndicatorIV.setVisibility(View.VISIBLE);
					}
				}
				if (mDMR != null && !mDMR.isOnline()) {
					// A zero-duration AlphaAnimation with fillAfter works as an immediate opacity
					// setting: 0.5 while offline and 1.0 otherwise. Both branches set it so a
					// reused row loses any earlier dimming.
					AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
					alpha.setDuration(0);
					alpha.setFillAfter(true);
					listItemView.setAnimation(alpha);
				} else {
					AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
					alpha.setDuration(0);
					alpha.setFillAfter(true);
					listItemView.setAnimation(alpha);
				}

				retView = listItemView;
			}
			return retView;
		}

		public boolean isEnabled(int position) {
			// With no DMR every row is disabled; otherwise rows follow the device's online state.
			return mDMR == null ? false : mDMR.isOnline();
		}

		private void setSourceName(TextView sourceTV, DMRSource source) {
			if (sourceTV != null && source != null) {
				// Local and network sources use fixed strings; every other source shows its own
				// name.
				if (source instanceof LocalSource) {
					sourceTV.setText(R.string.source_local);
				} else if (source instanceof NetworkSource) {
					sourceTV.setText(R.string.source_network);
				} else {
					sourceTV.setText(source.getName());
				}
			}
		}

		private void setSourceIcon(ImageView sourceIV, DMRSource source) {
			if (sourceIV != null && source != null) {
				if (source instanceof LocalSource) {
					sourceIV.setImageResource(R.drawable.listitem_sources_local);
				} else if (source instanceof NetworkSource) {
					sourceIV.setImageResource(R.drawable.listitem_sources_network);
				} else {
					// A WebViewSource with an icon uses that bitmap and stops. Without an icon it
					// falls through to the type checks below.
					if (source instanceof WebViewSource) {
						Bitmap srcIcon = ((WebViewSource) source)
								.getServiceIcon();
						if (srcIcon != null) {
							sourceIV.setImageBitmap(srcIcon);
							return;
						}
					}
					if (source instanceof StandbySource) {
						// Standby shows the on or off drawable according to the device state. With
						// no device component the bitmap stays null and the later checks apply,
						// ending at the generic services icon.
						Bitmap convertedBm = null;
						if (mDMR != null && mDMR.getComponent() != null) {
							if (mDMR.getComponent().isStandbyOn()) {
								convertedBm = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.listitem_sources_standby_on);
							} else {
								convertedBm = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.listitem_sources_standby_off);
							}
						}
						if (convertedBm != null) {
							sourceIV.setImageBitmap(convertedBm);
							return;
						}
					}
					if (source instanceof DeviceSettingsSource) {
						sourceIV.setImageResource(R.drawable.listitem_sources_device_settings);
					} else if (source instanceof SpotifySource) {
						sourceIV.setImageResource(R.drawable.listitem_sources_spotify);
					} else if (source instanceof AuxInSource) {
						sourceIV.setImageResource(R.drawable.listitem_sources_auxin);
					} else if (source instanceof BluetoothSource) {
						sourceIV.setImageResource(R.drawable.btn_mode_bluetooth);
					} else {
						sourceIV.setImageResource(R.drawable.listitem_sources_services);
					}
				}
			}
		}

		public DMRSource getSourceForPosition(int pos) {
			DMRSource selected = null;
			// make threadsafe
			synchronized (dmrSources) {
				// Locks the Vector so the size check and get see the same contents. An
				// out-of-range pos yields null, for example pos 3 when the size is 3.
				if (dmrSources != null && pos >= 0 && pos < dmrSources.size()) {
					selected = dmrSources.get(pos);
				}
			}
			return selected;
		}
	}
}
