package com.obrafen.philips.speakerset;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Custom adapter to hold the list of the slaves grouped with a master speaker,
 * and the Views there.
 */
public class SlavesListAdapter extends SpeakersListAdapter {

	private Vector<AirDMR> mSlaves = null;
	private AirDMR mMaster = null;
	private Context mContext = null;
	 
	/**
	 * mSlaves is the same Vector handed to the super constructor, so setData changes the list the
	 * base adapter reads too.
	 */
	public SlavesListAdapter(Context context, int resource, int textViewResourceId, AirDMR master, Vector<AirDMR> objects) {
		super(context, resource, textViewResourceId, objects);
		
		mSlaves = objects;
		mMaster = master;
		mContext = context;
	}

	// From BaseAdapter
	@Override
    public View getView(int pos, View listItemView, ViewGroup parent) {
		
		// Stays null for a row whose speaker is not a slave in the master's group, or when there
		// is no context to inflate with. Such positions get no view.
		View view = null;
		
		// 1. Get the speaker displayed in this row
		AirDMR current = getSpeakerForPosition(pos);
		
		// 2. Check integrity and grouped state - ensure that only slaves grouped to the specified master are displayed
		if (current != null && current.getComponent() != null && current.getComponent().isSlave() && current.getComponent().getGroupID().equals(mMaster.getComponent().getGroupID())) {
	    
			// 3. Fetch the listviews item for the row, or inflate a new one
			if (listItemView == null) {
	        
				// An inflater needs a context
				if (mContext != null) {
					LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated without a parent, so layout params from the item's root XML element
					// are not applied.
					listItemView = inflater.inflate(R.layout.listitem_slave, null);
				} else {
					return view;
				}
			}
					
			// 4. Set the Views
			// a. Set the speaker's name
			TextView nameTV = (TextView)listItemView.findViewById(R.id.listitem_speaker_name_tv);
			if (nameTV != null) {
				nameTV.setText(current.getName());
			}
			
			//b. Set the speaker's icon
			ImageView iconIV = (ImageView)listItemView.findViewById(R.id.listitem_speaker_iv);
			if (iconIV != null) {
				
				// If a new icon is available, then replace the old
				Bitmap iconBitmap = current.getIconBitmap();
				// A null bitmap clears whatever icon a recycled row already showed.
				if (iconBitmap != null) {
					iconIV.setImageBitmap(iconBitmap);
				} else {
					iconIV.setImageDrawable(null);
				}
			}
			
			// c. Set the status line
			TextView playInfoTV = (TextView)listItemView.findViewById(R.id.listitem_speaker_playinfo_tv);
			if (playInfoTV != null) {
				
				// The status line is only written when the master has a non-empty name. Otherwise
				// a recycled row keeps its earlier text.
				if(mMaster.getName() != null && !mMaster.getName().equals(""))
				{  
					String groupedMsg = mContext.getResources().getString(R.string.group_grouped_with);
					// Plain text replacement, not formatting: "Grouped with %s" and master
					// "Kitchen" give "Grouped with Kitchen".
					groupedMsg = groupedMsg.replace("%s", mMaster.getName());
					playInfoTV.setText(groupedMsg);
				}
			}			
			view = listItemView;
		}
		
		return view;
    }
	
	@Override
	public void setData(ArrayList<AirDMR> onlineDMRs) {
		 // Contents are replaced in place under the same lock that getSpeakerForPosition takes, so
		 // a row lookup never sees a half-filled list.
		 synchronized (mSlaves) {
            mSlaves.clear();
            if (mSlaves != null) {
            	for (AirDMR speaker : onlineDMRs) {
            		if (speaker != null && speaker.getComponent() != null && speaker.getComponent().isSlave() && speaker.getComponent().getGroupID().equals(mMaster.getComponent().getGroupID())) {
            			mSlaves.add(speaker);
            		}
            	}
            }
            
            notifyDataSetChanged();
		 }
	}
	
	/**
	 * Returns the slave for the given position 
	 */
	@Override
	public AirDMR getSpeakerForPosition(int position) {
		synchronized (mSlaves) {
			// An out-of-range position returns null, which getView turns into no row.
			if (mSlaves != null && position >= 0 && position < mSlaves.size()) {
				return mSlaves.get(position);
			} else {
				return null;
			}
		}
	}
}
