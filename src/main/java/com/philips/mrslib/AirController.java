/*
 * Keeps one shared registry of discovered DMR and DMS devices and their group membership, and
 * starts, stops and switches the AirService between background and foreground. Devices arrive
 * through addDMR and addDMS. Until AirService records that a matching DMR has been found, other
 * DMRs wait in a temporary set, which becomes the main set when the first matching one arrives.
 * setGroup stores member entries per group ID, and updateAllGroupDevices pushes them to online
 * master components as slaves. refreshAllGroupDefinitions moves to the activity's UI thread to
 * launch a background task that asks every online component to reload its group info, and it
 * broadcasts once all callbacks are in.
 */
package com.philips.mrslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.Generation2.AirGroup;
import com.philips.mrslib.Generation2.AirNetRemoteComponent;
import com.philips.mrslib.Generation2.AirNetRemoteGroupInfoChangeFinished;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lazily created singleton; the registries below are shared through instance(), and most reads and
 * writes lock on this object.
 */
public class AirController
{
	/* Instance Members ****************************************************************************************************************************************/
	private static AirController _instance;
	
	/**
	 * Main DMR registry read by getDMRs and by every online or playing query. addDMR checks getDMR
	 * first, so entries stay distinct under AirDMR.equals.
	 */
	private Set<AirDMR> AirDMRs = new HashSet<AirDMR>();
	/**
	 * DMRs seen before the flag in AirService is set. addDMR assigns this very set to AirDMRs when
	 * the first matching DMR arrives, and the entries collected so far come with it.
	 */
	private Set<AirDMR> TempAirDMRs = new HashSet<AirDMR>();
	
	/**
	 * DMS registry; duplicates collapse through AirDMS.equals because this is a HashSet.
	 */
	private Set<AirDMS> AirDMSs = new HashSet<AirDMS>();
	
	/**
	 * These fields are filled by start(). refreshAllGroupDefinitionsNow calls getActivity(), so
	 * start must run before any group refresh.
	 */
	private Application mApp = null;
	private Intent mServiceIntent = null;
	private Activity mActivity = null;
	private boolean mLoggingEnabled = false;
	private boolean mRedirectingLogsToFileEnabled = false;

	/**
	 * Maps a group ID to its member entries. setGroup matches entries by uuid, so a given non-null
	 * uuid appears at most once per group list.
	 */
	private Map<String, ArrayList<AirGroup>> mGroupMap = new HashMap<String, ArrayList<AirGroup>>();

	/**
	 * Largest version passed to setAsHighestProtocolVersion since the last reset. Because it
	 * starts at 0, a zero or negative version never changes it.
	 */
	private long mHighestProtocolVersion = 0;
	
	/* Construction ********************************************************************************************************************************************/
	private AirController() { }
	
	/**
	 * The first call creates the controller, and every later call returns that same object.
	 */
	public static AirController instance()
	{
		if(_instance == null) _instance = new AirController();
		return _instance;
	}
	
	/* Accessors ***********************************************************************************************************************************************/
	public void addDMR(AirDMR dmr)
	{
		synchronized (this)
		{
			if(dmr != null)
			{
				// While the flag is unset, only a DMR passing its isPhilipsDMR check enters the
				// main set; every other DMR is parked in TempAirDMRs.
				if(!AirService.isPhilipsDMRPreviouslyFound())
				{
					//get DMR4 speaker
					if(dmr.isPhilipsDMR() == true)
					{
						// The flag is set first, so every later addDMR call takes the else branch
						// and adds any DMR directly.
						AirService.setPhilipsDMRFound();

						//take over the temp dmrs
						AirDMRs = TempAirDMRs;
						
						// After the swap, this lookup runs against the former temporary entries,
						// so a DMR already parked there is not added a second time.
						if (getDMR(dmr.getUUID()) == null)
						{
							AirDMRs.add(dmr);
							ALog.d("SpeakerSetService", "AirController()::addDMR: added : DMR4a:"+dmr.getName());
							// The change broadcast carries the new uuid and is sent only when the
							// set actually grew.
							AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), dmr.getUUID());
						} 
						else
						{
							ALog.d("SpeakerSetService", "AirController()::addDMR: already exists : DMR4a:"+dmr.getName());
						}
						
						ALog.d("Debug", "addDMR+: " + dmr.getName()+", uuid:"+dmr.getUUID());
					} 
					else
					{
						// A parked DMR gets no broadcast, because listeners only see the main set.
						if (getTempDMR(dmr.getUUID()) == null)
						{
							TempAirDMRs.add(dmr);
							ALog.d("SpeakerSetService", "AirController()::addDMR: added : TempDMR4:"+dmr.getName());
						}
						else
							ALog.d("SpeakerSetService", "AirController()::addDMR: already exists : TempDMR4:"+dmr.getName());
					
						ALog.d("Debug", "Temp addDMR: " + dmr.getName()+", uuid:"+dmr.getUUID());
					}
				}
				else
				{
					//get all speaker if DMR4 is previously found.
					if (getDMR(dmr.getUUID()) == null)
					{
						AirDMRs.add(dmr);
						ALog.d("SpeakerSetService", "AirController()::addDMR: added : DMR4b:"+dmr.getName());
						AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), dmr.getUUID());
					}
					else
						ALog.d("SpeakerSetService", "AirController()::addDMR: already exists : DMR4b:"+dmr.getName());
					
				}
			}
		}
	}
	
	public void addDMS(AirDMS dms)
	{
		synchronized (this) 
		{
			AirDMSs.add(dms);
		}
	}
	
	/**
	 * Builds a new filter on each call, covering the four list and Wi-Fi action names, for a
	 * receiver to register.
	 */
	public IntentFilter getAllActionsFilter()
	{
		IntentFilter intentfilter = new IntentFilter("DMR_LIST_CHANGED");
		intentfilter.addAction("DMS_LIST_CHANGED");
		intentfilter.addAction("WIFI_CONNECTED");
		intentfilter.addAction("WIFI_NOT_CONNECTED");
        return intentfilter;
	}
	
	public Set<AirDMR> getDMRs()
	{
		synchronized (this) {
			// The live set is returned rather than a copy, and callers iterate it outside this
			// lock.
			return AirDMRs;
		}
	}
	
	public Set<AirDMR> getOnlineDMRs()
	{ 
		// The result is a new set filled under the lock, so the caller owns it and may change it
		// freely.
		Set<AirDMR> onlineAirDMRs = new HashSet<AirDMR>();
		synchronized (this)
		{
			for (AirDMR admr : AirDMRs)
			{ 
				if (admr.isOnline())
					onlineAirDMRs.add(admr);
			}
		}
		return onlineAirDMRs;
	}
	
	public Set<AirDMR> getOnlineMasters()
	{
		Set<AirDMR> groups = new HashSet<AirDMR>();
		// Goes through the singleton, not this; masters are online DMRs whose component reports
		// isMaster. DMRs without a component are left out.
		Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
		for (AirDMR speaker : dmrs)
		{
			if(speaker.getComponent() != null)
			{
				if(speaker.getComponent().isMaster()) groups.add(speaker);
			}
		}	
		return groups;
	}

    public Set<AirDMS> getDMSs()
    {
            synchronized (this) { return AirDMSs; }
    }
   
    public Set<AirDMS> getOnlineDMSs()
    {
        Set<AirDMS> onlineAirDMSs = new HashSet<AirDMS>();

        synchronized (this)
        {
            for(AirDMS adms : AirDMSs)
            {
                    if(adms.isOnline()) onlineAirDMSs.add(adms);
            }
        }
        return onlineAirDMSs;
    }
    
    public AirDMR getDMR(String uuid)
    {
    	synchronized (this)
    	{
    		// A probe AirDMR is built from the uuid and matched through AirDMR.equals. An unknown
    		// uuid yields null.
    		AirDMR dmr = new AirDMR(uuid);
            for(AirDMR d : AirDMRs)
            {
                    if(d.equals(dmr)) return d;
            }
            return null;
    	}
    }
    
    private AirDMR getTempDMR(String uuid)
    {
    	synchronized (this)
    	{
    		// Same lookup as getDMR, but over the parked temporary DMRs only.
    		AirDMR dmr = new AirDMR(uuid);
            for(AirDMR d : TempAirDMRs)
            {
                    if(d.equals(dmr)) return d;
            }
            return null;
    	}
    }
    
    public AirDMS getDMS(String uuid)
    {
            synchronized (this)
            {
                    // Matches through AirDMS.equals against a probe built from the uuid, and
                    // returns null when nothing matches.
                    AirDMS dms = new AirDMS(uuid);
                    for(AirDMS d : AirDMSs)
                    {
                            if(d.equals(dms)) return d;
                    }
                    return null;
            }
    }
    
	public Application getApplication() { return mApp; }
	public Activity getActivity() { return mActivity;}
	
    /**
     * The fields are overwritten on every call. The service itself starts only when mServiceIntent
     * is null, that is, on the first call or the first call after shutdown.
     */
    public void start(Application app, Activity activity, boolean loggingEnabled, boolean redirectingLogsToFileEnabled)
    {
    	mApp = app;
    	mActivity = activity;
    	mLoggingEnabled = loggingEnabled;
    	mRedirectingLogsToFileEnabled = redirectingLogsToFileEnabled;
    	if(mServiceIntent == null)
    	{
    		mServiceIntent = new Intent(mApp.getApplicationContext(), AirService.class);
    		mApp.getApplicationContext().startService(mServiceIntent);
    	}
    }
    
    /**
     * Counts a DMR only when isPlayingFromOurQueue is true; component playback is not considered
     * here.
     */
    public Set<AirDMR> getDLNAPlayingDMRs()
    {
        Set<AirDMR> playingDMRs = new HashSet<AirDMR>();
        synchronized (this)
        {
            Set<AirDMR> dmrs = getOnlineDMRs();
            for (AirDMR admr : dmrs)
            {
                if(admr.isPlayingFromOurQueue()) playingDMRs.add(admr);
            }
        }
        return playingDMRs;
    }

    public Set<AirDMR> getServicesPlayingDMRs()
    {
        Set<AirDMR> playingDMRs = new HashSet<AirDMR>();
        synchronized (this)
        {
            Set<AirDMR> dmrs = getOnlineDMRs();
            for (AirDMR admr : dmrs)
            {
                if(admr != null && admr.getComponent() != null && admr.getComponent().isPlaying()) playingDMRs.add(admr);
            }
        }
        return playingDMRs;
    }
    
    /**
     * A DMR is included if either test passes, so the result is the union of getDLNAPlayingDMRs
     * and getServicesPlayingDMRs, taken under one lock.
     */
    public Set<AirDMR> getPlayingDMRs()
	{
		Set<AirDMR> playingDMRs = new HashSet<AirDMR>();
		synchronized(this)
		{
			Set<AirDMR> dmrs = getOnlineDMRs();
			for(AirDMR admr : dmrs)
			{
				if(admr.isPlayingFromOurQueue()) playingDMRs.add(admr);
				else if(admr != null && admr.getComponent() != null && admr.getComponent().isPlaying()) playingDMRs.add(admr);
			}
		}
		return playingDMRs;
	}

    /**
     * Counts queue playback only, through getDLNAPlayingDMRs.
     */
    public int getNumPlayingDMRs(){
        Set<AirDMR> dmrs = getDLNAPlayingDMRs();
        return dmrs != null ? dmrs.size() : 0;
    }
    
    public void shutdown()
    {
    	ALog.d("SpeakerSetService", "AirController:shutdown() invoked");
    	if(mServiceIntent != null)
    	{
    		// The stack is stopped before the service. Clearing the intent afterwards lets a later
    		// start() launch the service again.
    		AirService.instance().stopStack();
    		mApp.getApplicationContext().stopService(mServiceIntent);
    		mServiceIntent = null;
    	}
    }

    public void goBackgroundService(){
        AirService.goBackground();
    }

    public void goForegroundService(){
        // goForeground runs on an AsyncTask worker instead of the caller's thread; failures are
        // only logged.
        new goForegroundAsynch().execute("");
    }
    
    /**
     * True when any online DMR plays from our queue. Otherwise, true when any online DMR returns a
     * non-null playing source copy. Example: no queue playback, and one speaker with a source,
     * gives true.
     */
    public boolean shouldGoForegroundService(){
        int numPlaying = getNumPlayingDMRs();
        
        boolean result = false;

        if(numPlaying <= 0){
        	synchronized(this){
        		Set<AirDMR> dmrs = getOnlineDMRs();
        		for (AirDMR admr : dmrs)
            	{
                	if(admr.getPlayingSourceAsCopy() != null) return true;
            	}
        	}
        }
    	else{
	        result = true;
	    }
		
		return result;
    }

    public boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }
    
    public boolean isRedirectingLogsToFileEnabled()
    {
    	return mRedirectingLogsToFileEnabled;
    }

    public Application getApp() { return mApp; }

    /**
     * Inserts or updates one member entry under groupID. An entry with an equal non-null uuid is
     * overwritten in place; otherwise a new entry is appended, and the list is created on first
     * use. Example: calls for group G with uuids A, then B, leave G as [A, B], and a third call
     * with A updates the first entry.
     */
    public void setGroup(String groupID, String name, AirGroup.GROUP_ROLE groupRole, long clientNumber, String audSyncVersion, String uuid){
    	ALog.d("NetRemotePhilips","setGroup() name:"+name + ", groupID:" + groupID + ", groupRole: " + groupRole + ", clientNumber:"+clientNumber + ", uuid:"+uuid);
    	try
    	{
        	synchronized (this) {
        		ArrayList<AirGroup> groupMembers = mGroupMap.get(groupID);
    	        if(groupMembers != null){
        			boolean added = false;
    	            	for(AirGroup group : groupMembers){
    	                	// An entry matches on the given uuid, whether or not it is a known DMR.
    	                	if(uuid != null && uuid.equals(group.getUUID())){ 
    	                		group.set(groupID, name, uuid, clientNumber, audSyncVersion, groupRole);
    	                		added = true;
    	                		ALog.d("NetRemotePhilips","setGroup() set name:"+name + ", groupID:" + groupID);
    	                		break;
    	                	}
    	            	}
    	    	        if(!added){
    	    	        	// A null uuid never matches above, so each call with a null uuid
    	    	        	// appends another entry.
    	    	        	AirGroup group = new AirGroup(groupID, name, uuid, clientNumber, audSyncVersion, groupRole);
    	                	groupMembers.add(group);
    	    	            ALog.d("NetRemotePhilips","setGroup() add name:"+name + ", groupID:" + groupID);
    	    	        }
    	        }else{
                	ArrayList<AirGroup> groupList = new ArrayList<AirGroup>();
                	AirGroup group = new AirGroup(groupID, name, uuid, clientNumber, audSyncVersion, groupRole);
                	groupList.add(group);
                    mGroupMap.put(groupID, groupList);
    	            ALog.d("NetRemotePhilips","setGroup() add&put name:"+name + ", groupID:" + groupID);
    	        }
        	}
    	}
    	catch(Exception e)
    	{
    		ALog.d("NetRemotePhilips","setGroup() Exception: "+e.getMessage());
    	}
    	finally
    	{
        	// Runs even when the map update throws, so master components are re-synced after every
        	// setGroup call.
        	updateAllGroupDevices();
        	ALog.d("NetRemotePhilips","setGroup() done");
    	}
    }
    
    /**
     * Only online masters that have a component are cleared; the map in this controller is left as
     * it is.
     */
    public synchronized void clearAllMastersGroupInfo(){
		ALog.d("NetRemotePhilips","clearAllMastersGroupInfo() ...");
		Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
		for (AirDMR admr : dmrs)
        {
			if(admr.getComponent() != null && admr.getComponent().isMaster() == true)
			{		
				admr.getComponent().clearGroupInfo();
			}
        }
		ALog.d("NetRemotePhilips","clearAllMastersGroupInfo() done");
    }
    

    /**
     * For each online master, reads the members of its group ID and registers as a slave every
     * member whose uuid differs from the master's and resolves to a known DMR. Members not yet
     * discovered are skipped on this pass.
     */
    public synchronized void updateAllGroupDevices(){
        ALog.d("NetRemotePhilips","updateAllGroupDevices() ...");
        Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
        for (AirDMR admr : dmrs){
        	// Online DMRs without a component are skipped.
        	if(admr.getComponent() != null && admr.getComponent().isMaster() == true){		
            	AirGroup[] members = getGroupMembers(admr.getComponent().getGroupID());
            	if(members != null && members.length > 0){
            		for(AirGroup gm : members)
            		{
            			// Null entries are skipped.
            			if(gm != null && gm.getUUID() != null && admr != null && admr.getUUID() != null)
            			{
	            			// The master's own entry is in its group list and must not become its
	            			// own slave.
	            			if(!gm.getUUID().equals(admr.getUUID())){
	            				// getDMR searches all known DMRs, so a slave is linked even when
	            				// it is currently offline.
	            				AirDMR slave = AirController.instance().getDMR(gm.getUUID());
	            				if(slave != null) admr.getComponent().setSlave(slave);
	            			}
            			}
            			else
            				ALog.d("NetRemotePhilips","updateAllGroupDevices() **************** NOP *****************");
            		}
            	}
        	}
        }
        ALog.d("NetRemotePhilips","updateAllGroupDevices() done");
 	}

    /**
     * For an unknown groupID, get returns null and the toArray call throws. The catch turns this
     * into an empty array, so callers get an array, never null.
     */
    public AirGroup[] getGroupMembers(String groupID)
    {
        AirGroup[] groups;
        try
            {
                    synchronized (this)
                    {
                    	// The array is sized to this group's members.
                    	groups = mGroupMap.get(groupID).toArray(new AirGroup[0]);
        		}
            }
            catch (Exception e)
            {
                    groups = new AirGroup[0];
            }
            return groups;
    }
    
    public void resetGroupInfo()
    {
    	ALog.d("SpeakerSetService", "resetGroupInfo->invoked");
    	
    	synchronized (this)
    	{
    		// Only the local map is cleared; components keep their state until
    		// clearAllMastersGroupInfo or the next update.
    		if(mGroupMap != null) mGroupMap.clear();
    	}
    }

    public void refreshAllGroupDefinitions(){
    	// Clears the map first, then starts a refresh with a null uuid, which refreshGroups turns
    	// into the tag "null" for the completion broadcast.
    	AirController.instance().resetGroupInfo();
    	refreshAllGroupDefinitions(null);
    }

    @SuppressLint("NewApi")
    private void  refreshAllGroupDefinitionsNow(final String uuid){
    	ALog.d("SpeakerSetService", "refreshAllGroupDefinitionsNow() uuid:"+uuid);
    	
    	// The ongoing-check and the AsyncTask creation both happen on the UI thread, which older
    	// Android versions require for creating and executing an AsyncTask.
    	getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if(!PerformGroupRefreshAsynch.isRefreshing()){
					ALog.d("SpeakerSetService", "refreshAllGroupDefinitionsNow() starting");
					// From Honeycomb on, plain execute() is serial; the thread-pool executor keeps
					// the refresh from queueing behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        new PerformGroupRefreshAsynch(uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);                            
				    }
				    else
				    {
				    	new PerformGroupRefreshAsynch(uuid).execute(new String[0]);
				    }
				}
				else{
					ALog.d("SpeakerSetService", "refreshAllGroupDefinitionsNow() not running because it's already ongoing");
				}
        }});
    }
    
    public void refreshAllGroupDefinitions(String uuid){
    	ALog.d("SpeakerSetService", "refreshAllGroupDefinitions(): "+uuid);
    	this.refreshAllGroupDefinitionsNow(uuid);
    }

	static class PerformGroupRefreshAsynch extends AsyncTask<String, Void, String>{
		/**
		 * Shared by all instances. It is set on the worker thread in refreshGroups and cleared on
		 * the UI thread in onPostExecute.
		 */
		private static boolean mRefreshOngoing = false;
		private String mUUID = null;
		private ConcurrentHashMap<String, AtomicInteger> counterHash = new ConcurrentHashMap<String, AtomicInteger>();
		private TimerTask mTimerTask = null;
		
		PerformGroupRefreshAsynch(String uuid){ 
			mUUID = uuid;
		}

		@Override
		protected String doInBackground(String... params){
			// A run that starts while another is still marked ongoing does not refresh. It
			// reschedules itself one second later and re-enters through
			// refreshAllGroupDefinitions, so the UI-thread check runs again.
			if(mRefreshOngoing){
				ALog.d("SpeakerSetService", "PerformGroupRefreshAsynch():doInBackground() - already refreshing - reschedule for later...");
				try{
					if(mTimerTask != null){
						mTimerTask.cancel();
						mTimerTask = null;
					}
				}catch(Exception e){
				}
				mTimerTask = new TimerTask() {
	        		@Override
					public void run() {
	        			ALog.d("SpeakerSetService", "PerformGroupRefreshAsynch():doInBackground - running rescheduled refresh...");
	        			AirController.instance().refreshAllGroupDefinitions(mUUID);
					}
				};
				Timer timer = new Timer();
				timer.schedule(mTimerTask, 1000);
			}
			else{
				refreshGroups();
			}
			return "";
		}
		
		private void refreshGroups(){
			ALog.d("SpeakerSetService", "refreshGroups() uuid:"+mUUID);
			
			// Set before any request goes out, so a refresh requested meanwhile is deferred by
			// doInBackground or skipped by refreshAllGroupDefinitionsNow.
			mRefreshOngoing = true;
			try{
        		String newUUID = mUUID;
		        
        		// A null uuid becomes the tag "null". If this task already holds a counter under
        		// that tag, the current time in milliseconds is appended so the two tags differ.
        		if(newUUID == null){
		        	if(counterHash.get("null") != null){
		        		newUUID = "null"+System.currentTimeMillis();
		        	}else{
		        		newUUID = "null";
		        	}
		        }

		        final String finalUUID = newUUID;
		        // Each tag counts its completed group-info callbacks from zero.
		        counterHash.put(newUUID, new AtomicInteger(0));
		        
		        // The online set is copied so that the callback target stays fixed
		        // while callbacks arrive.
		        final Set<AirDMR> dmrs = new HashSet<AirDMR>(AirController.instance().getOnlineDMRs());
		        ALog.d("SpeakerSetService", "refreshGroups() # onlineDMRs:"+dmrs.size());
		        // The target count is fixed from the snapshot before any request is sent, so
		        // callbacks cannot race with the counting.
		        int withComponent = 0;
		        for (AirDMR s : dmrs){ if(s.getComponent() != null) withComponent++; }
		        final int expected = withComponent;
		
		        for (AirDMR speaker : dmrs){
		        	if(speaker.getComponent() != null){
		        		((AirNetRemoteComponent)speaker.getComponent()).loadGroupInfo(true, new AirNetRemoteGroupInfoChangeFinished(){
		        
		        			@Override
		        			public void onAirNetRemoteGroupInfoChangeFinished() {
		        			    ALog.d("SpeakerSetService", "refreshGroups() onAirNetRemoteGroupInfoChangeFinished()");
		        			    
		        			    // Callbacks may arrive on other threads, hence the atomic counter
		        			    // in a concurrent map.
		        			    AtomicInteger counter = counterHash.get(finalUUID);
		        			    
		        			    // If the entry has already been removed, a fresh counter starts at
		        			    // zero and is stored back below.
		        			    if(counter == null) 
									counter = new AtomicInteger(0);
									
		        			    counter.incrementAndGet();
		        			    ALog.d("SpeakerSetService", "refreshGroups() onAirNetRemoteGroupInfoChangeFinished(): "+counter+"/"+dmrs.size()+" "+finalUUID);
		        			    
								counterHash.put(finalUUID, counter);
		        			  
		        			    // The broadcast fires once, when the callback count reaches the
		        			    // number of snapshotted speakers with a component, each of which
		        			    // registers one callback.
		        			    if(counter.intValue() == expected){
		        			        try{
		        			            ALog.d("SpeakerSetService", "refreshGroups() all callback are received, broadcasting: "+finalUUID);
										AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_UPDATED"), finalUUID);
										// The tag is dropped after broadcasting; any later
										// callback for it starts a new counter at zero.
										counterHash.remove(finalUUID);
									}catch(Exception e){
									    ALog.d("SpeakerSetService", "refreshGroups() all callback are received, exception: "+e.getMessage());
									}
								}
		        			}
		        		});
		        		// These loads run after group info is requested, but their completion is
		        		// not counted toward the broadcast.
		        		speaker.getComponent().loadPlayState(false);
		        		speaker.getComponent().loadStandby();
		        		speaker.getComponent().downloadServiceMetadata();
		        		speaker.getComponent().loadFirmwareAvailability();
		        	}
		        }
			}catch(Exception e){
				ALog.d("SpeakerSetService", "refreshGroups() exception: "+e.getMessage()+", uuid:"+mUUID);
			}finally{
				ALog.d("SpeakerSetService", "refreshGroups() done uuid:"+mUUID);
			}
		}
		
		@Override
		protected void onPostExecute(String results) {
			// Cleared once doInBackground returns, independent of how many group callbacks have
			// arrived.
			mRefreshOngoing = false;
			ALog.d("SpeakerSetService", "refreshGroups onPostExecute");
		}
		
		@Override
		protected void onPreExecute() {
			ALog.d("SpeakerSetService", "refreshGroups onPreExecute");
		}

		@Override
		protected void onProgressUpdate(Void... values) { }
		
		public static boolean isRefreshing(){
			return mRefreshOngoing;
		}
	}
	
	/**
	 * Switches the service to the foreground on a worker thread; an exception is logged and the
	 * task still returns an empty string.
	 */
	static public class goForegroundAsynch extends AsyncTask<Object, Void, String>
	{
		@Override
		protected String doInBackground(Object... params)
		{
			try
			{
				AirService.goForeground();
			}
			catch(Exception e)
			{
				ALog.e("Activitie", "goForegroundAsynch():"+e.getMessage());
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String results) {}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Void... values) { }
	};
	
	public boolean isSpeakerWithHigherProtocolVersion(long protocolVersion)
	{
		// True as soon as one online component reports a version strictly above the argument; DMRs
		// without a component are skipped. An empty set gives false.
		Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
		for(AirDMR admr : dmrs)
		{
			if(admr.getComponent() == null) continue;
			long pVersion = admr.getComponent().getProtocolVersion();
			if(pVersion > protocolVersion) return true;
		}
		return false;
	}
	
	public void setAsHighestProtocolVersion(long mProtocolVersion)
	{
		// Keeps the running maximum. Example: calls with 3 and then 2 leave 3.
		if(mProtocolVersion > mHighestProtocolVersion) mHighestProtocolVersion = mProtocolVersion;
	}
	
	public long getHighestProtocolVersion()
	{
		return mHighestProtocolVersion;
	}
	
	public void resetHighestProtocolVersion()
	{
		// Back to the starting value, so the next positive version becomes the highest.
		mHighestProtocolVersion = 0;
	}

    public String getVersion()
    {
    	// Delegates to AirService, so the controller reports the same version string as the
    	// service.
    	return AirService.getVersion();
    }
}
