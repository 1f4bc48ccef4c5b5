/*
 * Shows the current DMR's play queue as rows of title and artist, with the track the DMR reports
 * as playing in bold. onResume takes the DMR from MainActivity and registers a receiver for its
 * queue and playback actions, and onPause unregisters it. Each received action, and the
 * clear-queue item, rebuilds the list through updateList, which copies the DMR's queue into the
 * adapter. Taps, long presses and play-queue hand the chosen track, and for removal its position,
 * to the DMR's async calls.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.util.Vector;

/**
 * Lists the play queue of the current DMR, the playing track in bold. A tap plays a track from
 * its place in the queue, a long press removes it; the options menu (forwarded by ContentFragment)
 * plays or clears the queue. The list follows the DMR's queue and playback broadcasts while resumed.
 */
public class DMRQueueFragment extends SherlockListFragment
{
	private static final int MENU_PLAY_QUEUE = Menu.FIRST;
	private static final int MENU_CLEAR_QUEUE = Menu.FIRST + 1;
	// DMR_OFFLINE 0x8, DMR_MEDIA_PLAYING/STOPPED/PAUSED 0x380, DMR_QUEUE_ERROR 0x2000,
	// DMR_QUEUE_UPDATED 0x4000
	private static final int QUEUE_ACTIONS = 0x6388;

	/**
	 * Set in onResume only when the activity is a MainActivity. While it is null, taps and menu
	 * items do nothing and updateList shows the empty view.
	 */
	private AirDMR mDMR = null;
	private QueueListAdapter mListAdap = null;
	/**
	 * Non-null exactly while a receiver is registered, so onResume registers at most once and
	 * onPause unregisters only what it registered.
	 */
	private AirDMRReceiver mDMRReceiver = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.emptyview_queue_text));
		mListAdap = new QueueListAdapter(getActivity());
		setListAdapter(mListAdap);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A position past the adapter's end is refused, and false lets the long press go
				// unhandled. The list is not changed here; only updateList changes it.
				if (mDMR == null || mListAdap == null || position >= mListAdap.getCount()) return false;
				mDMR.removeFromQueueAsync(mListAdap.getItem(position), position);
				return true;
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Activity parent = getActivity();
		if (parent instanceof MainActivity)
		{
			mDMR = ((MainActivity)parent).getCurrentDMR();
		}
		// The receiver is registered only when a DMR is known. Without one, updateList still runs
		// and shows the empty view.
		if (mDMR != null && mDMRReceiver == null)
		{
			mDMRReceiver = new AirDMRReceiver();
			parent.registerReceiver(mDMRReceiver, mDMR.getActionsFilter(QUEUE_ACTIONS));
		}
		updateList();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Activity parent = getActivity();
		if (parent != null && mDMRReceiver != null)
		{
			parent.unregisterReceiver(mDMRReceiver);
		}
		// Cleared even when there was no activity to unregister from, so the next onResume
		// registers afresh.
		mDMRReceiver = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The track comes from the adapter's copy of the queue, taken in queue order at the last
		// updateList.
		if (mDMR != null && mListAdap != null && position < mListAdap.getCount()) mDMR.playNowAsync(mListAdap.getItem(position));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.add(Menu.NONE, MENU_PLAY_QUEUE, Menu.NONE, R.string.queue_play);
		menu.add(Menu.NONE, MENU_CLEAR_QUEUE, Menu.NONE, R.string.queue_clear);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_PLAY_QUEUE:
			if (mDMR != null) mDMR.playQueueAsync();
			return true;
		case MENU_CLEAR_QUEUE:
			if (mDMR != null) mDMR.clearQueue();
			// The list is rebuilt right after clearQueue returns instead of waiting for a
			// broadcast.
			updateList();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a copy of the DMR's queue; no DMR or no queue shows the empty view.
	 */
	private void updateList()
	{
		if (mListAdap == null) return;
		mListAdap.clear();
		Vector<AirMediaPlayableObject> queue = (mDMR == null) ? null : mDMR.getQueueAsList();
		if (queue != null)
		{
			// Holding the Vector's own lock makes Vector calls on other threads wait until the
			// copy is done.
			synchronized (queue)
			{
				for (AirMediaPlayableObject track : queue) mListAdap.add(track);
			}
		}
		mListAdap.notifyDataSetChanged();
	}

	private class QueueListAdapter extends ArrayAdapter<AirMediaPlayableObject>
	{
		public QueueListAdapter(Context context)
		{
			// A fresh Vector backs the adapter, so clear and add change this copy and not the
			// DMR's queue.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new Vector<AirMediaPlayableObject>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = super.getView(position, convertView, parent);
			AirMediaPlayableObject track = getItem(position);
			TextView title = (TextView) row.findViewById(android.R.id.text1);
			TextView artist = (TextView) row.findViewById(android.R.id.text2);
			title.setText(track.getTitle());
			// Bold is chosen by the row's position, so it is right only while the adapter's order
			// matches the DMR's queue.
			title.setTypeface(null, (mDMR != null && mDMR.isTrackPlaying(position)) ? Typeface.BOLD : Typeface.NORMAL);
			artist.setText(track.getArtist());
			return row;
		}
	}

	private class AirDMRReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Activity activity = getActivity();
			if (activity == null || mDMR == null) return;
			// DMR_OFFLINE raises a toast and a queue error is logged. Every action, these two
			// included, ends in updateList.
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE") && activity instanceof MainActivity)
			{
				((MainActivity)activity).showDMROfflineToast(mDMR);
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR"))
			{
				ALog.d("Queue", "DMRQueueFragment: queue error on " + mDMR.getName());
			}
			updateList();
		}
	}
}
