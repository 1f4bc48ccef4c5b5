/*
 * One static check that scans the array in order and stops at the first case-insensitive match.
 */
package com.pritelor.NetRemoteLib.utils;

public class VendorIDsUtil
{
    /** True when vendorId equals one of vendorIds, ignoring case. */
    public static boolean isInVendorIDsList(String vendorId, String[] vendorIds)
    {
        if (vendorId == null || vendorIds == null)
        {
            return false;
        }
        for (String id : vendorIds)
        {
            // A null element never matches, since equalsIgnoreCase returns false for null.
            if (vendorId.equalsIgnoreCase(id))
            {
                return true;
            }
        }
        return false;
    }
}
