/*
 * Stand-in for the launcher's recents state helper, which cannot be had here.
 */
package com.hihonor.android.launcher.quickstep.util;

import com.hihonor.android.launcher.Launcher;

public final class RecentsAnimUtils {
  private RecentsAnimUtils() {}

  public static boolean isOverviewState() {
    Launcher launcher = Launcher.getLauncher();
    return launcher != null && launcher.isInOverview();
  }
}
