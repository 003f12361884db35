/*
 * Stand-in for the launcher's own recents view subclass, which cannot be had here.
 */
package com.hihonor.android.launcher.extension.quickstep.views;

import android.content.Context;

import com.android.quickstep.views.RecentsView;

public class HnRecentsView extends RecentsView {
  public HnRecentsView(Context context) {
    super(context);
  }
}
