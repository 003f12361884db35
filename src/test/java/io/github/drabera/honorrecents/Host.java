/*
 * The host's part, shared by HostExample and the tests: the device, the system's package manager
 * and broadcast delivery, the Xposed framework loading the module into the launcher's process, and
 * the launcher stand-in.
 */
package io.github.drabera.honorrecents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.hihonor.android.launcher.Launcher;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

final class Host {
  static final long LAUNCHER_VERSION = 18000331L;
  static final int PKG_UID = 10123;
  static final String APP = "com.example.notes";

  final Application application = RuntimeEnvironment.getApplication();
  ActivityController<Launcher> controller;
  Launcher launcher;

  /** The one device build that Hook.device() accepts, and the packages the phone has, with icons. */
  Host() {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HONOR");
    ReflectionHelpers.setStaticField(Build.class, "MODEL", "PTP-AN00");
    ReflectionHelpers.setStaticField(Build.class, "DEVICE", "HNPLP");
    ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "PTP-AN00 11.0.0.117(SP2C00E117R102P1)");
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
    install(Hook.HOST, LAUNCHER_VERSION, 10100);
    install(Hook.PKG, 1, PKG_UID);
    install(APP, 1, 10200);
  }

  void install(String packageName, long version, int uid) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(version);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    shadowOf(application.getPackageManager()).installPackage(info);
    shadowOf(application.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xff3366cc));
  }

  /**
   * A new launcher process: what the old one held is gone, the framework loads the class named in
   * assets/xposed_init, tells it about the package, and the runtime attaches the application.
   */
  void startProcess(String packageName, String processName) throws Throwable {
    if (controller != null) controller.destroy();
    controller = null;
    launcher = null;
    ReflectionHelpers.setStaticField(Launcher.class, "sLauncher", null);
    XposedBridge.unhookAll();
    shadowOf(application).clearRegisteredReceivers();
    Hook.engine = null;
    Hook.attached = false;
    String module = Files.readString(Path.of("src/main/assets/xposed_init")).trim();
    IXposedHookLoadPackage hook = (IXposedHookLoadPackage) Class.forName(module)
        .getDeclaredConstructor().newInstance();
    hook.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(
        packageName, processName, Host.class.getClassLoader()));
    Method attach = Application.class.getDeclaredMethod("attach", Context.class);
    XposedBridge.invokeHooked(attach, new Application(), application.getBaseContext());
  }

  /** The launcher's main process with the module loaded, and the launcher started. */
  static Host launched() throws Throwable {
    Host host = new Host();
    host.startProcess(Hook.HOST, Hook.HOST);
    host.startLauncher();
    return host;
  }

  void startLauncher() {
    controller = Robolectric.buildActivity(Launcher.class).setup();
    launcher = controller.get();
    idle(Duration.ofMillis(100));
  }

  /** An ordered broadcast of Hook.ACTION from a sender with this uid; returns the result data. */
  String send(int uid, String op, String favorites) {
    Intent intent = new Intent(Hook.ACTION);
    if (op != null) intent.putExtra("op", op);
    if (favorites != null) intent.putExtra("favorites", favorites);
    String reply = null;
    for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
      if (!wrapper.intentFilter.matchAction(Hook.ACTION)) continue;
      BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(
          0, null, null, 1, true, false, false, null, 0, 0, uid, null);
      wrapper.broadcastReceiver.setPendingResult(result);
      wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
      reply = result.getResultData();
    }
    return reply;
  }

  String send(String op) {
    return send(PKG_UID, op, null);
  }

  void overview(boolean on) throws Throwable {
    launcher.setOverview(on);
    idle(Duration.ofSeconds(2));
  }

  static void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  /** The renderer's part: one draw of the dock. */
  static void draw(DockView dock) {
    dock.draw(new Canvas(Bitmap.createBitmap(
        dock.getWidth(), dock.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** The centre of an icon's column (0 to 5), from the dock's own layout rule. */
  static float slotX(DockView dock, int slot) {
    float density = dock.getResources().getDisplayMetrics().density;
    float step = (dock.getWidth() - 20 * density - 44 * density) / 6f;
    float start = slot < 3 ? 10 * density : dock.getWidth() / 2f + 22 * density;
    return start + (slot % 3 + 0.5f) * step;
  }

  static void touch(DockView dock, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    dock.dispatchTouchEvent(event);
    event.recycle();
  }

  static void tap(DockView dock, float x, float y) {
    touch(dock, MotionEvent.ACTION_DOWN, x, y);
    touch(dock, MotionEvent.ACTION_UP, x, y);
  }
}
