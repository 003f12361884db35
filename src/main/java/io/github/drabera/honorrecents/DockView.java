/*
 * Draws a rounded translucent plate holding up to six icons, three in a left group and three in a
 * right group, split by a central gap, and turns a tap on an icon into a Sink.open call with that
 * icon's index. onDraw and hit compute the same column centres from body, so hit depends on body
 * having been laid out by an earlier draw; before that, body is empty and every touch misses. The
 * pressed index is shared between touch handling and drawing, which dims the pressed icon. Touch
 * events are reported as text to an optional Probe.
 */
package io.github.drabera.honorrecents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DockView extends View {

  /**
   * Receives the index (0 to 5) of an icon whose tap started and ended on that same icon.
   */
  interface Sink {
    void open(int slot);
  }

  interface Probe {
    void event(String text);
  }

  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint hair = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dotted = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path plate = new Path();
  private final RectF body = new RectF();
  private final RectF slot = new RectF();
  private final ArrayList<Drawable> icons = new ArrayList<>();
  private final float density;
  // 左右两组图标之间的空隙宽度（dp）。
  private final float gapDp = 44f;
  // 中间圆形空隙的半径（dp）。
  private final float holeDp = 24f;
  private final Sink sink;
  private boolean dark = true;
  /**
   * -1 means no icon is pressed; otherwise it holds the index hit on ACTION_DOWN until the gesture
   * ends or leaves the plate.
   */
  private int pressed = -1;
  private Probe probe;

  DockView(Context context, Sink sink) {
    super(context);
    this.sink = sink;
    density = getResources().getDisplayMetrics().density;
    hair.setStyle(Paint.Style.STROKE);
    hair.setStrokeWidth(dp(1));
    dotted.setStyle(Paint.Style.STROKE);
    dotted.setStrokeWidth(dp(1.5f));
    // Dashes are 4dp long with 4dp gaps, starting at phase 0.
    dotted.setPathEffect(new DashPathEffect(new float[] {dp(4), dp(4)}, 0));
    setClickable(true);
  }

  private float dp(float value) {
    return value * density;
  }

  void setDark(boolean dark) {
    this.dark = dark;
    invalidate();
  }

  void setProbe(Probe probe) {
    this.probe = probe;
  }

  private void note(String text) {
    // The field is read once, so the null check and the call use the same object.
    Probe target = probe;
    if (target == null) {
      return;
    }
    // Any Throwable from the probe is swallowed, so reporting can never break drawing or touch
    // handling.
    try {
      target.event(text);
    } catch (Throwable ignored) {
    }
  }

  /**
   * The list is copied. Null entries are allowed and are drawn as dotted placeholders. Entries
   * past the sixth are kept but never drawn or hit.
   */
  void setIcons(List<Drawable> next) {
    icons.clear();
    icons.addAll(next);
    invalidate();
  }

  private float gapPx() {
    return dp(gapDp);
  }

  private float holePx() {
    return dp(holeDp);
  }

  private float centreX() {
    return getWidth() / 2f;
  }

  private boolean inHole(float x, float y) {
    // 触点是否落在视图中心的圆形空隙内。
    float dx = x - centreX();
    float dy = y - getHeight() / 2f;
    float radius = holePx();
    return dx * dx + dy * dy <= radius * radius;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    if (width <= 0 || height <= 0) return;

    float inset = dp(10);
    float top = dp(7);
    float bottom = height - dp(7);
    body.set(inset, top, width - inset, bottom);
    // The corner radius is capped at half the body height, so a short plate becomes a pill: at
    // density 1 a 60px view gives a 46px body and a radius of 23.
    float radius = Math.min(dp(30), body.height() / 2f);

    plate.reset();
    plate.addRoundRect(body, radius, radius, Path.Direction.CW);
    plate.setFillType(Path.FillType.WINDING);

    // The alpha byte is shifted into the top of white, and dark mode uses the fainter values.
    int topColor = dark ? 0x26 : 0x5c;
    int bottomColor = dark ? 0x10 : 0x2e;
    fill.setShader(new LinearGradient(0, body.top, 0, body.bottom,
        (topColor << 24) | 0xffffff, (bottomColor << 24) | 0xffffff,
        Shader.TileMode.CLAMP));
    canvas.drawPath(plate, fill);
    fill.setShader(null);
    hair.setColor(dark ? 0x1fffffff : 0x14000000);
    canvas.drawPath(plate, hair);

    if (icons.isEmpty()) return;
    // Worked example at density 1 with width 400: body is 10..390, perHalf = (380-44)/2 = 168,
    // step = 56. Left centres are 38, 94 and 150. The right group starts at 200+22 = 222, giving
    // centres 250, 306 and 362, and ends exactly at body.right.
    float perHalf = (body.width() - gapPx()) / 2f;
    if (perHalf <= 0) return;
    float step = perHalf / 3f;
    // Icons are at most 40dp and leave at least 8dp above and below inside the body.
    float size = Math.min(dp(40), body.height() - dp(16));
    for (int i = 0; i < Favorites.SIZE && i < icons.size(); i++) {
      boolean left = i < 3;
      int column = left ? i : i - 3;
      float center = (left ? body.left : centreX() + gapPx() / 2f) + (column + 0.5f) * step;
      float cy = body.centerY();
      slot.set(center - size / 2, cy - size / 2, center + size / 2, cy + size / 2);
      Drawable icon = icons.get(i);
      if (icon == null) {
        dotted.setColor(dark ? 0x33ffffff : 0x2e000000);
        canvas.drawCircle(center, cy, size * 0.36f, dotted);
      } else {
        // The pressed icon is drawn at alpha 0xd0 as touch feedback. Every other icon is reset to
        // full alpha.
        icon.setAlpha(pressed == i ? 0xd0 : 0xff);
        icon.setBounds((int) slot.left, (int) slot.top, (int) slot.right, (int) slot.bottom);
        icon.draw(canvas);
      }
    }
  }

  // 返回命中的图标序号；-2 表示落在中间空隙，-1 表示未命中。
  private int hit(float x, float y) {
    // body is only set in onDraw, so before the first draw every touch misses.
    if (icons.isEmpty() || body.isEmpty()) return -1;
    // The hole test runs before the icon test, so a touch inside the 24dp circle returns -2 even
    // where it overlaps an icon band.
    if (inHole(x, y)) return -2;
    if (!body.contains(x, y)) return -1;
    float perHalf = (body.width() - gapPx()) / 2f;
    if (perHalf <= 0) return -1;
    float step = perHalf / 3f;
    for (int i = 0; i < Favorites.SIZE && i < icons.size(); i++) {
      boolean left = i < 3;
      int column = left ? i : i - 3;
      float center = (left ? body.left : centreX() + gapPx() / 2f) + (column + 0.5f) * step;
      // A point in the central gap matches neither group. Within its own half, |x - center| <
      // step/2 splits the half into three equal bands. With the numbers above, x = 100 gives
      // |100-94| = 6 < 28, so index 1. Vertical position is only checked by body.contains.
      if (left && x > centreX() - gapPx() / 2f) continue;
      if (!left && x < centreX() + gapPx() / 2f) continue;
      if (Math.abs(x - center) < step / 2f) return i;
    }
    return -1;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        int slot = hit(event.getX(), event.getY());
        // Returning false on ACTION_DOWN declines the gesture, so this view gets no further events
        // for it.
        if (slot == -2) {
          note("hole");
          return false;
        }
        pressed = slot;
        // A plain miss also leaves pressed at -1 and declines the gesture.
        if (pressed < 0) return false;
        note("down " + (int) event.getX() + "," + (int) event.getY() + " hit=" + pressed);
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_MOVE -> {
        // Dragging off the plate cancels the press, so the later UP cannot open anything.
        if (pressed >= 0 && !body.contains(event.getX(), event.getY())) {
          pressed = -1;
          invalidate();
        }
        return true;
      }
      case MotionEvent.ACTION_UP -> {
        int released = hit(event.getX(), event.getY());
        int was = pressed;
        pressed = -1;
        invalidate();
        // Opens only when UP lands on the same icon that DOWN pressed and the press was not
        // cancelled by a move.
        if (released >= 0 && released == was) {
          note("open " + released);
          sink.open(released);
        }
        return true;
      }
      case MotionEvent.ACTION_CANCEL -> {
        pressed = -1;
        invalidate();
        return true;
      }
    }
    // Any other action falls back to View's default handling.
    return super.onTouchEvent(event);
  }
}
