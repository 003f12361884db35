/*
 * Converts the six favorite slots between newline-separated text and a fixed array of flattened
 * component names, with an empty string marking an unused slot. parse validates and normalises the
 * text; format joins any array back into exactly six lines.
 */
package io.github.drabera.honorrecents;

import android.content.ComponentName;

import java.util.Arrays;

final class Favorites {
  static final int SIZE = 6;

  static String[] parse(String value) {
    String[] result = new String[SIZE];
    Arrays.fill(result, "");
    // Null or oversized input yields six empty slots.
    if (value == null || value.length() > 4096) return result;
    // Limit -1 keeps empty lines, so each line keeps its slot position: "\n\ncom.a/com.a.B" fills
    // only slot 2.
    String[] lines = value.split("\\n", -1);
    for (int i = 0; i < Math.min(lines.length, SIZE); i++) {
      ComponentName name = ComponentName.unflattenFromString(lines[i]);
      if (name == null) continue;
      // The package needs at least two dot-separated segments. Lines that fail either pattern
      // leave their slot empty.
      if (!name.getPackageName().matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")
          || !name.getClassName().matches("[A-Za-z0-9_.$]+")) {
        continue;
      }
      result[i] = name.flattenToString();
    }
    return result;
  }

  static String format(String[] values) {
    StringBuilder builder = new StringBuilder();
    // The output always has six entries joined by five newlines. Missing or null values become
    // empty lines, and values past the sixth are dropped.
    for (int i = 0; i < SIZE; i++) {
      if (i > 0) builder.append('\n');
      if (values != null && i < values.length && values[i] != null) {
        builder.append(values[i]);
      }
    }
    return builder.toString();
  }
}
