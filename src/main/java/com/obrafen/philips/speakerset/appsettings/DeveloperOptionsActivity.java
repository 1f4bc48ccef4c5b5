/*
 * Developer screen with two buttons that share one click listener. One button mails the current
 * log file through LoggingManager; the other only shows a dialog saying the crash test is not
 * enabled in this build. Sending logs sets a flag. On the next resume, after the mail program
 * returns, that flag brings up an alert whose OK deletes the log file and turns file logging on
 * again. Back and the home button both finish with result code 101.
 */
package com.obrafen.philips.speakerset.appsettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.LoggingManager;
import com.obrafen.philips.speakerset.ActivityHelper;
import com.obrafen.philips.speakerset.AirFragmentActivityWithResult;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class DeveloperOptionsActivity extends AirFragmentActivityWithResult
{

    private final String TAG_LOG = DeveloperOptionsActivity.class.getSimpleName();
    /**
     * Set by pressSendLogs and cleared in onResume after the alert is shown, so the delete prompt
     * appears once per send rather than on every resume.
     */
    private boolean mLaunchedMailIntent = false;

	private Button btnSendLogs;
	private Button btnTestFabricCrashlytics;
	
	// implements common onClickListener, actions dependent on button view
	private View.OnClickListener listenerBtnPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// send logs -> start mail activity and launch the mail program
			// with prepared mail containing log files
			if( v.equals(btnSendLogs) ) {
				pressSendLogs();
			}
			
			else if( v.equals(btnTestFabricCrashlytics) ) {
				pressTestFabricCrashlytics();
			}
			
		} //public void onClick
	
	}; // onClickListener btnPress

	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		
		if( MainActivity.instance().isTablet() ) {
			ActivityHelper.showActivityAsDialog( this );
		}
		
        setContentView(R.layout.activity_developer_options);
        
    	 // set actionBar
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    	getSupportActionBar().setDisplayUseLogoEnabled(false);
    	getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        
        // get views
    	btnSendLogs = (Button)findViewById(R.id.btn_dev_options_send_logs);
    	btnTestFabricCrashlytics = (Button)findViewById(R.id.btn_dev_options_test_fabric_crashlytics);
    	
    	// add click listener
    	btnSendLogs.setOnClickListener(listenerBtnPress);
    	btnTestFabricCrashlytics.setOnClickListener(listenerBtnPress);
    	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( mLaunchedMailIntent ) {
			showDelLogFileAlert();
			mLaunchedMailIntent = false;
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
		        setResult(101); 
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    protected void pressSendLogs() {
		ALog.v(TAG_LOG, "pressSendLogs");
		// Set before the mail is launched, so that onResume, which runs when the user comes back,
		// shows the delete prompt.
		mLaunchedMailIntent = true;
        LoggingManager.instance().sendMailWithLogFile( this );
    }
    
	protected void pressTestFabricCrashlytics() {
		ALog.v(TAG_LOG, "pressTestFabricCrashlytics");
		showFabricCrashlyticsDisabledDialog();
    }
    
    public void showDelLogFileAlert()
    {
    	// The dialog has a single neutral OK button, and the log is deleted only when that button
    	// is pressed.
    	AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
        alertDialog.setTitle("Log File");
        alertDialog.setMessage("Mail should have been generated and sent.\nThe app will now delete the current log file.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
        	   // delete current log file
        	   LoggingManager.instance().deleteLogFile();
        	   // Deletion runs first and file logging is enabled again after it, so logging to
        	   // file resumes once the old file is removed.
        	   LoggingManager.instance().enableFileLogging();
        	   dialog.dismiss();
           }
        });
        
        alertDialog.show();
    }
    
    /**
     * Asks for confirmation, then throws from the Yes handler on the UI thread, crashing the app
     * on purpose so a crash reporter can record it; No only closes the dialog.
     */
    private void showFabricCrashlyticsTestDialog() {
        AlertDialog.Builder diaglogBuilder = new AlertDialog.Builder(this);
        diaglogBuilder.setMessage("Perform fake crash?");
        diaglogBuilder.setTitle("Test Fabric Crashlytics");
        diaglogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// run crash test
            	throw new RuntimeException("This is a user-intentional-crash to test Crashlytics");
            }
        });
        diaglogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// nothing
            }
        });
        
        AlertDialog dialog = diaglogBuilder.create();
        dialog.show();
    }
    
    /**
     * Has no buttons; since an AlertDialog is cancelable by default, it closes with back.
     */
    private void showFabricCrashlyticsDisabledDialog() {
        AlertDialog.Builder diaglogBuilder = new AlertDialog.Builder(this);
        diaglogBuilder.setMessage("Cannot test Fabric CrashLytics as it is not enabled in this build");
        diaglogBuilder.setTitle("Cannot Test Fabric Crashlytics");
        
        AlertDialog dialog = diaglogBuilder.create();
        dialog.show();
    }
    
    
    /* ********************************  ON BACK PRESSED ------------------------------------- */
    @Override
	public void onBackPressed() {
        // Result code 101 matches the home button path in onOptionsItemSelected.
        setResult(101); 
        finish();
	}
    
    @Override
    public void onDestroy() {
		super.onDestroy();
    }
}
