/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayInfoArtist extends NodeC
{
    public NodePlayInfoArtist(String value)
    {
        super(value);
    }
}
