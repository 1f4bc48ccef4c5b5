/*
 * Turns taps on the media notification into playback commands for a renderer, and rebuilds that
 * notification from the renderer's current state. onReceive looks up the renderer by the "UUID"
 * extra and re-registers a single listener for that renderer's broadcasts. It then either just
 * refreshes, leaves the foreground, or runs the command on a worker thread. updateNotification
 * builds the small and large RemoteViews, with one broadcast PendingIntent per action pointing
 * back at this receiver, and updateContentView sets button enablement, play/pause visibility and
 * artwork on each view. A command first posts the notification with buttons disabled; a timer
 * re-posts it enabled ten seconds later, and the inner listener re-posts it whenever the renderer
 * broadcasts.
 */
package com.philips.mrslib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.syriren.alf.core.logging.ALog;
import com.philips.cl.multiroomsoundlib.R;
import com.philips.mrslib.MediaObject.AirMediaObject;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AirNotificationActionReceiver extends BroadcastReceiver {
    /**
     * Static, so only one renderer listener stays registered with the service across receiver
     * instances; onReceive unregisters the previous one before registering its replacement.
     */
    private static AirDMRReceiver mDMRReceiver = null;
    /**
     * Set in onReceive and read by the inner listener, which re-posts the notification for
     * whichever renderer this instance last handled.
     */
    private AirDMR mDMR = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ALog.d("AirNotification", "Notification: onReceive...");

        if (intent != null) {
            // Every PendingIntent built in updateNotification carries this extra. A missing extra,
            // no controller or an unknown renderer turns the broadcast into a no-op.
            final String UUID = intent.getStringExtra("UUID");
            ALog.d("AirNotification", "Notification: onReceive... UUID:" + UUID);

            if (UUID != null && AirController.instance() != null) {
                final AirDMR dmr = AirController.instance().getDMR(UUID);
                if (dmr != null) {
                    mDMR = dmr;
                    final String action = intent.getAction();
                    if (action != null) {
                        // Unregistering first keeps a single listener bound to the renderer of the
                        // latest tap; otherwise the service would hold several listeners, each
                        // re-posting the notification.
                        if (mDMRReceiver != null) {
                            AirService.instance().unregisterReceiver(mDMRReceiver);
                            mDMRReceiver = null;
                        }
                        mDMRReceiver = new AirDMRReceiver();

                        IntentFilter filter = dmr.getActionsFilter(920);
                        AirService.instance().registerReceiver(mDMRReceiver, filter);


                        // This branch posts nothing itself; the only effect of an update action is
                        // the listener re-registration above.
                        if (action.equals("com.philips.cl.multiroomsound.update_action")) {
                            // do nothing as we want to simply update the notification content
                        } else if (action.equals("com.philips.cl.multiroomsound.exit_action")) {
                            // exit has been chosen so change the service foreground state
                            // and stop all playback
                            AirService.goBackground();
                            // The stop is sent only when playback comes from the app's own queue;
                            // otherwise only the foreground state changes.
                            if (dmr.isPlayingFromOurQueue()) {
                                dmr.stopAsync();
                            }
                        } else {
                            // start a thread so we do not block the main thread
                            final Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // temporarily disable the notification actions (10 sec)
                                    // while the command is being handled
                                    AirNotificationActionReceiver.updateNotification(dmr, true);
                                    // The disabled notification is posted before the blocking
                                    // command runs. Until the timer in updateContentView
                                    // re-enables them ten seconds later, previous, next, play and
                                    // pause cannot be tapped again; stop and close stay enabled.
                                    if (action.equals("com.philips.cl.multiroomsound.large_stop_action")
                                            || action.equals("com.philips.cl.multiroomsound.large_stop_action")) {
                                        // stop() runs synchronously on this worker thread, unlike
                                        // stopAsync in the exit branch.
                                        dmr.stop();
                                        ALog.d("AirNotification", "Stopping playback on " + dmr.getName());
                                    } else if (action.equals("com.philips.cl.multiroomsound.large_play_action")
                                            || action.equals("com.philips.cl.multiroomsound.large_play_action")) {
                                        // Play toggles by state: PLAYING pauses, PAUSED resumes
                                        // and STOPPED starts the queue. Any other state sends no
                                        // command, but the disabled notification posted above
                                        // still stands until the timer fires.
                                        if (dmr.getState().equals(AirDMR.MediaStatus.PLAYING)) {
                                            dmr.pause();
                                            ALog.d("AirNotification", "Pausing playback on " + dmr.getName());
                                        } else if (dmr.getState().equals(AirDMR.MediaStatus.PAUSED)) {
                                            dmr.resume();
                                            ALog.d("AirNotification", "Resuming playback on " + dmr.getName());
                                        } else if (dmr.getState().equals(AirDMR.MediaStatus.STOPPED)) {
                                            dmr.playQueueNowAsync();
                                            ALog.d("AirNotification", "Starting playback of queue on " + dmr.getName());
                                        }
                                    } else if (action.equals("com.philips.cl.multiroomsound.previous_action")) {
                                        dmr.skipPrevious();
                                        ALog.d("AirNotification", "Skipping to previous track queued on " + dmr.getName());
                                    } else if (action.equals("com.philips.cl.multiroomsound.next_action")) {
                                        dmr.skipNext();
                                        ALog.d("AirNotification", "Skipping to next track queued on " + dmr.getName());
                                    }

                                }
                            });
                            thread.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * updateNotification(AirDMR rcvr, boolean disablebtns)
     * Builds the notification for the given renderer with small and large
     * content views and posts it while the service is in the foreground.
     */
    @SuppressLint("NewApi")
    public static void updateNotification(final AirDMR dmr, final boolean disablebtns) {

        // Every re-post goes through this check, including the timer and the inner listener. While
        // the service reports it is not in the foreground, nothing is posted.
        if (dmr == null || !AirService.isServiceInForeground()) {
            return;
        }

        // set defaults for the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AirService.instance())
                .setSmallIcon(R.drawable.image_appicon_notification)
                .setContentText(AirService.instance().getResources().getString(R.string.app_name))
                .setContentTitle(AirService.instance().getResources().getString(R.string.airstudio));
        builder.setDefaults(64);
        Class c;
        try {
            // The launch activity is looaded by name. If the class cannot be found, the method
            // logs and returns without posting anything.
            c = Class.forName("com.obrafen.philips.speakerset.MainActivity");
        } catch (Exception e) {
            ALog.e("AirNotification", "updateNotification:" + e.getMessage());
            return;
        }
        // When the normal notification is pressed then the main activity launches
        Intent notificationIntent = new Intent(AirController.instance().getApplication(), c);
        // Tapping the notification body outside the buttons opens that activity;
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for it.
        PendingIntent pendingAppIntent = PendingIntent.getActivity(AirController.instance().getApplication(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingAppIntent);


        // get all of the data needed for the notification
        // and rebuild the large and small views (expanded/not expanded)
        AirMediaObject mediaObject = dmr.getCurrentTrack();

        // With no current track nothing is posted, so a notification already shown keeps its old
        // content and buttons.
        if (mediaObject != null) {
            String noteTitle = dmr.getName();
            String noteText = mediaObject.getArtist();
            String subText = mediaObject.getTitle();

            // Each action gets its own Intent aimed at this receiver. These PendingIntents all use
            // request code 0 but stay distinct because their actions differ, and
            // FLAG_UPDATE_CURRENT refreshes the UUID extra on one that already exists.
            Intent largeStopIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            largeStopIntent.putExtra("UUID", dmr.getUUID());
            largeStopIntent.setAction("com.philips.cl.multiroomsound.large_stop_action");
            PendingIntent pendingLargeStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largeStopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent smallStopIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            smallStopIntent.putExtra("UUID", dmr.getUUID());
            // The small stop Intent uses the same action, target and request code as the large
            // one, so both resolve to the same PendingIntent.
            smallStopIntent.setAction("com.philips.cl.multiroomsound.large_stop_action");
            PendingIntent pendingSmallStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallStopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent largePlayIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            largePlayIntent.putExtra("UUID", dmr.getUUID());
            largePlayIntent.setAction("com.philips.cl.multiroomsound.large_play_action");
            PendingIntent pendingLargePlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largePlayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent smallPlayIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            smallPlayIntent.putExtra("UUID", dmr.getUUID());
            // Likewise, the small and large play Intents share one action and therefore one
            // PendingIntent.
            smallPlayIntent.setAction("com.philips.cl.multiroomsound.large_play_action");
            PendingIntent pendingSmallPlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallPlayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent prevIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            prevIntent.putExtra("UUID", dmr.getUUID());
            prevIntent.setAction("com.philips.cl.multiroomsound.previous_action");
            PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(AirService.instance(), 0, prevIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent nextIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            nextIntent.putExtra("UUID", dmr.getUUID());
            nextIntent.setAction("com.philips.cl.multiroomsound.next_action");
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(AirService.instance(), 0, nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent exitIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
            exitIntent.putExtra("UUID", dmr.getUUID());
            exitIntent.setAction("com.philips.cl.multiroomsound.exit_action");
            PendingIntent pendingExitIntent = PendingIntent.getBroadcast(AirService.instance(), 0, exitIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // setViewPadding exists only from API 16, hence the version guard; the same applies to
            // the large view below.
            RemoteViews smallContentView = new RemoteViews(AirService.instance().getPackageName(), R.layout.notification_small);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                smallContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
            }

            // load the album art into the small notification view
            if ((mediaObject.getAlbumArtURL()) != null) {
                // A string that parses as a URL is used as is, and anything else is read as a file
                // path. updateContentView sets this image again further down, and because
                // RemoteViews apply their actions in order, that later setting is the one shown.
                if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL())) {
                    smallContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
                } else {
                    Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
                    if (albumArtURI != null) {
                        smallContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
                    }
                }
            } else {
                smallContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
            }
            smallContentView.setTextViewText(R.id.notification_speaker, noteTitle);
            smallContentView.setTextViewText(R.id.notification_artist, noteText);
            // pause and play share the same toggle intent on the smaller notification view
            smallContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
            smallContentView.setOnClickPendingIntent(R.id.stop, pendingSmallStopIntent);
            // Which of pause or play is visible is decided in updateContentView from the playback
            // state.
            smallContentView.setOnClickPendingIntent(R.id.pause, pendingSmallPlayIntent);
            smallContentView.setOnClickPendingIntent(R.id.play, pendingSmallPlayIntent);


            RemoteViews largeContentView = new RemoteViews(AirService.instance().getPackageName(), R.layout.notification_large);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                largeContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
            }

            // load the album art into the large notification view
            if ((mediaObject.getAlbumArtURL()) != null) {
                if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL())) {
                    largeContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
                } else {
                    Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
                    if (albumArtURI != null) {
                        largeContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
                    }
                }
            } else {
                largeContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
            }

            largeContentView.setTextViewText(R.id.notification_speaker, noteTitle);
            largeContentView.setTextViewText(R.id.notification_artist, noteText);
            largeContentView.setTextViewText(R.id.notification_track_title, subText);
            largeContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
            largeContentView.setOnClickPendingIntent(R.id.stop, pendingLargeStopIntent);
            largeContentView.setOnClickPendingIntent(R.id.pause, pendingLargePlayIntent);
            largeContentView.setOnClickPendingIntent(R.id.play, pendingLargePlayIntent);
            largeContentView.setOnClickPendingIntent(R.id.prev, pendingPrevIntent);
            largeContentView.setOnClickPendingIntent(R.id.next, pendingNextIntent);

            // updateContentView changes and returns the very object passed in, so these
            // assignments keep the same instances.
            smallContentView = updateContentView(smallContentView, dmr, disablebtns);
            largeContentView = updateContentView(largeContentView, dmr, disablebtns);

            // rebuild and notify with the new data
            Notification note = builder.build();
            // Assigning the field after build() replaces the builder's default layout with the
            // custom small view.
            note.contentView = smallContentView;

            // priority and bigContentView exist only from API 16, so older devices get just the
            // small view; this guard is why the method suppresses the NewApi lint check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                note.priority = Notification.PRIORITY_LOW;
                note.bigContentView = largeContentView;
            }

            NotificationManager notificationManager = (NotificationManager) AirService.instance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the service's NOTIFICATION_ID replaces the posted notification in place
            // rather than adding another one.
            notificationManager.notify(AirService.NOTIFICATION_ID, note);
        }
    }


    /**
     * Sets up the Notification Buttons and album cover.
     * This is used for both large and small notification views. The show/hide
     * of how the buttons are displayed is handled here.
     */
    public static RemoteViews updateContentView(RemoteViews baseContentView, final AirDMR dmr, final boolean disablebtns) {
        // This is an alias, not a copy: every change lands on the caller's RemoteViews.
        RemoteViews contentView = baseContentView;

        if (dmr != null) {
            // Only prev, pause, play and next are disabled here; stop and close remain tappable
            // while a command is in flight.
            if (disablebtns) {
                // disable all the playback buttons
                contentView.setBoolean(R.id.prev, "setEnabled", false);
                contentView.setBoolean(R.id.pause, "setEnabled", false);
                contentView.setBoolean(R.id.play, "setEnabled", false);
                contentView.setBoolean(R.id.next, "setEnabled", false);
                // set a 10 sec timer to re-enable the player buttons
                // A new Timer is created for each disabling call.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Re-posting with false takes the other branch, so this timer fires
                            // once and schedules no further timer. The cancel in finally ends the
                            // timer thread even if the update throws.
                            AirNotificationActionReceiver.updateNotification(dmr, false);
                        } finally {
                            timer.cancel();
                        }
                    }
                };
                // The delay is in milliseconds: 10 * 1000 = 10000 ms, or ten seconds. Rapid taps
                // each schedule their own re-enable.
                timer.schedule(task, (10 * 1000));
            } else {
                // we do not want to disable the buttons
                // so revert to the default notification state
                // based on the playback state we display
                // either a pause or play command
                // If there is no queue then the previous and
                // next buttons are disabled.
                // Otherwise try to disable them on the first
                // and last tracks of the queue list.

                contentView.setBoolean(R.id.pause, "setEnabled", true);
                contentView.setBoolean(R.id.play, "setEnabled", true);
                // An empty queue disables both skip buttons. For example, with three queued
                // tracks, no repeat-all or shuffle, and the first track current, prev is disabled
                // and next is enabled; on the last track it is the reverse.
                if (dmr.getQueueSize() == 0) {
                    contentView.setBoolean(R.id.prev, "setEnabled", false);
                    contentView.setBoolean(R.id.next, "setEnabled", false);
                } else if (dmr.isRepeatAllMode() || dmr.isShuffleMode()) {
                    // In repeat-all or shuffle mode both skips stay enabled whatever the position
                    // in the queue.
                    contentView.setBoolean(R.id.prev, "setEnabled", true);
                    contentView.setBoolean(R.id.next, "setEnabled", true);
                } else {
                    if (dmr.isFirstTrackOnQueue()) {
                        contentView.setBoolean(R.id.prev, "setEnabled", false);
                    } else {
                        contentView.setBoolean(R.id.prev, "setEnabled", true);
                    }
                    if (dmr.isLastTrackOnQueue()) {
                        contentView.setBoolean(R.id.next, "setEnabled", false);
                    } else {
                        contentView.setBoolean(R.id.next, "setEnabled", true);
                    }
                }

                // Stopped and paused both show play. Any state other than these three leaves pause
                // and play visibility untouched, which on a freshly built view means the layout's
                // own setting.
                if (dmr.getState().equals(AirDMR.MediaStatus.STOPPED) || dmr.getState().equals(AirDMR.MediaStatus.PAUSED)) {
                    contentView.setViewVisibility(R.id.pause, View.GONE);
                    contentView.setViewVisibility(R.id.play, View.VISIBLE);
                } else if (dmr.getState().equals(AirDMR.MediaStatus.PLAYING)) {
                    contentView.setViewVisibility(R.id.pause, View.VISIBLE);
                    contentView.setViewVisibility(R.id.play, View.GONE);
                }
            }

            // A missing track or album art URL, or art on the web, which the notification's image
            // view cannot open, falls back to the default artwork.
            AirMediaObject mediaObject = dmr.getCurrentTrack();
            // always reload the album artwork. If none exists then default to something
            if ((mediaObject != null) && (mediaObject.getAlbumArtURL() != null) && !URLUtil.isNetworkUrl(mediaObject.getAlbumArtURL())) {
                // Here an http or https address has already been sent to the default image. A
                // non-network URL such as a content URI is parsed directly, and a bare path like
                // music/cover.jpg is wrapped as a file URI.
                if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL())) {
                    contentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
                } else {
                    Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
                    if (albumArtURI != null) {
                        contentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
                    }
                }
            } else {
                contentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
            }
        }
        // With a null renderer the view comes back unchanged.
        return contentView;
    }


    /**
     * Registered by onReceive with the renderer's action filter. On any matching broadcast it
     * re-posts the notification with buttons enabled for the enclosing instance's mDMR. As an
     * inner class, it keeps that enclosing instance reachable for as long as it stays registered.
     */
    private class AirDMRReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDMR != null) {
                updateNotification(mDMR, false);
            }
        }
    }
}
