/*
 * Stand-in for the app's usage analytics, an outside service that is not part of this build; not
 * rebuilt. Each event the app posts (sessions, screen times, user and system actions) is only
 * written to the log under ALog.TAG_ANALYTICS.
 */
package com.obrafen.philips.speakerset;

import android.content.Context;

import com.syriren.alf.core.logging.ALog;

import org.json.JSONObject;

public class Analytics {

	private static Analytics sInstance = null;

	public static synchronized Analytics instance() {
		if (sInstance == null) {
			sInstance = new Analytics();
		}
		return sInstance;
	}

	private Analytics() {
	}

	public void initSession(Context context) {
		ALog.i(ALog.TAG_ANALYTICS, "session start");
	}

	public void pauseSession() {
		ALog.i(ALog.TAG_ANALYTICS, "session pause");
	}

	public void resumeSession() {
		ALog.i(ALog.TAG_ANALYTICS, "session resume");
	}

	public void postScreenEvent(String screen, String subScreen, String startTimestamp) {
		ALog.i(ALog.TAG_ANALYTICS, "screen " + screen + " " + subScreen + " since " + startTimestamp);
	}

	public void postUserActionEvent(String category, String action, String label) {
		postUserActionEvent(category, action, label, null);
	}

	public void postUserActionEvent(String category, String action, String label, JSONObject attributes) {
		ALog.i(ALog.TAG_ANALYTICS, "useraction " + category + " " + action + " " + label + " " + attributes);
	}

	public void postSystemActionEvent(String category, String action, String label) {
		ALog.i(ALog.TAG_ANALYTICS, "systemaction " + category + " " + action + " " + label);
	}

	public void postSystemActionAttributesEvent(String category, String action, JSONObject attributes) {
		ALog.i(ALog.TAG_ANALYTICS, "systemaction " + category + " " + action + " " + attributes);
	}

	public void postSystemInfoEvent(String category, String action, String label) {
		ALog.i(ALog.TAG_ANALYTICS, "systeminfo " + category + " " + action + " " + label);
	}

	public void postSmartDeviceEvent() {
		ALog.i(ALog.TAG_ANALYTICS, "systeminfo smartdevice");
	}

	public void postSystemNetworkEvents() {
		ALog.i(ALog.TAG_ANALYTICS, "systeminfo network");
	}
}
