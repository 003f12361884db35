/*
 * Runs each broadcast job end to end. Host.launched loads the module into a new launcher process,
 * and Host.send delivers the action as an ordered broadcast and returns its result data. Stored
 * state is read back from the launcher's shared preferences, and the engine's state from
 * Hook.engine. Some tests enter overview through Host.overview, which sets the launcher's flag and
 * then idles the main looper for two seconds so the dock can settle.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job, run through Hook in the launcher stand-in as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * MAIN is the fully expanded form of Host.APP + "/.MainActivity", which is how saved favourites
   * are expected to look.
   */
  private static final String MAIN = Host.APP + "/" + Host.APP + ".MainActivity";
  private Host host;

  @Before
  public void start() throws Throwable {
    host = Host.launched();
  }

  private SharedPreferences prefs() {
    // This preferences file holds both the favourites text and the dock_enabled flag.
    return host.application.getSharedPreferences("recents_grid_favorites_v3", Context.MODE_PRIVATE);
  }

  @Test
  public void loadsInTheLauncherAndRefusesAnotherVersion() throws Throwable {
    // Right after launch, the engine should be tracking the recents view that the launcher built
    // through its hooked constructor.
    assertSame(host.launcher.getRecentsView(), Hook.engine.current);

    host.install(Hook.HOST, Host.LAUNCHER_VERSION + 1, 10100);
    host.startProcess(Hook.HOST, Hook.HOST);
    assertNull(Hook.engine);
    // After the version bump there is no engine, but a receiver still answers with the set-up
    // failure instead of staying silent.
    assertEquals("初始化失败：IllegalStateException 桌面版本不匹配\n请把这段发给我。",
        host.send("enable"));
  }

  @Test
  public void favoritesAreSavedNormalisedAndSyncTheDock() throws Throwable {
    host.send("enable");
    host.overview(true);
    // The text has two lines. The first is stored expanded in slot 0; the second is not a
    // component and becomes empty.
    assertEquals("六个应用位已保存到桌面，常用栏已同步。",
        host.send(Host.PKG_UID, "favorites", Host.APP + "/.MainActivity\nnot a component"));

    assertEquals(MAIN + "\n\n\n\n\n", prefs().getString("favorites", null));
    assertEquals(MAIN, Hook.engine.favorites[0]);
    // The dock's icon list is read by reflection. Slot 0 should have the app's icon and the empty
    // slot 1 null.
    List<Drawable> icons = ReflectionHelpers.getField(Hook.engine.dock, "icons");
    assertNotNull(icons.get(0));
    assertNull(icons.get(1));
    // A favorites job with no text is refused, and the earlier saved value stays unchanged.
    assertEquals("未完成：IllegalArgumentException 配置无效", host.send("favorites"));
    assertEquals(MAIN + "\n\n\n\n\n", prefs().getString("favorites", null));
  }

  @Test
  public void enableSwitchesOnAndSavesTheFlag() {
    assertEquals("已开启；下次进入后台时显示。", host.send("enable"));
    assertTrue(Hook.engine.enabled);
    assertTrue(prefs().getBoolean("dock_enabled", false));
  }

  @Test
  public void disableHidesAndSavesTheFlag() throws Throwable {
    host.send("enable");
    host.overview(true);
    assertEquals("已隐藏常用栏，系统后台保持原样。", host.send("disable"));
    // Disabling while in overview hides the dock at once, not only at the next entry.
    assertEquals(View.GONE, Hook.engine.dock.getVisibility());
    assertFalse(prefs().getBoolean("dock_enabled", true));
  }

  @Test
  public void noOrAnotherOpAnswersTheStatus() {
    // One added child makes the expected task card count 1. Both a missing op and an unknown op
    // fall through to the status reply.
    host.launcher.getRecentsView().addView(new View(host.launcher));
    for (String op : new String[] {null, "other"}) {
      String status = host.send(op);
      assertTrue(status, status.startsWith("桌面Hook已连接 · 18.0.0.331\n1.0\n探测 · 1.0\n状态=关闭 原生视图=true\n任务卡=1"));
      assertTrue(status, status.contains("样式=0 stack=false\n常用栏=未创建 已配置=0/6"));
    }
  }

  @Test
  public void anotherSenderIsRefused() {
    // Uid 10999 is not the module's uid, so the call is refused and neither the preferences nor
    // slot 0 change.
    assertEquals("拒绝调用", host.send(10999, "favorites", Host.APP + "/.MainActivity"));
    assertFalse(prefs().contains("favorites"));
    assertEquals("", Hook.engine.favorites[0]);
  }

  @Test
  public void dockIsAnchoredAtTheClearButtonInOverviewAndHiddenAfter() throws Throwable {
    host.send("enable");
    host.overview(true);
    DockView dock = Hook.engine.dock;
    View clear = host.launcher.getRecentClearView();
    assertEquals(View.VISIBLE, dock.getVisibility());
    assertEquals(1f, dock.getAlpha(), 0f);
    // The dock's vertical centre should match the clear button's centre to within half a pixel.
    assertEquals(clear.getTop() + clear.getHeight() / 2f, dock.getY() + dock.getHeight() / 2f, 0.5f);

    host.overview(false);
    assertEquals(View.GONE, dock.getVisibility());

    // After recreate, the launcher and its drag layer are new. Entering overview again should move
    // the dock into the new drag layer at full opacity.
    host.controller.recreate();
    host.launcher = host.controller.get();
    host.overview(true);
    assertSame(host.launcher.getDragLayer(), dock.getParent());
    assertEquals(1f, dock.getAlpha(), 0f);
  }

  @Test
  public void tappingASetSlotStartsThatApp() throws Throwable {
    // The leading newline leaves slot 0 empty, so the app lands in slot 1, which is the slot
    // tapped below.
    host.send(Host.PKG_UID, "favorites", "\n" + Host.APP + "/.MainActivity");
    host.send("enable");
    host.overview(true);
    DockView dock = Hook.engine.dock;
    Host.draw(dock);
    Host.tap(dock, Host.slotX(dock, 1), dock.getHeight() / 2f);
    assertEquals(MAIN, shadowOf(host.launcher).getNextStartedActivity().getComponent().flattenToString());
  }

  @Test
  public void restartRestoresFavoritesAndFlag() throws Throwable {
    host.send(Host.PKG_UID, "favorites", Host.APP + "/.MainActivity");
    host.send("enable");
    // The restart clears the engine and hooks, so favourites and the flag can only come back from
    // preferences.
    host.startProcess(Hook.HOST, Hook.HOST);
    host.startLauncher();
    assertEquals(MAIN, Hook.engine.favorites[0]);
    assertTrue(Hook.engine.enabled);
    host.overview(true);
    assertEquals(View.VISIBLE, Hook.engine.dock.getVisibility());
  }
}
