/*
 * Value holder for one command: a type code plus the arguments that type needs. Each constructor
 * fills one set of arguments. Everything it does not set keeps its default of null, false or 0,
 * and the getters return the stored values unchanged.
 */
package com.philips.mrslib.Generation2;

public class AirNetRemoteCommand
{
	public static final int GETNODELIST = 0;
	public static final int PLAY = 1;
	public static final int STOP = 2;
	public static final int SEARCH = 3;
	
	private int mCommandType = -1;
	private String mKey = null;
	private String mStartKey = null;
	private String mCriteria = null;
	private boolean mIsNewLevel = false;
	private AirStation mStation = null;
	private Long mUserData;
	private int mPageSize;
	private Long mSearchKey;
	
	/**
	 * Type-only form. Key, station, search and paging fields all stay unset.
	 */
	public AirNetRemoteCommand(int commandType)
	{
		mCommandType = commandType;
	}
	
	public AirNetRemoteCommand(int commandType, AirStation station)
	{
		mCommandType = commandType;
		mStation = station;
	}
	
	/**
	 * Search form: the search key, a start key and the criteria. Key, station, page size and user
	 * data stay unset.
	 */
	public AirNetRemoteCommand(int commandType, Long searchKey, String startKey, String criteria)
	{
		mCommandType = commandType;
		mSearchKey = searchKey;
		mStartKey = startKey;
		mCriteria = criteria;
	}
	
	/**
	 * Node-list form: key, new-level flag, page size and user data. In every other form the page
	 * size reads 0 and the user data reads null.
	 */
	public AirNetRemoteCommand(int commandType, String key, boolean isNewLevel, int pageSize, Long userData)
	{
		mCommandType = commandType;
		mKey = key;
		mIsNewLevel = isNewLevel;
		mPageSize = pageSize;
		mUserData = userData;
	}
	
	public int getCommandType()
	{
		return mCommandType;
	}
	
	public String getKey() 
	{
		return mKey;
	}
	
	public boolean isNewLevel()
	{
		return mIsNewLevel;
	}
	
	public Long getUserData()
	{
		return mUserData;
	}
	
	public int getPageSize()
	{
		return mPageSize;
	}
	
	public AirStation getStation()
	{
		return mStation;
	}
	
	public Long getSearchKey()
	{
		return mSearchKey;
	}
	
	public String getStartKey()
	{
		return mStartKey;
	}
	
	public String getCriteria()
	{
		return mCriteria;
	}
}
