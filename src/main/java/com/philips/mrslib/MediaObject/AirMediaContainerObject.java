/*
 * Represents a browsable container such as an artist, album, directory or playlist, holding a type
 * code and a child count; its base duration is always 0. The constructor validates the type
 * through setType, and the boolean is-methods each compare the stored code with one constant.
 */
package com.philips.mrslib.MediaObject;

public class AirMediaContainerObject extends AirMediaObject
{
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_MUSIC_ALBUM = 2;
    public static final int TYPE_DIRECTORY = 3;
    public static final int TYPE_PLAYLIST = 4;

    /**
     * Only this array's length is used, as the exclusive upper bound for valid type codes, so a
     * new type constant must take the next value and be appended here.
     */
    private static final int[] types = {TYPE_UNKNOWN, TYPE_ARTIST, TYPE_MUSIC_ALBUM, TYPE_DIRECTORY, TYPE_PLAYLIST};

    private int mType = TYPE_UNKNOWN;
    private int mNumOfChildren = 0;

    public AirMediaContainerObject(String identifier, String title, String artist, String album, String genre, String albumArtURL, int type, int numOfChildren)
    {
        super(identifier, title, artist, album, genre, albumArtURL, 0);
        setType(type);
        this.mNumOfChildren = numOfChildren;
    }

    /**
     * Accepts codes 0 through types.length - 1. An out-of-range code such as 5 or -1 is ignored
     * and mType stays TYPE_UNKNOWN; the constructor discards the false return.
     */
    private boolean setType(int type)
    {
        boolean isValid = true;
        if (type < TYPE_UNKNOWN || type >= types.length) {
            isValid = false;
        } else {
            this.mType = type;
        }

        return isValid;
    }

    public int getType()
    {
        return this.mType;
    }

    public int getNumberOfChildren()
    {
        return this.mNumOfChildren;
    }

    public boolean isUnknown()
    {
        return this.mType == TYPE_UNKNOWN;
    }

    public boolean isArtist()
    {
        return this.mType == TYPE_ARTIST;
    }

    public boolean isAlbum()
    {
        return this.mType == TYPE_MUSIC_ALBUM;
    }

    public boolean isDirectory()
    {
        return this.mType == TYPE_DIRECTORY;
    }

    public boolean isPlaylist()
    {
        return this.mType == TYPE_PLAYLIST;
    }
}
