/*
 * Shows a tinted spinner with a checking-Wi-Fi message and hides the step buttons. It then asks
 * the shared setup device manager to connect to its pre-configured access point.
 */
package com.obrafen.philips.speakerset.ews;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrafen.philips.speakerset.R;

public class WifiSetupCompletedStep0Fragment extends WifiSetupFragmentSkeleton {

    WifiSetupDeviceManager mSetupDeviceManager;
    private TextView mTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.fragment_wifisetupcompleted_pb);
        // Tints the indeterminate spinner with the app's main colour. This needs the parent
        // activity to be attached when the view is created.
        pb.getIndeterminateDrawable().setColorFilter(getParentActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);

        mTextView = (TextView) v.findViewById(R.id.fragment_wifisetupcompleted3_tv);

        if (mTextView != null) {
            mTextView.setText(R.string.checking_wifi_network);
        }

        return v;
    }

    @Override
    public void onActivityCreatedInside() {
        // Hides the step buttons before starting the access-point connection. The device manager
        // is fetched as a shared instance keyed to the parent activity.
        getParentActivity().setStepButtonsVisibility(false);

        mSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
        mSetupDeviceManager.connectToPreConfiguredAccessPoint();
    }

    @Override
    public boolean onNextPressed() {
        return true;
    }
}
