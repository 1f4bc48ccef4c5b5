/*
 * Source with a name, icon URL and ID. The name-only constructor uses a random UUID as ID and no
 * icon URL, and createCopy keeps all three values.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class BluetoothSourcePairing extends DMRSource {

	public BluetoothSourcePairing(String name, String iconURL, String id)
	{
		super(name, iconURL, id);
	}
	
	public BluetoothSourcePairing(String name)
	{
		this(name, null, UUID.randomUUID().toString());
	}
	
	@Override
	public DMRSource createCopy() {
		return new BluetoothSourcePairing(getName(), getIconURL(), getID());
	}
	
	
	
}
