package com.philips.mrslib;

/**
 * AirError is general error class for describting async player errors 
 * 
 * It holds following informations at the moment:
 * <ul>
 * <li>error name</li>
 * <li>description of error</li>
 * <li>error code - FATAL_ERROR or UNKNOWN_ERROR</li>
 * </ul>
 */
public class AirError {
	
	/** UNKNOWN ERROR message. sent from async player */
	public static final int UNKNOWN_ERROR = 1;
	/** FATAL ERROR message. sent from async player */
	public static final int FATAL_ERROR = 2;
	
	/** 
	 * Thrown from async player. 
	 * Holds error string */
	private String mError;
	/** 
	 * Thrown from async player. 
	 * Holds description of error related to mError value */
	private String mDescription;
	/** 
	 * Thrown from async player. 
	 * Holds one of the values declared above like UNKNOWN_ERROR / FATAL_ERROR
	 */
	private int mCode;
	/**
	 * Optional payload that the constructor does not set. It stays null until setData is called.
	 */
	private Object mData;
	
	/**
	 * code is meant to be UNKNOWN_ERROR or FATAL_ERROR, but the value is stored without a check.
	 */
	public AirError( String error, String description, int code ) {
		mError = error;
		mDescription = description;
		mCode = code;
	}
	
	public String getError( ) {
		return mError;
	}
	
	public String getDescription( ) {
		return mDescription;
	}
	
	public int getCode() {
		return mCode;
	}
	
	public Object getData()
	{
		return mData;
	}
	
	public void setData( Object data ) {
		mData = data;
	}
}
