/*
 * Stand-in for the Xposed framework, which cannot be had here. It keeps the hooks per method or
 * constructor, and gives the host one call, invokeHooked, that runs a member the way the framework
 * does inside the runtime: its before-hooks, the original, its after-hooks. log writes to standard
 * output.
 */
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
  private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

  private XposedBridge() {}

  public static void log(String text) {
    System.out.println("Xposed: " + text);
  }

  public static void log(Throwable error) {
    log(error.toString());
  }

  static synchronized XC_MethodHook.Unhook hookMethod(Member member, XC_MethodHook callback) {
    hooks.computeIfAbsent(member, key -> new ArrayList<>()).add(callback);
    return callback.new Unhook();
  }

  public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> type, XC_MethodHook callback) {
    Set<XC_MethodHook.Unhook> handles = new LinkedHashSet<>();
    for (Constructor<?> constructor : type.getDeclaredConstructors()) {
      handles.add(hookMethod(constructor, callback));
    }
    return handles;
  }

  /** Host side: forgets every hook, as a new process would. */
  public static synchronized void unhookAll() {
    hooks.clear();
  }

  /**
   * Host side: runs a method (on thisObject) or a constructor (thisObject null) through its hooks
   * and returns the method's result or the new instance.
   */
  public static Object invokeHooked(Member member, Object thisObject, Object... args)
      throws Throwable {
    List<XC_MethodHook> callbacks;
    synchronized (XposedBridge.class) {
      callbacks = new ArrayList<>(hooks.getOrDefault(member, List.of()));
    }
    XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
    param.thisObject = thisObject;
    param.args = args;
    for (XC_MethodHook callback : callbacks) callback.beforeHookedMethod(param);
    ((AccessibleObject) member).setAccessible(true);
    Object result;
    try {
      if (member instanceof Constructor) {
        result = ((Constructor<?>) member).newInstance(param.args);
        param.thisObject = result;
      } else {
        result = ((Method) member).invoke(param.thisObject, param.args);
      }
    } catch (InvocationTargetException error) {
      throw error.getCause();
    }
    for (int i = callbacks.size() - 1; i >= 0; i--) callbacks.get(i).afterHookedMethod(param);
    return result;
  }
}
