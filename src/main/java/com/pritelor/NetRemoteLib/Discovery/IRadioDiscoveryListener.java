/*
 * Receives each speaker as a discovery service finds, updates or loses it.
 */
package com.pritelor.NetRemoteLib.Discovery;

import com.pritelor.NetRemoteLib.Radio.Radio;

public interface IRadioDiscoveryListener
{
    void onRadioFound(Radio radio);

    void onRadioLost(Radio radio);

    void onRadioUpdated(Radio radio);
}
