package com.lanrevio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrevio.stubs.Counter;
import com.lanrevio.stubs.WebServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives the app as a user would: launch MainActivity, read the windows on screen, tap by label. */
final class AppDriver {
    private AppDriver() {}

    /** Launches MainActivity on a phone with Bluetooth on and the app's permissions granted, the stand-ins running. */
    static MainActivity launch() throws Exception { return launch(null); }
    static MainActivity launch(Intent intent) throws Exception {
        WebServices.start(); Counter.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get(); idle(); return activity;
    }

    /** Launches the app and closes Battle Studio, which opens by itself, to reach the home screen. */
    static MainActivity home() throws Exception { MainActivity home = launch(); tap("Back to counter"); return home; }

    /** Idles, letting background threads run, until the text is on screen. */
    static void waitFor(String text) throws Exception {
        for (int i = 0; !screen().contains(text); i++) { assertTrue("No \"" + text + "\" on screen:\n" + screen(), i < 600); idle(250); Thread.sleep(20); }
    }

    /** Finds the counter at the address with "Find nearby LanreVio instead" and pairs it from the list. */
    static Counter pair(String address) {
        Counter counter = Counter.at(address); tap("Find nearby LanreVio instead");
        tap("LanreVio " + address.replace(":", "").substring(6)); return counter;
    }

    static void idle() { idle(100); }
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The windows on screen, top first. */
    static List<View> windows() {
        ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        List<View> out = new ArrayList<>(); for (View view : manager.getViews()) if (view.isShown()) out.add(0, view); return out;
    }

    /** The first shown view on the top-most window that holds one whose text starts with the given text. */
    static TextView find(String text) {
        for (View window : windows()) { TextView found = find(window, text); if (found != null) return found; }
        return null;
    }
    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView t && t.getText().toString().startsWith(text)) return t;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { TextView found = find(group.getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    static void tap(String text) { TextView view = find(text); assertNotNull("No \"" + text + "\" on screen:\n" + screen(), view); view.performClick(); idle(); }

    /** All texts on screen, top window first, one a line. */
    static String screen() { StringBuilder out = new StringBuilder(); for (View window : windows()) texts(window, out); return out.toString(); }
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView t && t.getText().length() > 0) out.append(t.getText()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }
}
