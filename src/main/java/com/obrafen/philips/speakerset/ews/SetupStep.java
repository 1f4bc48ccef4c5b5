/*
 * Lists the setup wizard's screens, each pairing a title string resource with its place in a
 * four-step sequence. Several screens share a step number, so currentStep groups them under one
 * visible step.
 */
package com.obrafen.philips.speakerset.ews;

import com.obrafen.philips.speakerset.R;

public enum SetupStep {
    STEP_1_1_GET_SPEAKER_READY(R.string.get_speaker_ready, 1, 4),
        STEP_1_2_GET_MOBILE_DEVICES_READY(R.string.get_mobile_device_ready, 1, 4),
        STEP_2_1_1_PUT_SPEAKER_INTO_SETUP(R.string.put_speaker_into_setup, 2, 4),
        STEP_2_1_2_CONNECTING_TO_SPEAKER(R.string.preparing_speaker, 2, 4),
        STEP_2_1_3_CONNECTING_TO_SPEAKER_FAKE_STEP(R.string.connecting_to_speaker, 2, 4),
        STEP_3_1_CONFIGURE_WIFI(R.string.connect_to_speaker, 3, 4),
        STEP_3_2_SETUP_DONE(R.string.setup_done, 4, 4);
    ;

    public final int currentStep;
    public final int allStep;
    public final int stringResource;

    /**
     * The arguments are string resource, then current step, then total steps, which is not the
     * order of the field declarations above.
     */
    private SetupStep(int stringRes, int currentStep, int allSteps) {
        this.currentStep = currentStep;
        this.allStep = allSteps;
        this.stringResource = stringRes;
    }

}
