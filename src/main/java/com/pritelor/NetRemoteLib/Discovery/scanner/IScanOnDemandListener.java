/*
 * Receives the radios known when a single on-demand scan ends.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.Radio.Radio;

import java.util.List;

public interface IScanOnDemandListener
{
    void onScanResults(List<Radio> radioList);
}
