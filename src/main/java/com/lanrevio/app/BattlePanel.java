/*
 * Builds the battle tools dialogs for an imported roster. These are a summary panel, a per-unit
 * editor for models, wounds, limited uses and reminders, and a review that reconciles phone-side
 * unit state with a connected counter's snapshot. Unit state is a JSON object read with
 * BattleTools.state, changed in place, written back with BattleTools.save, and then persisted with
 * the whole match through store.save. Counter data is used only after fresh() matches the
 * snapshot's revision to the host's current revision. The reconcile request carries that revision
 * as expectedRevision.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BattlePanel {
    /**
     * Activity that owns every view and dialog built here.
     */
    private final Activity activity;
    private final MatchModel game;
    private final MatchStore store;
    /**
     * Link to the counter: supplies the latest snapshot, readiness and revision state, and sends
     * snapshot requests, sounds and roster payloads.
     */
    private final VoxCommandPanel.Host host;
    public BattlePanel(Activity activity, MatchModel game, MatchStore store,
                       VoxCommandPanel.Host host) {
        this.activity = activity; this.game = game; this.store = store; this.host = host;
    }
    private LinearLayout col() {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(20, 12, 20, 12); return c;
    }
    private TextView text(String t) { TextView v = new TextView(activity); v.setText(t);
        v.setTextSize(16); v.setPadding(0, 10, 0, 10); return v;
    }
    /**
     * Each action runs inside a catch-all, so a thrown exception (for example a parse failure on
     * an empty number field) appears as an alert instead of escaping the click handler.
     */
    private void button(LinearLayout c, String label, Runnable action) {
        Button b = new Button(activity); b.setText(label); b.setAllCaps(false);
        b.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { error(e); } });
        c.addView(b);
    }
    /**
     * The number flag only changes the keyboard type; callers still parse the text themselves and
     * can get a NumberFormatException on empty input.
     */
    private EditText input(LinearLayout c, String label, String value, boolean number) {
        c.addView(text(label)); EditText e = new EditText(activity); e.setText(value);
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER); c.addView(e); return e;
    }
    private void error(Exception e) { new AlertDialog.Builder(activity)
        .setMessage(e.getMessage()).setPositiveButton("Close", null).show(); }
    /**
     * Wrapping the content in a ScrollView keeps long unit lists and editors reachable on small
     * screens.
     */
    private void dialog(String title, LinearLayout content) {
        ScrollView s = new ScrollView(activity); s.addView(content);
        new AlertDialog.Builder(activity).setTitle(title).setView(s)
            .setPositiveButton("Close", null).show();
    }

    // Returns the counter snapshot only when it matches the currently connected revision.
    private org.json.JSONObject fresh() throws Exception {
            // Null is returned when there is no snapshot text, when the host is not ready, or when
            // it has no current state, so callers treat all three the same way as "no fresh data".
            String snapshot = host.snapshot();
            if (snapshot == null || snapshot.isBlank() || !host.ready() || host.state() == null)
                return null;
            org.json.JSONObject parsed = new org.json.JSONObject(snapshot);
            // A snapshot without a revision field reads as -1 and is discarded unless the host's
            // revision is also -1.
            return parsed.optLong("revision", -1) == host.state().revision() ? parsed : null;
        }

    public void show(RosterImport.Roster roster) {
        try {
            LinearLayout c = col();
            // fresh() may return null here, so readiness is computed without counter data when the
            // counter is stale or disconnected.
            String readiness = BattleTools.readiness(roster, fresh());
            // Only the text before the first bullet line is shown inline. For "Ready\n• missing X"
            // the panel shows "Ready", and the full text stays behind the details button.
            int firstBullet = readiness.indexOf("\n•");
            c.addView(text(firstBullet < 0 ? readiness : readiness.substring(0, firstBullet)));
            button(c, "Show missing references and model setup",
                    () -> new AlertDialog.Builder(activity).setMessage(readiness)
                .setPositiveButton("Close", null).show());
            // Requesting a snapshot does not rebuild this panel; the new counter status is picked
            // up the next time the panel or the review is opened.
            button(c, "Refresh counter status", host::requestSnapshot);
            button(c, "Review phone / counter differences", () -> reconcile(roster));
            button(c, game.rulesFrozen ? "End game · allow rules updates" : "Freeze rules for this game", () -> new AlertDialog.Builder(activity)
                    .setMessage(game.rulesFrozen
                            ? "Allow reviewed rules updates between games? Existing scores and unit state remain saved."
                            : "Freeze the attached rules for this game? Downloading a catalogue will not change this roster.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Confirm", (d, w) -> {
                        // The flag is flipped and saved before show(roster) builds a new panel, so
                        // the button label and prompt match the new state.
                        game.rulesFrozen = !game.rulesFrozen; store.save(game); show(roster); }).show());
            button(c, "Install event sounds on counter", host::sendSounds);
            c.addView(text("Sounds: unit death, buff, debuff, ability use and reminder. Mute and volume are on the counter. Sounds never change game state."));
            for (RosterImport.Unit u : roster.units) {
                org.json.JSONObject state = BattleTools.state(u);
                // Starting and current model counts fall back to 1 when the state lacks them; the
                // star marks units flagged as favorites.
                button(c, (state.optBoolean("favorite") ? "★ " : "") + u.name
                    + " · " + state.getInt("wounds") + " wounds"
                    + " · " + state.optInt("models", 1) + "/"
                    + state.optInt("startingModels", 1), () -> edit(u));
            }
            dialog("Battle tools", c);
        } catch (Exception e) { error(e); }
    }

    private void edit(RosterImport.Unit u) {
        try {
            org.json.JSONObject state = BattleTools.state(u);
            LinearLayout c = col();
            EditText models = input(c, "Starting models", String.valueOf(state.optInt("startingModels", 1)), true);
            // Wounds per model falls back to the unit's maximum when no per-model value was ever
            // saved.
            EditText perModel = input(c, "Wounds per model", String.valueOf(state.optInt("modelWounds", state.getInt("maximum"))), true);
            EditText remaining = input(c, "Total wounds remaining", String.valueOf(state.getInt("wounds")), true);
            EditText effects = input(c, "Conditions (up to 32, comma separated)", u.effects, false);
            android.widget.CheckBox favorite = new android.widget.CheckBox(activity);
            favorite.setText("Favorite on this counter"); favorite.setChecked(state.optBoolean("favorite"));
            c.addView(favorite);
            button(c, "Save models, wounds and conditions", () -> { try {
                int m = Integer.parseInt(models.getText().toString()), p = Integer.parseInt(perModel.getText().toString()),
                    w = Integer.parseInt(remaining.getText().toString());
                // Maximum is models times wounds per model, and current models is the ceiling of
                // remaining wounds over wounds per model. For 5 models at 2 wounds with 7
                // remaining, maximum is 10 and models is (7 + 1) / 2 = 4. A per-model value of 0
                // gives 0 models instead of dividing by zero. Effects come from BoardLabels using
                // the display name, or a suggested name when that is blank.
                state.put("startingModels", m).put("modelWounds", p).put("maximum", m * p)
                    .put("wounds", w).put("models", p > 0 ? (w + p - 1) / p : 0).put("configured", true)
                    .put("favorite", favorite.isChecked())
                    .put("effects", new org.json.JSONArray(BoardLabels.from(u.displayName.isBlank()
                            ? BoardLabels.suggested(u.name) : u.displayName, effects.getText().toString())
                        .effects()));
                // Changes stay on the phone only; the counter is updated through the reconcile
                // review, as the toast tells the user.
                BattleTools.save(u, state); store.save(game);
                Toast.makeText(activity, "Saved on phone. Review differences to update the counter.", Toast.LENGTH_LONG).show();
            } catch (Exception e) { error(e); }});
            c.addView(text("LIMITED USES"));
            // The uses object is part of state, so changing an entry here and saving state stores
            // the change with the unit.
            org.json.JSONObject uses = state.getJSONObject("uses");
            for (String id : BattleTools.keys(uses)) {
                org.json.JSONObject use = uses.getJSONObject(id);
                c.addView(text(use.getString("name") + " · " + use.getInt("remaining") + " / "
                    + use.getInt("limit") + " · " + use.optString("scope", "battle")));
                button(c, "Use one · " + use.getString("name"), () -> { try {
                    // Rejecting a use at zero keeps remaining from going negative through this
                    // button.
                    if (use.getInt("remaining") == 0) throw new IllegalArgumentException("No uses remaining");
                    // Reopening the editor redraws the remaining count, since the labels above
                    // were built from the old value.
                    use.put("remaining", use.getInt("remaining") - 1); BattleTools.save(u, state); store.save(game); edit(u);
                } catch (Exception e) { error(e); }});
                button(c, "Reset · " + use.getString("name"), () -> new AlertDialog.Builder(activity)
                    .setMessage("Reset this counter after checking its usage scope?")
                    .setPositiveButton("Reset", (d, w) -> { try {
                        BattleTools.resetUse(game, u, id, use); BattleTools.save(u, state);
                        store.save(game); edit(u); } catch (Exception e) { error(e); }})
                    .setNegativeButton("Cancel", null).show());
            }
            EditText counterName = input(c, "New counter name", "", false);
            EditText limit = input(c, "Use limit", "1", true);
            Runnable addCounter = () -> { try {
                // Only the name is required; the limit field is parsed as-is and becomes both the
                // limit and the starting remaining count.
                if (counterName.length() == 0) throw new IllegalArgumentException("Name the ability or equipment");
                int max = Integer.parseInt(limit.getText().toString());
                // A random key keeps two counters with the same name as separate entries.
                uses.put(UUID.randomUUID().toString(), new org.json.JSONObject()
                    .put("name", counterName.getText().toString()).put("limit", max)
                    .put("remaining", max).put("scope", "battle"));
                BattleTools.save(u, state); store.save(game); edit(u);
            } catch (Exception e) { error(e); }};
            button(c, "Add limited-use counter", addCounter);
            c.addView(text("REMINDERS · conditions are never silently removed"));
            // Reminders are shown only while unacknowledged; marking one handled sets ack and
            // keeps it in the array instead of deleting it.
            org.json.JSONArray reminders = state.getJSONArray("reminders");
            for (int i = 0; i < reminders.length(); i++) {
                org.json.JSONObject r = reminders.getJSONObject(i);
                if (!r.optBoolean("ack")) {
                    // A reminder is flagged DUE once its step is at or before the game's current
                    // step from BattleTools.step.
                    c.addView(text((r.getInt("due") <= BattleTools.step(game) ? "DUE: " : "")
                        + r.getString("label") + " · source: " + r.getString("source")
                        + " · " + BattleTools.when(r.getInt("due"))));
                    button(c, "Mark handled · " + r.getString("label"), () -> { try {
                        r.put("ack", true); BattleTools.save(u, state); store.save(game); edit(u);
                    } catch (Exception e) { error(e); }});
                }
            }
            EditText label = input(c, "Condition / reminder", "", false);
            EditText source = input(c, "Applied by / source", "", false);
            EditText dueRound = input(c, "Due round", String.valueOf(game.round), true);
            // The turn defaults to 1 when the active player is the one who went first, otherwise
            // to 2.
            EditText dueTurn = input(c, "Due turn within round (1 or 2)", String.valueOf(game.active == game.first ? 1 : 2), true);
            android.widget.Spinner phase = new android.widget.Spinner(activity);
            phase.setAdapter(new android.widget.ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, MatchModel.PHASES));
            // The phase picker starts at the game's current phase index, matching the order of
            // MatchModel.PHASES.
            phase.setSelection(game.phase);
            c.addView(text("Due at start of phase (for end of a phase, choose the following phase)"));
            c.addView(phase);
            button(c, "Add reminder", () -> { try {
                // Example of the due step stored below: round 2, turn 2, phase index 3 gives 10 +
                // 5 + 3 = 18.
                int round = Integer.parseInt(dueRound.getText().toString());
                int turn = Integer.parseInt(dueTurn.getText().toString());
                // Round must be at least 1, turn must be 1 or 2, and both the label and the source
                // must be filled in before a reminder is stored.
                if (round < 1 || turn < 1 || turn > 2 || label.length() == 0 || source.length() == 0)
                    throw new IllegalArgumentException("Enter condition, source, round and turn");
                // Phase step: 10 per round, 5 per turn, plus the phase index.
                reminders.put(new org.json.JSONObject().put("id", UUID.randomUUID().toString())
                    .put("label", label.getText().toString()).put("source", source.getText().toString())
                    .put("due", (round - 1) * 10 + (turn - 1) * 5 + phase.getSelectedItemPosition())
                    .put("ack", false));
                // The editor is rebuilt so the new reminder appears in the list above.
                BattleTools.save(u, state); store.save(game); edit(u);
            } catch (Exception e) { error(e); }});
            dialog(u.name, c);
        } catch (Exception e) { error(e); }
    }

    /**
     * The review lists only units whose phone and counter states differ, collects a phone or
     * counter choice for each, and then saves and sends the result. Nothing is saved or sent
     * before Apply choices.
     */
    private void reconcile(RosterImport.Roster roster) {
        try {
            org.json.JSONObject snapshot = fresh();
            // A stale or missing snapshot stops the review at once, because the later comparison
            // and revision check both depend on it.
            if (snapshot == null) throw new IllegalArgumentException("Refresh counter status while connected, then reopen this review.");
            org.json.JSONObject remote = snapshot.getJSONObject("units");
            // Unit id to chosen state; unresolved holds the ids that still differ and have no
            // choice yet.
            org.json.JSONObject choices = new org.json.JSONObject();
            java.util.Map<String, org.json.JSONObject> phoneByUnit = new java.util.LinkedHashMap<>();
            java.util.Map<String, org.json.JSONObject> counterByUnit = new java.util.LinkedHashMap<>();
            java.util.Set<String> unresolved = new java.util.HashSet<>();
            LinearLayout c = col();
            c.addView(text("Review each difference. Nothing is sent until Apply choices. Counter revision "
                    + snapshot.getLong("revision")));
            // The maps are filled by the loop below before the user can tap this button. Units the
            // counter lacks fall back to their phone state.
            button(c, "Select counter values for all differences", () -> { try {
                for (String id : phoneByUnit.keySet()) choices.put(id,
                    counterByUnit.containsKey(id) ? counterByUnit.get(id) : phoneByUnit.get(id));
                unresolved.clear();
                Toast.makeText(activity, "Counter values selected. Tap Apply choices to confirm.", Toast.LENGTH_LONG).show();
            } catch (Exception e) { error(e); }});
            for (RosterImport.Unit u : roster.units) {
                org.json.JSONObject phone = BattleTools.state(u);
                org.json.JSONObject remoteUnit = remote.optJSONObject(u.id);
                phoneByUnit.put(u.id, phone);
                // A unit missing from the counter's units is taken from the phone with no choice
                // offered.
                if (remoteUnit == null) { choices.put(u.id, phone); c.addView(text(u.name + ": new on counter; use phone setup")); continue; }
                    org.json.JSONObject counter = BattleTools.withUseDefinitions(u, BattleTools.validate(
                            new org.json.JSONObject(remoteUnit.toString())));
                    counterByUnit.put(u.id, counter);
                // Units whose canonical forms match need no review and keep the phone state.
                if (BattleTools.canonical(phone).equals(BattleTools.canonical(counter))) { choices.put(u.id, phone); continue; }
                unresolved.add(u.id);
                TextView status = text(u.name + "\nPHONE: " + BattleTools.summary(phone)
                    + "\nCOUNTER: " + BattleTools.summary(counter));
                c.addView(status);
                button(c, "Use counter · " + u.name, () -> { try {
                    choices.put(u.id, counter); unresolved.remove(u.id); status.setText(u.name + ": counter selected");
                } catch (Exception e) { error(e); }});
                button(c, "Use phone · " + u.name, () -> { try {
                    choices.put(u.id, phone); unresolved.remove(u.id); status.setText(u.name + ": phone selected");
                } catch (Exception e) { error(e); }});
            }
            button(c, "Apply choices", () -> { try {
                // Every differing unit must have a choice before anything is saved or sent.
                if (!unresolved.isEmpty()) throw new IllegalArgumentException("Choose a value for every changed unit");
                // Checking the revision again catches counter changes made while this dialog was
                // open.
                if (host.state() == null || host.state().revision() != snapshot.getLong("revision"))
                    throw new IllegalArgumentException("Counter changed during review. Refresh and review again.");
                // The request starts from the roster encoded for the assigned unit. Only that
                // unit's choice goes into the reconcile field; getJSONObject throws if the
                // assigned unit has no entry.
                org.json.JSONObject request = new org.json.JSONObject(
                    new String(DeviceReference.encodeRoster(roster, game.assignedUnit), StandardCharsets.UTF_8));
                org.json.JSONObject reconcile = new org.json.JSONObject()
                    .put(game.assignedUnit, choices.getJSONObject(game.assignedUnit));
                request.put("reconcile", reconcile).put("expectedRevision", snapshot.getLong("revision"))
                    .put("phaseStep", BattleTools.step(game));
                byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
                // The size check runs before any local save, so an oversized payload leaves phone
                // state unchanged.
                if (payload.length > DeviceReference.ROSTER_LIMIT) throw new IllegalArgumentException("Roster too large");
                // All units' choices are stored on the phone, not just the assigned unit sent to
                // the counter.
                for (RosterImport.Unit u : roster.units) BattleTools.save(u, choices.getJSONObject(u.id));
                store.save(game);
                // The payload is sent only after the phone state and the match are saved.
                host.sendRoster(payload);
                Toast.makeText(activity, "Phone choices saved; wait for counter confirmation before disconnecting.", Toast.LENGTH_LONG).show();
            } catch (Exception e) { error(e); }});
            dialog("Reconcile saved game", c);
        } catch (Exception e) { error(e); }
    }
}
