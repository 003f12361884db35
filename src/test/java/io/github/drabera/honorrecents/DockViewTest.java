/*
 * Checks how the dock turns touches into slot numbers at density 1, in a 400 by 84 layout. Each
 * test builds a new dock that reports opened slots into opened and probe labels into probe. It
 * gives the dock six icons, with the third null, and drives it only through Host.draw, Host.tap
 * and Host.touch. No tap counts until the dock has been drawn once.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch rules at density 1 with the 400 x 84 dock of DockView's worked example. */
@RunWith(RobolectricTestRunner.class)
public class DockViewTest {
  private final List<Integer> opened = new ArrayList<>();
  private final List<String> probe = new ArrayList<>();
  private DockView dock;

  @Before
  public void layOut() {
    dock = new DockView(RuntimeEnvironment.getApplication(), opened::add);
    dock.setProbe(probe::add);
    Drawable icon = new ColorDrawable(0xff3366cc);
    // By Host.slotX, the column step is (400 - 20 - 44) / 6 = 56. The left columns start at 10 and
    // the right ones at 200 + 22 = 222, so the slot centres are 38, 94, 150, 250, 306 and 362,
    // with a 44-pixel gap from 178 to 222.
    dock.setIcons(Arrays.asList(icon, icon, null, icon, icon, icon));
    dock.layout(0, 0, 400, 84);
  }

  @Test
  public void noIconIsHitBeforeTheFirstDraw() {
    Host.tap(dock, 306, 42);
    assertTrue(opened.isEmpty());
  }

  @Test
  public void aTapOnAnIconOpensItsSlot() {
    Host.draw(dock);
    // x 306 is the centre of slot 4 and x 150 is the centre of slot 2. The test expects slot 2 to
    // open even though its icon is null, and expects the slots in tap order.
    Host.tap(dock, 306, 42);
    Host.tap(dock, 150, 42);
    assertEquals(Arrays.asList(4, 2), opened);
  }

  @Test
  public void theHoleAndMissesOpenNothing() {
    Host.draw(dock);
    // The taps are in the centre gap, in the 10-pixel left margin, near the top edge of slot 1,
    // and at the top of the gap. Only one "hole" probe is expected from all four.
    Host.tap(dock, 200, 42);
    Host.tap(dock, 5, 42);
    Host.tap(dock, 94, 3);
    Host.tap(dock, 180, 12);
    assertTrue(opened.isEmpty());
    assertEquals(Arrays.asList("hole"), probe);
  }

  @Test
  public void aMoveOffThePlateOrAnUpOnAnotherIconOpensNothing() {
    Host.draw(dock);
    Host.touch(dock, MotionEvent.ACTION_DOWN, 94, 42);
    // A move to y 80 near the bottom edge cancels the press, so the up back on the icon opens
    // nothing. The second press goes up over slot 4 after going down on slot 1.
    Host.touch(dock, MotionEvent.ACTION_MOVE, 94, 80);
    Host.touch(dock, MotionEvent.ACTION_UP, 94, 42);
    Host.touch(dock, MotionEvent.ACTION_DOWN, 94, 42);
    Host.touch(dock, MotionEvent.ACTION_UP, 306, 42);
    assertTrue(opened.isEmpty());
  }
}
