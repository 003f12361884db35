/*
 * Stand-in for the launcher's recents view, which cannot be had here: it holds the task cards as
 * children, the overview flag and the task size computed from its own size.
 */
package com.android.quickstep.views;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class RecentsView extends FrameLayout {
  protected boolean mOverviewStateEnabled;
  protected final Rect mLastComputedTaskSize = new Rect();

  public RecentsView(Context context) {
    super(context);
  }

  public void setOverviewStateEnabled(boolean enabled) {
    mOverviewStateEnabled = enabled;
  }

  /** A task card keeps the view's shape at three fifths of its size, centred. */
  public void updateSizeAndPadding() {
    int width = getWidth() * 3 / 5;
    int height = getHeight() * 3 / 5;
    int left = (getWidth() - width) / 2;
    int top = (getHeight() - height) / 2;
    mLastComputedTaskSize.set(left, top, left + width, top + height);
  }

  public int getTaskViewCount() {
    return getChildCount();
  }
}
