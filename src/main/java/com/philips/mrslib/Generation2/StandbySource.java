/*
 * A standby DMR source that carries a Bitmap icon rather than a URL; the name-only constructor
 * assigns a random UUID, and createCopy returns the narrower StandbySource type.
 */
package com.philips.mrslib.Generation2;

import android.graphics.Bitmap;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class StandbySource extends DMRSource {
    public StandbySource(String name) {
    	this(name, null, UUID.randomUUID().toString());
    }
    
    public StandbySource(String name, Bitmap icon, String id) {
        super(name, icon, id);
    }
    
    @Override
    public StandbySource createCopy()
    {
        return new StandbySource(getName(), getIcon(), getID());
    }
}
