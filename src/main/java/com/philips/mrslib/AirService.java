/*
 * Runs an Android service that starts network speaker discovery and a media-server control point
 * on its own worker thread. That thread then polls once a second to retry setup and to turn on
 * file logging. Static helpers move the service into and out of the foreground, building a
 * notification from what AirController reports about playing renderers. Discovery state lives in
 * static fields shared by the worker thread, the static foreground helpers and the scan methods.
 * onCreate must run first, because the helpers act only once _instance is set. stopStack stops
 * discovery and ends the loop, and onDestroy then exits the process.
 */
package com.philips.mrslib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.pritelor.NetRemoteLib.NetRemote;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.LoggingManager;
import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.Generation2.NetRemoteDiscoveryController;
import com.philips.mrslib.MediaObject.AirMediaObject;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single live instance is published through _instance in onCreate; binding is refused, so
 * callers reach the service through the static accessors and instance().
 */
public class AirService extends Service
{	
	/**
	 * Each notification button broadcast carries one of these strings as its Intent action.
	 */
	public static final String EXIT_ACTION = "com.philips.cl.multiroomsound.exit_action";
	public static final String NEXT_ACTION = "com.philips.cl.multiroomsound.next_action";
	public static final String PREVIOUS_ACTION = "com.philips.cl.multiroomsound.previous_action";
	public static final String LARGE_STOP_ACTION = "com.philips.cl.multiroomsound.large_stop_action";
	public static final String LARGE_PLAY_ACTION = "com.philips.cl.multiroomsound.large_play_action";
	public static final String SMALL_STOP_ACTION = "com.philips.cl.multiroomsound.large_stop_action";
	public static final String SMALL_PLAY_ACTION = "com.philips.cl.multiroomsound.large_play_action";
	public static final String UPDATE_ACTION = "com.philips.cl.multiroomsound.update_action";
	/**
	 * Extra key under which every notification broadcast carries the UUID of the renderer the
	 * notification was built for.
	 */
	public static final String UUID = "UUID";
	
	/**
	 * Static, so it outlives a single service instance; the worker thread creates it once an
	 * application is available, and until then it is null, which each discovery method checks
	 * first.
	 */
	private static NetRemoteDiscoveryController mDiscoveryController;
	/**
	 * Assigned on the worker thread; until then setPhilipsDMRFound does nothing.
	 */
	private static SharedPreferences mPreferences = null;
	/**
	 * In-memory copy of the persisted flag, loaded when the worker thread starts.
	 */
	private static boolean mPreviouslyFoundPhilipsDMR = false;
	/**
	 * Identifier of the track shown in the single-renderer notification, used to skip rebuilding
	 * it for the same track; cleared whenever another kind of notification is shown or the service
	 * goes to the background.
	 */
	private static String mCurrentTrackID = null;
	
	public static AirService _instance=null;
	/**
	 * The same id is used for every startForeground call, so each call replaces the posted
	 * notification instead of adding another.
	 */
	public static int NOTIFICATION_ID = 1928374;
	
	/**
	 * Volatile because the worker loop reads it while stopStack writes it from another thread.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Records a stop that arrives before the worker thread reaches its loop, so in that case the
	 * loop is never entered.
	 */
	private boolean mStopRequested = false;
	
	/**
	 * Finds the media servers; started and stopped with the speaker discovery.
	 */
	private AirStackActions mControlPoint = new AirControlPoint();
	
	private Thread mThread = null;
	
	/**
	 * Replaced by a new Timer whenever a deferred scan is rescheduled, which also discards the
	 * pending scan.
	 */
	private Timer mForceScanTimer = new Timer();
	/**
	 * Epoch millis of the last rescan; it starts at zero, so the first scanDevices call runs at
	 * once.
	 */
	private long mLastScanTime = 0;
	/**
	 * Minimum spacing between rescans started by scanDevices, in milliseconds (60 seconds).
	 */
	private static final long SCAN_TIMEFRAME = 60000;
	
	public static AirService instance()
	{
		return _instance;
	}
	
	public static boolean isServiceRunning()
	{
		AirService service = AirService.instance();
		// False both before onCreate has run and after the worker loop has ended.
		return service != null && service.isRunning();
	}
	
	public boolean isRunning()
	{
		return mRunning;
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		ALog.d("SpeakerSetService", "Attempt to bind to AirService");
		// Returning null refuses binding; clients use the static methods instead.
		return null;
	}	
	
	private static final String PHILIPS_REVERSE_DOMAIN = "com.philips.mrslib";
	private static final String PHILIPS_DMR_KEY = PHILIPS_REVERSE_DOMAIN + ".philipsDMR";
	
	public static void setPhilipsDMRFound()
	{
		// Persists with commit, which writes synchronously, and updates the cached flag only once
		// preferences are loaded; a call made before the worker thread has run is dropped.
		if (mPreferences != null)
		{
			mPreferences.edit().putBoolean(PHILIPS_DMR_KEY, true).commit();
			mPreviouslyFoundPhilipsDMR = true;
		}
	}
	
	public static boolean isPhilipsDMRPreviouslyFound()
	{
		// Reads the cached flag, not preferences, so it stays false until the worker thread has
		// loaded it.
		return mPreviouslyFoundPhilipsDMR;
	}
	
	@Override
	public void onCreate() 
	{
	    // Published before the worker thread starts, so the static helpers can reach the service
	    // while the stack is still starting.
	    _instance = this;

		ALog.vWithThread("SpeakerSetService", "onCreate");
		
		mThread = new Thread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				ALog.vWithThread("SpeakerSetService", "Stack starting...");

				// Preferences are opened on the worker thread rather than in onCreate, so the
				// cached flag is filled in asynchronously.
				mPreferences = AirService.this.getSharedPreferences(PHILIPS_REVERSE_DOMAIN, Context.MODE_PRIVATE);
				
				if (mPreferences != null)
				{
					mPreviouslyFoundPhilipsDMR = mPreferences.getBoolean(PHILIPS_DMR_KEY, false);
				}
				
				// Because the field is static, a controller that already exists is reused and not
				// started again.
				if (mDiscoveryController == null)
				{
					// If AirController has no application yet, setup is left to the loop below,
					// which retries every second.
					Application app = AirController.instance().getApp();
					
					if (app != null)
					{
						mDiscoveryController = new NetRemoteDiscoveryController();
						mDiscoveryController.start();
						// The control point is started in the same step as discovery, so either
						// both are running or neither is.
						mControlPoint.start();
					}
				}
				// Uses the same lock as stopStack, so a stop requested during setup is not
				// overwritten by setting mRunning to true.
				synchronized (AirService.this)
				{
					mRunning = !mStopRequested;
				}
				while (mRunning == true)
				{
					if (mDiscoveryController==null)
					{
						Application app = AirController.instance().getApp();
						if (app != null)
						{
							mDiscoveryController = new NetRemoteDiscoveryController();
							mDiscoveryController.start();
							mControlPoint.start();
						}
					}
					
					// Once discovery is up, file logging is switched on in the first pass where
					// redirecting and logging are both enabled; the isLoggingToFile check keeps
					// later passes from setting it up again.
					if (mDiscoveryController != null)
					{
						Application app = AirController.instance().getApplication();
						if (app != null)
						{
							if (AirController.instance().isRedirectingLogsToFileEnabled())
							{
								if (AirController.instance().isLoggingEnabled())
								{
									if (LoggingManager.instance().isLoggingToFile() == false)
									{
										LoggingManager.instance().setLogFolderName("/SpkSetLogs/");
										LoggingManager.instance().setLogFileName("Speakerset.log");
										LoggingManager.instance().enableFileLogging();
									}
								}
							}
						}
					}
						
					try {
						// One-second poll interval; an interrupt is only printed, so the loop
						// keeps going until mRunning is false.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mThread.setName("T_AirService");
		mThread.start();
	}

	/*
	 * Public interface to allow AirStudio to foreground the service. 
	 */
	public static void goForeground()
	{
		// Does nothing until onCreate has published the instance.
		if (AirService.instance() != null)
		{
			setNotificationAndGoForeground();
		}
	}
	
	/*
	 * Builds the notification for the AirService and moves the service to the foreground.
	 */
	@SuppressLint("NewApi") 
	private static void setNotificationAndGoForeground()
	{
 		// Picks the notification in this order: several DLNA renderers playing gives a fixed
 		// multi-speaker message; one renderer with a current track gives a media notification;
 		// otherwise the first online renderer playing a web source gives its name and source;
 		// otherwise a plain app notification. Each path ends in startForeground with
 		// NOTIFICATION_ID.
 		if (AirService.instance() != null)
		{
			Notification note = null;
			
			ALog.d("SpeakerSetService", "Service going to foreground");
			Class<?> c=null;
			try 
			{
				// The launch activity is looked up by name at runtime; if it cannot be loaded, the
				// method returns without going to the foreground.
				c = Class.forName("com.obrafen.philips.speakerset.MainActivity");
			} 
			catch(Exception e)
			{
				ALog.e("SpeakerSetService", "AirService::setNotificationAndGoForeground() " + e.getMessage());
				return;
			}
			
			final Class<?> airstudioClass = c;
			
			final Intent intent = new Intent(AirService.instance(), airstudioClass);
			// CLEAR_TOP together with SINGLE_TOP brings an existing activity instance to the front
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			                Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 with no flags; this pending intent is used by the multi-speaker and
			// web-source notifications.
			final PendingIntent pendingIntent = PendingIntent.getActivity(AirService.instance(), 0, intent, 0);
			
			Set<AirDMR> playingDMRs = null;
			
				playingDMRs = AirController.instance().getDLNAPlayingDMRs();
				if (playingDMRs != null)
				{
					if (playingDMRs.isEmpty() == false)
					{
						// More than one renderer shows a generic message, and the track id is
						// cleared so a later single-renderer call always rebuilds its
						// notification.
						if (playingDMRs.size() > 1)
						{
							String title = AirService.instance().getResources().getString(R.string.streaming_title);
							String msg = AirService.instance().getResources().getString(R.string.multiple_speakers_playing);
							mCurrentTrackID = null;
							
							NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(AirService.instance())
											.setSmallIcon(R.drawable.image_appicon_notification)
											.setContentTitle(title)
											.setContentText(msg)
											.setContentIntent(pendingIntent);
							
							note = notBuilder.build();
							AirService.instance().startForeground(NOTIFICATION_ID, note);
							
							return;
						}
						else
							{
								// The set holds exactly one element here, and the loop body
								// returns or breaks on its first pass.
								for (Iterator<AirDMR> i = playingDMRs.iterator(); i.hasNext();)
								{
									final AirDMR playingDMR = i.next();
									
									// A null renderer, or one with no current track, falls through
									// to the web-source search below.
									if(playingDMR == null)
									{
										break;
									}
									
									AirNotificationMetadata metadata=null;
									
									AirMediaObject nowPlaying = playingDMR.getCurrentTrack();

									if (nowPlaying != null)
									{
										// Example: the notification shows track A and the renderer
										// is still on A, so the method returns and leaves the
										// posted notification as it is; if the id is now B,
										// mCurrentTrackID becomes B and the notification is
										// rebuilt.
										if ((mCurrentTrackID == null) ||
											(mCurrentTrackID != null && !nowPlaying.getIdentifier().equals(mCurrentTrackID)))
										{
											mCurrentTrackID = nowPlaying.getIdentifier();
											metadata = new AirNotificationMetadata(playingDMR.getName(), 
								                      							   nowPlaying.getArtist(), 
								                      							   nowPlaying.getTitle(), 
								                      							   nowPlaying.getAlbumArtURL());
										}
										else
										{
											//We have foregrounded the app, and its playing the same track, nothing to do
											return;
										}
									}
									else
									{
										break;
									}
									
									// API 11 and below get a plain three-line notification with no
									// custom views or buttons, and the method returns at once.
									if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
									{
										NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(AirService.instance())
										.setSmallIcon(R.drawable.image_appicon_notification)
										.setContentTitle(metadata.getName())
										.setContentText(metadata.getArtist())
										.setSubText(metadata.getTitle())
										.setContentIntent(pendingIntent);
										
										note = notBuilder.build();
										AirService.instance().startForeground(NOTIFICATION_ID, note);
										
										return;
									}
									else
									{
										NotificationCompat.Builder builder = new NotificationCompat.Builder(AirService.instance())
										.setSmallIcon(R.drawable.image_appicon_notification)
										.setContentText(AirService.instance().getResources().getString(R.string.app_name))
										.setContentTitle(AirService.instance().getResources().getString(
														R.string.airstudio));
	
										builder.setDefaults(Notification.FLAG_FOREGROUND_SERVICE);
										
										//Intent to launch MainActivity
										Intent launchIntent = new Intent(AirController.instance().getApplication(),airstudioClass);
										launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										PendingIntent pendingLaunchIntent = null;
										
										pendingLaunchIntent = PendingIntent.getActivity(AirController.instance().getApplication(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										builder.setContentIntent(pendingLaunchIntent);
										
										//Media action intents
										
										//Large stop action
										Intent largeStopIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										// Each button broadcast carries the UUID of the renderer
										// this notification shows.
										largeStopIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										largeStopIntent.setAction(LARGE_STOP_ACTION);
										PendingIntent largeStopPendingIntent  = null;  
										// Every broadcast here uses request code 0 with
										// FLAG_UPDATE_CURRENT. Pending intents whose actions
										// differ stay separate. Intents with the same action share
										// one pending intent, whose extras are replaced by the
										// latest call.
										largeStopPendingIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largeStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										//Small stop action
										Intent smallStopIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										smallStopIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										smallStopIntent.setAction(LARGE_STOP_ACTION);
	
										PendingIntent smallStopPendingIntent  = null;  
										smallStopPendingIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										//Large play action
										Intent largePlayIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										largePlayIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										largePlayIntent.setAction(LARGE_PLAY_ACTION);
	
										PendingIntent largePlayPendingIntent  = null;  
										largePlayPendingIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										//Small play action
										Intent smallPlayIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										smallPlayIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										smallPlayIntent.setAction(LARGE_PLAY_ACTION);
	
										PendingIntent smallPlayPendingIntent  = null;  
										smallPlayPendingIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
										//Previous action
										Intent prevIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										prevIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										prevIntent.setAction(PREVIOUS_ACTION);
	
										PendingIntent pendingPrevIntent  = null;  
										pendingPrevIntent = PendingIntent.getBroadcast(AirService.instance(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										//Next action
										Intent nextIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										nextIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										nextIntent.setAction(NEXT_ACTION);
	
										PendingIntent pendingNextIntent  = null;  
										pendingNextIntent = PendingIntent.getBroadcast(AirService.instance(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										//Exit action
										Intent exitIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
										exitIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
										exitIntent.setAction(EXIT_ACTION);
	
										PendingIntent pendingExitIntent  = null;  
										pendingExitIntent = PendingIntent.getBroadcast(AirService.instance(), 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
										// Collapsed view. setViewPadding exists only from API 16,
										// hence the version check.
										RemoteViews smallNotificationLayout = new RemoteViews(AirService.instance().getPackageName(), R.layout.notification_small);
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
										{
											smallNotificationLayout.setViewPadding(R.id.notification_middle_layout,12,8,8,8); 
										}
										
										// Artwork rule: a valid URL is used as it is, any other
										// string is treated as a file path and wrapped as a file
										// URI, and no artwork shows the default image.
										if (metadata.getArtworkURL() != null)
										{
											//The metadata could have been a URL or a File URI.
											if (URLUtil.isValidUrl(metadata.getArtworkURL()))
											{
												smallNotificationLayout.setImageViewUri(R.id.notification_image_iv, Uri.parse(metadata.getArtworkURL()));
											}
											else
											{
												Uri docDecodedURI = Uri.fromFile(new File(metadata.getArtworkURL()));
												if (docDecodedURI != null)
												{
													smallNotificationLayout.setImageViewUri(R.id.notification_image_iv, docDecodedURI);
												}
											}
										}
										else
										{
											smallNotificationLayout.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
										}
										
										smallNotificationLayout.setTextViewText(R.id.notification_speaker, metadata.getName());
										smallNotificationLayout.setTextViewText(R.id.notification_artist, metadata.getArtist());
										// Pause and play are both wired to the same play-action
										// intent.
										smallNotificationLayout.setOnClickPendingIntent(R.id.close, pendingExitIntent);
										smallNotificationLayout.setOnClickPendingIntent(R.id.stop, smallStopPendingIntent);
										smallNotificationLayout.setOnClickPendingIntent(R.id.pause, smallPlayPendingIntent);
										smallNotificationLayout.setOnClickPendingIntent(R.id.play, smallPlayPendingIntent); 
										RemoteViews largeNotificationLayout = new RemoteViews(AirService.instance().getPackageName(), R.layout.notification_large);
										
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
										{
											largeNotificationLayout.setViewPadding(R.id.notification_middle_layout,12,8,8,8); 
										}

										if (metadata.getArtworkURL() != null)
										{
											//The metadata could have been a URL or a File URI.
											if (URLUtil.isValidUrl(metadata.getArtworkURL()))
											{
												largeNotificationLayout.setImageViewUri(R.id.notification_image_iv, Uri.parse(metadata.getArtworkURL()));
											}
											else
											{
												Uri docDecodedURI = Uri.fromFile(new File(metadata.getArtworkURL()));
												if (docDecodedURI != null)
												{
													largeNotificationLayout.setImageViewUri(R.id.notification_image_iv, docDecodedURI);
												}
											}
										}
										else
										{
											largeNotificationLayout.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
										}
										
										// The expanded layout also shows the track title and adds
										// previous and next buttons.
										largeNotificationLayout.setTextViewText(R.id.notification_speaker, metadata.getName());
										largeNotificationLayout.setTextViewText(R.id.notification_artist, metadata.getArtist());
										largeNotificationLayout.setTextViewText(R.id.notification_track_title, metadata.getTitle());
										largeNotificationLayout.setOnClickPendingIntent(R.id.close, pendingExitIntent);
										largeNotificationLayout.setOnClickPendingIntent(R.id.stop, largeStopPendingIntent);
										largeNotificationLayout.setOnClickPendingIntent(R.id.pause, largePlayPendingIntent);
										largeNotificationLayout.setOnClickPendingIntent(R.id.play, largePlayPendingIntent); 
										largeNotificationLayout.setOnClickPendingIntent(R.id.prev, pendingPrevIntent);
										largeNotificationLayout.setOnClickPendingIntent(R.id.next, pendingNextIntent);
	
										AirNotificationActionReceiver.updateContentView(smallNotificationLayout, playingDMR,false);
										AirNotificationActionReceiver.updateContentView(largeNotificationLayout, playingDMR,false);
										
										//Update Notification with our RemoteView implementation
										note = builder.build();
										// The custom views replace the builder's content.
										// bigContentView is set only from API 16, so older devices
										// show just the small layout.
										note.contentView = smallNotificationLayout;
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
										{
											note.bigContentView = largeNotificationLayout;
										}
									}

									// Only the API 12 and later path reaches this point, because
									// the legacy branch has already returned.
									AirService.instance().startForeground(NOTIFICATION_ID, note);
	
									//Hack to force an update of the above RemoteViews, called soon after startForeground
									//Send an update broadcastintent
									Intent updateIntent = new Intent(AirController.instance().getApplication(),AirNotificationActionReceiver.class); 
									updateIntent.putExtra(UUID, playingDMR.getUUID()); //Add the UUID of the active DMR
									updateIntent.setAction(UPDATE_ACTION);
									// Sent directly rather than through a pending intent, so it is
									// delivered once, straight after startForeground.
									AirService.instance().sendBroadcast(updateIntent);
									
									ALog.d("AirNotification","AirService: startForeground with notification for DMR: " + playingDMR.getName());
									ALog.d("SpeakerSetService","AirService: startForeground with notification for DMR: " + playingDMR.getName());
									return;
								}
							}
					}
				}
			
				// Reached when nothing is playing over DLNA or the single renderer had no track;
				// clearing the id makes the next track notification rebuild.
				mCurrentTrackID = null;
				for (AirDMR dmr : AirController.instance().getOnlineDMRs())
				{
					if (dmr.hasDeviceStatusURL())
					{
						// The first online renderer that has a status URL and a playing
						// WebViewSource wins; its sources are refreshed first through
						// updateWebSourcesSynchronous.
						dmr.updateWebSourcesSynchronous(dmr.getDeviceStatusURL(), 0);
						
						if (dmr.getPlayingSourceAsCopy() != null)
						{
							// A second copy is taken; the null checks before and after test
							// separate copies.
							DMRSource playingSource = dmr.getPlayingSourceAsCopy();
						
							if (playingSource != null)
							{
								if (playingSource instanceof WebViewSource)
								{
									String title = dmr.getName();
									String msg = playingSource.getName();
			
									NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(AirService.instance())
									.setSmallIcon(R.drawable.image_appicon_notification)
									.setContentTitle(title)
									.setContentText(msg)
									.setContentIntent(pendingIntent);
									
									note = notBuilder.build();
									
									AirService.instance().startForeground(NOTIFICATION_ID, note);
									
									return;
								}
							}
						}
					}
				}

				// Fallback when no renderer is playing anything: the app title only, with a tap
				// that opens the launch activity.
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(AirController.instance().getApplication())
				.setSmallIcon(R.drawable.image_appicon_notification)
				.setContentTitle(AirService.instance().getResources().getString(
								R.string.airstudio));
				
				Intent launchIntent = new Intent(AirController.instance().getApplication(),airstudioClass);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingLaunchIntent = PendingIntent.getActivity(AirController.instance().getApplication(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				builder.setContentIntent(pendingLaunchIntent);
				
				AirService.instance().startForeground(NOTIFICATION_ID, builder.build());
		}
	}
	
	/*
	 * Public interface to allow AirService to be backgrounded by AirStudio. 
	 */
	public static void goBackground(){
		if (AirService.instance() != null)
		{
			ALog.d("SpeakerSetService", "Service going to background");
			// Passing true also removes the notification, and clearing the track id makes the next
			// goForeground rebuild it.
			AirService.instance().stopForeground(true);
			mCurrentTrackID = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		ALog.vWithThread("SpeakerSetService", "AirService onStartCommand");
		// START_NOT_STICKY: after killing the service, the system does not recreate it on its own.
		return START_NOT_STICKY;
	}
	
	public void stopStack()
	{
		ALog.d("SpeakerSetService", "stopStack::Discovery stack stopping...");
		
		try 
		{
			if (mDiscoveryController != null)
			{
				// Discovery and the control point are stopped before the loop flag is cleared.
				mDiscoveryController.stop();
			}
			mControlPoint.stop();
        	
			ALog.d("SpeakerSetService", "stopStack::Discovery stack stopped");
	        
			synchronized (this)
			{
				// Both flags are set under the lock the worker thread uses, so a stop that arrives
				// during startup is kept.
				mStopRequested = true;
				mRunning = false;
			}
			try 
			{
				ALog.d("SpeakerSetService", "stopStack::thread terminating...");
				// Waits at most 100 ms; the loop sleeps for a second between checks, so the join
				// can return while the thread is still asleep.
				mThread.join(100);
				ALog.d("SpeakerSetService", "stopStack::thread terminated");
			} 
			catch (InterruptedException e) 
			{
				ALog.e("SpeakerSetService", "AirService::stopStack(): Thread didn't terminate in time.");
			}
        } 
		catch(Exception e) 
        {
			// Any exception from the stop sequence is only logged, and the method does not throw.
			ALog.e("SpeakerSetService", "stopStack::Exception:" + e.getMessage());
        } 
		finally
		{
			ALog.d("SpeakerSetService", "stopStack::AirService shutdown");
		}
	}
	
	@Override
	public void onDestroy() 
	{ 
		ALog.d("SpeakerSetService", "onDestroy::AirService runFinalization");

		// Runs pending finalizers, then System.exit ends the whole process, so static fields such
		// as the discovery controller and _instance start fresh on the next launch.
		System.runFinalization();
		
		ALog.d("SpeakerSetService", "onDestroy::AirService exit");
		System.exit(0);
	}
	
	public static NetRemote getNetRemote()
	{
		return NetRemoteDiscoveryController.getNetRemote();
	}
	
	/*
	 * Public interface to determine whether or not this service is in the foreground (i.e. has a notification).
	 */
	public static boolean isServiceInForeground()
	{
		// Queries ActivityManager for running services and matches this class by name, returning
		// false if it is not listed. It calls instance() directly, so onCreate must have run.
		ActivityManager manager = (ActivityManager) AirService.instance().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
		    if (AirService.class.getName().equals(service.service.getClassName())) 
		    {
		        return service.foreground;
		    }
		}
		
		return false;
	}
	
	/*
	 * Public interface to return the current version of the discovery stack.
	 */
	public static String getVersion()
	{
		// Null until the worker thread has set up discovery.
		if (mDiscoveryController != null)
		{
			return mDiscoveryController.getVersion();
		}
		
		return null;
	}

	/*
	 * Public interface to initiate a DMR (AirSetUP) rescan 
	 */
	public void scanDevices()
	{
		ALog.d("SpeakerSetService", "scanDevices() invoked");
		
		// Example: a last scan 20 s ago gives a diff of 20000, so the pending timer is cancelled
		// and this scan is scheduled 40000 ms later; repeated calls within the window keep only
		// the newest task. If the last scan was 60 s or more ago, it runs at once on the timer
		// thread.
		TimerTask scanTask = new TimerTask()
		{
			public void run()
			{
				if (mDiscoveryController != null)
				{
					ALog.d("SpeakerSetService", "scanDevices() running");
					// The timestamp is taken when the task runs rather than when it is scheduled,
					// and only if discovery exists.
					mLastScanTime = System.currentTimeMillis();
					mDiscoveryController.rescanNetwork();
				}
			}
		};
		
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - mLastScanTime;
		
		if (diff >= SCAN_TIMEFRAME)
		{
			ALog.d("SpeakerSetService", "scanDevices() - Last scan was out of time, scan now...");
			ALog.d("SpeakerSetService", "Scheduling scan to run now...");
			mForceScanTimer.schedule(scanTask, 0);
		}
		else
		{
			ALog.d("SpeakerSetService", "scanDevices() - Last scan was in the timeframe, rescheduling...");
			mForceScanTimer.cancel();
			// A cancelled Timer cannot schedule new tasks, so a new one is created.
			mForceScanTimer = new Timer();
			mForceScanTimer.schedule(scanTask, SCAN_TIMEFRAME - diff);
		}
	}

	/*
	 * Public interface to initiate a DMR (AirSetUP) rescan NOW 
	 */
	public void forceScanDevices()
	{
		if (mDiscoveryController != null)
		{
			ALog.d("SpeakerSetService", "scanDevices() forceScanDevices");
			mDiscoveryController.rescanNetwork();
			// Skips the 60-second window but still records the time, so a scanDevices call that
			// follows is deferred.
			mLastScanTime = System.currentTimeMillis();
		}
	}
	
	/*
	 * Public interface to restart DMR (AirSetUP) discovery - effectively a reset. 
	 */
	public void restartDiscovery()
	{
		// Like the two aggressive-scan methods below, does nothing before the worker thread has
		// created the controller.
		if (mDiscoveryController != null)
		{
			mDiscoveryController.restart();
		}
	}
	
	/*
	 * Public interface to make discovery rescan the network more often to speed up discovering DMRs.
	 */
	public void startAggressiveScan()
	{
		if (mDiscoveryController != null)
		{
			mDiscoveryController.startAggressiveScan();
		}
	}
	
	/*
	 * Public interface to return discovery to its normal scheduled DMR rescans (set by discovery library internally) 
	 */
	public void stopAggressiveScan()
	{
		if (mDiscoveryController != null)
		{
			mDiscoveryController.stopAggressiveScan();
		}
	}
}
