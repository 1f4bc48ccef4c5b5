/*
 * Shows an about screen with a version line built from package info and four tappable labels, each
 * of which opens its own detail activity with action "About" and request code 1. On tablets the
 * window is restyled as a dimmed half-width dialog before super.onCreate runs. Back, the close
 * button and the action-bar home button all leave by starting the settings activity and finishing
 * this one. The home button also sets result 101 first, and onStop sets RESULT_CANCELED whenever
 * the activity stops.
 */
package com.obrafen.philips.speakerset;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;

public class AboutPhilipsActivity extends AirFragmentActivityWithResult {

    private TextView txtVersion;
    private TextView txtTerms;
    private TextView txtPrivacy;
    private TextView txtOpenSource;
    private TextView txtOpenSourceDevice;

    private String appVersionName = null;
    private int appVersionCode = -1;
    private String buildVersion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and setContentView, because showActivityAsDialog
        // calls requestWindowFeature, which the platform only accepts before content is set. It
        // also needs MainActivity.instance() to exist already.
        if (MainActivity.instance().isTablet()) {
            ActivityHelper.showActivityAsDialog(this);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_2);

        //get app version code and name
        try {
            // Both values come from the same package info lookup. If the package is not found,
            // they and buildVersion keep null and -1, and those values then appear in the version
            // label.
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // This fixed tag is appended straight after the version name with no separator.
            buildVersion = "build357";
        } catch (PackageManager.NameNotFoundException e) {
            ALog.d("Activitie", e.getMessage());
        }

        //customize action bar
        TextView title = (TextView) findViewById(R.id.actionview_title);
        if (title != null) {
            title.setText(getResources().getString(R.string.action_about));
        }
        ImageButton closeButton = (ImageButton) findViewById(R.id.btnActionCancel);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        //init views
        txtVersion = (TextView) findViewById(R.id.txtAboutPhilipsAppVersion);
        if (txtVersion != null) {
            // With versionName "2.1" and versionCode 40, this shows the label followed by "
            // 2.1build357 (40)".
            txtVersion.setText(getString(R.string.settings_app_version) + " " + appVersionName + buildVersion + " (" + appVersionCode + ")");
        }
        txtTerms = (TextView) findViewById(R.id.txtAboutPhilipsTermsAndConditions);
        txtPrivacy = (TextView) findViewById(R.id.txtAboutPhilipsPrivacyPolicy);
        txtOpenSource = (TextView) findViewById(R.id.txtAboutPhilipsOpenSourceLicenses);
        txtOpenSourceDevice = (TextView) findViewById(R.id.txtAboutPhilipsOpenSourceLicensesDevice);

        if (txtTerms != null) {
            //add arrows to navigation texts which will open new activities
            String text = (String) txtTerms.getText();
            txtTerms.setText(text + " ›");
            txtTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each label opens a different screen but uses the same action string and
                    // request code, so the request code alone cannot tell the returning screens
                    // apart.
                    Intent termsIntent = new Intent(getApplicationContext(), TermsActivity.class);
                    termsIntent.setAction("About");
                    startActivityForResult(termsIntent, 1);
                }
            });
        }
        if (txtPrivacy != null) {
            //add arrows to navigation texts which will open new activities
            String text = (String) txtPrivacy.getText();
            txtPrivacy.setText(text + " ›");
            txtPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent privacyIntent = new Intent(getApplicationContext(), PrivacyActivity.class);
                    privacyIntent.setAction("About");
                    startActivityForResult(privacyIntent, 1);
                }
            });
        }
        if (txtOpenSource != null) {
            //add arrows to navigation texts which will open new activities
            String text = (String) txtOpenSource.getText();
            txtOpenSource.setText(text + " ›");
            txtOpenSource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openSourceIntent = new Intent(getApplicationContext(), OpenSourceActivity.class);
                    openSourceIntent.setAction("About");
                    startActivityForResult(openSourceIntent, 1);
                }
            });
        }
        if (txtOpenSourceDevice != null) {
            //add arrows to navigation texts which will open new activities
            String text = (String) txtOpenSourceDevice.getText();
            txtOpenSourceDevice.setText(text + " ›");
            txtOpenSourceDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openSourceDeviceIntent = new Intent(getApplicationContext(), OpenSourceDeviceActivity.class);
                    openSourceDeviceIntent.setAction("About");
                    startActivityForResult(openSourceDeviceIntent, 1);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The result 101 is set before openSettings calls finish, so 101 is in place when this
            // activity closes through the home button.
            case android.R.id.home:
                setResult(101);
                isHandled = true;
                openSettings();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    private synchronized void goUp() {
        finishAndStartMainActivity();
    }

    /**
     * Starts settings as a new activity and finishes this one, so Back and home lead to settings
     * instead of returning to whatever launched this screen.
     */
    private void openSettings() {
        Intent i;
        i = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(i);
        finish();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the default finish-and-return behaviour; the close button in the custom action view
     * also ends up here.
     */
    @Override
    public void onBackPressed() {
        openSettings();
    }

    /**
     * CLEAR_TOP removes any activities stacked above an existing MainActivity, and SINGLE_TOP
     * reuses that instance through onNewIntent instead of creating a new one; this activity then
     * finishes.
     */
    public void finishAndStartMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onStop() {
        // This also runs when the activity merely goes into the background, not only when it is
        // closing.
        setResult(RESULT_CANCELED);
        super.onStop();
    }
}
