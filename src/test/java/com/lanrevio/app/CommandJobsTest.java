/*
 * End-to-end tests of the VoxCommand panel, driven through AppDriver: launch the app, leave Battle
 * Studio, optionally pair the Counter at ADDRESS, then tap controls by their visible labels.
 * Results are checked on screen and in the MatchModel read back through MatchStore, or on the
 * Counter's recorded state. The lookup helpers search only the top-most window that has a match,
 * so an open dialog hides the panel beneath it. Tests that need units first load the bundled T'au
 * list and wait for its background preparation.
 */
package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrevio.stubs.Counter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The VoxCommand panel (match, rosters, stratagems, history) and its Battle tools, driven from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {
    /**
     * pair lists the device as "LanreVio" plus the last six hex digits, with the colons removed:
     * "AABBCCDDEE05" becomes "DDEE05".
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:05";

    /** Home screen past Battle Studio, optionally paired with a counter, then the VoxCommand panel. */
    static MainActivity open(boolean paired) throws Exception {
        // home() has already tapped "Back to counter".
        MainActivity home = home();
        // Three seconds of main-looper time let the pairing finish before the panel opens.
        if (paired) { pair(ADDRESS); idle(3000); }
        tap("VoxCommand · roster & battle →"); return home;
    }
    /** Player 1 takes the bundled T'au list and waits for its datasheet preparation. */
    static void tau() throws Exception { tap("Rosters"); tap("Your T'au list"); tap("Review import"); tap("Use roster"); waitFor("Update datasheets"); }
    /**
     * Loads a fresh copy from storage on each call, so a model read earlier does not reflect later
     * taps.
     */
    static MatchModel saved(Activity home) { return new MatchStore(home).load(); }
    /**
     * Index 0 is Player 1's roster.
     */
    static RosterImport.Unit unit(Activity home, int i) { return saved(home).players[0].roster.units.get(i); }

    /** Views of a type on the top-most window that has any, in order. */
    static <T extends View> List<T> all(Class<T> type) { List<T> out = new ArrayList<>(); for (View w : windows()) { collect(w, type, out); if (!out.isEmpty()) break; } return out; }
    /**
     * Walks a window depth-first, skipping hidden views and their subtrees. all stops at the first
     * window with any match and returns an empty list if there is none.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (!v.isShown()) return; if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }
    /**
     * Matches by prefix, but only among the TextViews of that top window.
     */
    static boolean shown(String text) { return all(TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith(text)); }
    /**
     * The field index counts the EditTexts on the top window in order. setText fills the field
     * directly rather than typing.
     */
    static void type(int field, String text) { all(EditText.class).get(field).setText(text); }
    /** Taps the n-th view on the top window whose text is exactly this. */
    static void press(String text, int n) { all(TextView.class).stream().filter(t -> t.getText().toString().equals(text)).skip(n).findFirst().orElseThrow().performClick(); idle(); }
    /** All text of the card holding the given title. */
    static String card(String title) { StringBuilder out = new StringBuilder(); ViewGroup c = (ViewGroup) find(title).getParent(); for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof TextView t) out.append(t.getText()).append('\n'); return out.toString(); }
    /**
     * Searches only the direct children of the title's parent and fails with the button label if
     * none matches.
     */
    static TextView cardButton(String title, String button) { ViewGroup c = (ViewGroup) find(title).getParent(); for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof TextView t && t.getText().toString().equals(button)) return t; throw new AssertionError(button); }
    /**
     * Idles after the click so the resulting UI and storage updates run before the next step.
     */
    static void inCard(String title, String button) { cardButton(title, button).performClick(); idle(); }

    @Test public void matchPhasesCpScoresPlayersAndNewGame() throws Exception {
        MainActivity home = open(false);
        // Core CP can be gained only once, so the button disables itself.
        tap("Gain Core CP"); assertFalse(find("Gain Core CP").isEnabled());
        // press skips earlier exact matches, so index 1 hits the second "− CP". Field 1 of the
        // spend dialog holds the reason.
        tap("+ CP"); press("− CP", 1); tap("Spend CP"); type(1, "Insane Bravery"); tap("Spend");
        // One primary and two secondary points make the "3 VP" checked below.
        press("+", 0); press("+", 1); press("+", 1);
        MatchModel m = saved(home);
        // Player 1: +1 from Core CP, +1 from "+ CP", then 1 spent, leaving 1.
        assertEquals(List.of(1, 1, 1, 2, 0, 0), List.of(m.players[0].cp, m.players[0].spent, m.players[0].primary, m.players[0].secondary, m.players[1].cp, m.players[1].spent));
        assertNotNull(find("3 VP")); assertTrue(m.log.contains("R1 · Player 1 · Command — Player 1 spent 1 CP: Insane Bravery"));
        // Undo steps back from Movement to the Command phase.
        tap("Next phase →"); assertNotNull(find("Movement phase")); tap("Undo"); assertNotNull(find("Command phase"));
        for (int i = 0; i < 4; i++) tap("Next phase →");
        // Four more phase steps reach the last phase, then End turn hands over to the second
        // player, whose zero-based index is 1.
        tap("End turn →"); assertNotNull(find("ROUND 1  ·  Player 2")); assertEquals(1, saved(home).active);
        // The three fields are the two player names and the mission.
        tap("Players, mission & new game"); type(0, "Ana"); type(1, "Ben"); type(2, "Take and Hold"); tap("Save names");
        assertNotNull(find("Mission: Take and Hold")); assertNotNull(find("ROUND 1  ·  Ben"));
        // Spinner position 1 picks who goes first. The match that follows expects Ben to start.
        tap("Players, mission & new game"); all(Spinner.class).get(0).setSelection(1); tap("New game"); press("Start", 0);
        // A new game resets the round, phase, CP, score and log, but keeps the names and the
        // mission.
        m = saved(home); assertEquals(List.of(1, 1, 1, 0, 0, 0, 0), List.of(m.round, m.active, m.first, m.phase, m.players[0].cp, m.players[0].primary, m.log.size()));
        assertEquals("Take and Hold", m.mission); assertEquals("Ana", m.players[0].name); assertNotNull(find("ROUND 1  ·  Ben"));
    }

    @Test public void pasteImportWithReviewAndPreparation() throws Exception {
        MainActivity home = open(false); tap("Rosters"); tap("Paste roster");
        // Text without unit entries is refused with an error on the input field.
        type(0, "just some notes"); tap("Review import"); assertTrue(all(EditText.class).get(0).getError().toString().startsWith("No unit entries recognized"));
        type(0, "Faction: T'au Empire\n\nOTHER DATASHEETS\nBroadside Battlesuits (180 points)\nMystery Walker (10 points)");
        // The pasted list names no detachment, so it must be typed in field 1 before use.
        tap("Review import"); assertNotNull(find("Detected Text · 2 units")); assertNotNull(find("Detachment needs confirmation.")); type(1, "Retaliation Cadre"); tap("Use roster");
        waitFor("Update datasheets"); assertEquals("Website references saved for offline play.", ShadowToast.getTextOfLatestToast());
        // Only the unit found in the reference data gets an offline reference card.
        assertTrue(card("1 · Broadside Battlesuits").contains("Reference saved offline")); assertTrue(card("2 · Mystery Walker").contains("No structured offline reference"));
        RosterImport.Unit broadside = unit(home, 0); assertTrue(broadside.datasheet.contains("Heavy rail rifle")); assertFalse(broadside.rulesPack.isBlank()); assertEquals("Retaliation Cadre", saved(home).players[0].roster.detachment);
        // The import logs a points warning, since the text declares no total.
        assertTrue(saved(home).log.contains("Imported 2 units for Player 1; review total points warning"));
    }

    @Test public void bundledListShareAndImportSharedFile() throws Exception {
        MainActivity home = open(false); tau();
        // Units keep their list order, so index 4 is the fifth entry.
        assertNotNull(find("5 units · 650 listed pts · 650 declared")); assertEquals("Stealth Battlesuits", unit(home, 4).name);
        tap("Share roster"); tap("Choose sharing app");
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        ShadowActivity shadow = shadowOf(home); Intent chooser = shadow.getNextStartedActivity(); Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction()); assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file is served through the app's own content authority, and the read grant
        // flag lets the receiving app open it.
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class); assertEquals("com.lanrevio.app.rosters", file.getAuthority());
        // The shared JSON identifies itself with format "LanreVioRoster".
        try (var in = home.getContentResolver().openInputStream(file)) { assertEquals("LanreVioRoster", new JSONObject(new String(in.readAllBytes())).getString("format")); }
        tap("Import shared file"); ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(61, picker.requestCode); assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Returns the shared file itself as the picked document.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file)); idle();
        // List position 1 selects the slot that the waits below confirm is Player 2.
        all(ListView.class).get(0).performItemClick(null, 1, 1); idle(); assertNotNull(find("Detected Shared LanreVio roster · 5 units"));
        tap("Use roster"); waitFor("Player 2 roster"); waitFor("Update datasheets");
        RosterImport.Roster shared = saved(home).players[1].roster; assertEquals(5, shared.units.size()); assertEquals("Retaliation Cadre", shared.detachment);
    }

    @Test public void datasheetEditAndUpdatesWithReview() throws Exception {
        MainActivity home = open(false); tau();
        // The first unit's datasheet opens by default.
        tap("Datasheet"); assertNotNull(find("Commander in Coldstar Battlesuit")); tap("Add / edit datasheet");
        type(0, "M 12 T 5 · my notes"); type(1, "Codex page 12"); tap("Save reference"); assertNotNull(find("M 12 T 5 · my notes")); tap("Close");
        assertEquals("Codex page 12", unit(home, 0).sheetSource);
        // Keeping the current version after the cache review must preserve the manual edit.
        tap("Use offline cache"); waitFor("Review datasheet update"); assertNotNull(find("5 of 5 units matched.")); tap("Keep current");
        assertEquals("M 12 T 5 · my notes", unit(home, 0).datasheet);
        // Applying the snapshot replaces both the datasheet and its source.
        tap("Update datasheets"); waitFor("Review datasheet update"); assertTrue(find("5 of 5 units matched.").getText().toString().contains("Version: 2026.12.1")); tap("Apply snapshot");
        assertTrue(unit(home, 0).sheetSource.startsWith("datasheets.example")); assertTrue(unit(home, 0).datasheet.contains("High-output burst cannon"));
    }

    @Test public void tauReferencesAndAbilityUse() throws Exception {
        MainActivity home = open(false); tau();
        // Saving the pack raises the stored rules revision to 2.
        tap("Update T’au references"); waitFor("T’au references updated"); assertNotNull(find("Pack 1.1.0 saved")); tap("OK");
        assertEquals(2, TauRules.load(home).getInt("revision"));
        tap("Abilities & wargear"); assertTrue(card("Emergency thrusters").contains("1 / 1 uses remaining this battle"));
        inCard("Emergency thrusters", "Record one use · no CP"); tap("Record use");
        // Once the only use is spent, the record button is disabled.
        assertTrue(card("Emergency thrusters").contains("0 / 1 uses remaining this battle")); assertFalse(cardButton("Emergency thrusters", "Record one use · no CP").isEnabled());
        assertTrue(saved(home).log.contains("R1 · Player 1 · Command — Player 1: Emergency thrusters → Commander in Coldstar Battlesuit (no CP)"));
    }

    @Test public void unitDisplaySaveSendAndAssignedUnit() throws Exception {
        // open(true) has paired this address, so Counter.at returns the same device.
        MainActivity home = open(true); Counter counter = Counter.at(ADDRESS); tau();
        tap("Conditions / display"); type(0, "Coldstar"); tap("Add selected condition"); tap("Save in match");
        // The selected condition appears on the unit's card beside its points.
        assertEquals("Coldstar", unit(home, 0).displayName); assertTrue(card("1 · Commander").contains("110 pts  ·  Guided"));
        tap("Conditions / display"); tap("Save & send"); idle(3000);
        // The counter's encoded state is decoded to check both the labels it shows and that a
        // reference is stored.
        Protocol.State state = Protocol.decode(counter.state()); assertEquals(new BoardLabels("Coldstar", List.of("Guided")), state.labels()); assertTrue(state.referenceSaved());
        assertNotNull(find("Counter 1 confirmed · Coldstar · Guided · unit display connected")); assertEquals(unit(home, 0).id, saved(home).assignedUnit);
        tap("Send assigned unit to counter"); tap("Send unit"); idle(3000);
        // The snapshot sent holds the assigned unit and a single roster unit.
        JSONObject snapshot = counter.snapshot(); assertEquals(unit(home, 0).id, snapshot.getString("activeUnitId")); assertEquals(1, snapshot.getInt("rosterUnits"));
        assertTrue(Protocol.decode(counter.state()).rosterStored());
    }

    @Test public void stratagemsFilterTargetsBlockedReasonsAndUse() throws Exception {
        // Gain Core CP plus "+ CP" leaves 2 CP. The default filter shows only stratagems for this
        // phase, so Fire Overwatch is hidden.
        MainActivity home = open(false); tau(); tap("Match"); tap("Gain Core CP"); tap("+ CP"); tap("Stratagems");
        assertNotNull(find("Fail-safe Detonator · 2 CP")); assertNull(find("Fire Overwatch"));
        tap("Showing this phase"); assertNotNull(find("Showing all phases")); assertTrue(card("Fire Overwatch · 1 CP").contains("Different phase or turn"));
        // Using a stratagem is blocked until a target is chosen.
        inCard("Command Re-roll · 1 CP", "Review & use"); assertNotNull(find("Choose a target unit first")); tap("OK");
        // Spinner position 2 is followed by a check that unit 1 is the Strike Team, the target
        // named in the log below.
        all(Spinner.class).get(0).setSelection(2); idle(); assertEquals(unit(home, 1).name, "Strike Team");
        assertTrue(card("Fail-safe Detonator · 2 CP").contains("Requires a BATTLESUIT target"));
        inCard("Command Re-roll · 1 CP", "Review & use"); tap("Confirm & spend");
        // Spending 1 of 2 CP leaves 1, which is why the 2 CP stratagem then reports "Not enough
        // CP".
        MatchModel m = saved(home); assertEquals(List.of(1, 1), List.of(m.players[0].cp, m.players[0].spent));
        assertTrue(m.log.contains("R1 · Player 1 · Command — Player 1 spent 1 CP: Command Re-roll → Strike Team"));
        // The same stratagem cannot repeat this phase, and the target cannot take a second
        // stratagem this phase.
        assertTrue(card("Command Re-roll · 1 CP").contains("Already used this phase")); assertTrue(card("Insane Bravery · 1 CP").contains("Target already used a stratagem this phase"));
        assertTrue(card("Fail-safe Detonator · 2 CP").contains("Not enough CP"));
    }

    @Test public void historyNewestFirstAndUndo() throws Exception {
        MainActivity home = open(false); tap("+ CP"); tap("Next phase →"); tap("History");
        List<String> lines = all(TextView.class).stream().map(t -> t.getText().toString()).filter(t -> t.startsWith("R1 · ")).toList();
        // History lists the newest entry first.
        assertEquals(List.of("R1 · Player 1 · Movement — Phase started; CP gains and expiries need confirmation", "R1 · Player 1 · Command — Player 1: CP +1"), lines);
        // Undo adds its own log entry at the top instead of deleting lines.
        tap("Undo last score / spend / phase"); assertTrue(find("R1 · ").getText().toString().startsWith("R1 · Player 1 · Command — Undo previous"));
        // The first undo reverts only the phase step, and the second reverts the CP gain.
        MatchModel m = saved(home); assertEquals(0, m.phase); assertEquals(1, m.players[0].cp);
        tap("Undo last score / spend / phase"); assertEquals(0, saved(home).players[0].cp);
    }

    @Test public void readinessSoundsReconcileAndFreeze() throws Exception {
        MainActivity home = open(true); Counter counter = Counter.at(ADDRESS); tau();
        tap("Conditions / display"); tap("Save & send"); idle(3000);
        tap("Battle tools"); assertNotNull(find("OFFLINE CHECK NEEDS ATTENTION"));
        // The Strike Team is listed because it still needs a model count.
        tap("Show missing references"); assertTrue(find("OFFLINE CHECK").getText().toString().contains("• Strike Team: confirm model count")); tap("Close");
        tap("Install event sounds on counter"); idle(3000); assertTrue(counter.snapshot().getJSONArray("sounds").length() > 0);
        tap("Refresh counter status"); idle(2000); tap("Review phone / counter differences");
        // The unit is on the counter but not yet on the phone, so it appears as new there.
        assertNotNull(find("Commander in Coldstar Battlesuit: new on counter")); tap("Apply choices"); idle(3000); tap("Close");
        String id = unit(home, 0).id; assertEquals(id, counter.snapshot().getString("activeUnitId"));
        // dial(2) changes the wounds on the counter side, creating a difference that the phone is
        // then told to take from the counter.
        counter.dial(2); idle(2000); tap("Refresh counter status"); idle(2000); tap("Review phone / counter differences");
        tap("Use counter · Commander"); tap("Apply choices"); idle(3000); tap("Close");
        // After applying the counter's value, the phone and the counter both hold 2 wounds.
        assertEquals(2, BattleTools.state(unit(home, 0)).getInt("wounds")); assertEquals(2, counter.snapshot().getJSONObject("units").getJSONObject(id).getInt("wounds"));
        // While rules are frozen, the button offers to end the game instead.
        tap("Freeze rules for this game"); tap("Confirm"); assertTrue(saved(home).rulesFrozen); assertNotNull(find("End game · allow rules updates"));
        tap("End game"); tap("Confirm"); assertFalse(saved(home).rulesFrozen);
    }

    @Test public void unitModelsUsesAndReminders() throws Exception {
        MainActivity home = open(false); tau(); tap("Battle tools"); tap("Crisis Sunforge Battlesuits · ");
        // Fields 0–3 are starting models, wounds per model, current wounds and a condition.
        type(0, "3"); type(1, "4"); type(2, "7"); type(3, "Spotted"); tap("Save models, wounds and conditions");
        JSONObject state = BattleTools.state(unit(home, 2));
        // The maximum is 3 × 4 = 12, and 7 wounds at 4 per model count as 2 models.
        assertEquals(List.of(3, 12, 7, 2), List.of(state.getInt("startingModels"), state.getInt("maximum"), state.getInt("wounds"), state.getInt("models")));
        assertEquals("Spotted", state.getJSONArray("effects").getString(0));
        type(4, "Shield drone"); type(5, "2"); tap("Add limited-use counter"); tap("Use one · Shield drone"); assertTrue(shown("Shield drone · 1 / 2 · battle"));
        // press picks the first exact "Reset", the confirmation, which refills the counter to 2 of
        // 2.
        tap("Reset · Shield drone"); press("Reset", 0); assertTrue(shown("Shield drone · 2 / 2 · battle"));
        // The new reminder is due at once, labelled with the current round, turn and phase.
        type(6, "Marked"); type(7, "Observer"); tap("Add reminder"); assertTrue(shown("DUE: Marked · source: Observer · Round 1, turn 1, Command"));
        tap("Mark handled · Marked"); assertFalse(shown("DUE: Marked"));
        // Marking a reminder handled keeps it in the state with ack set to true.
        state = BattleTools.state(unit(home, 2)); assertTrue(state.getJSONArray("reminders").getJSONObject(0).getBoolean("ack"));
        assertTrue(BattleTools.summary(state).contains("Shield drone: 2/2"));
    }
}
