package com.obrafen.philips.speakerset;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.syriren.alf.core.logging.ALog;

import org.json.JSONObject;

/**
 * Usage analytics: sessions, screen times, user and system action events. The analytics backend
 * is an outside service that is not part of this build, so each event is built as JSON from what
 * the caller passes (attributes from DeviceJSON) and written to the log under
 * ALog.TAG_ANALYTICS. No method throws: they are called from onDestroy and broadcast receivers.
 */
public class Analytics {

	private static Analytics sInstance = null;

	private Context mContext = null;
	private long mSessionStart = 0;
	private long mPausedAt = 0;

	public static synchronized Analytics instance() {
		if (sInstance == null) {
			sInstance = new Analytics();
		}
		return sInstance;
	}

	private Analytics() {
	}

	/**
	 * Starts a new session. The context (an Activity) is kept as its application context and
	 * gives the screen properties of postSmartDeviceEvent.
	 */
	public void initSession(Context context) {
		try {
			if (context != null) {
				mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			}
			mSessionStart = System.currentTimeMillis();
			mPausedAt = 0;
			post("session", "start", context == null ? null : context.getClass().getSimpleName(), null, null);
		} catch (Exception e) {
		}
	}

	public void pauseSession() {
		mPausedAt = System.currentTimeMillis();
		post("session", "pause", null, null, null);
	}

	/**
	 * Resumes the session; the time since pauseSession is reported as "paused" (ms).
	 */
	public void resumeSession() {
		JSONObject attrs = null;
		try {
			if (mPausedAt > 0) {
				attrs = new JSONObject().put("paused", System.currentTimeMillis() - mPausedAt);
			}
		} catch (Exception e) {
		}
		mPausedAt = 0;
		post("session", "resume", null, null, attrs);
	}

	/**
	 * Screen time: from startTimestamp (System.currentTimeMillis() as a String) until now,
	 * reported as "duration" (ms). A missing or unreadable timestamp leaves the duration out.
	 */
	public void postScreenEvent(String screen, String subScreen, String startTimestamp) {
		JSONObject attrs = null;
		try {
			long start = Long.parseLong(startTimestamp);
			attrs = new JSONObject().put("duration", System.currentTimeMillis() - start);
		} catch (Exception e) {
		}
		post("screen", screen, subScreen, null, attrs);
	}

	public void postUserActionEvent(String category, String action, String label) {
		postUserActionEvent(category, action, label, null);
	}

	public void postUserActionEvent(String category, String action, String label, JSONObject attributes) {
		post("useraction", category, action, label, attributes);
	}

	public void postSystemActionEvent(String category, String action, String label) {
		post("systemaction", category, action, label, null);
	}

	public void postSystemActionAttributesEvent(String category, String action, JSONObject attributes) {
		post("systemaction", category, action, null, attributes);
	}

	public void postSystemInfoEvent(String category, String action, String label) {
		post("systeminfo", category, action, label, null);
	}

	/**
	 * The phone's screen (density, width, height, orientation) and the online speakers.
	 */
	public void postSmartDeviceEvent() {
		JSONObject attrs = null;
		try {
			if (mContext != null) {
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				int orientation = mContext.getResources().getConfiguration().orientation;
				JSONObject device = DeviceJSON.getSmartDeviceJSON(String.valueOf(metrics.densityDpi),
						String.valueOf(metrics.widthPixels), String.valueOf(metrics.heightPixels),
						orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
				attrs = DeviceJSON.getSmartDeviceAndSpeakersJSON(device);
			}
		} catch (Exception e) {
		}
		post("systeminfo", "smartdevice", null, null, attrs);
	}

	/**
	 * The number of online speakers and groups.
	 */
	public void postSystemNetworkEvents() {
		JSONObject attrs = null;
		try {
			attrs = DeviceJSON.getNetworkJSON();
		} catch (Exception e) {
		}
		post("systeminfo", "network", null, null, attrs);
	}

	private void post(String type, String category, String action, String label, JSONObject attributes) {
		try {
			JSONObject event = new JSONObject();
			event.put("type", type);
			event.put("category", category);
			event.put("action", action);
			event.put("label", label);
			event.put("attributes", attributes);
			event.put("session", mSessionStart);
			event.put("time", System.currentTimeMillis());
			ALog.i(ALog.TAG_ANALYTICS, event.toString());
		} catch (Exception e) {
		}
	}
}
