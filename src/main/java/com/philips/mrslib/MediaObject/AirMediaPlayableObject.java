/*
 * Represents a playable track that also keeps playback timing parsed from "H:MM:SS" strings:
 * milliseconds for arithmetic, plus display strings with a zero hour dropped. setTrackTiming
 * updates all four timing fields together and enables seeking once it sees a positive duration.
 * getDuration reports this parsed duration, not the value given to the constructor.
 */
package com.philips.mrslib.MediaObject;

import com.syriren.alf.core.logging.ALog;

/**
 * Generic MrS Track object
 */
public class AirMediaPlayableObject extends AirMediaObject
{
    
    public static final String UNKNOWN_METADATA = "Unknown";

    protected String mCurrentDisplayPosition = null;
    protected String mCurrentDisplayDuration = null;
    protected long mCurrentPosition = 0;
    protected long mCurrentDuration = 0;
    /**
     * Set to true when a positive duration arrives and never reset to false by this class.
     */
    protected boolean mCanSeek = false;

    public AirMediaPlayableObject(String identifier, String title, String artist, String album, String genre, String albumArtURL, long duration)
    {
        super(identifier, title, artist, album, genre, albumArtURL, duration);
    }

    public long getPosition()
    {
        return mCurrentPosition;
    }
    
    public String getDisplayPosition()
    {
        return mCurrentDisplayPosition;
    }

    /**
     * Returns 0 until setTrackTiming has been called, whatever duration the constructor received.
     */
    @Override
    public long getDuration()
    {
        return mCurrentDuration;
    }
    
    public String getDisplayDuration()
    {
        return mCurrentDisplayDuration;
    }

    // Takes "H:MM:SS" strings; stores milliseconds and display text without a zero hour
    public void setTrackTiming(String currentPosition, String currentDuration)
    {
        mCurrentPosition = toInt(currentPosition);
        mCurrentDuration = toInt(currentDuration);
        mCurrentDisplayPosition = TrimHourIfRedundant(currentPosition);
        mCurrentDisplayDuration = TrimHourIfRedundant(currentDuration);
        // A zero or unparsable duration leaves mCanSeek as it was, so an earlier true value stays.
        if (mCurrentDuration>0)
            mCanSeek = true;
    }

    /**
     * Computes ((h*60)+m)*60 seconds, adds the possibly fractional seconds, then scales to
     * milliseconds. For example, "1:02:03.5" gives (3720 + 3.5) * 1000 = 3723500. Null, empty, or
     * input whose hour or minute fails to parse returns 0.
     */
    private int toInt(String positionString)
    {
        int position = 0;

        if (positionString != null && !positionString.equals(""))
        {
            try
            {
                String[] strings = positionString.split(":");
                position = ((Integer.parseInt(strings[0])*60)+Integer.parseInt(strings[1]))*60;
                position = (int)((position+Double.parseDouble(strings[2]))*1000);
            }
            catch (Exception e)
            {
                ALog.d("DiscoveryLayer", "AirMediaPlayableObject::toInt():Could not parse:"+positionString);
            }
        }
        return position;
    }

    /**
     * Drops the hour only when it parses as 0, so "0:03:45" becomes "03:45" while "1:03:45" stays.
     * Input that fails to parse is returned unchanged.
     */
    private String TrimHourIfRedundant(String time)
    {
        if (time != null && !time.equals(""))
        {
            try
            {
                String[] strings = time.split(":");
                if (Integer.parseInt(strings[0])==0)
                {
                    time = strings[1]+":"+strings[2];
                }
            }
            catch (Exception e)
            {
                ALog.d("DiscoveryLayer", "AirMediaPlayableObject::toInt():Could not parse:"+time);
            }
        }
        return time;

    }
    
}
