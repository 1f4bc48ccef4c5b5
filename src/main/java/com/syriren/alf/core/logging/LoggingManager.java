/*
 * Lazily created singleton that switches ALog on and off and can copy the device log into a file
 * by starting a "logcat -f" child process. enableFileLogging picks the folder and file names,
 * using defaults when none are set. It builds the path under the public Downloads directory,
 * creates the folder, deletes any old file and starts the process; disableFileLogging destroys
 * that process. mLogFile and mFolder are set only in enableFileLogging, so deleteLogFile, the size
 * methods and sendMailWithLogFile need it to have run first. sendMailWithLogFile attaches the file
 * to an email chooser along with app and device info.
 */
package com.syriren.alf.core.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syriren.alf.core.logging.interfaces.ILoggingControl;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class LoggingManager implements ILoggingControl {
    // ######################################################################
    // Define Tag for logging in Android Logcat
    // ######################################################################
    private final static String TAG = "GiLogsMan";


    /**
     * Created on the first call to instance() with no locking.
     */
    private static LoggingManager _instance = null;

    /**
     * The folder default starts with a slash because it is appended directly to the Downloads path
     * string.
     */
    public final static String LOG_FILE_NAME_DEFAULT = "/GiLogs.log";
    public final static String LOG_FOLDER_NAME_DEFAULT = "/GILogs/";

    // ######################################################################
    // Variables
    // ######################################################################
    private boolean mIsLoggingToFile = false;

    // Store filename
    private String mFileName;
    private String mFolderName;
    /**
     * Null until enableFileLogging resolves it from mFolder and mFileName.
     */
    File mLogFile;

    /**
     * Running logcat process, kept so cancelFileLogging can destroy it; the reference is not
     * cleared after destroy.
     */
    Process mProcLogcatRedirect;
    File mFolder;

    public static LoggingManager instance() {
        if (_instance == null) {
            _instance = new LoggingManager();
        }
        return _instance;
    }

    private LoggingManager() {
    }

    // ######################################################################
    // Interface ILogging Methods
    // ######################################################################
    @Override
    public void enableLogging() {
        // ALog is switched on first so that the v call below is actually written.
        ALog.enableLogging();
        ALog.v(TAG, "enableLogging");
    }

    @Override
    public void disableLogging() {
        ALog.disableLogging();
    }

    @Override
    public boolean isLoggingEnabled() {
        return ALog.isLoggingEnabled();
    }

    /**
     * Takes effect only at the next enableFileLogging. The name is appended to the Downloads path
     * as is, so it needs a leading separator like the default.
     */
    public void setLogFolderName(String aFolderName) {
        mFolderName = aFolderName;
    }

    public String getLogFolderName() {
        return mFolderName;
    }

    public void setLogFileName(String aFileName) {
        mFileName = aFileName;
    }

    public String getLogFileName() {
        return mFileName;
    }

    // ######################################################################
    // Log To file Methods
    // ######################################################################
    public void enableFileLogging() {

        // The file receives logcat output, so ALog must be on for this app's own lines to appear
        // in it.
        if (!isLoggingEnabled()) {
            enableLogging();
        }
        ALog.v(TAG, "enableFileLogging");

        if (mFolderName == null) {
            mFolderName = LOG_FOLDER_NAME_DEFAULT;
        }

        if (mFileName == null) {
            mFileName = LOG_FILE_NAME_DEFAULT;
        }

        // With the default names this gives <Downloads>/GILogs/ as the folder and GiLogs.log
        // inside it.
        mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + mFolderName);
        mLogFile = new File(mFolder, mFileName);
        // Tries to create the folder before the check below. If creation fails, the else branch
        // only logs an error and no process starts.
        configureFileLogging();
        if (mFolder.exists()) {
            // Removes the old file so each session starts fresh; logcat -f creates the file again.
            deleteLogFile();
            executeFileLogging();

        } else {
            ALog.e(TAG, " |- Could not start logging to file" + mLogFile.getAbsolutePath());
        }

    }

    public void disableFileLogging() {
        cancelFileLogging();
    }

    public void cleanUpFileLogging() {
        deleteLogFile();
    }

    public boolean isLoggingToFile() {
        return mIsLoggingToFile;
    }


    /**
     * If storage is not mounted, this only waits one second and carries on. The folder exists
     * check in enableFileLogging then decides whether logging starts.
     */
    private void configureFileLogging() {
        // Determine if disk external is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ALog.e(TAG, "  |-Could not mount external storage");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            ALog.v(TAG, "  |-External storage was mounted");
        }

        // Create Folder to store file
        if (!mFolder.exists()) {
            mFolder.mkdirs();
            ALog.v(TAG, "  |-Create folder " + mFolder.getAbsolutePath());

            // Check if exists
            if (!mFolder.exists() || !mFolder.isDirectory()) {
                ALog.e(TAG, "    |-Could not create folder " + mFolder.getAbsolutePath());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                createLogFolder();
            }
        }
    }

    private void createLogFolder() {
        // Create Folder to store file
        if (!mFolder.exists()) {
            mFolder.mkdirs();
            ALog.v(TAG, "  |-Create folder " + mFolder.getAbsolutePath());

            // Check if exists
            if (!mFolder.exists() || !mFolder.isDirectory()) {
                ALog.e(TAG, "    |-Could not create folder " + mFolder.getAbsolutePath());
            }
        }
    }

    private void executeFileLogging() {
        // Start redirecting logcat to log file
        String cmd = "logcat -v threadtime -f " + mFolder + "/" + mFileName;
        // Stops any earlier redirect so a repeated call does not leave a previous logcat process
        // running alongside the new one.
        cancelFileLogging();
        try {
            mProcLogcatRedirect = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ALog.d(TAG, "  |-Redirecting logcat to file " + mLogFile.getAbsolutePath());
        mIsLoggingToFile = true;
    }

    private void cancelFileLogging() {
        ALog.d(TAG, "  |-cancelFileLogging");
        if (mProcLogcatRedirect != null) {
            mProcLogcatRedirect.destroy();
            // The flag is cleared only when a process had been started.
            mIsLoggingToFile = false;
        }
    }

    public void deleteLogFolder() {

    }

    /**
     * Needs mLogFile, which only enableFileLogging sets. The size is logged before the file is
     * deleted.
     */
    public void deleteLogFile() {
        if (mLogFile.exists()) {
            ALog.v(TAG, "Deleting log file " + mLogFile.getAbsolutePath() + " ("
                    + getLogFileSizePrettyString() + ")");
            mLogFile.delete();
        }
    }

    public long getLogFileSize() {
        return mLogFile.length();

    }

    public String getLogFileSizePrettyString() {
        // Converts bytes to KB by dividing by 1024 and switches to MB above 1024 KB. For example,
        // 3,145,728 bytes is 3072 KB, which gives "3.00MB", while 512,000 bytes is 500 KB, which
        // gives "500.00KB".
        double sizeKb = (double) getLogFileSize() / 1024;

        DecimalFormat dec = new DecimalFormat("0.00");

        String hrSize;
        if (sizeKb > 1024) {
            hrSize = dec.format(sizeKb / 1024).concat("MB");
        } else {
            hrSize = dec.format(sizeKb).concat("KB");
        }
        return hrSize.toString();

    }

    public void sendMailWithLogFile(Context context) {
        ALog.v(TAG, "sendMailWithLogFile");
        Uri path = Uri.fromFile(mLogFile);

        // add info to logfile
        String appInfo = "\n" + LoggingInfoCollector.getAppInfo(context);
        String deviceInfo = "\n" + LoggingInfoCollector.getDeviceInfo();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Speakerset Logs");
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "Please enter more description on the issue you encountered: (Actions, etc..)."
                        + "\n"
                        + "Additionally please add this issue to a new or existing issue entry in Pangolin (bug tracking system) -> https://bugreport.example\\ "
                        + " \n\n" + " --> Overwrite Me <--" + " \n\n"
                        + "\n----------DO NOT ALTER INFO BELOW -----------" + appInfo
                        + "\n---------------------------------------------"
                        + deviceInfo + "\n-------------------EOM-----------------------");
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);

        // The chooser lets the user pick the mail app; the context must be able to start
        // activities.
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

}
