/*
 * Checks the six-slot favourites text format. parse keeps each line in its slot and empties
 * unusable lines, and format always writes exactly six lines.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
  private static final String[] EMPTY = {"", "", "", "", "", ""};

  @Test
  public void parseKeepsPositionsAndEmptiesBadLines() {
    // A leading dot is expanded with the package name, so com.a/.B becomes com.a/com.a.B.
    // notes/.Main and com.x/bad-name become empty, and the seventh line is dropped.
    assertArrayEquals(new String[] {"", "", "com.a/com.a.B", "", "", "com.b.c/com.b.c.D$E"},
        Favorites.parse("\nnotes/.Main\ncom.a/.B\ncom.x/bad-name\n\ncom.b.c/.D$E\ncom.f/com.f.G"));
  }

  @Test
  public void parseGivesSixEmptySlotsForNullOrOversizedText() {
    assertArrayEquals(EMPTY, Favorites.parse(null));
    // The 4096 extra characters make the whole text count as oversized, so even the valid first
    // line is lost.
    assertArrayEquals(EMPTY, Favorites.parse("com.a/.B\n" + "x".repeat(4096)));
  }

  @Test
  public void formatAlwaysWritesSixLines() {
    assertEquals("\n\n\n\n\n", Favorites.format(null));
    assertEquals("a\n\nc\n\n\n", Favorites.format(new String[] {"a", null, "c"}));
    // Entries past the sixth are dropped, and null entries become empty lines.
    assertEquals("1\n2\n3\n4\n5\n6", Favorites.format(new String[] {"1", "2", "3", "4", "5", "6", "7"}));
  }
}
