/*
 * Checks NativeGridSpec.create, which lays out the two-column card grid from the screen size and
 * three extra values. It is tested on its worked numbers and on the messages for geometry it
 * rejects.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NativeGridSpecTest {
  @Test
  public void workedExampleFromTheComments() {
    // On a 1080 by 2400 screen with no insets, the grid spans 50 to 1030 across and 132 to 1920
    // down. Each card is 457 by 861, and the rows are 65 apart.
    NativeGridSpec spec = NativeGridSpec.create(1080, 2400, 0, 0, 0);
    assertArrayEquals(new int[] {50, 132, 1030, 1920, 457, 861, 65}, new int[] {spec.left, spec.top,
        spec.right, spec.bottom, spec.cardWidth, spec.cardHeight, spec.rowGap});
    // The second and third arguments set the top directly to 200 and the bottom to 2400 - 600 =
    // 1800. The card grows to 757 high, and the second row starts at 200 + 757 + 10 + 65 = 1032.
    NativeGridSpec expanded = NativeGridSpec.create(1080, 2400, 200, 600, 10);
    assertEquals(200, expanded.top);
    assertEquals(1800, expanded.bottom);
    assertEquals(757, expanded.cardHeight);
    assertEquals(200 + 757 + 10 + 65, expanded.secondRowTop(10));
  }

  @Test
  public void rejectsGeometryThatDoesNotFit() {
    // Landscape size and a negative last argument give the same message. A gap of 900 leaves too
    // little height, and a width of 2 leaves no room for a card.
    assertEquals("portrait geometry required", assertThrows(IllegalArgumentException.class,
        () -> NativeGridSpec.create(2400, 1080, 0, 0, 0)).getMessage());
    assertEquals("portrait geometry required", assertThrows(IllegalArgumentException.class,
        () -> NativeGridSpec.create(1080, 2400, 0, 0, -1)).getMessage());
    assertEquals("insufficient vertical space", assertThrows(IllegalArgumentException.class,
        () -> NativeGridSpec.create(1080, 2400, 0, 0, 900)).getMessage());
    assertEquals("insufficient card size", assertThrows(IllegalArgumentException.class,
        () -> NativeGridSpec.create(2, 100, 0, 0, 0)).getMessage());
  }
}
