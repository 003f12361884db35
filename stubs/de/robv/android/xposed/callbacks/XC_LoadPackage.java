/*
 * Stand-in for the Xposed framework, which cannot be had here: what the host tells a module about
 * the package that its process loads.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
  private XC_LoadPackage() {}

  public static final class LoadPackageParam {
    public String packageName;
    public String processName;
    public ClassLoader classLoader;

    public LoadPackageParam(String packageName, String processName, ClassLoader classLoader) {
      this.packageName = packageName;
      this.processName = processName;
      this.classLoader = classLoader;
    }
  }
}
