/*
 * Runs the settings screen: onCreate binds eleven buttons to one shared listener, which matches
 * the clicked view against each button field and calls the press method for it. Most press methods
 * start another screen, many with request code 1, and post a user-action analytics event; some
 * also finish this screen. Feedback passes through a privacy dialog, then sends an email intent
 * whose body or attached file holds the text from getFeedbackDebugInfo, routed through
 * createEmailOnlyChooserIntent. mStartTimestamp, set in onCreate, is sent with the screen event in
 * onDestroy.
 */
package com.obrafen.philips.speakerset.appsettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirGroup;
import com.obrafen.philips.speakerset.AboutPhilipsActivity;
import com.obrafen.philips.speakerset.ActivityHelper;
import com.obrafen.philips.speakerset.AirFragmentActivityWithResult;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.OnlineSupportActivity;
import com.obrafen.philips.speakerset.PrivacyActivity;
import com.obrafen.philips.speakerset.R;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;
import com.obrafen.philips.speakerset.intro.IntroActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class SettingsActivity extends AirFragmentActivityWithResult {

  private Button btnSetupNewSpeaker;
  private Button btnExit;
  private Button btnFAQ;
  private Button btnIntro;
  private Button btnFeedback;
  private Button btnHelp;
  private Button btnRegisterProduct;
  private Button btnOnlineSupport;
  private Button btnRateThisApp;
  private Button btnAboutPhilips;
  private Button btnDeveloperOptions;

  /**
   * Wall-clock milliseconds as a decimal string, captured once in onCreate and passed as the third
   * argument of the screen event posted in onDestroy.
   */
  private String mStartTimestamp;

  /**
   * Used twice: as the EXTRA_EMAIL recipient of the feedback intent and as the mailto address used
   * to find mail apps in createEmailOnlyChooserIntent.
   */
  public static final String FEEDBACK_EMAILADDRESS = "appsupport@vendor.example";

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStartTimestamp = String.valueOf(System.currentTimeMillis());

    // On tablets the activity is set to show as a dialog; this is done before the layout is set.
    if (MainActivity.instance().isTablet()){
      ActivityHelper.showActivityAsDialog(this);
    }

    setContentView(R.layout.activity_settings);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setDisplayUseLogoEnabled(false);
    // setDisplayOptions replaces the whole option mask, so the end state shows the title and the
    // up affordance, overriding the false set two lines above; use-logo stays off because it is
    // not in the mask.
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

    btnSetupNewSpeaker = (Button) findViewById(R.id.btnSetupNewSpeaker);
    btnFAQ = (Button) findViewById(R.id.btnFAQ);
    btnIntro = (Button) findViewById(R.id.btnIntro);
    btnFeedback = (Button) findViewById(R.id.btnFeedback);
    btnExit = (Button) findViewById(R.id.btnExit);
    btnHelp = (Button) findViewById(R.id.btnHelp);
    btnRegisterProduct = (Button) findViewById(R.id.btnRegister);
    btnOnlineSupport = (Button) findViewById(R.id.btnOnlineSupport);
    btnRateThisApp = (Button) findViewById(R.id.btnRateThisApp);
    btnAboutPhilips = (Button) findViewById(R.id.btnAboutPhilips);
    btnDeveloperOptions = (Button) findViewById(R.id.btnDeveloperOptions);
    // The developer options button starts hidden, but it still gets the shared listener below like
    // the rest.
    btnDeveloperOptions.setVisibility(View.GONE);

    btnSetupNewSpeaker.setOnClickListener(listenerBtnPress);
    btnFAQ.setOnClickListener(listenerBtnPress);
    btnIntro.setOnClickListener(listenerBtnPress);
    btnFeedback.setOnClickListener(listenerBtnPress);
    btnExit.setOnClickListener(listenerBtnPress);
    btnHelp.setOnClickListener(listenerBtnPress);
    btnRegisterProduct.setOnClickListener(listenerBtnPress);
    btnOnlineSupport.setOnClickListener(listenerBtnPress);
    btnRateThisApp.setOnClickListener(listenerBtnPress);
    btnAboutPhilips.setOnClickListener(listenerBtnPress);
    btnDeveloperOptions.setOnClickListener(listenerBtnPress);
  }

  // ***********************************************************
  // Override Callbacks
  // ***********************************************************
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      // The up button does not use the default handling; it goes back to MainActivity through
      // finishAndStartMainActivity.
      case android.R.id.home:
        finishAndStartMainActivity();
        consumed = true;
        break;
      default:
        // Any other menu item is left to the base class, whose return value is passed through.
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  public void finishAndStartMainActivity(){
    Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
    // With CLEAR_TOP and SINGLE_TOP, if MainActivity is already in the task, the activities above
    // it are cleared and the existing instance gets the intent instead of a new one being created;
    // this screen is then finished.
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(mainIntent);
    this.finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The screen event is posted after the base teardown, carrying the start timestamp from
    // onCreate.
    Analytics.instance().postScreenEvent("appsettings", null, mStartTimestamp);
  }

  /**
   * One listener serves every button; each view equals only one field, so the order of the checks
   * does not change which branch runs.
   */
  private View.OnClickListener listenerBtnPress = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.equals(btnSetupNewSpeaker)) {
        pressSetupNewSpeaker();
      } else if (v.equals(btnAboutPhilips)) {
        pressAboutPhilips();
      } else if (v.equals(btnFAQ)) {
        pressFAQ();
      } else if (v.equals(btnIntro)) {
        pressIntro();
      } else if (v.equals(btnFeedback)) {
        pressSendFeedBack();
      } else if (v.equals(btnExit)) {
        pressExit();
      } else if (v.equals(btnHelp)) {
        pressHelp();
      } else if (v.equals(btnRegisterProduct)) {
        // The register button only shows a toast and starts no screen.
        Toast.makeText(getApplicationContext(), "Register...", Toast.LENGTH_LONG).show();
      } else if (v.equals(btnOnlineSupport)) {
        pressOnlineSupport();
      } else if (v.equals(btnRateThisApp)) {
        pressRateThisApp();
      } else if (v.equals(btnDeveloperOptions)) {
        pressDeveloperOptions();
      }
    }
  };

  protected void pressSetupNewSpeaker() {
    Intent intent = new Intent(getApplicationContext(), WifiSetupActivity.class);
    // Same clear-top and single-top flags as the return to MainActivity; this screen finishes
    // right after starting Wi-Fi setup.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    this.finish();

    Analytics.instance().postUserActionEvent("setup", null, null);
  }

  protected void pressExit() {
    // exitApp(true) is called on the MainActivity instance, then this screen finishes and the exit
    // event is posted.
    MainActivity.instance().exitApp(true);
    this.finish();

    Analytics.instance().postUserActionEvent("appsettings", "exit", null);
  }

  protected void pressSendFeedBack() {

    // The "pressed" event is posted before the dialog opens; "accepted" is posted only from the
    // positive button, so cancelling records only the first.
    Analytics.instance().postUserActionEvent("feedback", "pressed", null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The message is HTML built from the policy description and the link string joined by a space;
    // its links become clickable only after the dialog is shown.
    builder.setTitle(R.string.philips_privacy_policy)
        .setMessage(Html.fromHtml(getResources().getString(R.string.philips_privacy_policy_description) + " " + getResources().getString(R.string.philips_privacy_policy_link)))
        .setNeutralButton(R.string.gen_txt_cancel, null)
        .setPositiveButton(R.string.gen_txt_accept, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Analytics.instance().postUserActionEvent("feedback", "accepted", null);

            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the send targets to handlers that accept mail.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAILADDRESS});
            i.putExtra(Intent.EXTRA_SUBJECT, getFeedbackSubject());

            // With external storage mounted, the debug info goes into an attached file and the
            // body holds only the feedback header. Otherwise the debug info is embedded in the
            // body. If writing the file throws, the inner catch logs the error and embeds the
            // debug info in the body instead.
            try {
              String state = Environment.getExternalStorageState();
              if (Environment.MEDIA_MOUNTED.equals(state)) {

                // The folder is a fixed ASLogs directory under the public Downloads directory,
                // created with its parents when it does not exist.
                final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/ASLogs/");

                if (!folder.exists()) {
                  folder.mkdirs();
                }
                try {

                  // A fixed file name and a non-appending stream, so each feedback send overwrites
                  // the previous debug file.
                  File debugFile = new File(folder, "feedbackInfo.txt");
                  FileOutputStream f = new FileOutputStream(debugFile);
                  PrintWriter pw = new PrintWriter(f);
                  pw.print("---Debug info---\n\n");
                  pw.print(getFeedbackDebugInfo());
                  pw.flush();
                  pw.close();
                  f.close();

                  Uri  u = Uri.fromFile(debugFile);
                  // The debug file goes out as an attachment through EXTRA_STREAM, so the body
                  // only holds the heading for the user's own text.
                  i.putExtra(Intent.EXTRA_STREAM, u);

                  i.putExtra(Intent.EXTRA_TEXT, "---Your feedback---\n\n\n\n");
                } catch (Exception e) {
                  ALog.e("Activitie", "Error sending feedback: " + e.getMessage());
                  // Fallback when writing or attaching fails: the debug info is embedded in the
                  // body ahead of the feedback heading, the same layout as the unmounted case.
                  i.putExtra(Intent.EXTRA_TEXT, "---Debug info---\n" + getFeedbackDebugInfo() + "\n\n---Your feedback---\n");
                }
              } else {
                i.putExtra(Intent.EXTRA_TEXT, "---Debug info---\n" + getFeedbackDebugInfo() + "\n\n---Your feedback---\n");
              }
            } catch (Exception e) {
              // The outer catch only prints the trace; the intent is still sent with whatever
              // extras were set before the failure.
              e.printStackTrace();
            }

            try {
              // When no activity can handle the chooser, the failure is only logged and the user
              // sees nothing.
              startActivity(createEmailOnlyChooserIntent(i, getResources().getString(R.string.send_feedback)));
            } catch(ActivityNotFoundException e) {
              ALog.e("Activitie", "Cannot send feedback, requires email to be configured.");
            }
          }
        })
        .setCancelable(true);

    // The message TextView is looked up on the shown dialog, so setting LinkMovementMethod has to
    // come after show.
    AlertDialog alertDialog = builder.show();
    ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
  }

  protected void pressAboutPhilips(){
    Intent i = new Intent(getApplicationContext(), AboutPhilipsActivity.class);
    // About, FAQ, intro, privacy, online support and developer options all start with request code
    // 1 and leave this screen open.
    startActivityForResult(i, 1);

    Analytics.instance().postUserActionEvent("about", null, null);
  }

  protected void pressHelp() {
    Intent helpIntent = new Intent(getApplicationContext(), AirHelpActivity.class);
    // The help screen receives WhichHelp set to 3, and this screen finishes, unlike the
    // result-based launches.
    helpIntent.putExtra("WhichHelp", 3);
    startActivity(helpIntent);
    this.finish();
  }

  protected void pressFAQ() {
    Intent helpIntent = new Intent(getApplicationContext(), FAQActivity.class);
    startActivityForResult(helpIntent, 1);

    Analytics.instance().postUserActionEvent("faqlist", null, null);
  }

  protected void pressIntro() {
    Intent introIntent = new Intent(getApplicationContext(), IntroActivity.class);
    // The intro intent carries the action string "Settings", which IntroActivity can read from its
    // launch intent.
    introIntent.setAction("Settings");
    startActivityForResult(introIntent, 1);

    Analytics.instance().postUserActionEvent("intro", null, null);
  }

  protected void pressPrivacy() {
    Intent helpIntent = new Intent(getApplicationContext(), PrivacyActivity.class);
    startActivityForResult(helpIntent, 1);

    Analytics.instance().postUserActionEvent("privacypolicy", null, null);
  }

  protected void pressRateThisApp() {
    // A market: URI for this app's own package name opens its store page in an installed store
    // app.
    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
    Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri);
    try {
      startActivity(goToMarket);
      // The rate event is posted only when the store app opened; the web fallback below posts
      // none.
      Analytics.instance().postUserActionEvent("rate", "pressed", null);
    } catch (ActivityNotFoundException e) {
      // With no handler for market: links, the same details page is opened over HTTP in whatever
      // app handles web links.
      startActivity(new Intent( Intent.ACTION_VIEW ,
          Uri.parse( "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() ) ));
    }
  }

  protected void pressOnlineSupport() {
    Intent helpIntent = new Intent(getApplicationContext(), OnlineSupportActivity.class);
    startActivityForResult(helpIntent, 1);
  }

  protected void pressDeveloperOptions() {
    ALog.e("Activitie", "pressDeveloperOptions->");
    Intent helpIntent = new Intent(getApplicationContext(), DeveloperOptionsActivity.class);
    startActivityForResult(helpIntent, 1);
  }

  /**
   * Resolves which apps accept ACTION_SEND on a mailto URI, copies the source intent once per app
   * pinned to that package, and makes a chooser from the copies so only those apps are offered.
   * Example: with mail apps A, B and C, the chooser wraps A's copy and EXTRA_INITIAL_INTENTS holds
   * B's and C's. With none found, the chooser wraps the unpinned source.
   */
  public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
    Stack<Intent> intents = new Stack<Intent>();
    Intent i = new Intent(Intent.ACTION_SEND,
                        Uri.fromParts("mailto", FEEDBACK_EMAILADDRESS, null));
    List<ResolveInfo> activities = getPackageManager()
        .queryIntentActivities(i, 0);

    for(ResolveInfo ri : activities) {
      Intent target = new Intent(source);
      target.setPackage(ri.activityInfo.packageName);
      intents.add(target);
    }

    Intent intent;
    if(!intents.isEmpty()) {
      // Stack extends Vector, so remove(0) takes the first app added, not the top of the stack.
      intent = Intent.createChooser(intents.remove(0), chooserTitle);
      intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));
    } else {
      intent = Intent.createChooser(source, chooserTitle);
    }

    return intent;
  }

  /**
   * Builds a plain-text report: a header of app name, version, device model, Android release and
   * SDK version, then two blank lines, then speaker details. Example: app name "X", version name
   * "1.2", code 5 gives the first line "X-1.2build357 (5)". If the package lookup fails, the name
   * prints as "null" and the code as 0.
   */
  private String getFeedbackDebugInfo() {
    String appVersionName = null;
    int appVersionCode = 0;
    try {
      appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ALog.d("Activitie", e.getMessage());
    }

    String buildVersion = "build357";
    String fullAppStringVersion =  getResources().getString(R.string.app_name) + "-" + appVersionName + buildVersion + " (" + appVersionCode + ")";
    String deviceModel = "Android Device: " + Build.MODEL;
    String androidVersion = "Android Version: " + Build.VERSION.RELEASE;
    String sdkVersion = "App SDK Version: " + AirController.instance().getVersion();

    String s;

    s = fullAppStringVersion + "\n" +
        deviceModel + "\n" +
        androidVersion + "\n" +
        sdkVersion + "\n";

    s += "\n\n";

    int i;
    // Any exception while reading speakers is swallowed, so the report returns with whatever was
    // appended up to that point, the header at least.
    try {
      i = MainActivity.instance().getOnlineDMRs().size();

      // With no online speakers the speaker section is left out entirely, with no count line.
      if (i > 0) {
        s += "Number of connected speakers: " + i + "\n\n";

        String string;

        Set<AirDMR> dmrs = MainActivity.instance().getOnlineDMRs();

        // The first pass lists group masters, each followed by its slaves; the second lists
        // standalone speakers. Speakers with any other role appear only if a master's getSlaves
        // returns them.
        for (AirDMR dmr : dmrs) {
          if (dmr.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {
            string = "";

            s += string + "Speaker Name: " + dmr.getName() + "\n";
            s += string + "Role in Group: " + dmr.getComponent().getGroupRole().toString() + "\n";
            if (dmr.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {
              s += string + "Num slaves: " + dmr.getComponent().getNumSlaves() + "\n";
              s += string + "Group ID: " + dmr.getComponent().getGroupID() + "\n";
              s += string + "Group Name: " + dmr.getComponent().getGroupName() + "\n";
            }
            s += string + "FW Version: " + dmr.getDeviceFirmwareVersion() + "\n";
            s += string + "Model number: " + dmr.getDeviceModelNumber() + "\n";
            s += string + "RSSI: " + dmr.getComponent().getRSSI().getRSSIString() + "\n";
            s += string + "AudioSync Protocol Version: " + dmr.getComponent().getProtocolVersionAsString() + "\n";
            s += "\n";

            AirDMR[] slaves = dmr.getComponent().getSlaves();
            // Slave entries get a tab prefix so they read as nested under their master; they have
            // no slave count line.
            string = "\t";
            for (AirDMR slave : slaves) {
              s += string + "Speaker Name: " + slave.getName() + "\n";
              s += string + "Role in Group: " + slave.getComponent().getGroupRole().toString() + "\n";
              s += string + "Group ID: " + slave.getComponent().getGroupID() + "\n";
              s += string + "Group Name: " + slave.getComponent().getGroupName() + "\n";
              s += string + "FW Version: " + slave.getDeviceFirmwareVersion() + "\n";
              s += string + "Model number: " + slave.getDeviceModelNumber() + "\n";
              s += string + "RSSI: " + slave.getComponent().getRSSI().getRSSIString() + "\n";
              s += string + "AudioSync Protocol Version: " + slave.getComponent().getProtocolVersionAsString() + "\n";
              s += "\n";
            }
          }
        }

        for (AirDMR dmr : dmrs) {
          if (dmr.getComponent().getGroupRole() == AirGroup.GROUP_ROLE.IS_NONE) {
            string = "";

            s += string + "Speaker Name: " + dmr.getName() + "\n";
            s += string + "Role in Group: " + dmr.getComponent().getGroupRole().toString() + "\n";
            s += string + "FW Version: " + dmr.getDeviceFirmwareVersion() + "\n";
            s += string + "Model number: " + dmr.getDeviceModelNumber() + "\n";
            s += string + "RSSI: " + dmr.getComponent().getRSSI().getRSSIString() + "\n";
            s += string + "AudioSync Protocol Version: " + dmr.getComponent().getProtocolVersionAsString() + "\n";
            s += "\n";
          }
        }
      }
    } catch (Exception e) {
      // just ignore it
    }

    return s;
  }

  private String getFeedbackSubject() {
    // Subject is the feedback string, a space, then the app name.
    return getResources().getString(R.string.feedback) + " " + getResources().getString(R.string.app_name);
  }
}
