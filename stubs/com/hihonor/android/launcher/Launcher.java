/*
 * Stand-in for the launcher's activity, which cannot be had here. Its drag layer holds the recents
 * view and the clear button. It builds the recents view, and enters and leaves overview, through
 * the Xposed stand-in's XposedBridge.invokeHooked, so that a module's hooks fire as in the runtime.
 */
package com.hihonor.android.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.quickstep.views.RecentsView;
import com.hihonor.android.launcher.extension.quickstep.views.HnRecentsView;

import de.robv.android.xposed.XposedBridge;

public class Launcher extends Activity {
  private static Launcher sLauncher;
  private FrameLayout dragLayer;
  private RecentsView recentsView;
  private Button clearView;
  private boolean inOverview;

  public static Launcher getLauncher() {
    return sLauncher;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    sLauncher = this;
    dragLayer = new FrameLayout(this);
    try {
      recentsView = (RecentsView) XposedBridge.invokeHooked(
          HnRecentsView.class.getConstructor(Context.class), null, this);
    } catch (Throwable error) {
      throw new IllegalStateException(error);
    }
    dragLayer.addView(recentsView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    clearView = new Button(this);
    clearView.setText("清空");
    FrameLayout.LayoutParams clearParams =
        new FrameLayout.LayoutParams(dp(96), dp(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    clearParams.bottomMargin = dp(24);
    dragLayer.addView(clearView, clearParams);
    setContentView(dragLayer);
  }

  @Override
  protected void onDestroy() {
    if (sLauncher == this) sLauncher = null;
    super.onDestroy();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public FrameLayout getDragLayer() {
    return dragLayer;
  }

  public View getRecentClearView() {
    return clearView;
  }

  public RecentsView getRecentsView() {
    return recentsView;
  }

  public boolean isInOverview() {
    return inOverview;
  }

  /** Enters or leaves overview: the task size is computed again, then the view's flag is set. */
  public void setOverview(boolean overview) throws Throwable {
    inOverview = overview;
    XposedBridge.invokeHooked(RecentsView.class.getMethod("updateSizeAndPadding"), recentsView);
    XposedBridge.invokeHooked(
        RecentsView.class.getMethod("setOverviewStateEnabled", boolean.class), recentsView, overview);
  }
}
