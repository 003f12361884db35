/*
 * Checks the conditions under which Hook sets itself up, using Host to start simulated launcher
 * processes. The engine and the broadcast receiver should exist only for the launcher package, in
 * its main process, on the accepted device model. A repeated attach must not build a second
 * engine, and requests from users other than the main user are refused.
 */
package io.github.drabera.honorrecents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HookGatesTest {
  private final Host host = new Host();

  @Test
  public void anotherPackageProcessOrDeviceHooksNothing() throws Throwable {
    host.startProcess("com.example.other", Hook.HOST);
    assertNull(Hook.engine);
    assertNull(host.send(null));
    host.startProcess(Hook.HOST, Hook.HOST + ":widget");
    assertNull(Hook.engine);
    assertNull(host.send(null));
    // The package and process are right here, but the model no longer matches the PTP-AN00 build
    // that Host sets.
    ReflectionHelpers.setStaticField(Build.class, "MODEL", "PTP-AN10");
    host.startProcess(Hook.HOST, Hook.HOST);
    assertNull(Hook.engine);
    assertNull(host.send(null));
  }

  @Test
  public void aSecondAttachSetsUpOnce() throws Throwable {
    host.startProcess(Hook.HOST, Hook.HOST);
    NativeEngine engine = Hook.engine;
    // A second Application.attach in the same process should leave the engine and the single
    // receiver as they were.
    XposedBridge.invokeHooked(Application.class.getDeclaredMethod("attach", Context.class),
        new Application(), host.application.getBaseContext());
    assertSame(engine, Hook.engine);
    assertEquals(1, shadowOf(host.application).getRegisteredReceivers().size());
  }

  /** Under Robolectric the current user follows the process's uid, so one uid covers both reads. */
  @Test
  public void onlyTheMainUserIsServed() throws Throwable {
    host.startProcess(Hook.HOST, Hook.HOST);
    // An Android uid divides by 100000 into a user id and an app id, so 1010100 is user 10 with
    // the launcher's app id 10100.
    ShadowProcess.setUid(1010100);
    assertEquals("未完成：SecurityException 仅主用户", host.send("enable"));
    // The refused enable must also leave the engine switched off.
    assertEquals(false, Hook.engine.enabled);
  }
}
