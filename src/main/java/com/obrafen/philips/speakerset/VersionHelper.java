/*
 * Asks an ActionBarSherlock activity to rebuild its options menu through the library call.
 */
package com.obrafen.philips.speakerset;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class VersionHelper
{
  static void refreshActionBarMenu(SherlockFragmentActivity activity)
  {
    activity.supportInvalidateOptionsMenu();
  }
}
