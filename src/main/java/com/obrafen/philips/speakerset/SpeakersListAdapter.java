/*
 * Turns a vector of AirDMR speakers into list rows, choosing between a group row (a master with
 * both a group ID and a group name) and an individual speaker row. setData filters the online
 * speakers, keeping non-slaves and slaves whose group has no online master, then refills the
 * shared static vector and notifies the list. getView inflates or reuses a row and hands it to a
 * ViewHolder, which binds the name, icon, play-status line, source label, group button and, for
 * group rows, one sub-row per online slave. Reads and writes of mSpeakers synchronize on that
 * vector, and click handlers call into MainActivity to select a speaker and open a screen.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.RSSI;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.NetworkSource;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Rows come in two shapes, reported through getViewTypeCount and getItemViewType, and each row's
 * views are cached in a ViewHolder stored as a tag under a type-specific key.
 */
public class SpeakersListAdapter extends ArrayAdapter<AirDMR>
{
	/**
	 * Holds the same vector that the constructor passes to ArrayAdapter, so the superclass's item
	 * count follows the changes made in setData. Because the field is static, every adapter
	 * instance and every ViewHolder reads whichever vector was passed to the most recent
	 * constructor call.
	 */
	private static Vector<AirDMR> mSpeakers = null;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	/**
	 * These values are used as ListView view types, so they must stay within 0 up to
	 * getViewTypeCount() minus one.
	 */
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_SPEAKER = 1;

	public SpeakersListAdapter( Context context, int resource,
			int textViewResourceId, Vector<AirDMR> speakers )
	{
		// The superclass keeps this list as its item list, so getCount reports mSpeakers.size()
		// without an override.
		super( context, resource, textViewResourceId, speakers );

		mSpeakers = speakers;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

	}
	
	@Override
	public int getViewTypeCount() 
	{
	    // One type for group rows and one for individual rows, so the ListView keeps separate
	    // recycle pools and normally offers a convertView of the matching layout.
	    return 2;  
	}
	
	@Override
	public int getItemViewType( int pos ) 
	{
		// Defaults to an individual row. Example: a master whose group ID is set but whose group
		// name is null stays TYPE_SPEAKER and is drawn by updateSpeakerView, not as a group.
		int rval = TYPE_SPEAKER;
		// An out-of-range position yields null here, which falls through to TYPE_SPEAKER.
		AirDMR current = this.getSpeakerForPosition( pos );

		if ( current != null && current.getComponent() != null )
		{
			if ( current.getComponent().isMaster() &&
					current.getComponent().getGroupID() != null && 
					current.getComponent().getGroupName() != null )
			{
			    rval = TYPE_GROUP;
			}
		}
		
	    return rval;
	}
	
	@Override
	@SuppressLint("ViewTag")
	public View getView( int pos, View convertView, ViewGroup parent )
	{
		// Stays null when the position is out of range or the speaker has no component, and that
		// null is what the ListView receives.
		View rval = null;
		AirDMR current = this.getSpeakerForPosition( pos );
		
		if ( current != null && current.getComponent() != null )
		{
			ALog.d( "SpeakersFrag", "SpeakersListAdapter - getView() start, pos: " + pos + ", name:" + current.getName() );

			// Holding the vector's lock keeps setData from clearing and refilling the list while
			// this row is being bound.
			synchronized ( SpeakersListAdapter.mSpeakers ) 
			{
				// The type is worked out again inside the lock so that it matches the speaker read
				// for this bind.
				int type = getItemViewType( pos );
				ViewHolder holder = null;
				
				//
				// First time inflation
				//
				if ( convertView == null )
				{
					switch ( type ) 
					{
						case TYPE_GROUP:
						{
							convertView = mInflater.inflate( R.layout.listitem_group, null );
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - inflate group, pos: " + pos + ", name:" + current.getName() );
							
							// The constructor already calls update once, so a freshly inflated row
							// is bound twice, here and again at the end of getView.
							holder = new ViewHolder( mContext, convertView, current, type, pos );
							
							// Each layout stores its holder under its own key, so a recycled view
							// of the other layout returns null when looked up under this key.
							convertView.setTag( R.id.holder_group, holder );
							
							break;
						}
						case TYPE_SPEAKER:
						{
							convertView = mInflater.inflate( R.layout.listitem_speaker_individual, null );

							ALog.d( "SpeakersFrag", "SpeakersListAdapter - inflate individual - pos: " + pos + ", name:" + current.getName() );
							
							holder = new ViewHolder( mContext, convertView, current, type, pos );
							
							convertView.setTag( R.id.holder_speaker, holder );
							
							break;
						}
					}
					
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - getView() new - holder: " + holder + ", pos: " + pos + ", name:" + current.getName() );
				} 
				//
				// Return already created
				//
				else
				{
					switch ( type ) 
					{
						case TYPE_GROUP:
						{
							// A null holder means the recycled view came from the other layout; a
							// new group layout is then inflated and the recycled view is not used.
							holder = (ViewHolder) convertView.getTag( R.id.holder_group );
							
							if ( holder == null )
							{
								convertView = mInflater.inflate( R.layout.listitem_group, null );

								holder = new ViewHolder( mContext, convertView, current, type, pos );
								
								convertView.setTag( R.id.holder_group, holder );
							}
							
							break;
						}
						case TYPE_SPEAKER:
						{
							// Same check for the individual layout: a view without a holder under
							// holder_speaker is replaced by a fresh inflation.
							holder = (ViewHolder) convertView.getTag( R.id.holder_speaker );
							
							if ( holder == null )
							{
								convertView = mInflater.inflate( R.layout.listitem_speaker_individual, null );

								holder = new ViewHolder( mContext, convertView, current, type, pos );
								
								convertView.setTag( R.id.holder_speaker, holder );
							}
							
							break;
						}
					}

					ALog.d( "SpeakersFrag", "SpeakersListAdapter - getView() re-using - holder: " + holder + ", pos: " + pos + ", name:" + current.getName() );
				}

				// Pushes the current speaker's state into the cached views every time, since a
				// reused holder still shows the speaker it was last bound to.
				holder.update( current, type, pos );
			}

			ALog.d( "SpeakersFrag", "SpeakersListAdapter - getView() end, pos: " + pos + ", name:" + current.getName() );
			
			rval = convertView;
		}

		return rval;

	}
	
	//
	// filter the list so that slaves will not present on main screen
	//
	//
	public void setData( ArrayList<AirDMR> onlineDMRs )
	{
		// onlineDMRs must not be null, because size() is read before any check.
		ALog.d( "SpeakersFrag", "setData() invoked with speakers: " + onlineDMRs.size() );

		// The filtering and the refill both run under the same lock that getView and
		// getSpeakerForPosition take.
		synchronized ( SpeakersListAdapter.mSpeakers ) 
		{
			ArrayList<AirDMR> renderDMRs = new ArrayList<AirDMR>();
			
			//
			// only render a speaker if
			//  - it is NOT a slave
			//  - it is a slave and no master of its group is online
			//
			for ( AirDMR speaker : onlineDMRs )
			{
				// getComponent() is used without a null check, so each entry must carry a
				// component or a NullPointerException is thrown.
				if ( !speaker.getComponent().isSlave() )
				{
					renderDMRs.add( speaker );
					ALog.d( "SpeakersFrag", "setData() add (not slave): " + speaker.getName() );
				}
				else
				{
					ALog.d( "SpeakersFrag", "setData() add (slave) : " + speaker.getName() );

					// Example: online A (master, group g1), B (slave, g1) and C (slave, g2) give
					// [A, C], because B's master A is online while no master of g2 is.
					boolean bFoundMaster = false;
					
					//
					// Look for the master of the slave's group among the online speakers
					//
					String groupID = speaker.getComponent().getGroupID();
					
					// A slave with a null group ID never finds a master and is therefore always
					// kept.
					if ( groupID != null )
					{
						for ( AirDMR dmr : onlineDMRs )
						{
							// The search runs over all online speakers, not just the kept ones,
							// and skips null entries and entries without a group ID.
							if ( dmr != null && dmr.getComponent().getGroupID() != null &&
									dmr.getComponent().getGroupID().equals( groupID ) && dmr.getComponent().isMaster() )
							{
								bFoundMaster = true;
								break;
							}
						}
					}
					
					if ( !bFoundMaster )
					{
						renderDMRs.add( speaker );
						ALog.d( "SpeakersFrag", "setData() add (awaiting group): " + speaker.getName() );
					}
				}
			}
			
			if ( mSpeakers != null )
			{
				// The vector is cleared and refilled in place rather than replaced, so the
				// superclass and the static field keep pointing at the same list, and
				// notifyDataSetChanged makes the ListView ask for its rows again.
				mSpeakers.clear();
				mSpeakers.addAll( renderDMRs );
				this.notifyDataSetChanged();
				
				ALog.d( "SpeakersFrag", "setData() updated with speakers: " + mSpeakers.size() );
			}
		}

	}

	/**
	 * Returns null for a negative position or one at or past the end instead of throwing.
	 */
	public AirDMR getSpeakerForPosition( int position )
	{
		AirDMR rval = null;
		
		synchronized ( SpeakersListAdapter.mSpeakers ) 
		{
			if ( mSpeakers != null && position >= 0 && position < mSpeakers.size() )
			{
				rval = mSpeakers.get( position );
			}
		}
		
		return rval;
	}

	
	/**
	 * Caches the views of one row. A group row fills only mMasterView and mSlaveLayout, and an
	 * individual row fills only mSpeakerView and the text and image fields, so the other set stays
	 * null.
	 */
	private static class ViewHolder
	{
		private Context mContext = null;
		
		private View mMasterView = null;
		private View mSpeakerView = null;
		
		private LinearLayout mSlaveLayout = null;
		
		private LayoutInflater mInflater = null;

		private TextView mNameTV = null;
		private TextView mPlayInfoTV = null;

		private TextView mSourceNameTV = null;

		private ImageView mIconIV = null;
		private ImageView mIconGlowIV = null;
		private ImageView mSourceIconIV = null;

		/**
		 * The type passed in decides which views are looked up, and the row is bound at the end of
		 * construction.
		 */
		public ViewHolder( Context context, View root, AirDMR current, int type, int pos )
		{
			mContext = context;
			
			mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			switch ( type ) 
			{
				case TYPE_GROUP:
				{
					// getItemViewType only returns TYPE_GROUP for masters, so this normally holds;
					// if it did not, both group views would stay null and update would draw
					// nothing.
					if ( current.getComponent().isMaster() )
					{
						mMasterView = root.findViewById( R.id.listitem_group_master_speaker );
						mSlaveLayout = (LinearLayout) root.findViewById( R.id.listitem_group_slavelayout );
					}
					
					break;
				}
				case TYPE_SPEAKER:
				{
					// The whole row is kept so updateSpeakerView can still find the group button
					// in it.
					mSpeakerView = root;
					
					mNameTV = (TextView) root.findViewById( R.id.listitem_speaker_name_tv );
					
					mIconIV = (ImageView) root.findViewById( R.id.listitem_speaker_iv );
					mIconGlowIV = (ImageView) root.findViewById( R.id.listitem_speaker_glow_iv );
					
					mPlayInfoTV = (TextView) root.findViewById( R.id.listitem_speaker_playinfo_tv );

					mSourceNameTV = (TextView) root.findViewById( R.id.listitem_speaker_source_tv );
					mSourceIconIV = (ImageView) root.findViewById( R.id.listitem_speaker_source_icon_iv );
					
					break;
				}
			}
			
			update( current, type, pos );
		}
		
		

		/**
		 * Group rows are redrawn through setSpeakerView, which looks its views up on each call,
		 * while individual rows use the fields cached by the constructor.
		 */
		public void update( AirDMR current, int type, int pos )
		{
			switch ( type ) 
			{
				case TYPE_GROUP:
				{
					if ( current.getComponent().isMaster() )
					{
						if ( mMasterView != null )
						{
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - TYPE_GROUP, master name:" + current.getName() );
							
							setSpeakerView( mMasterView, current );
							
							String groupName = current.getComponent().getGroupName();
							
							// The group name view is only written when the name is non-empty;
							// otherwise it is left as the layout or an earlier bind set it.
							if ( groupName != null && !groupName.equals( "" ) )
							{
								TextView groupNameTV = (TextView) mMasterView.findViewById( R.id.listitem_speaker_groupname_tv );
								if ( groupNameTV != null )
								{
									groupNameTV.setText( groupName );
									groupNameTV.setVisibility( View.VISIBLE );
								}
							}
							
							// The slave sub-rows are rebuilt on every bind, after the master part
							// is drawn.
							setSlavesView( mSlaveLayout, current );
						}
					}
					else
					{
						ALog.d( "SpeakersFrag", "SpeakersListAdapter - TYPE_GROUP (Not Master), slave name:" + current.getName() );

					}
					
					break;
				}
				case TYPE_SPEAKER:
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - TYPE_SPEAKER, name:" + current.getName() );
					
					updateSpeakerView( mSpeakerView, current );

					break;
				}
			}
		}


		private void setSlavesView( LinearLayout slaveLayout, final AirDMR master )
		{
			if ( master != null )
			{
				ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSlavesView for master:" + master.getName() );
			}
			
			// Nothing is drawn without a context, a master with a component, and a slave layout to
			// fill.
			if ( mContext != null && master != null && master.getComponent() != null && slaveLayout != null )
			{
				// Clearing first keeps repeated binds of a reused row from stacking duplicate
				// slave sub-rows.
				slaveLayout.removeAllViews();

				if ( master != null )
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSlavesView (after removeAllViews) for master:" + master.getName() );
				}
				
				// getSlaves() may return null, and the loop condition below treats that as zero
				// slaves.
				AirDMR[] slaves = master.getComponent().getSlaves();
				
				if ( master != null && slaves != null )
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSlavesView for master:" + master.getName() + ", # slaves:" + slaves.length  );

				}
				
				for ( int i = 0; slaves != null && i < slaves.length; ++i )
				{
					final AirDMR slave = slaves[ i ];
					
					// A sub-row is only added when both the slave and the master are online and
					// the entry is still flagged as a slave.
					if ( slave != null && slave.getComponent() != null && slave.isOnline() &&
							master.isOnline() && slave.getComponent().isSlave() )
					{
						try
						{
							// A slave in another group is skipped; a slave with a null group ID
							// throws here and the catch skips it the same way.
							if ( !slave.getComponent().getGroupID().equals( master.getComponent().getGroupID() ) )
							{
								continue;
							}
						}
						catch ( Exception e )
						{
							continue;
						}
						
						View slaveView = mInflater.inflate( R.layout.listitem_slave, null );
						
						if ( slaveView != null )
						{
							TextView nameTV = (TextView) slaveView.findViewById( R.id.listitem_speaker_name_tv );
							
							if ( nameTV != null )
							{
								nameTV.setText( slave.getName() );
								nameTV.setTextColor( mContext.getResources().getColor( R.color.black ) );
							}
							
							ImageView iconIV = (ImageView) slaveView.findViewById( R.id.listitem_speaker_iv );
							
							if ( iconIV != null )
							{
								Bitmap iconBitmap = slave.getIconBitmap();
								
								if ( iconBitmap != null )
								{
									iconIV.setImageBitmap( iconBitmap );
								}
							}

							TextView playInfoTV = (TextView) slaveView.findViewById( R.id.listitem_speaker_playinfo_tv );

							if ( playInfoTV != null )
							{
								// The status line is written in order of priority, and later
								// matches overwrite earlier ones: grouped-with text, then poor
								// signal in red, then firmware available, then update required.
								// Example: a slave with poor RSSI that also needs an update ends
								// with the update-required text in orange.
								playInfoTV.setVisibility( View.VISIBLE );
								playInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
								
								if ( master.getName() != null && !master.getName().equals( "" ) )
								{
									String groupedMsg = mContext.getResources().getString( R.string.group_grouped_with );
									// The master's name is put in by a literal replace of "%s" in
									// the string resource rather than by String.format.
									groupedMsg = groupedMsg.replace( "%s", master.getName() );
									playInfoTV.setText( groupedMsg );
								}
								
								RSSI rssi = slave.getComponent().getRSSI();
								
								if ( rssi != null && rssi.isPoor() )
								{
									playInfoTV.setText( mContext.getResources().getString( R.string.network_strength ) + 
											" " + mContext.getResources().getString( R.string.network_strength_level_poor ) );
									playInfoTV.setTextColor( Color.RED );
								}
								
								if ( slave.getComponent().isNewerFirmwareKnown() )
								{
									playInfoTV.setText( mContext.getResources().getString( R.string.message_status_fw_update_available ) );
									playInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
								}

								if ( slave.getComponent().isUpdateRequired() )
								{
									playInfoTV.setText( mContext.getResources().getString( R.string.message_status_audiosync_update_required ) );
									playInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
								}

							}
							
							// Each sub-row gets its own listener that holds the slave captured for
							// this bind.
							slaveView.setOnClickListener( new View.OnClickListener() 
							{	
								@Override
								public void onClick( View v ) 
								{
									//
									// select the slave and open its firmware check or device settings
									//
									MainActivity parent = (MainActivity) mContext;
									
									if ( parent != null )
									{
										// A slave that needs an update opens the firmware check;
										// any other slave opens its device settings and posts an
										// analytics event. Both paths first make the slave the
										// current DMR.
										if ( slave.getComponent().isUpdateRequired() )
										{
											parent.setCurrentDMR( slave );
											ALog.d( "SpeakersFrag", "Selected DMR: " + slave.getName() );
											MainActivity.instance().showFwCheckLayoutDirectly();
										}
										else
										{
											parent.setCurrentDMR( slave );
											ALog.d( "SpeakersFrag", "Selected DMR: " + slave.getName() );
											parent.showBrowseDeviceSettingsLayout();
											
											Analytics.instance().postUserActionEvent( "devicesettings", "pressed", null );
										}
									}
								}
	
							});
							
							slaveLayout.addView( slaveView );
						}
					}
				}
			}
		}


		/**
		 * Draws the master part of a group row with the same steps as updateSpeakerView, but looks
		 * each view up inside listItemView on every call instead of using cached fields.
		 */
		private void setSpeakerView( final View listItemView, final AirDMR current )
		{
			if ( current != null && current.getComponent() != null )
			{
				ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView:" + current.getName() );

				TextView nameTV = (TextView) listItemView.findViewById( R.id.listitem_speaker_name_tv );
				
				if ( nameTV != null )
				{
					nameTV.setText( current.getName() );
					nameTV.setTextColor( mContext.getResources().getColor( R.color.black ) );
				}
				
				final ImageView iconGlowIV = (ImageView) listItemView.findViewById( R.id.listitem_speaker_glow_iv );
				final ImageView iconIV = (ImageView) listItemView.findViewById( R.id.listitem_speaker_iv );
				
				// The icon is only handled when both the icon and glow views exist in the layout.
				if ( iconIV != null && iconGlowIV != null )
				{
					Bitmap iconBitmap = current.getIconBitmap();
					
					if ( iconBitmap != null )
					{
						iconIV.setImageBitmap( iconBitmap );
						
						if ( current.getComponent().isSpotifyPlaying() )
						{
							setPlayingAnimation( iconGlowIV );
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView animation isSpotifyPlaying == YES set:" + current.getName() );
						}
						else
						{
							// Clearing the glow stops an animation left over from an earlier bind
							// of a reused row.
							iconGlowIV.setImageDrawable( null );
						}
					}
					else
					{
						// Without a bitmap the icon is cleared, while the glow view is left as it
						// was.
						iconIV.setImageDrawable( null );
					}
				}
				
				ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - name & icon set :" + current.getName() );

				TextView playInfoTV = (TextView) listItemView.findViewById( R.id.listitem_speaker_playinfo_tv );
				TextView sourceNameTV = (TextView) listItemView.findViewById( R.id.listitem_speaker_source_tv );
				ImageView sourceIconIV = (ImageView) listItemView.findViewById( R.id.listitem_speaker_source_icon_iv );
				
				// Play info is only drawn when all three views are present in the layout.
				if ( playInfoTV != null && sourceNameTV != null && sourceIconIV != null )
				{
					//
					// 	Start with "Ready to play"; a known playing source replaces it
					//  with the track or service name and sets the source name and icon
					//
					playInfoTV.setText( mContext.getResources().getString( R.string.ready_to_play ) );
					playInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					// The tap listener is set again on every bind, so it always points at the
					// speaker shown now.
					setOpenSpeakerListener( playInfoTV, current );
	                    
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - about to getPlayingSourceAsCopy set :" + current.getName() );
					
					// A null playing source leaves the ready-to-play text and hides the source
					// label and icon in the else branch below.
					DMRSource playingSource = current.getPlayingSourceAsCopy();
					
					if ( playingSource == null )
					{
						ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView playing source is null for :" + current.getName() );
					}
					
					if ( playingSource != null )
					{
						ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - done getPlayingSourceAsCopy set :" + current.getName() );

						// Hidden first; the radio, local and network branches show them again,
						// while the SpotifySource branch leaves them hidden.
						sourceNameTV.setVisibility( View.GONE );
						sourceIconIV.setVisibility( View.GONE );

						if ( playingSource instanceof SpotifySource )
						{
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - about to getServiceMetadata set :" + current.getName() );

							String playInfo = current.getComponent().getServiceMetadataName();
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - done getServiceMetadata set :" + current.getName() + ", playInfo:" +  playInfo );
							
							// When isSpotifyPlaying() is false or the metadata name is null or
							// empty, the ready-to-play text set above stays.
							if  ( current.getComponent().isSpotifyPlaying() == true )
							{
								if ( playInfo != null && !playInfo.equals( "" ) )
								{
									// A master is checked for group mute and any other speaker for
									// its own mute, and either case shows the muted text in place
									// of the track name.
									if ( ( current.getComponent().isMaster() && current.getComponent().isGroupMute() ) ||
											( !current.getComponent().isMaster() && current.getComponent().isMute() ) )
									{
										//
										// Show the muted text instead of the (Spotify) Track
										//
										playInfoTV.setText( mContext.getResources().getString( R.string.message_status_speaker_muted ) );
									}
									else
									{
										playInfoTV.setText( playInfo );
									}
									
									playInfoTV.setTextColor( mContext.getResources().getColor( R.color.dark_green ) );
									
									ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView playInfo " +
											"isSpotifyPlaying set:" + current.getName() + ", track:" + playInfo );
								}
								else
								{
									ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView playInfo " +
											"not valid for :" + current.getName() + ", track:" + playInfo );
								}
							}
							else
							{
								ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView playInfo " + 
										"isSpotifyPlaying == NO for:" + current.getName() );
							}

							playInfoTV.setVisibility( View.VISIBLE );
						}
						else if ( playingSource instanceof RadioSource )
						{
							//
							// Show the service metadata name
							//
							String radioName = current.getComponent().getServiceMetadataName();
							playInfoTV.setText( radioName );
							
							sourceNameTV.setText( mContext.getResources().getString( R.string.from_internet_radio ) );
							sourceIconIV.setImageResource( R.drawable.icon_sources_services );
							sourceNameTV.setVisibility( View.VISIBLE );
							sourceIconIV.setVisibility( View.VISIBLE );
						}
						else if ( playingSource instanceof LocalSource )
						{
							//
							// Show the media name.
							//
							AirMediaObject media = current.getCurrentTrack();
							// Without a current track the ready-to-play text stays, while the
							// source label and icon are still shown.
							if ( media != null )
							{
								playInfoTV.setText( media.getTitle() );
							}
							
							sourceNameTV.setText( mContext.getResources().getString( R.string.from_this_device ) );
							sourceIconIV.setImageResource( R.drawable.icon_sources_local );
							sourceNameTV.setVisibility( View.VISIBLE );
							sourceIconIV.setVisibility( View.VISIBLE );
						}
						else if ( playingSource instanceof NetworkSource )
						{
							//
							// Show the media name.
							//
							AirMediaObject media = current.getCurrentTrack();
							if ( media != null )
							{
								playInfoTV.setText( media.getTitle() );
							}
							
							sourceNameTV.setText( mContext.getResources().getString( R.string.from_home_network ) );
							sourceIconIV.setImageResource( R.drawable.icon_sources_homenetwork );
							sourceNameTV.setVisibility( View.VISIBLE );
							sourceIconIV.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						sourceNameTV.setVisibility( View.GONE );
						sourceIconIV.setVisibility( View.GONE );
					}
					
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - playInfo done set :" + current.getName() );

					// The overrides below run in a fixed order and the last one that matches wins:
					// slave, standby, poor signal (or slave again), newer firmware, update
					// required. Example: a speaker in standby that also has newer firmware known
					// shows the firmware-available text in orange.
					playInfoTV.setVisibility( View.VISIBLE );
					
					if ( current.getComponent().isSlave() )
					{
						playInfoTV.setText( mContext.getResources().getString( R.string.group_waiting_for_group ) );
						playInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}

					if ( current.getComponent().isStandbyOn() )
					{
						playInfoTV.setText( mContext.getResources().getString( R.string.standby ) );
						playInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}
					
					RSSI rssi = current.getComponent().getRSSI();
					
					// The else branch writes the waiting text again for a slave, but only when the
					// signal is not poor, so the red signal warning is not overwritten by it.
					if ( rssi != null && rssi.isPoor() )
					{
						playInfoTV.setText( mContext.getResources().getString( R.string.network_strength ) + 
								" " + mContext.getResources().getString( R.string.network_strength_level_poor ) );
						playInfoTV.setTextColor( Color.RED );
					}
					else if ( current.getComponent().isSlave() )
					{
						// Slave still waiting for its group
						playInfoTV.setText( mContext.getResources().getString( R.string.group_waiting_for_group ) );
						playInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}

					if ( current.getComponent().isNewerFirmwareKnown() )
					{
						playInfoTV.setText( mContext.getResources().getString( R.string.message_status_fw_update_available ) );
						playInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
					}

					if ( current.getComponent().isUpdateRequired() )
					{
						playInfoTV.setText( mContext.getResources().getString( R.string.message_status_audiosync_update_required ) );
						playInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
					}

				}
				
				ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - playInfo set :" + current.getName() );

				// A layout without this button skips the group button entirely.
				Button groupIB = (Button) listItemView.findViewById( R.id.listitem_speaker_groupmanage_ib );
				
				if ( groupIB != null )
				{
					this.renderGroupButton( current, groupIB );
				}

				ALog.d( "SpeakersFrag", "SpeakersListAdapter - setSpeakerView - all set :" + current.getName() );

			}
		}
		
		private void renderGroupButton( final AirDMR current, Button groupIB )
		{
			if ( groupIB != null && current != null )
			{
				//
				// hide the button when at most one speaker is listed and this speaker is not a master
				//
				
				if ( getNumSpeakers() <= 1 && !current.getComponent().isMaster() )
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - do not renderGroupButton for " + current.getName() );

					// INVISIBLE rather than GONE keeps the button's space in the row layout.
					groupIB.setVisibility( View.INVISIBLE );
				}
				else
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - renderGroupButton for " + current.getName() );

					groupIB.setVisibility( View.VISIBLE );
					
					if ( current.getComponent().isMaster() )
					{
						groupIB.setText( mContext.getResources().getString( R.string.group_speaker_edit_btn ) );
					}
					else
					{
						groupIB.setText( mContext.getResources().getString( R.string.group_speaker_group_btn ) );
					}

					// A speaker that needs an update gets the dark background and its tap opens
					// the firmware check; setEnabled(true) is only called on the other path.
					if ( current.getComponent().isUpdateRequired() )
					{
						groupIB.setBackgroundResource( R.drawable.btnstate_ews_dark );
					}
					else
					{
						groupIB.setEnabled( true );
						groupIB.setBackgroundResource( R.drawable.btnstate_ews_orange );
					}

					// The listener is replaced on every bind so it acts on the speaker now shown
					// in this reused row.
					groupIB.setOnClickListener( new View.OnClickListener() 
					{	
						@Override
						public void onClick( View v )
						{
							if ( current.getComponent().isUpdateRequired() )
							{
								MainActivity.instance().setCurrentDMR( current );
								MainActivity.instance().showFwCheckLayoutDirectly();
							}
							else
							{
								openGroupingScreen( current );
							}
						}
		
					});
				}



				//
				// the button does not take focus
				//
				groupIB.setFocusable( false );
			}
		}

		/** A tap on the play info makes the speaker current and opens its music screen. */
		private void setOpenSpeakerListener( TextView playInfoTV, final AirDMR current )
		{
			// MainActivity.instance() is used here, so this listener does not depend on the
			// holder's context.
			playInfoTV.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					MainActivity.instance().setCurrentDMR( current );
					MainActivity.instance().showSpeakerLayout();
				}
			});
		}

		/**
		 * Casts the holder's context, so that context must be a MainActivity or a
		 * ClassCastException is thrown.
		 */
		private void openGroupingScreen( AirDMR current )
		{
			MainActivity act = (MainActivity) mContext;
			
			if ( act != null )
			{
				act.setCurrentDMR( current );
				
				//
				// connect with session before showing group management
				//
				if ( current != null && current.getComponent() != null )
				{
					// The session connection is started before the group screen is shown, and it
					// is skipped when the speaker or its component is null.
					current.getComponent().connectWithSession();
				}
				
				act.showGroupSpeakersLayout();
			}
		}
		
		
		/**
		 * Builds a looping ping-pong animation of 18 frames (01 to 10, then 09 back to 02) at 100
		 * ms each, so one cycle lasts 1.8 seconds. A new AnimationDrawable is created on every
		 * call, replacing whatever the glow view showed.
		 */
		private void setPlayingAnimation( ImageView iconIV )
		{
			if ( iconIV != null )
			{
				int dur = 100;
				AnimationDrawable animation = new AnimationDrawable();
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_01 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_02 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_03 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_04 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_05 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_06 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_07 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_08 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_09 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_10 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_09 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_08 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_07 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_06 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_05 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_04 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_03 ), dur );
				animation.addFrame( mContext.getResources().getDrawable( R.drawable.speaker_pane_play_animation_02 ), dur );
				// setOneShot(false) makes the frames repeat until the drawable is replaced, for
				// example by the null set when playback stops.
				animation.setOneShot( false );
				iconIV.setImageDrawable( animation );
				animation.start();
			}
		}

		/**
		 * Draws an individual row from the views cached in the constructor, following the same
		 * status rules as setSpeakerView: name, icon and glow, play info with its override order,
		 * then the group button.
		 */
		private void updateSpeakerView( View listItemView, final AirDMR current )
		{
			ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView:" + current.getName() );
			
			//
			// 1. Update top name TV
			//
			if ( current != null && current.getComponent() != null )
			{
				if ( mNameTV != null )
				{
					mNameTV.setText( current.getName() );
					mNameTV.setTextColor( mContext.getResources().getColor( R.color.black ) );
				}
				
				//
				// 2. Update image & glow image
				//
				if ( mIconIV != null )
				{
					Bitmap iconBitmap = current.getIconBitmap();
					
					if ( iconBitmap != null )
					{
						mIconIV.setImageBitmap( iconBitmap );
						
						// The glow animates only while a bitmap is present and isSpotifyPlaying()
						// is true; otherwise it is cleared so a reused row does not keep
						// animating.
						if ( current.getComponent().isSpotifyPlaying() )
						{
							setPlayingAnimation( mIconGlowIV );
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView animation isSpotifyPlaying == YES set:" + current.getName() );
						}
						else
						{
							mIconGlowIV.setImageDrawable( null );
						}
					}
					else
					{
						mIconIV.setImageDrawable( null );
					}
				}
				
				ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView name & icon set :" + current.getName() );

				//
				// 3. Update playinfo tv
				//
				if ( mPlayInfoTV != null && mSourceNameTV != null && mSourceIconIV != null )
				{
					mPlayInfoTV.setText( mContext.getResources().getString( R.string.ready_to_play ) );
					mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					setOpenSpeakerListener( mPlayInfoTV, current );
									
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo-about to getPlayingSourceAsCopy set :" + current.getName() );

					// A null playing source leaves the ready-to-play text and hides the source
					// label and icon in the else branch below.
					DMRSource playingSource = current.getPlayingSourceAsCopy();
					
					if ( playingSource == null )
					{
						ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playing source is null for :" + current.getName() );
					}
					
					if ( playingSource != null )
					{
						ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo-after getPlayingSourceAsCopy set :" + current.getName() );

						// Hidden first; only the radio, local and network branches show them
						// again.
						mSourceNameTV.setVisibility( View.GONE );
						mSourceIconIV.setVisibility( View.GONE );

						if ( playingSource instanceof SpotifySource )
						{
							String playInfo = current.getComponent().getServiceMetadataName(); 
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo-about to isSpotifyPlaying set :" + current.getName() );

							if  ( current.getComponent().isSpotifyPlaying() == true )
							{
								if ( playInfo != null && !playInfo.equals( "" ) )
								{
									// A master is checked for group mute and any other speaker for
									// its own mute, and either case shows the muted text in place
									// of the track name.
									if ( ( current.getComponent().isMaster() && current.getComponent().isGroupMute() ) ||
											( !current.getComponent().isMaster() && current.getComponent().isMute() ) )
									{
										//
										// Show the muted text instead of the (Spotify) Track
										//
										mPlayInfoTV.setText( mContext.getResources().getString( R.string.message_status_speaker_muted ) );
									}
									else
									{
										mPlayInfoTV.setText( playInfo );
									}
									
									mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.dark_green ) );
									
									ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo" +
											"-about to isSpotifyPlaying set:" + current.getName() + ", track:" + playInfo );
								}
								else
								{
									ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo " +
											"not valid for :" + current.getName() + ", track:" + playInfo );
								}
							}
							else
							{
								ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo " + 
										"isSpotifyPlaying == NO for:" + current.getName() );
							}
							
							mPlayInfoTV.setVisibility( View.VISIBLE );
							
							ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo-after isSpotifyPlaying set :" + current.getName() );

						}
						else if ( playingSource instanceof RadioSource )
						{
							//
							// Show the service metadata name
							//
							String radioName = current.getComponent().getServiceMetadataName();
							mPlayInfoTV.setText( radioName );
							
							mSourceNameTV.setText( mContext.getResources().getString( R.string.from_internet_radio ) );
							mSourceIconIV.setImageResource( R.drawable.icon_sources_services );
							mSourceNameTV.setVisibility( View.VISIBLE );
							mSourceIconIV.setVisibility( View.VISIBLE );
						}
						else if ( playingSource instanceof LocalSource )
						{
							//
							// Show the media name.
							//
							AirMediaObject media = current.getCurrentTrack();
							if ( media != null )
							{
								mPlayInfoTV.setText( media.getTitle() );
							}
							
							mSourceNameTV.setText( mContext.getResources().getString( R.string.from_this_device ) );
							mSourceIconIV.setImageResource( R.drawable.icon_sources_local );
							mSourceNameTV.setVisibility( View.VISIBLE );
							mSourceIconIV.setVisibility( View.VISIBLE );
						}
						else if ( playingSource instanceof NetworkSource )
						{
							//
							// Show the media name.
							//
							AirMediaObject media = current.getCurrentTrack();
							if ( media != null )
							{
								mPlayInfoTV.setText( media.getTitle() );
							}
							
							mSourceNameTV.setText( mContext.getResources().getString( R.string.from_home_network ) );
							mSourceIconIV.setImageResource( R.drawable.icon_sources_homenetwork );
							mSourceNameTV.setVisibility( View.VISIBLE );
							mSourceIconIV.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						mSourceNameTV.setVisibility( View.GONE );
						mSourceIconIV.setVisibility( View.GONE );
					}

					ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo-half-way set :" + current.getName() );

					// From here on the overrides match setSpeakerView, and the last matching check
					// decides the text and color that stay.
					mPlayInfoTV.setVisibility( View.VISIBLE );
					
					if ( current.getComponent().isSlave() )
					{
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.group_waiting_for_group ) );
						mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}

					if ( current.getComponent().isStandbyOn() )
					{
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.standby ) );
						mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}
					
					RSSI rssi = current.getComponent().getRSSI();
					
					// A poor signal takes the red warning; otherwise a slave gets the waiting text
					// again.
					if ( rssi != null && rssi.isPoor() )
					{
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.network_strength ) + 
								" " + mContext.getResources().getString( R.string.network_strength_level_poor ) );
						mPlayInfoTV.setTextColor( Color.RED );
					}
					else if ( current.getComponent().isSlave() )
					{
						// Slave still waiting for its group
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.group_waiting_for_group ) );
						mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.grey ) );
					}

					if ( current.getComponent().isNewerFirmwareKnown() )
					{
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.message_status_fw_update_available ) );
						mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
					}

					// Update required is checked last, so it overrides every earlier status text.
					if ( current.getComponent().isUpdateRequired() )
					{
						mPlayInfoTV.setText( mContext.getResources().getString( R.string.message_status_audiosync_update_required ) );
						mPlayInfoTV.setTextColor( mContext.getResources().getColor( R.color.orange ) );
					}
				}

				ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView playInfo set :" + current.getName() );

				//
				// 4. Update group button
				//
				if ( listItemView != null )
				{
					Button groupIB = (Button) listItemView.findViewById( R.id.listitem_speaker_groupmanage_ib );
					
					if ( groupIB != null )
					{
						this.renderGroupButton( current, groupIB );
					}
				}

				if ( mPlayInfoTV != null )
				{
					ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView " + 
							"all set :" + current.getName() + ", playInfo:" + mPlayInfoTV.getText() );
				}

				ALog.d( "SpeakersFrag", "SpeakersListAdapter - updateSpeakerView all set :" + current.getName() );
			}

		}

		/**
		 * Returns the size of the shared static vector under the same lock that setData uses, so
		 * it counts the filtered rows that setData last stored.
		 */
		private int getNumSpeakers()
		{
			synchronized ( SpeakersListAdapter.mSpeakers ) 
			{
				return SpeakersListAdapter.mSpeakers.size();
			}
		}

	}

}
