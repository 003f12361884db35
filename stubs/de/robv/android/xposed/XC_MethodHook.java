/*
 * Stand-in for the Xposed framework, which cannot be had here: a callback that XposedBridge runs
 * before and after the method or constructor it is hooked on.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {
  protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

  protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

  public static final class MethodHookParam {
    /** The receiver; for a constructor, null before it runs and the new instance after. */
    public Object thisObject;
    public Object[] args;
  }

  /** The handle of one installed hook. */
  public final class Unhook {
    Unhook() {}
  }
}
