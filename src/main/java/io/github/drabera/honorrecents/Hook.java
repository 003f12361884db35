/*
 * Xposed entry point that acts only in the launcher's own main process on one exact device build.
 * It hooks Application.attach so that, once per process, a NativeEngine is built from the launcher
 * context, given the saved favorites and enabled flag, and then installed. A broadcast receiver
 * lets the PKG app update favorites, enable or disable the dock, or query status; each change is
 * persisted to the same preferences file and answered through the broadcast result data. The
 * static engine is shared by setup, the receiver and installation. It stays null when setup fails,
 * and the receiver then replies with the startup error.
 */
package io.github.drabera.honorrecents;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;

public final class Hook implements IXposedHookLoadPackage {
  static final String HOST = "com.hihonor.android.launcher";
  static final String PKG = "io.github.exampleuser.honorrecents";
  static final String ACTION = PKG + ".COMMAND";
  static NativeEngine engine;
  static boolean attached;

  /**
   * All five build properties must match exactly. Any difference makes handleLoadPackage do
   * nothing.
   */
  static boolean device() {
    return "HONOR".equalsIgnoreCase(Build.MANUFACTURER)
        && "PTP-AN00".equals(Build.MODEL)
        && "HNPLP".equals(Build.DEVICE)
        && Build.VERSION.SDK_INT == 37
        && "PTP-AN00 11.0.0.117(SP2C00E117R102P1)".equals(Build.DISPLAY);
  }

  @Override
  public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable {
    // Requiring both the package and the process name to equal HOST skips the launcher's secondary
    // processes.
    if (!HOST.equals(param.packageName) || !HOST.equals(param.processName) || !device()) {
      return;
    }
    XC_MethodHook attach = new XC_MethodHook() {
      @Override
      protected void afterHookedMethod(MethodHookParam hook) {
        // The static flag makes the setup run only once per process, even if attach fires again.
        if (attached) return;
        attached = true;
        Context appContext = (Context) hook.args[0];
        ArrayList<XC_MethodHook.Unhook> handles = new ArrayList<>();
        String failure = null;
        try {
          long version = appContext.getPackageManager()
              .getPackageInfo(HOST, 0).getLongVersionCode();
          // The version must equal this exact value. Otherwise the exception lands in the catch
          // below, leaving engine null and recording the failure text.
          if (version != 18000331L) {
            throw new IllegalStateException("桌面版本不匹配");
          }
          engine = new NativeEngine(appContext, param.classLoader, handles);
          SharedPreferences bootPrefs = appContext.getSharedPreferences(
              "recents_grid_favorites_v3", Context.MODE_PRIVATE);
          engine.setFavorites(Favorites.parse(bootPrefs.getString("favorites", "")));
          engine.restore(bootPrefs.getBoolean("dock_enabled", false));
        } catch (Throwable error) {
          // engine is reset even if the constructor succeeded but a later step threw, so the
          // receiver and install never see a partly configured engine.
          engine = null;
          failure = "初始化失败：" + error.getClass().getSimpleName() + " " + error.getMessage();
          XposedBridge.log(error);
        }
        try {
          SharedPreferences prefs = appContext.getSharedPreferences(
              "recents_grid_favorites_v3", Context.MODE_PRIVATE);
          // An effectively final copy so the anonymous receiver can capture it.
          String startupError = failure;
          appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              try {
                // The PKG uid is looked up on every broadcast. If PKG is not installed, the lookup
                // throws and the catch below replies with the error.
                int uid = appContext.getPackageManager().getApplicationInfo(PKG, 0).uid;
                // Broadcasts from any uid other than PKG's are refused.
                if (getSentFromUid() != uid) {
                  setResultData("拒绝调用");
                  return;
                }
                // Process.myUid() / 100000 yields the Android user id. Both this process and the
                // current user, read by reflection, must be user 0, or the SecurityException
                // becomes an error reply.
                if (Process.myUid() / 100000 != 0
                    || (int) ActivityManager.class.getDeclaredMethod("getCurrentUser").invoke(null) != 0) {
                  throw new SecurityException("仅主用户");
                }
                String op = intent.getStringExtra("op");
                if (engine == null) {
                  setResultData((startupError != null ? startupError : "桌面Hook未初始化")
                      + "\n请把这段发给我。");
                  return;
                }
                if ("favorites".equals(op)) {
                  String raw = intent.getStringExtra("favorites");
                  // parse would quietly return empty slots for null or oversized text. Here those
                  // cases become an error reply instead of wiping the saved favorites.
                  if (raw == null || raw.length() > 4096) throw new IllegalArgumentException("配置无效");
                  String[] favorites = Favorites.parse(raw);
                  // The normalised form is what gets saved, so rejected lines are stored as empty
                  // slots.
                  prefs.edit().putString("favorites", Favorites.format(favorites)).apply();
                  engine.setFavorites(favorites);
                  setResultData("六个应用位已保存到桌面，常用栏已同步。");
                } else if ("enable".equals(op)) {
                  String result = engine.change(true);
                  // The engine's own flag is saved after the change, rather than the requested
                  // value.
                  prefs.edit().putBoolean("dock_enabled", engine.enabled).apply();
                  setResultData(result);
                } else if ("disable".equals(op)) {
                  String result = engine.change(false);
                  prefs.edit().putBoolean("dock_enabled", false).apply();
                  setResultData(result);
                } else {
                  // A missing or unknown op returns connection status plus the engine's probe
                  // text.
                  setResultData("桌面Hook已连接 · 18.0.0.331\n1.0\n" + engine.probe());
                }
              } catch (Throwable error) {
                // Any failure, including the uid and user checks, becomes a reply instead of
                // propagating into the launcher.
                setResultData("未完成：" + error.getClass().getSimpleName()
                    + " " + error.getMessage());
              }
            }
          }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
        } catch (Throwable error) {
          XposedBridge.log(error);
        }
        // Hooks are installed only when setup succeeded. An install failure is kept in
        // engine.initError and logged.
        if (engine != null) {
          try {
            engine.install(param.classLoader);
            XposedBridge.log("HonorRecentsGrid 1.0: hooks installed");
          } catch (Throwable error) {
            engine.initError = error.getClass().getSimpleName() + " " + error.getMessage();
            XposedBridge.log(error);
          }
        }
      }
    };
    // The hook runs after attach, so the context passed as args[0] is already attached.
    XposedHelpers.findAndHookMethod(Application.class, "attach", Context.class, attach);
  }
}
