package com.philips.mrslib;

import android.graphics.Bitmap;

import java.net.URL;

/**
 * A web service of the speaker, shown as a page from targetURL.
 */
public class WebViewSource extends DMRSource
{
	private URL mTargetURL;
	private boolean mStandbyCapable;
	private boolean mShouldCallStop;
	private boolean mPlaying;
	
	/**
	 * Argument order: id, name, service icon (null: the app shows its type icon), target URL,
	 * standbyCapable (true: selecting it sends a standby request instead of opening the page),
	 * shouldCallStop (true: the speaker is stopped when the page opens), playing (the service
	 * is playing; only kept for copies).
	 */
	public WebViewSource(String id, String name, Bitmap serviceIcon, URL targetURL, boolean standbyCapable, boolean shouldCallStop, boolean playing)
	{
		super(name, serviceIcon, id);
		mTargetURL = targetURL;
		mStandbyCapable = standbyCapable;
		mShouldCallStop = shouldCallStop;
		mPlaying = playing;
	}
	
	public URL getTargetURL()
	{
		return mTargetURL;
	}
	
	public boolean shouldCallStop()
	{
		return mShouldCallStop;
	}
	
	public boolean isStandbyCapable()
	{
		return mStandbyCapable;
	}
	
	public Bitmap getServiceIcon()
	{
		return getIcon();
	}
	
	/**
	 * The copy keeps the same ID as the original.
	 */
	@Override
	public DMRSource createCopy()
	{
		return new WebViewSource(getID(), getName(), getServiceIcon(), mTargetURL, mStandbyCapable, mShouldCallStop, mPlaying);
	}
}
