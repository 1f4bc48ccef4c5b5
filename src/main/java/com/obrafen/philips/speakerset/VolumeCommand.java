/*
 * Carries one volume request: the target device, a volume value, and either a slave device or a
 * group flag, depending on the constructor used. Fields the chosen constructor doesn't set keep
 * their defaults.
 */
package com.obrafen.philips.speakerset;

import com.philips.mrslib.AirDMR;

public class VolumeCommand {
  
  int mVolume = -1;
  AirDMR mDMR = null;
  AirDMR mSlaveDMR = null;
  boolean mGroupVolume = false;
  
  public VolumeCommand(AirDMR dmr, AirDMR slave, int progressPercent) {
    mDMR = dmr;
    mSlaveDMR = slave;
    mVolume = progressPercent;
  }
  
  /**
   * This constructor leaves the slave null, so hasSlave returns false.
   */
  public VolumeCommand(AirDMR dmr, boolean groupVolume, int progressPercent) {
    mDMR = dmr;
    mGroupVolume = groupVolume;
    mVolume = progressPercent;
  }
  
  public boolean isGroupVolume() {
    return mGroupVolume;
  }
  
  public AirDMR getDMR() {
    return mDMR;
  }
  
  public boolean hasSlave() {
    return mSlaveDMR !=null;
  }
  
  public AirDMR getSlave() {
    return mSlaveDMR;
  }
  
  public int getVolume() {
    return mVolume;
  }

}
