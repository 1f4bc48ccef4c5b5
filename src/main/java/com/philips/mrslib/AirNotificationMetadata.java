package com.philips.mrslib;

/**
 * This class holds the usual metadata needed for things like notifications.
 * <p/>
 * It will hold strings only.
 */

public class AirNotificationMetadata {
    private String mName = null;
    private String mArtist = null;
    private String mTitle = null;
    private String mArtworkURL = null;

    /**
     * Values are stored as given. Null is allowed, and the matching getter then returns null.
     */
    public AirNotificationMetadata(String name, String artist, String title, String artworkuri) {
        mName = name;
        mArtist = artist;
        mTitle = title;
        mArtworkURL = artworkuri;
    }

    public String getName() {
        return mName;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtworkURL() {
        return mArtworkURL;
    }
}
