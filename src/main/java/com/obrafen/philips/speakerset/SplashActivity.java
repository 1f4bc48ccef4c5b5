/*
 * Entry screen that forwards either to the intro flow or to the main screen. If AirService is
 * already running, it forwards at once. Otherwise it shows the splash layout, clears the image
 * cache, starts AirController, enables logging, and records an app-start performance entry. It
 * then starts an analytics session and schedules the forward for SPLASH_DURATION later on a Timer.
 */
package com.obrafen.philips.speakerset;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.TimePerformanceLogger;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirService;
import com.obrafen.philips.speakerset.intro.IntroActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The first activity that's shown to the user.
 */
public class SplashActivity extends AirFragmentActivity {
    /**
     * Delay in milliseconds passed to Timer.schedule: 2000 ms, so 2 seconds.
     */
    public static final long SPLASH_DURATION = 2000;

    /**
     * Created only in the not-running branch, so it stays null when the splash is skipped.
     */
    private Timer mTimer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	if (AirService.isServiceRunning()) {
    		goToNextActivity();
    	} else {
            setContentView(R.layout.activity_splashscreen);

            ASApplication.getImageLoader().clearCache();
            
            AirController.instance().start(getApplication(), this, true, false);
            
            ALog.setLoggingEnabled(true);
            Log.d("Debug", "------------------------------");
            Log.d("Debug", "SplshAct->AirController->Start");
            
            TimePerformanceLogger.setAppName("speakerset");
            TimePerformanceLogger.setPhoneName(android.os.Build.MODEL);
            TimePerformanceLogger.setAppVersion("1.7.8build357");
            TimePerformanceLogger.log("appstart");
            
            
        	// run executes on the Timer's own thread. Cancelling afterwards ends that thread once
        	// the forward is done.
        	TimerTask mainTask = new TimerTask() {
        		@Override
        		public void run() {
        			goToNextActivity();
        			mTimer.cancel();
        		}
        	};
        	mTimer = new Timer();
        	mTimer.schedule(mainTask, SPLASH_DURATION);
        	
        	Analytics.instance().initSession(this);
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels a forward that has not fired yet, for example when the activity is destroyed
        // within the 2 seconds.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Prevent back button from working on this activity.
    }
    
    private void goToNextActivity() {
    	Intent nextIntent;
        // The firstlaunch event is posted only on the path where the policy has not been accepted.
        if (!IntroActivity.didUserAcceptPPolicy(this)) {
        	Analytics.instance().postSystemActionEvent("firstlaunch", null, null);
        	nextIntent = new Intent(getApplicationContext(), IntroActivity.class);
        	// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task and
        	// removes the activities above it.
        	nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(nextIntent);
        	finish();
        } else {
        	nextIntent = new Intent(this, MainActivity.class);
        	nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(nextIntent);
        	finish();
        }
    }
}
