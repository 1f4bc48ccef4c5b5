/*
 * Paged browse results, each page flagged with more and an id, ending in browseFinished or
 * browseError.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.AirError;

import java.util.List;

public interface AirComponentBrowseCallback {
	
	void browseResults(List<Object> results, boolean more, String moreId);
	void browseFinished();
	void browseError(AirError error);
	
}
