/*
 * Shows the screen where the user picks a new or an existing speaker, by placing
 * IntroNewOrExistingFragment into a container through showFragment. The fragment calls back into
 * the finishAndStart methods. These launch wifi setup or the main screen, finish this activity,
 * and also finish IntroActivity through its static instance while one is alive. Back does not
 * simply close this screen: it reopens IntroActivity and finishes this one.
 */
package com.obrafen.philips.speakerset.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.syriren.alf.core.logging.ALog;
import com.obrafen.philips.speakerset.AirFragmentActivity;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

public class IntroNewOrExistingActivity extends AirFragmentActivity {
	   	
	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;
	    
	private static IntroNewOrExistingActivity _instance = null;
		
	public static IntroNewOrExistingActivity instance() {
		return _instance;
	}


	@Override
    protected void onCreate(final Bundle savedInstanceState) { 		
		// Let the layout extend behind the action bar
		requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// Allow progress in title bar from the beginning of the activity
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Allow a progress bar in the title bar
	    requestWindowFeature(android.view.Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState); 		
		
		// Keep an instance of the Activity
		_instance = this;
		
		setContentView(R.layout.activity_introneworexisting);
		
		showIntroNewOrExistingLayout();
		
	}
  
	
	@Override 
    public void onStart() {
        super.onStart();
               
    }

    @Override 
    public void onResume() { 
        super.onResume();
        
    } 

   
    @Override
    public void onPause() { 
        super.onPause();

    } 
        
    @Override 
    public void onDestroy() {            
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy(); 
 
    }
    
    public void showIntroNewOrExistingLayout() {
    	
    	ALog.d("Activitie", "showIntroNewOrExistingLayout called"); 

    	final IntroNewOrExistingFragment introFragment = IntroNewOrExistingFragment.newInstance();

		showFragment(introFragment, false);
      	
    }
       
	/**
	 * Replaces whatever is in the container and optionally adds the change to the back stack.
	 * Returns the commit id, or -1 when the manager or transaction is missing or the commit
	 * throws.
	 */
	private synchronized int showFragment( final Fragment fragment, boolean addToBackStack) {
		int result = -1;
		
		final FragmentManager fragMan = this.getSupportFragmentManager();
				
		if (fragMan != null) {

			final FragmentTransaction fragTrans = fragMan.beginTransaction();

			if (fragTrans != null) {

				fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);
				
				if( addToBackStack ) {
					fragTrans.addToBackStack(null);
					ALog.d("Activitie", "Added fragment to back stack: "+fragment.getClass());
				}				

				// commit throws IllegalStateException once the activity has saved its state; the
				// catch logs it and the method returns -1.
				try {
					result = fragTrans.commit();
					ALog.d("Activitie", "Added new fragment: "+fragment.getClass());
				} catch (Exception e) {
					ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
				}
			}

		}
				
		return result;
	}
    
    public void finishAndStartMainActivity() {
		// Kick off the main activity   
		final Intent intent = new Intent(this, MainActivity.class);    	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		finish();		
		
		try {
			// Finish the intro activity if exists
			IntroActivity intro = IntroActivity.instance();
			if( intro != null ) intro.finish();		
		} catch( Exception e ) { }		
    }
    
    public void finishAndStartWifiSetupActivity() {
		// Kick off the wifi setup activity   
		final Intent intent = new Intent(this, WifiSetupActivity.class);    	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		finish();	
		
		try {
			// Finish the intro activity if exists
			IntroActivity intro = IntroActivity.instance();
			if( intro != null ) intro.finish();		
		} catch( Exception e ) { }		
    }
    
   public void finishAndStartIntroActivity() {
		// Kick off the intro activity   
		final Intent intent = new Intent(this, IntroActivity.class);    	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		finish();		
    }
        
    @Override
	public synchronized void onBackPressed() 
    {
    	// Finish the activity, return to intro activity
    	finishAndStartIntroActivity();
    }
          	    
	
		
}
