package com.obrafen.philips.speakerset;

import com.syriren.alf.core.logging.ALog;

import java.util.Vector;

/**
 * 
 * class for thread-safe storing of indexed objects
 * supports VectorMap management of non-null objects which keeps track of the last non-null object
 * 
 *
 */

public class AirMediaObjectVector<V> {
	
    /**
     * Holds every slot, null or not, at its real index; its size is one past the highest index
     * ever added.
     */
    private Vector<V> mRegularVector;
    private VectorMap<V> mNonNullVector;
    
    public AirMediaObjectVector() {
    	mRegularVector = new Vector<V>();
    	mNonNullVector = new VectorMap<V>();
    }
    
    // thread - safe keeping of objects
    
	public synchronized void add(int addIndex, V addObject) {
		
		// index must be >= 0
	    if (addIndex >= 0) {
	   // if index is not greater than RegularVector size
	   if (addIndex < mRegularVector.size()) {
	  // check if there is non-null value at the addIndex
		   V existingObject = mRegularVector.get(addIndex);
		   // if there is non-null value there
		   if (existingObject != null) {
		  // search if somebody added it to mNonNullVector
		   int nonNullIndex = mNonNullVector.indexOfValue(existingObject);
		   // When the old object is not found in mNonNullVector, neither vector changes and
		   // addObject is dropped.
		   if (nonNullIndex >= 0) {
		    // if yes in the RegularVector replace it
		   	mRegularVector.set(addIndex, addObject);
		  // if new object has non-null value replace it in mNonNullVector on nonNullIndex position too
		   if (addObject != null) {
		    mNonNullVector.replaceElementAt(addIndex, addObject, nonNullIndex);
		   } else {
		    mNonNullVector.mKeys.remove(nonNullIndex);
		    mNonNullVector.mValues.remove(nonNullIndex);
		   }
		  }
		 } else {
		 // place addObject in RegularVector on addIndex position
		   mRegularVector.set(addIndex, addObject);
		  // add into mNonNullVector the new object at insertIndex position
		   if (addObject != null) {
		    mNonNullVector.insertElementAt(addIndex, addObject, mNonNullVector.getInsertIndex(addIndex));
		   }
		  }
		  } else {
		 // addIndex is at or past the end: pad with nulls up to addIndex, then append addObject
		   while (mRegularVector.size() < addIndex) {
		    // Example: size 2 and addIndex 5 add nulls at 2, 3 and 4, so addObject lands at index
		    // 5.
		    mRegularVector.add(null);
		   }
		   mRegularVector.add(addObject);
		  if (addObject != null) {
		     // Appending keeps keys ascending, since every earlier key is below the old size and
		     // so below addIndex.
		     mNonNullVector.add(addIndex, addObject);
		   }
		  }
		 }
		}
	 
	 /**
	  * Position counts non-null objects only; outside 0..size-1 this logs and returns null.
	  */
	 public synchronized V getNonNullObjectAtPosition(int position) {
	  return mNonNullVector.get(position);
	 }
	 
	 /**
	  * Returns the size, one past the last index: objects at 0..4 give 5.
	  */
	 public synchronized int getIndexOfLastObject() {
	  return mRegularVector.size();
	 }
	 
	 public synchronized int getIndexOfLastNonNullObject() {
	  return mNonNullVector.size();
	 }
	 
	 // Class VectorMap stores the non-null objects in order, keyed by their real index
	 // in the regular vector, so the last non-null object is known
	 
	 private class VectorMap<V> {
	  /**
	   * mKeys and mValues are parallel, entry i in both describing one object, so every change
	   * must touch both.
	   */
	  private Vector<Integer> mKeys;
	  private Vector<V> mValues;
	  
	  public VectorMap() {
	   mKeys = new Vector<Integer>();
	   mValues = new Vector<V>();
	  }
	  
	  public synchronized void add(Integer key, V value) {
	   mKeys.add(key);
	   mValues.add(value);
	   ALog.d("Debug", "Called add element on null vector. New Size = " + size());
	  }

	  public synchronized void replaceElementAt(Integer key, V value, int index) {
	   // An out-of-range index is only logged; both vectors stay unchanged.
	   if ((index >= 0) && (index <= mValues.size() - 1) && (index <= mKeys.size() - 1)) {
	    mKeys.set(index, key);
	    mValues.set(index, value);
	    ALog.d("Debug", "Called replace element at: " + index + "on null vector. New Size = "
	      + size());
	   } else {
	    ALog.e("Debug", "Index out of bounds exception in " + getClass());
	   }
	  }
	  
	  public synchronized void insertElementAt(Integer key, V value, int index) {
	   if ((index >= 0) && (index <= mValues.size()) && (index <= mKeys.size())) {
	    mKeys.insertElementAt(key, index);
	    mValues.insertElementAt(value, index);
	    ALog.d("Debug", "Called insert element at: " + index + "on null vector. New Size = " + size());
	   } else {
	    ALog.e("Debug", "Index out of bounds exception in " + getClass());
	   }
	  }
	  
	  public synchronized int indexOfValue(V object) {
	   return mValues.indexOf(object);
	  }
	  
	  /**
	   * Returns the slot after the last key below key, e.g. keys [1, 4, 7] and key 5 give 2; with
	   * no smaller key it returns 0.
	   */
	  public synchronized int getInsertIndex(int key) {
	   for (int index = mKeys.size() - 1; index >= 0; index--) {
	    if (mKeys.get(index) < key) {
	     return index + 1;
	    }
	   }
	   return 0;
	  }
	  
	  public synchronized V get(int index) {
	   V value;
	   if ((index >= 0) && (index <= mValues.size() - 1)) {
	    value = mValues.get(index);
	   } else {
	    value = null;
	    ALog.e("Debug", "Index out of bounds exception in " + getClass());
	   }
	   return value;
	  }
	  
	  public synchronized int size() {
	   return mValues.size();
	  }
	 }
}
