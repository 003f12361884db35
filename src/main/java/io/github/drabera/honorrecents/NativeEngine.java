/*
 * Xposed hooks on the launcher's recents view keep track of the live view instance and its
 * overview state, and use them to show or hide a six-slot favourites dock laid over the launcher's
 * drag layer. The setOverviewStateEnabled hook calls show() when overview is entered and hide()
 * when it is left, while a 300 ms tick re-shows the dock if it fades and hides it once overview
 * ends. show() attaches the dock at alpha 0, settle() samples the clear button's position, and
 * commit() places and reveals the dock; the anchored flag limits that to once per show. Tapping a
 * slot starts the stored component through the first context that accepts it.
 */
package io.github.drabera.honorrecents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;

final class NativeEngine implements DockView.Sink {
    final Context context;
    final ArrayList<XC_MethodHook.Unhook> handles;
    final Class<?> recents;
    final Class<?> base;
    final Class<?> launcherClass;
    final Class<?> stackClass;

    /**
     * User switch for the dock; change() and restore() set it, and fault() clears it after a
     * drawing error.
     */
    volatile boolean enabled;
    /**
     * Last overview value seen by the hook, so repeated calls with the same value are not treated
     * as a transition.
     */
    volatile boolean lastOverview;
    /**
     * Most recent HnRecentsView instance, refreshed by the constructor, overview-state and sizing
     * hooks.
     */
    volatile View current;
    volatile DockView dock;
    volatile String initError;
    volatile String diagnostic = "未开启；系统后台保持原样。";
    /**
     * Uptime of the last show(); an overview exit reported within 250 ms of it is ignored.
     */
    volatile long shownAt;
    volatile int visibilityToken;
    /**
     * Set by commit() once the dock is placed; show(), hide() and the tick clear it so the next
     * show re-anchors.
     */
    volatile boolean anchored;

    /**
     * Flattened component names, one per dock slot; an empty string marks an empty slot.
     */
    String[] favorites = {"", "", "", "", "", ""};
    /**
     * Latest text from the dock's probe callback, reported by probe().
     */
    volatile String touchLog = "无";
    volatile String lastError = "";
    /**
     * Clear-button readings used by settle(); -1 means no reading yet.
     */
    volatile int sampleA = -1, sampleB = -1;

    /**
     * Class.forName with initialize=false loads the classes without running their static
     * initializers; a missing class throws and aborts construction.
     */
    NativeEngine(Context context, ClassLoader loader, ArrayList<XC_MethodHook.Unhook> handles) throws Throwable {
        this.context = context;
        this.handles = handles;
        recents = Class.forName("com.hihonor.android.launcher.extension.quickstep.views.HnRecentsView", false, loader);
        base = Class.forName("com.android.quickstep.views.RecentsView", false, loader);
        launcherClass = Class.forName("com.hihonor.android.launcher.Launcher", false, loader);
        stackClass = Class.forName("com.hihonor.android.launcher.extension.quickstep.stackrecents.RecentsStyleManager", false, loader);
    }

    void install(ClassLoader loader) throws Throwable {
        // Every constructor is hooked, so each newly built recents view becomes current.
        handles.addAll(XposedBridge.hookAllConstructors(recents, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) { current = (View) param.thisObject; }
        }));
        handles.add(XposedHelpers.findAndHookMethod(base, "setOverviewStateEnabled", boolean.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                // The hook sits on the shared base class, so calls on other RecentsView subclasses
                // are skipped.
                if (!recents.isInstance(param.thisObject)) return;
                current = (View) param.thisObject;
                boolean overview = Boolean.TRUE.equals(param.args[0]);
                // No transition happened, but if overview is still on and the attached dock is
                // faded and unanchored, show() restarts anchoring.
                if (overview == lastOverview) {
                    if (overview && enabled && dock != null && dock.getParent() != null
                            && dock.getAlpha() < .5f && !anchored) show();
                    return;
                }
                lastOverview = overview;
                if (overview) {
                    if (enabled) { show(); startTick(); }
                } else if (SystemClock.uptimeMillis() - shownAt > 250) hide();
            }
        }));
        handles.add(XposedHelpers.findAndHookMethod(base, "updateSizeAndPadding", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (recents.isInstance(param.thisObject)) current = (View) param.thisObject;
            }
        }));
    }

    boolean portrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int dp(float v) { return Math.round(v * context.getResources().getDisplayMetrics().density); }

    /**
     * Returns a status message; an init error blocks any change, and when the view is known its
     * mOverviewStateEnabled field decides which message is shown.
     */
    String change(boolean on) {
        if (initError != null) return "Hook 初始化失败，未做任何改动：\n" + initError;
        enabled = on;
        if (!on) { hide(); return "已隐藏常用栏，系统后台保持原样。"; }
        if (current == null) return "已开启。先进入一次后台即可显示常用栏。";
        show();
        return XposedHelpers.getBooleanField(current, "mOverviewStateEnabled")
                ? "已显示常用栏。" : "已开启；下次进入后台时显示。";
    }

    /**
     * Restores only the flag and message, without touching any view.
     */
    void restore(boolean on) {
        enabled = on;
        diagnostic = on ? "已按上次状态恢复：进入后台时显示常用栏。" : "未开启；系统后台保持原样。";
    }

    /**
     * Pads or truncates to six slots, e.g. a four-element input leaves slots 4 and 5 as "".
     */
    void setFavorites(String[] apps) {
        String[] copy = new String[Favorites.SIZE];
        for (int i = 0; i < Favorites.SIZE; i++) copy[i] = i < apps.length ? apps[i] : "";
        favorites = copy;
        if (dock != null) refreshIcons(dock);
    }

    /**
     * The launcher's drag layer, or null when there is no launcher, the layer is not a ViewGroup,
     * or reflection throws.
     */
    private ViewGroup host() {
        try {
            Object launcher = XposedHelpers.callStaticMethod(launcherClass, "getLauncher");
            if (launcher == null) return null;
            Object drag = XposedHelpers.callMethod(launcher, "getDragLayer");
            return drag instanceof ViewGroup ? (ViewGroup) drag : null;
        } catch (Throwable ignored) { return null; }
    }

    void resetClear() {
        try {
            Object launcher = XposedHelpers.callStaticMethod(launcherClass, "getLauncher");
            Object clear = launcher == null ? null : XposedHelpers.callMethod(launcher, "getRecentClearView");
            if (clear instanceof View) {
                ((View) clear).setTranslationX(0);
                ((View) clear).setTranslationY(0);
            }
        } catch (Throwable ignored) {}
    }

    void show() {
        try {
            ViewGroup host = host();
            if (host == null) return;
            // The dock is built lazily once and reused across shows.
            if (dock == null) {
                dock = new DockView(context, this);
                dock.setProbe(text -> touchLog = text);
            }
            boolean dark = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            dock.setDark(dark);
            refreshIcons(dock);
            // Attached to the current drag layer (moved there from an old one after the launcher is
            // recreated), full width and 84 dp tall at the top; its real Y is set later by commit().
            if (dock.getParent() != host) {
                if (dock.getParent() instanceof ViewGroup) ((ViewGroup) dock.getParent()).removeView(dock);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, dp(84));
                lp.gravity = Gravity.TOP;
                host.addView(dock, lp);
            }
            dock.setElevation(dp(30));
            dock.setVisibility(View.VISIBLE);
            shownAt = SystemClock.uptimeMillis();
            anchored = false;
            sampleA = sampleB = -1;
            // Alpha 0 keeps the dock invisible until commit() has positioned it.
            dock.setAlpha(0f);
            settle(host, 0);
            // Fallback: if settling has not anchored within 1500 ms, commit the first reading or
            // the default position.
            dock.postDelayed(() -> {
                if (enabled && dock != null && !anchored && inOverview()) {
                    commit(sampleA >= 0 ? sampleA : defaultTop(host));
                }
            }, 1500);
        } catch (Throwable t) { fault(t); }
    }

    // Anchors the dock once two consecutive measurements of the clear button agree within 2px.
    private void settle(ViewGroup host, int attempt) {
        if (!enabled || dock == null || host == null || anchored) return;
        int measured = measureTop(host);
        boolean steady = false;
        if (measured >= 0) {
            // The first reading is stored; a second within 2 px confirms it, otherwise the new
            // reading restarts the pair. Example: 900, 940, 941 gives sampleA 900, then 940, then
            // a commit at 941.
            if (sampleA < 0) sampleA = measured;
            else if (Math.abs(measured - sampleA) <= 2) {
                sampleB = measured;
                steady = true;
            } else { sampleA = measured; sampleB = -1; }
        }
        if (steady && sampleB >= 0) { commit(sampleB); return; }
        // Retries every 120 ms; after attempt 8 (nine readings) it commits the best guess.
        if (attempt < 8) dock.postDelayed(() -> settle(host, attempt + 1), 120);
        else commit(sampleA >= 0 ? sampleA : defaultTop(host));
    }

    private void commit(int top) {
        // Stale callbacks from settle() or the 1500 ms fallback do nothing once anchored or after
        // overview has ended.
        if (dock == null || anchored || !inOverview()) return;
        anchored = true;
        dock.animate().cancel();
        dock.setY(top);
        dock.setVisibility(View.VISIBLE);
        dock.setAlpha(1f);
        note("anchor=" + top);
    }

    /**
     * Requires mOverviewStateEnabled to be true and, when RecentsAnimUtils.isOverviewState returns
     * a non-null value, that value to be true; if the lookup throws, the field alone decides.
     */
    boolean inOverview() {
        try {
            View current = this.current;
            if (current == null) return false;
            if (!XposedHelpers.getBooleanField(current, "mOverviewStateEnabled")) return false;
            Object state = XposedHelpers.callStaticMethod(Class.forName("com.hihonor.android.launcher.quickstep.util.RecentsAnimUtils", false, context.getClassLoader()), "isOverviewState");
            return state == null || Boolean.TRUE.equals(state);
        } catch (Throwable ignored) {
            try { return XposedHelpers.getBooleanField(this.current, "mOverviewStateEnabled"); }
            catch (Throwable ignored2) { return false; }
        }
    }

    /**
     * While enabled it reschedules every 300 ms, re-showing from scratch when the dock is hidden
     * or below half alpha, unless a settle started less than 1500 ms ago is still under way, and
     * stops after hiding once overview ends.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            DockView v = dock;
            if (v == null || !enabled) return;
            if (!inOverview()) { hide(); return; }
            if (v.getVisibility() != View.VISIBLE || v.getAlpha() < .5f
                    && (anchored || SystemClock.uptimeMillis() - shownAt > 1500)) {
                anchored = false;
                sampleA = sampleB = -1;
                show();
            }
            v.postDelayed(this, 300);
        }
    };

    void startTick() {
        DockView v = dock;
        if (v == null) return;
        // Removing the pending tick first keeps only one tick loop running.
        v.removeCallbacks(tick);
        v.postDelayed(tick, 320);
    }

    private void note(String s) {
        try { XposedBridge.log("HonorRecentsGrid dock " + s); } catch (Throwable ignored) {}
    }

    /**
     * Places the dock 46 dp above the host bottom; at density 3 with host height 2400 that is
     * 2400-252-138 = 2010, never below 0.
     */
    private int defaultTop(ViewGroup host) {
        int h = dp(84);
        return Math.max(0, host.getHeight() - h - dp(46));
    }

    // Top of the dock centred on the recents clear button, clamped to the host; -1 if unavailable.
    private int measureTop(ViewGroup host) {
        int h = dp(84);
        try {
            Object launcher = XposedHelpers.callStaticMethod(launcherClass, "getLauncher");
            Object clear = launcher == null ? null : XposedHelpers.callMethod(launcher, "getRecentClearView");
            if (!(clear instanceof View)) return -1;
            View v = (View) clear;
            if (v.getHeight() <= 0 || v.getWidth() <= 0 || v.getVisibility() != View.VISIBLE) return -1;
            int[] vLoc = new int[2], hLoc = new int[2];
            v.getLocationOnScreen(vLoc);
            host.getLocationOnScreen(hLoc);
            // Converts the button centre to host coordinates. Example: button y 2100, height 120,
            // host y 0 gives 2160; minus 126 gives 2034, then clamped to 0..hostHeight-252.
            float center = vLoc[1] + v.getHeight() / 2f - hLoc[1];
            return Math.max(0, Math.min(Math.round(center - h / 2f), host.getHeight() - h));
        } catch (Throwable ignored) { return -1; }
    }

    void hide() {
        final DockView v = dock;
        if (v == null) return;
        // Cancelling the tick and any animation first keeps either from re-showing the dock after
        // it is hidden.
        visibilityToken++;
        anchored = false;
        try {
            v.removeCallbacks(tick);
            v.animate().cancel();
            v.setAlpha(0f);
            v.setVisibility(View.GONE);
        } catch (Throwable ignored) { v.setVisibility(View.GONE); }
    }

    /**
     * Always passes six entries, with null where a slot is empty, unparsable, or its package icon
     * cannot be loaded.
     */
    private void refreshIcons(DockView v) {
        PackageManager pm = context.getPackageManager();
        ArrayList<Drawable> icons = new ArrayList<>();
        for (int i = 0; i < Favorites.SIZE; i++) {
            Drawable icon = null;
            try {
                String c = favorites[i];
                if (c != null && !c.isEmpty()) {
                    ComponentName cn = ComponentName.unflattenFromString(c);
                    if (cn != null) icon = pm.getApplicationIcon(cn.getPackageName());
                }
            } catch (Throwable ignored) {}
            icons.add(icon);
        }
        v.setIcons(icons);
    }

    /**
     * An index outside 0..5 throws inside the try and is recorded in lastError like any launch
     * failure.
     */
    @Override public void open(int index) {
        try {
            String c = favorites[index];
            if (c == null || c.isEmpty()) return;
            ComponentName cn = ComponentName.unflattenFromString(c);
            if (cn == null) return;
            // NEW_TASK is set because some starters below are not activity contexts.
            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(cn)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Tries the launcher, then the recents view's context, then the module context; the
            // first start that does not throw clears lastError.
            ArrayList<Context> starters = new ArrayList<>();
            try {
                Object launcher = XposedHelpers.callStaticMethod(launcherClass, "getLauncher");
                if (launcher instanceof Context) starters.add((Context) launcher);
            } catch (Throwable ignored) {}
            if (current != null && current.getContext() != null) starters.add(current.getContext());
            starters.add(context);
            Throwable last = null;
            for (Context starter : starters) {
                try {
                    starter.startActivity(it);
                    lastError = "";
                    return;
                } catch (Throwable starterError) { last = starterError; }
            }
            // Rethrows the last failure so the outer catch records it.
            if (last != null) throw last;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            diagnostic = "打开失败：" + lastError;
            XposedBridge.log(t);
        }
    }

    /**
     * Disables the dock and hides it, so a failing draw does not repeat on each show.
     */
    void fault(Throwable t) {
        enabled = false;
        diagnostic = "常用栏绘制异常，已隐藏：" + t.getClass().getSimpleName();
        XposedBridge.log(t);
        try { hide(); } catch (Throwable ignored) {}
    }

    /**
     * Builds a multi-line status report; each reflective section has its own try, so a missing
     * field drops only that line.
     */
    String probe() {
        if (initError != null) return "初始化失败，未安装行为 Hook：\n" + initError;
        StringBuilder s = new StringBuilder("探测 · 1.0");
        s.append("\n状态=").append(enabled ? "开启" : "关闭");
        View cv = current;
        s.append(" 原生视图=").append(cv != null);
        if (cv != null) try {
            s.append("\n任务卡=").append(XposedHelpers.callMethod(cv, "getTaskViewCount"));
            Rect size = (Rect) XposedHelpers.getObjectField(cv, "mLastComputedTaskSize");
            s.append(" 单卡=").append(size == null ? "null" : size.width() + "x" + size.height());
        } catch (Throwable ignored) {}
        try {
            s.append("\n样式=").append(XposedHelpers.getStaticObjectField(stackClass, "mRecentsStyle"))
                    .append(" stack=").append(XposedHelpers.callStaticMethod(stackClass, "isStackRecents"));
        } catch (Throwable ignored) {}
        s.append("\n常用栏=").append(dock == null ? "未创建"
                : dock.getParent() == null ? "未挂载"
                : "已挂载 vis=" + (dock.getVisibility() == View.VISIBLE ? "显示" : "隐藏")
                        + " alpha=" + Math.round(dock.getAlpha() * 100) + "%"
                        + " z=" + (int) dock.getElevation());
        int n = 0;
        for (String item : favorites) if (item != null && !item.isEmpty()) n++;
        s.append(" 已配置=").append(n).append("/6");
        s.append(" 布局=整栏+向清空键看齐");
        s.append("\n触摸=").append(touchLog);
        if (lastError != null && !lastError.isEmpty()) s.append("\n启动错误=").append(lastError);
        return s.toString();
    }
}
