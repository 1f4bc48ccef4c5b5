package com.obrafen.philips.speakerset.ews;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base class for setup screens that need the hosting WifiSetupActivity; helpers return or do
 * nothing when hosted elsewhere.
 */
public class AirSetupFragment extends SherlockFragment {

    /**
     * Returns the parent activity if it is a WifiSetupActivity, null otherwise
     * @return WifiSetupActivity
     */
    protected WifiSetupActivity getParentActivity() {
        Object activity = getActivity();
        // getActivity() is null while detached, and the host may be another activity, so callers
        // must null-check the result.
        activity = (activity == null) ? null : activity instanceof WifiSetupActivity ? (WifiSetupActivity) activity : null;
        return (WifiSetupActivity) activity;
    }

    /**
     * Shows help page
     */
    protected void showHelp() {
        // Does nothing unless attached to a WifiSetupActivity.
        if (getParentActivity() != null)
            getParentActivity().showHelpLayout();
    }
}
