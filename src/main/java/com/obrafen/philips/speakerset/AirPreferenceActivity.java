/*
 * A preferences screen that logs every lifecycle callback with its class name and fixes the screen
 * orientation at creation. The orientation is landscape when the is_tablet boolean resource is
 * true and portrait otherwise, so it depends on the device's resources and not on how the device
 * is held.
 */
package com.obrafen.philips.speakerset;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.syriren.alf.core.logging.ALog;

public class AirPreferenceActivity extends SherlockPreferenceActivity {

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		 // An exception from the log call is swallowed, so a logging failure cannot stop the
		 // activity from being created.
		 try {
	  ALog.d("Activitie", ":::OnCreate on " + this.getClass().getSimpleName());
		 } catch (Exception e) {
		 }
	  super.onCreate(savedInstanceState);
	  // This runs after super.onCreate so the resources can be read. Requesting an orientation
	  // that differs from the current one can make the system recreate the activity, which runs
	  // onCreate again.
	  setOrientation();
	 }
	 
	 private void setOrientation() {
	  final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
	  if (isTablet) {
	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	   ALog.d("Activitie", "***Orientation set to Landscape");
	  } else {
	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   ALog.d("Activitie", "***SOrientation set to Portrait");
	  }
	 }

	 @Override
	 protected void onStart() {
	  ALog.d("Activitie", ":::onStart on " + this.getClass().getSimpleName());
	  super.onStart();
	 }

	 @Override
	 protected void onResume() {
	  ALog.d("Activitie", ":::OnResume on " + this.getClass().getSimpleName());
	  super.onResume();
	 }

	 @Override
	 protected void onPause() {
	  try {
	   ALog.d("Activitie", ":::OnPause on " + this.getClass().getSimpleName());
	  } catch (Exception e) {}
	  super.onPause();
	 }

	 @Override
	 protected void onStop() {
	  ALog.d("Activitie", ":::OnStop on " + this.getClass().getSimpleName());
	  super.onStop();
	 }

	 @Override
	 protected void onDestroy() {
	  ALog.d("Activitie", ":::OnDestroy on " + this.getClass().getSimpleName());
	  super.onDestroy();
	 }

	 @Override
	 public void onBackPressed() {
	  ALog.d("Activitie", ":::OnBackPressed on " + this.getClass().getSimpleName());
	  super.onBackPressed();
	 }
}
