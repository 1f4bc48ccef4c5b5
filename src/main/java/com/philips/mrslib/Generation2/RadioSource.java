/*
 * A radio-type DMR source; the name-only constructor assigns a random UUID as its ID, and
 * createCopy keeps the name, icon URL and ID.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class RadioSource extends DMRSource {
    public RadioSource(String name, String iconURL, String id) {
        super(name, iconURL, id);
    }
    
    public RadioSource(String name)
    {
    	this(name, null, UUID.randomUUID().toString());
    }
    
    @Override
    public DMRSource createCopy()
    {
        return new RadioSource(getName(), getIconURL(), getID());
    }
}
