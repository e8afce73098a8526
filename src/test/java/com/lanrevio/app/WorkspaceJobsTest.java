/*
 * Drives MainActivity through AppDriver's home, pair, tap, find and screen against Counter
 * objects, then checks both the screen text and the counter's saved game read through snapshot().
 * counter() prepares a test: it pairs one counter, optionally imports roster units through
 * VoxCommand, refreshes from Actions and opens the page under test. after and type find a field as
 * the view that follows its label in the same parent. Each tap that sends over Bluetooth is
 * followed by settle before anything is asserted.
 */
package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevio.stubs.Counter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Battle workspace tabs, opened from the Battle desk's page buttons. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
    /**
     * Paired in this order, they appear as Counter 1 and Counter 2.
     */
    private static final String ONE = "AA:BB:CC:DD:EE:01", TWO = "AA:BB:CC:DD:EE:02";
    /**
     * Set by home(); phase() reads the phone's MatchStore through it.
     */
    private MainActivity app;

    /**
     * Launches and pairs a counter; shows each unit named on it from Battle Studio's roster (VoxCommand's "Your T'au
     * list"); opens the workspace from the Battle desk, reads the counter's saved game where a page asks, goes to the page.
     */
    private Counter counter(String page, String... units) throws Exception {
        app = home(); Counter counter = pair(ONE); settle();
        if (units.length > 0) {
            tap("VoxCommand"); tap("Rosters"); tap("Your T'au list"); tap("Review import"); tap("Use roster");
            // Polls up to 100 times, 50 ms apart, idling between sleeps until the import shows it
            // is saved.
            for (int i = 0; i < 100 && find("Reference saved offline") == null; i++) { Thread.sleep(50); idle(); }
            tap("Back to LanreVio"); tap("Play · Roster"); tap("Roster");
            // Each unit's button follows its name label in the roster list.
            for (String unit : units) { after(unit).performClick(); settle(); }
            tap("Back to counter");
        }
        // Refreshes only when the button is shown, so the app holds the saved game the roster
        // changed.
        tap("Actions"); if (find("Refresh selected counter") != null) { tap("Refresh selected counter"); settle(); }
        tap(page); return counter;
    }

    /** The view after the one whose text starts so: a field after its label, a roster unit's button. */
    private static TextView after(String label) { TextView view = find(label); assertNotNull(label + "\n" + screen(), view); ViewGroup parent = (ViewGroup) view.getParent(); return (TextView) parent.getChildAt(parent.indexOfChild(view) + 1); }
    private static void type(String label, String text) { after(label).setText(text); }
    private static void settle() { idle(3000); }
    private static void shown(String text) { assertNotNull("No \"" + text + "\" on screen:\n" + screen(), find(text)); }
    /**
     * Reads the unit named by activeUnitId from the counter's own snapshot.
     */
    private static JSONObject unit(Counter counter) throws Exception { JSONObject game = counter.snapshot(); return game.getJSONObject("units").getJSONObject(game.getString("activeUnitId")); }
    /**
     * Returns the effects as JSON text, for example ["Guided"] or [] when empty.
     */
    private static String effects(Counter counter) throws Exception { return unit(counter).getJSONArray("effects").toString(); }
    private int phase() { return new MatchStore(app).load().phase; }
    /**
     * Selects both counter cards and stages the condition; the caller decides whether to send or
     * cancel.
     */
    private void batch(String condition) { tap("Review a group command"); tap("Counter 1 ·"); tap("Counter 2 ·"); type("Condition to add", condition); tap("Review"); }

    @Test public void armyCardsSwitchAndGroupCommand() throws Exception {
        app = home(); Counter one = pair(ONE); settle(); Counter two = pair(TWO); settle();
        // A freshly placed counter holds one unit at 10 of 10 wounds.
        tap("Army"); shown("Counter 1 · LanreVio\n10 / 10 wounds"); shown("Counter 2 · LanreVio\n10 / 10 wounds");
        tap("Counter 1 ·"); settle(); shown("Counter 1 · LanreVio · confirmed");
        tap("Next counter ›"); settle(); shown("Counter 2 · LanreVio · confirmed");
        tap("‹ Previous counter"); settle(); shown("Counter 1 · LanreVio · confirmed");
        batch("Guided"); tap("Send to these counters"); settle();
        // Both counters stored the condition, not just the phone.
        assertEquals("[\"Guided\"]", effects(one)); assertEquals("[\"Guided\"]", effects(two));
        shown("Counter 1: Saved and verified"); shown("Counter 2: Saved and verified");
        // Cancelled while it connects to the first target, the batch sends nothing more.
        batch("Stealth"); find("Send to these counters").performClick(); shadowOf(Looper.getMainLooper()).runOneTask();
        tap("Cancel remaining batch"); settle();
        // Counter 2 keeps only the earlier Guided, so Stealth never reached it.
        shown("Counter 1: Paused / confirmation may be unknown"); assertEquals("[\"Guided\"]", effects(two));
    }

    @Test public void actionsPadLocateStartupAndUnitSwitch() throws Exception {
        // maximum is taken from the unit active after the roster import, so the wound checks do
        // not depend on its size.
        Counter one = counter("Actions", "Strike Team", "Commander"); int maximum = unit(one).getInt("maximum");
        tap("Open one-handed command pad"); type("Amount", "2"); tap("Save amount as favorite"); tap("Damage"); tap("Send"); settle();
        assertEquals(maximum - 2, unit(one).getInt("wounds"));
        // The saved favourite prefills the amount as 2.
        tap("Open one-handed command pad"); assertEquals("2", after("Amount").getText().toString()); type("Amount", "1"); tap("Heal"); tap("Send"); settle();
        assertEquals(maximum - 1, unit(one).getInt("wounds"));
        tap("Open one-handed command pad"); tap("Remove models"); tap("Send"); settle();
        assertEquals(0, unit(one).getInt("wounds"));
        // Each of the two locate styles adds one confirmed Locate entry, counted at the History
        // check.
        tap("Find this counter · rim pulse"); settle(); tap("Find this counter · pulse + sound"); tap("Locate"); settle();
        tap("Replay phone-supplied startup clip"); settle(); shown("Connection checked · startup clip played");
        // The unit label is decoded from the counter's state frame, not from the phone's copy.
        tap("Strike Team"); settle(); assertEquals("Strike Team", Protocol.decode(one.state()).labels().unit()); shown("Counter 1 · Strike Team");
        // Splitting on the text gives one more piece than it has occurrences, so 2 means exactly
        // two entries.
        tap("History"); assertEquals(2, screen().split("Locate · Confirmed").length - 1);
    }

    @Test public void conditionsListReorderRemoveReminderSearch() throws Exception {
        Counter one = counter("Conditions", "Strike Team");
        type("New condition", "Guided"); tap("Apply condition"); settle();
        type("New condition", "Stealth"); type("Applied by", "Marker link"); type("Reminder round", "2"); tap("Apply condition"); settle();
        assertEquals("[\"Guided\",\"Stealth\"]", effects(one));
        JSONObject reminder = unit(one).getJSONArray("reminders").getJSONObject(0);
        // The reminder keeps its label and source and starts unacknowledged.
        assertEquals("Stealth Marker link 10 false", reminder.getString("label") + " " + reminder.getString("source") + " " + reminder.getInt("due") + " " + reminder.getBoolean("ack"));
        shown("1. Guided"); shown("2. Stealth"); shown("Marker link · Round 2, turn 1, Command");
        // Moving the first condition down swaps the order on the counter as well.
        tap("↓"); settle(); assertEquals("[\"Stealth\",\"Guided\"]", effects(one)); shown("1. Stealth");
        tap("Remove"); settle(); assertEquals("[\"Guided\"]", effects(one));
        type("Search saved rules", "pulse pistol"); tap("Find matching references");
        String found = find("Imported equipment").getText().toString();
        // Only the equipment line is shown, without the reference version.
        assertTrue(found, found.contains("1x Pulse pistol") && !found.contains("Reference version")); shown("Saved references · Strike Team");
    }

    @Test public void referencesReaderKeepsItsPage() throws Exception {
        counter("References", "Strike Team");
        shown("Imported equipment"); shown("page 1 of "); tap("Next →");
        String second = screen(); shown("page 2 of ");
        // The whole screen matches, so the reader reopens on page 2 rather than page 1.
        tap("Back to counter"); tap("References"); assertEquals(second, screen());
        tap("← Previous"); shown("page 1 of "); shown("Imported equipment");
    }

    @Test public void turnPhaseSyncRemindersAndUses() throws Exception {
        Counter one = counter("Conditions", "Strike Team");
        type("New condition", "Guided"); type("Applied by", "Marker link"); type("Reminder round", "1"); tap("Apply condition"); settle();
        // A reminder set for round 1 is already due, and its source shows one use in the round.
        tap("Turn"); shown("Round 1 · Player 1 · Command"); shown("DUE · Guided\nMarker link"); shown("Marker link: 1/1 · round");
        tap("Mark handled · Guided"); settle();
        // The acknowledgement is saved on the counter, and the due entry leaves the screen.
        assertTrue(unit(one).getJSONArray("reminders").getJSONObject(0).getBoolean("ack")); assertNull(find("DUE · "));
        // A change turned on the counter first: the counter refuses the phase, and the phone keeps its own.
        one.dial(0); tap("Next phase · phone + selected counter"); settle();
        // Neither side advanced; the refresh picks up the new revision so the retry can succeed.
        assertEquals(0, one.snapshot().getInt("phaseStep")); assertEquals(0, phase()); tap("Refresh selected counter"); settle();
        tap("Next phase · phone + selected counter"); settle();
        assertEquals(1, one.snapshot().getInt("phaseStep")); assertEquals(1, phase()); shown("Round 1 · Player 1 · Movement");
        // The phase is advanced in VoxCommand only; the sync then pushes phase step 2 to the
        // counter.
        tap("Back to counter"); tap("VoxCommand"); tap("Match"); tap("Next phase →"); tap("Back to LanreVio");
        tap("Turn"); tap("Sync current phone phase"); settle();
        assertEquals(2, one.snapshot().getInt("phaseStep")); shown("Selected counter: Round 1, turn 1, Shooting");
    }

    @Test public void historyTimelineAndPhaseUndo() throws Exception {
        Counter one = counter("Turn");
        tap("Next phase · phone + selected counter"); settle(); assertEquals(1, one.snapshot().getInt("phaseStep"));
        tap("History"); shown("Counter 1 · LanreVio\nSet phase · Confirmed");
        // The counter restores the game it had before the phase change, and the phone's phase
        // returns to 0 too.
        tap("Undo latest confirmed change on Counter 1"); settle();
        assertEquals(0, one.snapshot().getInt("phaseStep")); assertEquals(0, phase());
        // Newer entries come first, so Undo is listed above Set phase.
        String timeline = screen(); assertTrue(timeline, timeline.indexOf("Undo · Confirmed") < timeline.indexOf("Set phase · Confirmed"));
        // After one undo, no further undo is offered.
        assertNull(find("Undo latest"));
    }

    @Test public void outboxStageReviewApplyRemove() throws Exception {
        Counter one = counter("Outbox");
        type("Stage wound change", "-2"); tap("Save pending action");
        type("Or stage an added condition", "Guided"); tap("Save pending action"); settle();
        shown("Counter 1 · LanreVio\nWound change -2 · Pending"); shown("Counter 1 · LanreVio\nAdd Guided · Pending");
        // Staged actions leave the counter's wounds and conditions untouched until they are
        // applied.
        assertEquals(10, unit(one).getInt("wounds")); assertEquals("[]", effects(one));
        // The review compares the saved target with the counter's current unit and wounds before
        // asking.
        tap("Review against current state"); shown("Saved target: LanreVio\nCurrent target: LanreVio\nCurrent wounds: 10\nApply wound change -2?");
        tap("Apply reviewed action"); settle();
        // Applying takes wounds from 10 to 8, and the applied record then offers only removal.
        assertEquals(8, unit(one).getInt("wounds")); assertEquals("Remove pending record", after("Counter 1 · LanreVio\nWound change -2 · Applied").getText().toString());
        // Removing one record leaves the other one pending.
        tap("Remove pending record"); assertNull(find("Counter 1 · LanreVio\nWound change")); shown("Counter 1 · LanreVio\nAdd Guided · Pending");
        assertEquals("[]", effects(one));
        tap("Review against current state"); tap("Apply reviewed action"); settle();
        // With nothing pending, the review button is no longer shown.
        assertEquals("[\"Guided\"]", effects(one)); assertNull(find("Review against current state"));
        assertEquals("Remove pending record", after("Counter 1 · LanreVio\nAdd Guided · Applied").getText().toString());
    }
}
