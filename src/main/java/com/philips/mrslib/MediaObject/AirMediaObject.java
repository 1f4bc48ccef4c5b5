/*
 * Abstract base for media items. It stores identifier, title, artist, album, genre, album art URL
 * and duration in protected fields that subclasses read directly, and most of them have setters.
 * getMetadataURL and getMetadataString return null at this level. equals compares only against
 * playable objects, by identifier.
 */
package com.philips.mrslib.MediaObject;

public abstract class AirMediaObject
{
    protected String mIdentifier = null;

    protected String mTitle = null;
    protected String mArtist = null;
    protected String mAlbum = null;
    protected String mGenre = null;
    protected String mAlbumArtURL = null;
    /**
     * AirMediaPlayableObject overrides getDuration, so for playable objects this stored value is
     * not what callers read.
     */
    protected long mDuration;

    public AirMediaObject(String identifier, String title, String artist, String album, String genre, String albumArtURL, long duration)
    {
        mIdentifier = identifier;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mGenre = genre;
        mAlbumArtURL = albumArtURL;
        mDuration = duration;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getTitle()
    {
        return mTitle;
    }
    public void setTitle(String t) {mTitle = t;};

    public String getArtist()
    {
        return mArtist;
    }
    public void setArtist(String a) {mArtist = a;};


    public String getAlbum()
    {
        return mAlbum;
    }
    public void setAlbum(String a) {mAlbum = a;};

    public String getGenre()
    {
        return mGenre;
    }

    public void setGenre(String g) {mGenre = g;};

    public String getAlbumArtURL()
    {
        return mAlbumArtURL;
    }

    public long getDuration() { return mDuration; }
    public void setDuration(long l) {mDuration=l;};

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;
    }


    public String getMetadataURL(Object context)
    {
        return null;
    }

    public String getMetadataString(Object context)
    {
        return null;
    }


    // Equal only to playable objects with the same identifier
    @Override
    public boolean equals(Object object)
    {
        // The argument must be a playable object, so two containers never compare equal, not even
        // a container with itself. hashCode is the inherited one and is not based on the
        // identifier.
        if (object != null && object instanceof AirMediaPlayableObject)
        {
            AirMediaPlayableObject mediaObject = (AirMediaPlayableObject) object;
            // A null identifier on the argument throws NullPointerException; a null identifier on
            // this object only yields false.
            if(mediaObject.getIdentifier().equals(getIdentifier()))
            {
                return true;
            }
        }
        return false;
    }
}
