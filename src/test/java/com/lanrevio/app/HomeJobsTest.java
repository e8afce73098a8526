/*
 * Drives MainActivity end to end under Robolectric, with the stub Counter and Camera from
 * com.lanrevio.stubs standing in for hardware. Each test taps visible text or content descriptions
 * through the AppDriver helpers and lets posted work run with idle. It then checks both the screen
 * and the stub's own state, decoded by Protocol.decode, so a pass means app and counter agree. The
 * local helpers find views by content description, dig the EditText out of a dialog and call
 * onStart or onStop directly.
 */
package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanrevio.stubs.Camera;
import com.lanrevio.stubs.Counter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen and its battle desk, driven through MainActivity with the counter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Two counter addresses; paired in this order they appear as Counter 1 and Counter 2.
     */
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";

    /**
     * Decodes the stub's raw state bytes the same way the app does, so assertions read the wounds,
     * maximum, appearance and labels the counter really holds.
     */
    static Protocol.State on(Counter counter) { return Protocol.decode(counter.state()); }
    /** The first shown view, top window first, whose content description contains the text (any case). */
    static View described(String text) {
        ArrayList<View> out = new ArrayList<>();
        // Roots are searched in the order windows() returns them, and the search stops at the
        // first root with any match, so a dialog above the activity takes precedence.
        for (View root : windows()) { root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); if (!out.isEmpty()) return out.get(0); }
        return null;
    }
    /**
     * idle(1000) afterwards lets work posted by the click, such as the write to the counter, run
     * before the next assertion.
     */
    static void press(String description) { described(description).performClick(); idle(1000); }
    static EditText field(View view) {
        if (view instanceof EditText edit) return edit;
        // Depth-first search of the view tree that returns the first EditText found, or null when
        // there is none.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { EditText found = field(group.getChildAt(i)); if (found != null) return found; }
        return null;
    }
    static void lifecycle(Activity home, boolean start) {
        // Calling onStart/onStop through Instrumentation simulates leaving and returning to the
        // app without recreating the activity.
        if (start) InstrumentationRegistry.getInstrumentation().callActivityOnStart(home); else InstrumentationRegistry.getInstrumentation().callActivityOnStop(home); idle(1000);
    }

    @Test public void launchOpensStudioAndUpdatesFromIntent() throws Exception {
        MainActivity home = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openUpdates", true));
        // The openUpdates extra opens the updates screen and is then removed from the intent.
        assertNotNull(screen(), find("App & counter updates")); assertNotNull(find("BATTLE STUDIO")); assertFalse(home.getIntent().hasExtra("openUpdates"));
        assertTrue(screen().contains("Command the table.\nBATTLE DESK"));
    }

    @Test public void findNearbyPairsReadsSavesAndNumbers() throws Exception {
        // The stub is dialled to 7 before pairing, so the screen must show the counter's value and
        // not a default.
        MainActivity home = home(); Counter counter = Counter.at(A); counter.dial(7);
        tap("Find nearby LanreVio instead"); assertEquals("Tap Connect on your LanreVio. Looking nearby…", find("Tap Connect").getText().toString());
        // The listed device name ends with the last two bytes of address A.
        tap("LanreVio DDEE01"); idle(1000);
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A).getBondState());
        assertEquals(A, home.getPreferences(Activity.MODE_PRIVATE).getString("puck", null));
        // Pairing bonds the device, saves its address under "puck" and numbers it Counter 1.
        assertNotNull(screen(), find("COUNTER 1")); assertNotNull(find("7 / 10 wounds")); assertNotNull(find("Confirmed on Counter 1"));
    }

    @Test public void reconnectOnStartDisconnectByUserAndReconnectSaved() throws Exception {
        MainActivity home = home(); Counter counter = pair(A); idle(1000);
        // After onStop the screen waits for confirmation; onStart reconnects, so the later dial
        // change to 4 shows up.
        lifecycle(home, false); assertNotNull(find("Waiting for confirmation")); lifecycle(home, true);
        counter.dial(4); idle(); assertNotNull(screen(), find("4 / 10 wounds")); assertNotNull(find("Confirmed on Counter 1"));
        tap("Play · Roster · Counters"); tap("Counters"); tap("Disconnect"); tap("Back to counter");
        // After a user disconnect, a stop/start cycle does not reconnect, so the dial change to 3
        // stays unseen until Reconnect is tapped.
        assertNotNull(find("Disconnected. Tap Connect")); lifecycle(home, false); lifecycle(home, true);
        assertNotNull(find("Waiting for confirmation")); counter.dial(3); idle(); assertNull(find("3 / 10 wounds"));
        tap("Reconnect saved LanreVio"); idle(1000); assertNotNull(screen(), find("3 / 10 wounds")); assertNotNull(find("Confirmed on Counter 1"));
    }

    @Test public void scanQrConnectsAnAddressAndRefusesOtherText() throws Exception {
        MainActivity home = home(); Counter counter = Counter.at(A); counter.dial(6);
        // "LANREVIO-42" is not an address, so it is refused and no connection is made.
        tap("Scan LanreVio QR →"); Camera.scan(home, "LANREVIO-42");
        assertNotNull(find("Invalid LanreVio identity. Please scan again.")); assertNotNull(find("Waiting for counter"));
        tap("Scan LanreVio QR →"); Camera.scan(home, A); idle(1000);
        assertEquals(A, home.getPreferences(Activity.MODE_PRIVATE).getString("puck", null));
        assertNotNull(screen(), find("COUNTER 1")); assertNotNull(find("6 / 10 wounds"));
    }

    @Test public void woundDialChangesAreConfirmedAndFollowTheCounter() throws Exception {
        home(); Counter counter = pair(A); idle(1000);
        // At 10 of 10 the increase button is disabled; two decreases leave the counter itself at
        // 8.
        assertFalse(described("Increase wounds").isEnabled()); press("Decrease wounds"); press("Decrease wounds");
        assertEquals(8, on(counter).wounds()); assertEquals("8 of 10 wounds, confirmed", described("8 of 10").getContentDescription().toString());
        assertEquals("CONFIRMED  ·  Battery ~85%", find("CONFIRMED").getText().toString());
        press("Increase wounds"); assertEquals(9, on(counter).wounds()); assertNotNull(described("9 of 10 wounds, confirmed"));
        // A change made on the counter is reflected in the wound description, so the screen
        // follows the device.
        counter.dial(2); idle(); assertNotNull(described("2 of 10 wounds, confirmed"));
    }

    @Test public void woundLimitDialogChecksInputAndCapsWounds() throws Exception {
        home(); Counter counter = pair(A); idle(1000);
        // The dialog's field is prefilled with the current maximum, 10.
        tap("Set wound limit"); EditText limit = field(windows().get(0)); assertEquals("10", limit.getText().toString());
        // Empty, 1000 and 0 each give the same error, which is cleared between tries so each check
        // sees a fresh error; the counter's maximum stays 10.
        for (String bad : new String[]{"", "1000", "0"}) { limit.setText(bad); tap("Save to LanreVio"); assertEquals("Enter a number from 1 to 999", String.valueOf(limit.getError())); limit.setError(null); }
        assertEquals(10, on(counter).maximum());
        limit.setText("6"); tap("Save to LanreVio"); idle(1000); assertNull(find("Maximum wounds"));
        // Lowering the maximum to 6 also caps the wounds from 10 to 6.
        assertEquals(6, on(counter).maximum()); assertEquals(6, on(counter).wounds()); assertNotNull(screen(), find("6 / 6 wounds"));
    }

    @Test public void setupPreviewsAndAppliesAppearanceAndPushesNumber() throws Exception {
        home(); pair(A); idle(1000); Counter second = pair(B); idle(1000);
        // Pairing writes the registry number 2 into the second counter's appearance.
        assertEquals(2, on(second).appearance().counter());
        // The template spinner is found through the view showing its current item; choosing
        // position 2 only previews until Apply is tapped.
        tap("Setup · customize"); assertNotNull(find("SETUP · COUNTER 2")); ((Spinner) find("Celtic Knot").getParent()).setSelection(2); idle();
        assertNotNull(described("Counter 2, Gothic Cathedral, 10 of 10 wounds")); assertNotNull(find("Preview · tap Apply"));
        tap("Apply to Counter 2"); idle(1000);
        // Apply stores template 2 and keeps counter number 2 in the counter's appearance.
        Appearance saved = on(second).appearance(); assertEquals(2, saved.template()); assertEquals(2, saved.counter()); assertNotNull(find("Saved on Counter 2"));
    }

    @Test public void connectionHelpOpensAppPermissions() throws Exception {
        MainActivity home = home(); tap("Connection help"); assertNotNull(find("Let’s connect your LanreVio")); tap("App permissions");
        Intent started = shadowOf(home).getNextStartedActivity();
        // "App permissions" opens the system details screen for this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction()); assertEquals("package:com.lanrevio.app", started.getDataString());
    }

    @Test public void battleDeskSwitchesCountersAndSendsWoundsAndConditions() throws Exception {
        // Three counters are paired, and the second is dialled to 5 so it can be recognised after
        // switching.
        home(); pair(A); idle(1000); Counter second = pair(B); idle(1000); second.dial(5); pair("AA:BB:CC:DD:EE:03"); idle(1000);
        tap("Counter 1"); idle(1000); assertNotNull(find("● Counter 1")); tap("Next ›"); idle(1000); assertNotNull(find("● Counter 2"));
        tap("‹ Previous"); idle(1000); assertNotNull(screen(), find("Confirmed on Counter 1"));
        View amount = find("10"); long t = SystemClock.uptimeMillis();
        // A leftward swipe on Counter 1's wound amount, from x 600 to x 100 over 20 ms at y 100,
        // moves the desk to Counter 2.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 600, 0}, {MotionEvent.ACTION_MOVE, 400, 10}, {MotionEvent.ACTION_UP, 100, 20}}) amount.dispatchTouchEvent(MotionEvent.obtain(t, t + e[2], e[0], e[1], 100, 0));
        idle(1000); assertNotNull(find("● Counter 2")); assertNotNull(find("5 / 10 wounds"));
        List<Integer> seen = new ArrayList<>(); for (String delta : new String[]{"-3", "+1", "-1", "+3"}) { tap(delta); idle(1000); seen.add(on(second).wounds()); }
        // Each delta reaches the counter: 5-3=2, +1 gives 3, -1 gives 2, +3 gives 5.
        assertEquals(List.of(2, 3, 2, 5), seen);
        tap("Guided"); idle(1000); tap("Custom condition"); field(windows().get(0)).setText("Marked"); tap("Send"); idle(1000);
        // The preset and the typed custom condition are sent in order, and the preset shows as a
        // removable chip.
        assertEquals(List.of("Guided", "Marked"), on(second).labels().effects()); assertNotNull(find("Guided  ×"));
        tap("Clear conditions"); idle(1000); assertEquals(List.of(), on(second).labels().effects());
        tap("Army"); assertNotNull(screen(), find("Damage / heal"));
    }
}
