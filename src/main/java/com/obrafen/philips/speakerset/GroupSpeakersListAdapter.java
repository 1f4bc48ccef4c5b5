/*
 * Shows DMR speakers as checkable rows so the user can pick which ones join a master's group.
 * setData copies the given online DMRs into the speaker vector, which also backs the ArrayAdapter,
 * records for each one whether the master already counts it as a slave, and checks those rows in
 * the ListView. getView fills a ViewHolder per row with name, icon, a status line and an enabled
 * or locked checkbox. Each new holder sets the ListView's item-click listener, which undoes checks
 * on locked rows and on selections over the master's slave limit. Reads and writes of the speaker
 * vector are synchronized on it.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.mrslib.AirDMR;

import java.util.ArrayList;
import java.util.Vector;

public class GroupSpeakersListAdapter extends ArrayAdapter< AirDMR > {
	
	/**
	 * Static: every instance and every ViewHolder uses the application context of the most
	 * recently constructed adapter.
	 */
	private static   Context          mContext    =     null;
	/**
	 * The master whose slave list, slave limit, group id and protocol version decide each row's
	 * checked and locked state.
	 */
	private AirDMR            mMaster     =  null;
	private LayoutInflater    mInflater     =     null;
	/**
	 * Same vector passed to the ArrayAdapter constructor, so changes made by setData show up in
	 * the adapter's count and items.
	 */
	private         Vector< AirDMR > mSpeakers = null;
	/**
	 * Static per-position checked flags, filled by setData and updated by the item-click listener.
	 */
	private static ArrayList< Boolean > mCheckedState = null;
	private ListView mListView = null;
	
	public GroupSpeakersListAdapter(Context context, ListView listView, int resource, int textViewResourceId, AirDMR master, Vector< AirDMR > speakers )
	{
		super( context, resource, textViewResourceId, speakers );
		mListView = listView;
		mMaster = master;
		mContext = context.getApplicationContext();
		mSpeakers = speakers;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	@SuppressLint("ViewTag")
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		View result = null;
		
		// Get the DMR first, to take name and other stuff from
		AirDMR current = getSpeakerForPosition( pos );
		
		if ( current != null && current.getComponent( ) != null ) {
			ViewHolder holder;
			ListView lv = ( ListView) parent;
			// A recycled row reuses the holder tagged under R.id.holder; its name, icon, status
			// and lock state are then refreshed for the current DMR below.
			if (convertView == null) {
				if (mContext == null) return result;
				// Inflate the layout
				convertView = mInflater.inflate(R.layout.listitem_group_speaker, null);

				holder = new ViewHolder( convertView, current, mMaster, lv, pos );
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			
			// Name
			// ----------------
			holder.setName( current );
			// Icon
			// ----------------
			holder.setIcon( current );
			// Status
			// --------------
			holder.setStatusInfo( current );
			
			holder.setSlaveState( current );
			
			result = convertView;
		}
		
		return result;
	}

	/**
	 * Clears and refills the vector from onlineDMRs in order, inserting each position's flag at
	 * the same index. Example: online DMRs [A, B, C] where the master reports B as its slave give
	 * flags false, true, false, so only row 1 is checked.
	 */
	public void setData( ArrayList< AirDMR > onlineDMRs )
	{
		synchronized ( mSpeakers )
		{
			mSpeakers.clear( );
			int dmrCount = onlineDMRs.size( );
			if ( mCheckedState == null ) {
				mCheckedState = new ArrayList< Boolean >( dmrCount );
			}
			if ( mSpeakers != null ) {
				for ( int i = 0; i < dmrCount; ++ i ) {
					AirDMR dmr = onlineDMRs.get( i );
					// Select those that are part of the master group
					mSpeakers.add( dmr );
					if ( mMaster != null && mMaster.getComponent( ) != null && mMaster.getComponent( ).isSlaveOfThisMaster( dmr.getUDN( ) ) ) {
						mCheckedState.add( i, true );
					} else {
						mCheckedState.add( i, false );
					}
				}
			}
			// Default select the ones that are part of the master group
			if ( mListView != null ) {
				// Copies the flags into the ListView's checked state, then notifyDataSetChanged
				// redraws the rows.
				for ( int i = 0; i < mSpeakers.size( ); ++ i ) {
					mListView.setItemChecked( i, mCheckedState.get( i ) );
				}
			}
			notifyDataSetChanged( );
		}
	}
	
	/**
	 * Returns null for any position outside the vector, for example -1 or size().
	 */
	public AirDMR getSpeakerForPosition( int position ) {
		
		AirDMR result = null;
		
		synchronized ( mSpeakers )
		{
			if ( mSpeakers != null && position >= 0 && position < mSpeakers.size( ) ) {
				result = mSpeakers.get( position );
			}
		}
		
		return result;
	}
	
	private static class ViewHolder {
		
		public TextView           mNameTV      = null;
		public TextView           mPlayInfoTV  = null;
		public ImageView          mIconIV      = null;
		public CheckableRelativeLayout mCheckableLayout = null;
		public CheckBox mCheckBoxCB = null;
		public AirDMR mMaster = null;
		
		
		/**
		 * Finds and fills the row's views, and checks the row layout when the master already
		 * counts this DMR as its slave.
		 */
		public ViewHolder( View root, AirDMR current, AirDMR master, ListView lv, int pos )
		{
			if ( current != null ) {
				mMaster = master;
				// Name
				mNameTV = ( TextView ) root.findViewById( R.id.listitem_speaker_name_tv );
				setName( current );
				// Icon
				mIconIV = ( ImageView ) root.findViewById( R.id.listitem_speaker_iv );
				setIcon( current );
				// Status
				mPlayInfoTV = ( TextView ) root.findViewById( R.id.listitem_speaker_playinfo_tv );
				setStatusInfo( current );
				// Checkable layout
				mCheckableLayout = ( CheckableRelativeLayout ) root.findViewById( R.id.listitem_speaker );
				// Selection for items that are currently part of the group 
				if ( master != null && master.getComponent( ) != null && master.getComponent( ).isSlaveOfThisMaster( current.getUDN( ) ) && mCheckableLayout != null ) {
					mCheckableLayout.setChecked( true );
				}
				// Checkbox
				mCheckBoxCB = ( CheckBox ) root.findViewById( R.id.listitem_speaker_checkbox_cb );
				setSlaveState( current );
				
				// Every new holder replaces the ListView's click listener; all of them capture the
				// same list and master.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			        {
			        	// Device we checked
			        	AirDMR current = ( ( GroupSpeakersListAdapter ) lv.getAdapter( ) ).getSpeakerForPosition( position );
			        	if ( current != null && current.getComponent( ) != null ) {
			        		// The ListView has already toggled the row; rows that need an update
			        		// or are incompatible are set back to unchecked.
			        		if ( current.getComponent( ).isUpdateRequired( ) || isIncompatibleWithMaster( current ) ) {
			        			// Rollback the changes by the listview (item that requires update was checked/unchecked) 
			        			lv.setItemChecked( position, false );
			        		} else {
			        			// Counts true values rather than using size, because the checked
			        			// array can also hold positions that are unchecked.
			        			SparseBooleanArray checked = lv.getCheckedItemPositions( );
			        			int nowSelected = 0;
			        			int size = checked.size( );
			        			for ( int i = 0; i < size; ++ i ) {
			        				boolean itemIsSelected = checked.valueAt( i );
			        				if ( itemIsSelected ) {
			        					++ nowSelected;
			        				}
			        			}
			        			// If over max devices are selected, rollback the changes and prompt user
			        			if ( master != null && master.getComponent( ).getMaxSlaves( ) < nowSelected ) {
			        				// Rollback the changes made by the listview (item was checked/unchecked)
			        				lv.setItemChecked( position, false );
			        				// Show max selection message
			        				String msg = mContext.getResources( ).getString( R.string.group_max_speakers );
			        				if ( msg != null ) {
			        					msg = msg.replace( "%d", Long.toString( master.getComponent( ).getMaxSlaves( ) + 1L ) );
			        					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show( );
			        				}
			        			} 
			        			// Store the checked state (of those that are valid)
			        			mCheckedState.set( position, checked.get( position ) );
			        		}
			        	}
			        }
			    });
			}
		}

		/**
		 * True only when both protocol versions are known (not -1) and differ. Example: master 2
		 * and slave 3 give true; a slave reporting -1 gives false.
		 */
		private boolean isIncompatibleWithMaster( AirDMR slave )
		{
			return ( slave != null && mMaster != null && mMaster.getComponent( ) != null && mMaster.getComponent( ).getProtocolVersion( ) != -1 && slave.getComponent( ).getProtocolVersion( ) != -1 && slave.getComponent( ).getProtocolVersion( ) != mMaster.getComponent( ).getProtocolVersion( ) );
		}

		public void setName( AirDMR dmr )
		{
			if ( dmr != null && mNameTV != null ) {
				mNameTV.setText( dmr.getName( ) );
			}
		}
		
		/**
		 * The image is cleared when there is no bitmap, so a recycled row does not keep the
		 * previous DMR's icon.
		 */
		public void setIcon( AirDMR dmr )
		{
			if ( dmr != null && mIconIV != null ) {
				Bitmap bitmap = dmr.getIconBitmap( );
				if ( bitmap != null ) {
					mIconIV.setImageBitmap( bitmap );
				} else {
					mIconIV.setImageDrawable( null );
				}
			}
		}
		
		/**
		 * Shows orange incompatibility text first; otherwise grey text naming the other group when
		 * the DMR is master or slave of a group with a different id and a known name; otherwise
		 * the line is hidden.
		 */
		public void setStatusInfo( AirDMR current )
		{
			if ( current != null && mMaster != null && mPlayInfoTV != null ) {
				// Show descriptive text for compatible and visible devices only
				if ( isIncompatibleWithMaster( current ) ) {
					mPlayInfoTV.setVisibility( View.VISIBLE );
					mPlayInfoTV.setTextColor( mContext.getResources( ).getColor( R.color.orange ) );
					mPlayInfoTV.setText( mContext.getResources( ).getString( R.string.message_status_audiosync_incompatible ) );
				} else if ( current.getComponent( ).getGroupID( ) != null && ( current.getComponent( ).isMaster( ) || current.getComponent( ).isSlave( ) ) && mMaster.getComponent( ) != null && mMaster.getComponent( ).getGroupID( ) != null && !current.getComponent( ).getGroupID( ).equals( mMaster.getComponent( ).getGroupID( ) ) ) {
					String groupstr = mContext.getResources( ).getString( R.string.group_grouped_in );
					String groupName = current.getComponent( ).getGroupName( );
					if ( groupName != null ) {
						groupstr = groupstr.replace( "%s", groupName );
						// Set text
						mPlayInfoTV.setText( groupstr );
						mPlayInfoTV.setVisibility( View.VISIBLE );
						mPlayInfoTV.setTextColor( mContext.getResources( ).getColor( R.color.grey ) );
					} else {
						mPlayInfoTV.setVisibility( View.GONE );
					}
				} else {
					// Clear text
					mPlayInfoTV.setVisibility( View.GONE );
				}
			}
		}
		
		/**
		 * Locked rows are disabled, with the checkbox hidden and half transparency; other rows are
		 * explicitly re-enabled at full opacity, because a recycled view may still carry a locked
		 * state.
		 */
		public void setSlaveState( AirDMR current ) {
			if ( current != null && mCheckBoxCB != null ) {
				// Hide check box - lock it and set transparency on the view
				if ( current.getComponent( ).isUpdateRequired( ) || isIncompatibleWithMaster( current ) ) {
					if ( mCheckableLayout != null ) {
						mCheckableLayout.setEnabled( false );
						// Row is still clickable
						mCheckBoxCB.setVisibility( View.INVISIBLE );
						ActivityHelper.setAlphaForView( mCheckableLayout, 0.5f );
					}
					mCheckBoxCB.setEnabled( false );
				} else {
					// Make change to actual view (parent) instead of the child checkbox
					if ( mCheckableLayout != null ) {
						mCheckableLayout.setEnabled( true );
						mCheckBoxCB.setVisibility( View.VISIBLE );
						ActivityHelper.setAlphaForView( mCheckableLayout, 1.0f );
					}
				}
			}
		}
	}
}
