/*
 * Stand-in for the Xposed framework, which cannot be had here: the interface of a module class
 * that the framework loads and tells about each package it loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
  void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
