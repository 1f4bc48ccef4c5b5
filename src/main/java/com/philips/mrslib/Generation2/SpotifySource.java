/*
 * A Spotify-type DMR source whose constants hold the app package name and two store addresses
 * built from it. The name-only constructor assigns a random UUID as its ID, and createCopy keeps
 * the name, icon URL and ID.
 */
package com.philips.mrslib.Generation2;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class SpotifySource extends DMRSource {
	
    public static final String SPOTIFY_PACKAGE = "com.spotify.music";
    public static final String SPOTIFY_PLAYSTORE = "http://play.google.com/store/apps/details?id=" + SPOTIFY_PACKAGE;
    public static final String SPOTIFY_MARKET = "market://details?id=" + SPOTIFY_PACKAGE;
    
    public SpotifySource(String name, String iconURL, String id) {
        super(name, iconURL, id);
    }
    
    public SpotifySource(String name)
    {
    	this(name, null, UUID.randomUUID().toString());
    }
    
    @Override
    public DMRSource createCopy()
    {
        return new SpotifySource(getName(), getIconURL(), getID());
    }
}
