/*
 * Holds a signal-strength number together with its percent string; the constructor and setRSSI
 * both refresh the two fields together.
 */
package com.philips.mrslib.Generation2;

public class RSSI {

    private String mRSSIString = null;
    private long mRSSINumber = 0;
    public RSSI(long aRSSI)
    {
        mRSSINumber = aRSSI;
        setRSSIString(aRSSI);
    }

    private void setRSSIString(long aRSSI) {
        // For example, 60 becomes "60%".
        this.mRSSIString = Long.valueOf(aRSSI).toString() + "%";
    }

    public void setRSSI(long aRSSI) {
        this.mRSSINumber = aRSSI;
        setRSSIString(aRSSI);
    }

    public String getRSSIString() {
    	return mRSSIString;
    }
    
    public long getRSSINumber() {
    	return mRSSINumber;
    }
    
    public boolean isPoor()
    {
    	// The threshold is strict: 24 counts as poor and 25 does not.
    	return (getRSSINumber() < 25);
    }
}
