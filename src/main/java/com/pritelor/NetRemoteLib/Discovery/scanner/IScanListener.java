package com.pritelor.NetRemoteLib.Discovery.scanner;

/** A listener of a discovery service's scan (IDiscoveryService.addListener). */
public interface IScanListener
{
}
