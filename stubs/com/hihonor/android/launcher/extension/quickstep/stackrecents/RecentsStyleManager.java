/*
 * Stand-in for the launcher's recents style switch, which cannot be had here.
 */
package com.hihonor.android.launcher.extension.quickstep.stackrecents;

public final class RecentsStyleManager {
  public static final int STYLE_GRID = 0;
  public static final int STYLE_STACK = 1;
  public static int mRecentsStyle = STYLE_GRID;

  private RecentsStyleManager() {}

  public static boolean isStackRecents() {
    return mRecentsStyle == STYLE_STACK;
  }
}
