package com.philips.mrslib;

import android.net.Uri;

/**
 * A MediaStore query for the phone's tracks, as given to ContentResolver.query. listFileUris
 * asks for the tracks' file paths rather than their content URIs.
 */
public class LocalMediaStoreQuery
{
	private Uri mContentUri;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
	private boolean mListFileUris;
	
	public LocalMediaStoreQuery(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean listFileUris)
	{
		mContentUri = contentUri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		mListFileUris = listFileUris;
	}
	
	public Uri getContentUri()
	{
		return mContentUri;
	}
	
	public String[] getProjection()
	{
		return mProjection;
	}
	
	public String getSelection()
	{
		return mSelection;
	}
	
	public String[] getSelectionArgs()
	{
		return mSelectionArgs;
	}
	
	public String getSortOrder()
	{
		return mSortOrder;
	}
	
	public boolean isListFileUris()
	{
		return mListFileUris;
	}
}
