package com.philips.mrslib;

import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.util.LinkedHashMap;
import java.util.Vector;

public class AirQueue {
    protected LinkedHashMap<String, AirMediaPlayableObject> mMap = null;
    protected Vector<AirMediaPlayableObject> mList = null;

    public AirQueue() {
        if (mMap == null) {
            // Capacity 1 and load factor 1. accessOrder false keeps insertion order, so lookups do
            // not reorder entries.
            mMap = new LinkedHashMap<String, AirMediaPlayableObject>(1,1,false);
        }
        if (mList == null) {
            mList = new Vector<AirMediaPlayableObject>();
        }
    }

    public int getCount() {
        int count = 0;
        if (mList != null) {
            synchronized (mList) {
                count = mList.size();
            }
        }
        return count;
    }

    /**
     * This returns the live Vector, not a copy. Callers walking it should lock on it, as getCount
     * does.
     */
    public Vector<AirMediaPlayableObject> getSharelist() {
        return mList;
    }

    /** Appends a track, keyed by its identifier. */
    public void add(AirMediaPlayableObject object) {
        synchronized (mList) {
            synchronized (mMap) {
                mList.add(object);
                mMap.put(object.getIdentifier(), object);
            }
        }
    }

    public AirMediaPlayableObject remove(int index) {
        synchronized (mList) {
            synchronized (mMap) {
                AirMediaPlayableObject object = mList.remove(index);
                mMap.remove(object.getIdentifier());
                return object;
            }
        }
    }

    public void clear() {
        synchronized (mList) {
            synchronized (mMap) {
                mList.clear();
                mMap.clear();
            }
        }
    }

    /**
     * isInQueue(String) is really just a simple search method
     * that checks to see if the key is in the existing mapping
     * of all the objects in the queue.
     *
     * @param key the key to look up
     * @return true when the key is found, else false.
     */
    public boolean isInQueue(String key) {
        boolean check = false;

        if (mMap != null) {
            synchronized (mMap) {
                check = mMap.containsKey(key);
            }
        }

        return check;
    }
}
