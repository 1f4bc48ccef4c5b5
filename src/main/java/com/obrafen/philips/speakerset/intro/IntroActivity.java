/*
 * Runs the swipeable intro: a ViewPager whose adapter builds the pages, with a dot indicator and a
 * touch listener for drags past either end. A counter in private shared preferences decides
 * whether the privacy policy page appears; didUserAcceptPPolicy reads it, and userDidAcceptPPolicy
 * raises it and tells the adapter to drop the page. The launching intent's action, kept in
 * mCloseAction, decides what back and the last page's button do. A static instance reference lets
 * IntroNewOrExistingActivity finish this screen; onDestroy clears it and posts a screen event with
 * the start time.
 */
package com.obrafen.philips.speakerset.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.syriren.alf.core.logging.ALog;
import com.viewpagerindicator.CirclePageIndicator;
import com.obrafen.philips.speakerset.AirFragmentActivity;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

public class IntroActivity extends AirFragmentActivity {

		
	/**
	 * Intent actions a caller can set on the launching intent; they are compared with
	 * mCloseAction.
	 */
	public  static final String FAQ             = "FAQ";
	public  static final String SETTINGS        = "Settings";	
	private static final String NR_OF_INTRO     = "com.philips.airstudio.NrOfShowIntro";

	/**
	 * A stored count at or above this value means accepted, so a single acceptance is enough.
	 */
	private static final int NUM_TIMES_SHOW_INTRO = 1;
	    
	private static IntroActivity _instance = null;
		
	/**
	 * Static and filled lazily by whichever preference method runs first, so both read and write
	 * the same store.
	 */
	private static SharedPreferences mPreferences = null;	
	
	private ViewPager mViewPager = null;
	     
    /**
     * Null when the launching intent has no action; Intro5Fragment reads it too.
     */
    public String mCloseAction = null;
    
    private String mStartTimestamp;
    
		
	public static IntroActivity instance() {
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
		
		setContentView(R.layout.activity_intro);
		
		mStartTimestamp = String.valueOf(System.currentTimeMillis());
		
		mCloseAction = getIntent().getAction();
				          
        mViewPager = (ViewPager) findViewById(R.id.fragment_viewpager);
        
		final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());					
		
		mViewPager.setAdapter(adapter);
  
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {       	
             @Override
             public void onPageSelected(int pageNumber) {             	
            	adapter.getItem(pageNumber).isVisible();
             }
            
             @Override
             public void onPageScrolled(int arg0, float arg1, int arg2) { }
             @Override
             public void onPageScrollStateChanged(int arg0) { }            
         }); 
         
         // Bind the title indicator to the adapter
         final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.fragment_viewpager_indicator);
         indicator.setViewPager(mViewPager);      
         
                          
         // Over scroll listener to enable left and right swipe over scroll 
         mViewPager.setOnTouchListener( new OverScrollListener(mViewPager));                  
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
        // Cleared only while it still points here, so a newer instance created before this one is
        // destroyed stays reachable.
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy(); 
       
        Analytics.instance().postScreenEvent("intro", null, mStartTimestamp);
 
    } 
    
    /**
     * Does not finish this activity; the calling fragments do that. CLEAR_TOP with SINGLE_TOP
     * brings an existing target instance to the front and closes what is above it, instead of
     * stacking a second copy.
     */
    public void startIntroNewOrExistingActivity() {
    	
    	final Intent intent = new Intent(this, IntroNewOrExistingActivity.class);    	
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
    	startActivity(intent);
    }
    
    public void finishAndStartMainActivity() {
		// Kick off the main activity   
		final Intent intent = new Intent(this, MainActivity.class);    	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		finish();		
    }
    
    public void finishAndStartWifiSetupActivity() {
		// Kick off the wifi setup activity   
		final Intent intent = new Intent(this, WifiSetupActivity.class);    	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		finish();		
    }
        
    @Override
	public synchronized void onBackPressed() 
    {
    	// With no close action, back shuts the app down through MainActivity before the usual
    	// handling. From settings, back reopens settings; from FAQ, it just finishes. Any other
    	// action leaves the press without effect.
    	if( mCloseAction == null ) {			
			ALog.d("Activitie", "IntroActivity() onBackPressed()");
			MainActivity.shutdown(this);
			super.onBackPressed();
		}else if( mCloseAction.equals( SETTINGS)) {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
	        startActivity(intent);
	        finish();
		}
		else if( mCloseAction.equals( FAQ)) {
			finish();
		}
		
    }
          	    
	/**
	 * Detects a horizontal drag that tries to go before the first page or past the last one, and
	 * calls the matching hook at most once per gesture.
	 */
	private class OverScrollListener implements View.OnTouchListener {

		private float mXStartPos;

		private ViewPager overscrollViewPager;
		
		private boolean eventHandled = false;

		public OverScrollListener(ViewPager viewPager) {
			super();
			overscrollViewPager = viewPager;
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {

			final float xCurrentPos = ev.getX();
			boolean result = false;

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each new touch resets the reference position and re-arms the once-per-gesture
				// guard.
				mXStartPos = xCurrentPos;
				eventHandled = false;
				
				result = true;				
				break;				
			case MotionEvent.ACTION_MOVE:

				if( eventHandled == true) {
					result = false;
					break;
				}					
				
				final PagerAdapter adapter = overscrollViewPager.getAdapter();
				
				if( adapter == null) {
					result = false;
					break;
				}
				
				// Example: a touch starting at x=100 and moving to x=150 on page 0 drags toward a
				// page that does not exist, so the left hook runs; a move from 150 to 100 on the
				// last page runs the right hook.
				if ( (mXStartPos < xCurrentPos) && (overscrollViewPager.getCurrentItem() == 0) ) {
					onOverScrollLeft();
					eventHandled = true;
				}
				else if ( (mXStartPos > xCurrentPos) && (overscrollViewPager.getCurrentItem() == (adapter.getCount()-1) ) ) {
					onOverScrollRight();	
					eventHandled = true;
				}
				
				// Returning false lets the pager's own touch handling still receive the move and
				// scroll.
				result = false;
				break;
			}

			return result;
		}		
		
		private void onOverScrollLeft() { }
		
		private void onOverScrollRight() { }		
	}
		
	
	/**
	 * The {@link ViewPagerAdapter} class adapter for ViewPager fragments.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter 
	{			
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			
			// Positions outside 0 to 4 return null. Page 3 hides its button while the policy is
			// unaccepted, because the accept page follows at position 4. FragmentPagerAdapter
			// calls this only for pages it has not created yet, so that flag is fixed when page 3
			// is first built.
			switch (position) {
			case 0: result = Intro1Fragment.newInstance();  				 break;
			case 1: result = Intro2Fragment.newInstance();  				 break;
			case 2: result = Intro3Fragment.newInstance();                   break;
			case 3: result = new Intro5Fragment( ! didUserAcceptPPolicy(IntroActivity.this)); break;
			case 4: result = new IntroAcceptPPFragment(); break;
			}			

			return result;
		}

		@Override
		public int getCount() {
			// Five pages before acceptance and four after, so position 4, the accept page, drops
			// out.
			int result = 5;
			
			if( didUserAcceptPPolicy(IntroActivity.this) )
			{	// No need to show 'accept PP fragment' do not increse the number of pages
				result = result - 1;
			}
			return result;
		}
	}
	
	
	
		
	/**
	 * Records that the user accepted the privacy policy.
	 */
	public void userDidAcceptPPolicy() { 			
		
		// Increase amount of times the privacy policy has been accepted		
		if( mPreferences == null) mPreferences = getSharedPreferences("com.philips.airstudio", MODE_PRIVATE);
		
		if( mPreferences != null ) 
		{		
			// Example: a missing key reads as 0 and is stored as 1, which then meets the threshold
			// in didUserAcceptPPolicy.
			int nrOfShouIntro = mPreferences.getInt(NR_OF_INTRO, 0);					
			mPreferences.edit().putInt(NR_OF_INTRO, nrOfShouIntro+1).commit();			
		}
		
		// Makes the pager ask getCount again, which now returns four.
		if( mViewPager != null)
		{			
			// Notify adapter to remove last fragment!			
			mViewPager.getAdapter().notifyDataSetChanged();
		}		
		
		// Log for usage statistics
		Analytics.instance().postUserActionEvent("introprivacypolicy", "accepted", null);
	}		
	
	/**
	 * Check if a user has accepted the privacy policy
	 * @param context Context to access preferences.
	 * @return true if user accepted, false otherwise.
	 */
	public static boolean didUserAcceptPPolicy( final Context context ) { 
				
		// False only when the stored count is below the threshold; a fresh install with no key
		// reads 0 and gives false.
		boolean result = true;
		
		// Read amount of times the privacy policy has been accepted		
		if( mPreferences == null) mPreferences = context.getSharedPreferences("com.philips.airstudio", MODE_PRIVATE);
		
		int nrOfShouIntro = 0;
		
		if( mPreferences != null ) 
		{		
			nrOfShouIntro = mPreferences.getInt(NR_OF_INTRO, 0);								
		}	
			
		// User accepted privacy policy one or more times?
		if( nrOfShouIntro < NUM_TIMES_SHOW_INTRO) result = false;
							
		return result;
	}
	
}
