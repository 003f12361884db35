/*
 * The start: the module runs in the launcher stand-in as the Xposed framework would load it, and
 * each job's reply or result is printed. Run alone: mvn -q test -Dtest=HostExample
 */
package io.github.drabera.honorrecents;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void run() throws Throwable {
    Host host = Host.launched();
    // Each child view of the recents view counts as one task card in the status reply, because
    // getTaskViewCount returns the child count.
    host.launcher.getRecentsView().addView(new View(host.launcher));
    host.launcher.getRecentsView().addView(new View(host.launcher));
    // The text mixes a short-form component with blank lines and a line that is not a component,
    // to show how the reply reports the normalised slots.
    print("favorites", host.send(Host.PKG_UID, "favorites",
        Host.APP + "/.MainActivity\n\nnot a component\n\n\ncom.example.mail/.Inbox"));
    print("favorites without text", host.send("favorites"));
    print("disable", host.send("disable"));
    print("enable", host.send("enable"));
    print("status", host.send(null));
    // Uid 10999 is not PKG_UID, so this shows the reply given to an unrecognised sender.
    print("another sender", host.send(10999, null, null));

    host.overview(true);
    DockView dock = Hook.engine.dock;
    int[] clear = new int[2];
    host.launcher.getRecentClearView().getLocationOnScreen(clear);
    View button = host.launcher.getRecentClearView();
    // The clear button's centre is its screen top plus half its height. It is printed next to the
    // dock's top and height so the anchoring can be compared by eye.
    print("overview", "dock top=" + (int) dock.getY() + " height=" + dock.getHeight()
        + " alpha=" + dock.getAlpha() + "; clear button centre y="
        + (clear[1] + button.getHeight() / 2));
    Host.draw(dock);
    // The tap lands at the centre of slot 0, halfway down the dock. If the slot has no working
    // target, the launcher records no started activity.
    Host.tap(dock, Host.slotX(dock, 0), dock.getHeight() / 2f);
    Intent started = shadowOf(host.launcher).getNextStartedActivity();
    print("tap slot 0", started == null ? "nothing started" : started.getComponent().flattenToString());
    host.overview(false);
    print("leave overview", "dock visible=" + (dock.getVisibility() == View.VISIBLE));
    print("status", host.send(null));

    // A new process and launcher show which settings survive a restart.
    host.startProcess(Hook.HOST, Hook.HOST);
    host.startLauncher();
    print("after restart", host.send(null));

    // Raising the installed launcher version by one and restarting shows the reply once the
    // version check refuses to set up.
    host.install(Hook.HOST, Host.LAUNCHER_VERSION + 1, 10100);
    host.startProcess(Hook.HOST, Hook.HOST);
    print("other launcher version", host.send("enable"));
  }

  private static void print(String job, String reply) {
    System.out.println("== " + job + "\n" + reply);
  }
}
