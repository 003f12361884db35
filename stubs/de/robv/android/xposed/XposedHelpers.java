/*
 * Stand-in for the Xposed framework, which cannot be had here: reflective helpers that find
 * members declared in superclasses too, handing on to commons-lang3.
 */
package de.robv.android.xposed;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class XposedHelpers {
  private XposedHelpers() {}

  /**
   * Hooks the method declared by type; the last argument is the callback, the ones before it the
   * parameter types.
   */
  public static XC_MethodHook.Unhook findAndHookMethod(Class<?> type, String name,
      Object... parameterTypesAndCallback) {
    int count = parameterTypesAndCallback.length - 1;
    // Parameter types must be Class objects here; a String type name throws ArrayStoreException,
    // whereas Xposed resolves it.
    Class<?>[] parameterTypes = Arrays.copyOf(parameterTypesAndCallback, count, Class[].class);
    try {
      return XposedBridge.hookMethod(type.getDeclaredMethod(name, parameterTypes),
          (XC_MethodHook) parameterTypesAndCallback[count]);
    } catch (NoSuchMethodException error) {
      throw new NoSuchMethodError(type.getName() + "#" + name);
    }
  }

  public static Object callStaticMethod(Class<?> type, String name, Object... args) {
    try {
      return MethodUtils.invokeStaticMethod(type, name, args);
    } catch (ReflectiveOperationException error) {
      throw unwrap(error);
    }
  }

  public static Object callMethod(Object target, String name, Object... args) {
    try {
      return MethodUtils.invokeMethod(target, true, name, args);
    } catch (ReflectiveOperationException error) {
      throw unwrap(error);
    }
  }

  public static boolean getBooleanField(Object target, String name) {
    return (Boolean) getObjectField(target, name);
  }

  public static Object getObjectField(Object target, String name) {
    try {
      return FieldUtils.readField(target, name, true);
    } catch (IllegalAccessException error) {
      throw new IllegalAccessError(error.getMessage());
    }
  }

  public static Object getStaticObjectField(Class<?> type, String name) {
    try {
      return FieldUtils.readStaticField(type, name, true);
    } catch (IllegalAccessException error) {
      throw new IllegalAccessError(error.getMessage());
    }
  }

  private static RuntimeException unwrap(ReflectiveOperationException error) {
    // An exception from the called method surfaces as itself or inside a plain RuntimeException,
    // whereas Xposed throws InvocationTargetError.
    Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
    return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
  }
}
