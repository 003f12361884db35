/*
 * Tests NativeEngine in a launched process where the dock is already enabled. Timing-sensitive
 * steps call Host.idle directly so the main looper advances in small steps. Other tests change the
 * engine's fields, such as initError or the favourites, to reach the settling, fallback, failure
 * and launch-error paths.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
  private Host host;
  private NativeEngine engine;

  @Before
  public void start() throws Throwable {
    host = Host.launched();
    host.send("enable");
    engine = Hook.engine;
  }

  @Test
  public void settleAnchorsOnTwoReadingsWithinTwoPixels() throws Throwable {
    View clear = host.launcher.getRecentClearView();
    // Idling first lets set-up finish before overview starts, so each 120 ms step below matches
    // one reading of the clear button.
    Host.idle(Duration.ofSeconds(2));
    host.launcher.setOverview(true);
    clear.setTranslationY(-3);
    Host.idle(Duration.ofMillis(120));
    // After one reading at -3 the dock is still transparent, because one reading is not enough to
    // settle.
    assertEquals(0f, engine.dock.getAlpha(), 0f);
    clear.setTranslationY(-4);
    Host.idle(Duration.ofMillis(120));
    // The readings -3 and -4 differ by 1 pixel, which is within 2, so the dock anchors there. The
    // later jump to -100 must not move it, and y stays 376.
    clear.setTranslationY(-100);
    Host.idle(Duration.ofMillis(120));
    assertEquals(376, (int) engine.dock.getY());
    assertEquals(1f, engine.dock.getAlpha(), 0f);
  }

  @Test
  public void withoutAClearButtonTheDockFallsBackToTheDefaultTop() throws Throwable {
    host.launcher.getRecentClearView().setVisibility(View.GONE);
    host.overview(true);
    // With the clear button gone, the dock's top falls back to 130 pixels above the bottom of the
    // drag layer.
    assertEquals(host.launcher.getDragLayer().getHeight() - 130, (int) engine.dock.getY());
    assertEquals(1f, engine.dock.getAlpha(), 0f);
  }

  @Test
  public void anInstallFailureBlocksChangesAndIsProbed() {
    // Setting initError directly simulates a failed hook install. Jobs that change anything must
    // then be refused, and enabled stays true.
    engine.initError = "NoSuchMethodError setOverviewStateEnabled";
    assertEquals("Hook 初始化失败，未做任何改动：\nNoSuchMethodError setOverviewStateEnabled",
        host.send("disable"));
    assertTrue(engine.enabled);
    assertTrue(host.send(null).endsWith("\n初始化失败，未安装行为 Hook：\nNoSuchMethodError setOverviewStateEnabled"));
  }

  @Test
  public void theDockHidesWhenTheLauncherLeavesOverviewStateAlone() throws Throwable {
    host.overview(true);
    // Clearing the launcher's private flag means only the engine's own check can notice the exit
    // from overview. Within 320 ms the dock should be hidden.
    ReflectionHelpers.setField(host.launcher, "inOverview", false);
    assertFalse(engine.inOverview());
    Host.idle(Duration.ofMillis(320));
    assertEquals(View.GONE, engine.dock.getVisibility());
  }

  @Test
  public void openDoesNothingOnAnEmptySlotAndRecordsTheLastFailure() {
    // An empty slot starts nothing and leaves lastError as the empty string.
    engine.open(0);
    assertNull(shadowOf(host.application).getNextStartedActivity());
    assertEquals("", engine.lastError);

    // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
    // installed activity resolves. The missing activity therefore fails, and the status reply
    // reports the failure.
    shadowOf(host.application).checkActivities(true);
    engine.setFavorites(new String[] {Host.APP + "/.Missing"});
    engine.open(0);
    assertTrue(engine.lastError, engine.lastError.startsWith("ActivityNotFoundException"));
    assertTrue(host.send(null).contains("\n启动错误=ActivityNotFoundException"));
  }

  @Test
  public void aFaultSwitchesTheDockOffAndHidesIt() throws Throwable {
    host.overview(true);
    // A fault both switches the engine off and hides the dock. The diagnostic names only the
    // exception's class.
    engine.fault(new IllegalStateException("draw"));
    assertFalse(engine.enabled);
    assertEquals(View.GONE, engine.dock.getVisibility());
    assertEquals("常用栏绘制异常，已隐藏：IllegalStateException", engine.diagnostic);
  }
}
