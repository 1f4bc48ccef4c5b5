/*
 * One callback with no arguments, saying nothing about what was saved.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceSerializer;

public interface IDeviceDetailsSerializerListener
{
    void onDeviceDetailsSaved();
}
