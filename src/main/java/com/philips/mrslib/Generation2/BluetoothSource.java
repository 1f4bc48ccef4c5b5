/*
 * Source with a name, icon URL and ID. Built from a name alone, it gets a random UUID as ID, and
 * createCopy keeps all three values.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class BluetoothSource extends DMRSource {
	public BluetoothSource(String name, String iconURL, String id)
	{
		super(name, iconURL, id);
	}
	
	public BluetoothSource(String name)
	{
		this(name, null, UUID.randomUUID().toString());
	}
	
	@Override
	public DMRSource createCopy() {
		return new BluetoothSource(getName(), getIconURL(), getID());
	}

}
