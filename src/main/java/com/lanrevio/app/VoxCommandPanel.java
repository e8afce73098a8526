/*
 * Drives a full-screen match companion dialog built entirely in code. render() rebuilds the whole
 * view tree from the current tab and the shared MatchModel whenever anything changes. Most edits
 * go through change(), which runs the edit, saves through MatchStore and redraws. Roster import
 * runs from paste or shared file through parse and review to a background catalogue preparation,
 * and datasheet updates and rule-pack refreshes also run on worker threads that post results back
 * with runOnUiThread. A unit's display labels are sent first, and its reference payload follows
 * only once deviceChanged sees the device report the same labels.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local 11th-edition match, rosters and tactical references. */
public final class VoxCommandPanel {
    /**
     * Callbacks into whatever owns the device connection; the panel reads device state and
     * requests sends only through this interface.
     */
    public interface Host {
        /**
         * state() may be null, and each send path here checks ready() and a non-null state first;
         * counter() appears only in the confirmed status line.
         */
        Protocol.State state(); boolean ready(); String snapshot(); int counter();
        /**
         * send(labels) pushes a display name and conditions; whether it took effect is learned
         * later through deviceChanged, not from this call.
         */
        void send(BoardLabels labels); void requestSnapshot(); void sendSounds();
        /**
         * Both take byte payloads already encoded by DeviceReference: sendReference for one unit
         * after its labels are confirmed, sendRoster for the assigned unit display.
         */
        void sendReference(byte[] payload); void sendRoster(byte[] payload);
    }

    /**
     * store persists game after every accepted edit; activity provides the context for views,
     * dialogs, assets and UI-thread posting.
     */
    private final Activity activity; private final Host host; private final MatchStore store;
    /**
     * game is replaced wholesale by New game, so code must read the field rather than keep an old
     * reference; root is recreated on every render, and tab selects the section render draws (0
     * match, 1 rosters, 2 stratagems, 3 history).
     */
    private MatchModel game; private Dialog dialog; private LinearLayout root; private int tab;
    /**
     * pendingLabels, pendingReference and pendingUnit hold one in-flight display send until the
     * device confirms it; deviceStatus is set when the roster tab is drawn and nulled on dismiss.
     */
    private BoardLabels pendingLabels; private byte[] pendingReference; private String pendingUnit = ""; private TextView deviceStatus;
    /**
     * catalogBusy blocks overlapping datasheet checks and changes the button label; preparation
     * counts roster preparation runs so only the newest may apply; onlyNow filters stratagems to
     * the current timing; rosterPlayer and stratPlayer are the 0/1 player slots picked on their
     * tabs.
     */
    private boolean catalogBusy; private int preparation; private boolean onlyNow = true; private int rosterPlayer, stratPlayer;
    /**
     * Id of the unit chosen in the stratagem target spinner; empty means none, and it is reset
     * whenever the stratagem player changes.
     */
    private String targetId = "";

    /**
     * Loads the saved match at construction, so game is set before show(); nothing is drawn until
     * show().
     */
    public VoxCommandPanel(Activity activity, Host host) { this.activity = activity; this.host = host; store = new MatchStore(activity); game = store.load(); }

    /**
     * Each call creates a fresh Dialog; render() needs dialog assigned, so it runs after
     * construction and before show.
     */
    public void show() {
        // Dismissing drops any unconfirmed send and the status view, so a device confirmation that
        // arrives later finds nothing pending and cannot assign a unit or send a reference.
        dialog = new Dialog(activity); dialog.setOnDismissListener(d -> { pendingLabels = null; pendingReference = null; deviceStatus = null; }); render(); dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the screen on while the panel's window is showing.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Rebuilds everything from scratch on each call; no view survives a render, so all state that
     * must persist lives in fields or in game.
     */
    private void render() {
        ScrollView scroll = new ScrollView(activity); scroll.setBackgroundColor(BG);
        root = column(); root.setPadding(dp(16), dp(20), dp(16), dp(20)); scroll.addView(root);
        // Clears the default window background so only the scroll view's own colour shows behind
        // the content.
        dialog.setContentView(scroll); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        root.addView(text("VOXCOMMAND", 22, GOLD)); root.addView(muted("11th edition · local match"));
        // Tab buttons only set tab and redraw; the switch below picks which section is drawn.
        row(root, button("Match", () -> { tab = 0; render(); }), button("Rosters", () -> { tab = 1; render(); }), button("Stratagems", () -> { tab = 2; render(); }), button("History", () -> { tab = 3; render(); }));
        // A tab value outside 0–3 draws no section, leaving only the header and the back button.
        switch (tab) { case 0 -> match(); case 1 -> rosters(); case 2 -> stratagems(); case 3 -> history(); }
        // Back dismisses the dialog, which also runs the dismiss listener that clears pending
        // sends.
        add(root, button("Back to LanreVio", () -> dialog.dismiss())); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void match() {
        // Scans every unit of both rosters for unacknowledged reminders whose due step is at or
        // before BattleTools.step(game); for example, a reminder due at 3 shows from step 3 onward
        // until acknowledged. If a unit's battle state cannot be read or lacks the expected keys,
        // that unit and its remaining reminders are skipped silently.
        for (MatchModel.Player player : game.players) if (player.roster != null) for (RosterImport.Unit unit : player.roster.units) try { JSONArray due = BattleTools.state(unit).getJSONArray("reminders"); for (int i = 0; i < due.length(); i++) { JSONObject r = due.getJSONObject(i); if (!r.optBoolean("ack") && r.getInt("due") <= BattleTools.step(game)) add(root, text("REMINDER · " + unit.name + ": " + r.getString("label") + " · " + r.getString("source") + " (acknowledge in Battle tools)", 15, GOLD)); } } catch (Exception ignored) {}
        // The header shows the round and the name of the player at index game.active.
        LinearLayout phase = card(root); phase.addView(text("ROUND " + game.round + "  ·  " + game.players[game.active].name, 16, GOLD));
        TextView title = text(MatchModel.PHASES[game.phase] + " phase", 28, INK); title.setTypeface(null, Typeface.BOLD); phase.addView(title);
        phase.addView(text(String.join("  ›  ", MatchModel.PHASES), 12, MUTED));
        // Both button labels call game.next; only the text changes when the phase index is 4.
        row(phase, button(game.phase == 4 ? "End turn →" : "Next phase →", () -> change(game::next)), button("Undo", () -> change(() -> game.undo())));
        // Core CP is offered only in phase 0 and is disabled once game.used holds "core:" plus the
        // phase key, so the same phase cannot collect it twice.
        if (game.phase == 0) { Button core = button("Gain Core CP · both players +1", () -> change(game::coreCp)); core.setEnabled(!game.used.contains("core:" + game.phaseKey())); add(phase, core); phase.addView(text("Resolve start-of-phase rules before collecting Core CP. Check Battle-shock; conditions do not expire automatically.", 12, MUTED)); }
        // Horizontal pair of equal-weight columns, one per player.
        LinearLayout pair = new LinearLayout(activity);
        for (int i = 0; i < 2; i++) {
            // player is a final copy of i so the button lambdas see the right slot.
            final int player = i; MatchModel.Player p = game.players[i]; LinearLayout c = column(); c.setPadding(dp(10), dp(8), dp(10), dp(10)); c.setBackground(bg(PANEL));
            LinearLayout.LayoutParams pos = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); pos.setMargins(dp(3), dp(6), dp(3), dp(6)); pair.addView(c, pos);
            // The active player's name is drawn in ACCENT, the other in INK.
            c.addView(text(p.name, 18, i == game.active ? ACCENT : INK)); c.addView(text(p.cp + " CP", 32, INK));
            // The CP buttons adjust by one through game.adjust with the key "CP"; Spend instead
            // opens a dialog that records a cost and reason through game.spend.
            row(c, button("− CP", () -> change(() -> game.adjust(player, "CP", -1))), button("+ CP", () -> change(() -> game.adjust(player, "CP", 1)))); add(c, button("Spend CP", () -> spend(player))); c.addView(muted(p.spent + " CP spent"));
            // Total VP is primary plus secondary, e.g. 25 + 12 shows 37 VP; each score gets its
            // own label and ± buttons through score().
            c.addView(text(p.primary + p.secondary + " VP", 30, GOLD)); score(c, player, "Primary", p.primary); score(c, player, "Secondary", p.secondary);
        }
        // A blank mission shows the manual-scoring notice instead of the mission name.
        add(root, pair); root.addView(text(game.mission.isBlank() ? "Mission not set · score manually" : "Mission: " + game.mission, 14, MUTED)); add(root, button("Players, mission & new game", this::settings));
        root.addView(text("Scores are manual: confirm mission caps and bonus points. The history records corrections separately from CP spending.", 12, MUTED));
    }

    /**
     * The label is both shown and passed to game.adjust as the key naming which score changes.
     */
    private void score(LinearLayout c, int player, String label, int value) { c.addView(text(label + " · " + value, 14, INK)); row(c, button("−", () -> change(() -> game.adjust(player, label, -1))), button("+", () -> change(() -> game.adjust(player, label, 1)))); }

    /**
     * Spend dialog; the positive listener is installed in onShow, replacing the default handler,
     * so a bad cost or a rejected spend leaves the dialog open behind the error.
     */
    private void spend(int player) {
        LinearLayout box = column(); EditText cost = field("CP cost", "1", true); EditText reason = field("Reason / stratagem", "", false); add(box, cost); add(box, reason);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(game.players[player].name + " · Spend CP").setView(box).setPositiveButton("Spend", null).setNegativeButton("Cancel", null).create();
        // A non-numeric or empty cost throws from parseInt before game is touched; the dialog
        // closes only after spend and save both succeed.
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> { try { game.spend(player, Integer.parseInt(cost.getText().toString()), reason.getText().toString()); store.save(game); d.dismiss(); render(); } catch (Exception e) { error(e); } })); d.show();
    }

    /**
     * Setup dialog: Save names writes names and mission through change(); New game asks for
     * confirmation first.
     */
    private void settings() {
        LinearLayout box = column(); EditText one = field("Player 1", game.players[0].name, false); EditText two = field("Player 2", game.players[1].name, false); EditText mission = field("Mission", game.mission, false); add(box, one); add(box, two); add(box, mission);
        // Spinner index 0 or 1 maps directly to the first-player slot.
        Spinner first = spinner(new String[]{"Player 1 goes first", "Player 2 goes first"}, game.first); add(box, first);
        // Save names ignores the first-player spinner; only New game applies it. New game builds a
        // fresh MatchModel, carries both rosters over, resets each unit's battle state, then
        // applies the names, the mission and the chosen first player as both first and active. A
        // reset failure is rethrown, so change() reports it and skips the save and redraw.
        new AlertDialog.Builder(activity).setTitle("Match setup").setView(box).setPositiveButton("Save names", (d, x) -> change(() -> { game.players[0].name = one.getText().toString(); game.players[1].name = two.getText().toString(); game.mission = mission.getText().toString(); }))
                .setNeutralButton("New game", (d, x) -> new AlertDialog.Builder(activity).setTitle("Start a new game?").setMessage("This resets scores, phases, usage limits and history. Rosters remain; their conditions will be cleared. The physical display is unchanged until you send a unit again.").setNegativeButton("Cancel", null).setPositiveButton("Start", (q, y) -> change(() -> { RosterImport.Roster r1 = game.players[0].roster, r2 = game.players[1].roster; game = new MatchModel(); game.players[0].roster = r1; game.players[1].roster = r2; for (MatchModel.Player player : game.players) if (player.roster != null) for (RosterImport.Unit unit : player.roster.units) try { BattleTools.resetBattle(unit); } catch (Exception ex) { throw new IllegalArgumentException(ex); } game.players[0].name = one.getText().toString(); game.players[1].name = two.getText().toString(); game.mission = mission.getText().toString(); game.first = game.active = first.getSelectedItemPosition(); })).show())
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds a spinner whose closed view and dropdown rows are restyled in the panel colours;
     * selected must be a valid index into values.
     */
    private Spinner spinner(String[] values, int selected) {
        Spinner s = new Spinner(activity); ArrayAdapter<String> a = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
            // Casts the row to TextView, which the framework's simple_spinner_dropdown_item layout
            // provides as its root view.
            private View style(View v) { TextView t = (TextView) v; t.setTextColor(INK); t.setBackgroundColor(PANEL); t.setPadding(dp(10), dp(12), dp(10), dp(12)); return t; }
            @Override public View getDropDownView(int p, View c, ViewGroup parent) { return style(super.getDropDownView(p, c, parent)); }
            @Override public View getView(int p, View c, ViewGroup parent) { return style(super.getView(p, c, parent)); } };
        s.setAdapter(a); s.setSelection(selected); return s;
    }

    private void rosters() {
        // Switching player only changes rosterPlayer; the roster itself is read fresh from game
        // below.
        row(root, button(game.players[0].name, () -> { rosterPlayer = 0; render(); }), button(game.players[1].name, () -> { rosterPlayer = 1; render(); }));
        // Paste opens an empty import dialog, while the bundled asset text is loaded into the same
        // dialog, so both are parsed and reviewed the same way; an unreadable asset goes to
        // error().
        root.addView(text(game.players[rosterPlayer].name + " roster", 24, INK)); row(root, button("Paste roster", () -> importRoster(rosterPlayer, "")), button("Your T'au list", () -> { try (InputStream in = activity.getAssets().open("user-tau-roster.txt")) { importRoster(rosterPlayer, readText(in)); } catch (Exception e) { error(e); } }));
        // The system document picker accepts any type; because it is started with
        // startActivityForResult, the chosen file arrives in the activity's result callback rather
        // than here.
        row(root, button("Share roster", this::shareRoster), button("Import shared file", () -> { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); activity.startActivityForResult(i, 61); }));
        RosterImport.Roster roster = game.players[rosterPlayer].roster;
        // Without a roster the tab stops after the import buttons and this hint.
        if (roster == null) { root.addView(text("Paste a plain-text export from the Warhammer app, New Recruit or Warmind. Review detected units before saving.", 16, MUTED)); return; }
        LinearLayout list = card(root); list.addView(text(roster.faction, 19, GOLD)); list.addView(text(roster.detachment, 17, INK));
        // Listed points are summed from the units and shown beside the export's declared total so
        // a gap is visible, e.g. 1985 listed against 2000 declared.
        list.addView(muted(roster.units.size() + " units · " + roster.units.stream().mapToInt(u -> u.points).sum() + " listed pts · " + roster.declaredPoints + " declared"));
        for (String warning : roster.warnings) list.addView(text(warning, 12, 0xFFFFCE88));
        // Stratagems.retaliation gates both the faction notice and the rule-pack refresh button.
        if (Stratagems.retaliation(roster)) { list.addView(text("T’au roster · source points and Stealth unit size differ from this export. Review before matched play.", 13, 0xFFFFCE88)); add(list, button("Update T’au references", this::refreshTau)); }
        // deviceStatus is recreated on each render and filled at once by calling deviceChanged
        // with the current host state, which can also complete a pending confirmation. The update
        // button fetches from the website, the cache button reads the stored catalogue, and the
        // first label follows catalogBusy.
        deviceStatus = text("", 13, ACCENT); add(root, deviceStatus); deviceChanged(host.state(), host.ready()); row(root, button(catalogBusy ? "Checking website…" : "Update datasheets", () -> catalog(roster, true)), button("Use offline cache", () -> catalog(roster, false)));
        // Battle tools receive the same game, store and host, so their edits persist through the
        // same store.
        add(root, button("Battle tools · readiness, models & sync", () -> new BattlePanel(activity, game, store, host).show(roster)));
        // Sending requires a ready counter with a state that reports roster capability and ready
        // storage. Only game.assignedUnit is encoded, and the payload is built before the
        // confirmation so an encoding error shows at once.
        add(root, button("Send assigned unit to counter", () -> { try { if (!host.ready() || host.state() == null) throw new IllegalArgumentException("Connect your counter first."); if (!host.state().rosterCapable() || !host.state().storageReady()) throw new IllegalArgumentException("Update the counter firmware to receive unit displays."); byte[] payload = DeviceReference.encodeRoster(roster, game.assignedUnit); new AlertDialog.Builder(activity).setTitle("Display assigned unit?").setMessage("Only the assigned unit display is sent. Your roster, abilities and stratagems stay on the phone. Without the app, the counter offers Wounds and Voxgram.").setNegativeButton("Cancel", null).setPositiveButton("Send unit", (d, x) -> host.sendRoster(payload)).show(); } catch (Exception e) { error(e); } }));
        // Unit numbers on the cards start at 1.
        int n = 0;
        // Each unit card shows its number, name, points and current conditions, with buttons for
        // conditions, datasheet and abilities and a coverage line from DatasheetCatalog.
        for (RosterImport.Unit unit : roster.units) { final int number = ++n; LinearLayout card = card(root); card.addView(text(number + " · " + unit.name, 17, INK)); card.addView(muted(unit.points + " pts" + (unit.effects.isBlank() ? "" : "  ·  " + unit.effects))); row(card, button("Conditions / display", () -> unit(unit)), button("Datasheet", () -> datasheet(unit))); card.addView(text(DatasheetCatalog.coverage(unit), 12, MUTED)); add(card, button("Abilities & wargear", () -> abilities(unit))); }
    }

    /**
     * Refreshes the rule pack on a named background thread and reports success or failure on the
     * UI thread; the open view is not redrawn.
     */
    private void refreshTau() { new Thread(() -> { try { JSONObject pack = TauRules.refresh(activity); activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("T’au references updated").setMessage("Pack " + pack.optString("version") + " saved for offline use. " + pack.optString("notice")).setPositiveButton("OK", null).show()); } catch (Exception e) { activity.runOnUiThread(() -> error(e)); } }, "VoxTauRules").start(); }

    /**
     * Shows rule-pack abilities for a unit of the roster tab's player. Rosters that do not qualify
     * fall back to the datasheet view. The unit's own stored pack is validated and used when
     * present, otherwise the bundled pack; any missing key or invalid pack aborts to error().
     */
    private void abilities(RosterImport.Unit unit) { try { final String category = "category";
        // For each rule that TauRules.matches the unit, the card shows the category, the summary,
        // a timing line from TauRules.timing, and a link to the rule's source. Limited rules also
        // show remaining uses, e.g. limit 2 with 1 used shows 1 / 2. Recording a use updates game
        // and saves, then refreshes the count and the button's blocked state in place without a
        // full render.
        int side = rosterPlayer; if (!Stratagems.retaliation(game.players[side].roster)) { datasheet(unit); return; } JSONObject pack = unit.rulesPack.isBlank() ? TauRules.load(activity) : TauRules.validate(unit.rulesPack); ScrollView scroll = new ScrollView(activity); LinearLayout box = column(); box.setPadding(dp(16), dp(12), dp(16), dp(12)); box.setBackgroundColor(BG); scroll.addView(box); box.addView(text(game.players[side].name + " · " + unit.name, 21, GOLD)); box.addView(text("Roster references · checked " + pack.optString("checkedAt"), 13, ACCENT)); box.addView(muted(pack.optString("notice"))); JSONArray rules = pack.getJSONArray("rules"); for (int i = 0; i < rules.length(); i++) { JSONObject rule = rules.getJSONObject(i); if (!TauRules.matches(pack, rule, unit)) continue; LinearLayout item = card(box); item.addView(text(rule.optString(category, "Unit").toUpperCase(Locale.ROOT), 12, GOLD)); item.addView(text(rule.getString("name"), 19, rule.optBoolean("unverified") ? 0xFFFFCE88 : INK)); item.addView(text(rule.getString("summary"), 16, INK)); if (rule.optBoolean("showEquipmentCount")) item.addView(text("Imported quantity: " + TauRules.equipmentCount(unit, rule.optString("requiresEquipment")) + " · allocated by model", 13, ACCENT)); boolean now = TauRules.timing(rule, game, side); item.addView(text(rule.optString(category).equals("Army / deployment") ? "Pre-battle / deployment reference" : now ? "Phase matches · confirm trigger" : "Reference for another phase/turn", 13, now ? ACCENT : MUTED)); JSONObject source = pack.getJSONObject("sources").getJSONObject(rule.getString("source")); add(item, button(source.getString("name") + " ↗", () -> open(source.optString("url")))); int limit = TauRules.usageLimit(rule, unit); if (limit > 0) { String scope = rule.optString("usageScope").equals("round") ? "round" : "battle"; int used = TauRules.usedCount(rule, game, side, unit); final TextView count = text((limit - used) + " / " + limit + " uses remaining this " + scope, 15, ACCENT); add(item, count); Button[] mark = new Button[1]; mark[0] = button("Record one use · no CP", () -> new AlertDialog.Builder(activity).setTitle("Confirm " + rule.optString("name")).setMessage("Record one use for " + unit.name + "? Resolve the effect and any model/weapon selection on the table. CP is not changed here; for a discounted stratagem enter its actual cost separately. Match → Undo reverses this record.").setNegativeButton("Cancel", null).setPositiveButton("Record use", (d, x) -> { try { game.useAbility(rule, side, unit); store.save(game); count.setText((limit - TauRules.usedCount(rule, game, side, unit)) + " / " + limit + " uses remaining this " + scope); mark[0].setEnabled(TauRules.blocked(rule, game, side, unit).isEmpty()); } catch (Exception e) { error(e); } }).show()); String blocked = TauRules.blocked(rule, game, side, unit); mark[0].setEnabled(blocked.isEmpty()); add(item, mark[0]); if (!blocked.isEmpty()) add(item, muted(blocked)); } } new AlertDialog.Builder(activity).setTitle("Abilities & wargear").setView(scroll).setPositiveButton("Close", null).show(); } catch (Exception e) { error(e); } }

    /**
     * Parse errors are shown on the input field and keep this dialog open; review opens before
     * this dialog is dismissed.
     */
    private void importRoster(int player, String initial) {
        // The multi-line flag allows whole exports, and the box grows from 6 to 12 visible lines.
        EditText input = field("Paste exported army text", initial, false); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(6); input.setMaxLines(12); input.setTextSize(13);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle("Import for " + game.players[player].name).setView(input).setPositiveButton("Review import", null).setNegativeButton("Cancel", null).create();
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> { try { RosterImport.Roster roster = RosterImport.parse(input.getText().toString()); review(player, roster); d.dismiss(); } catch (Exception e) { input.setError(e.getMessage()); } })); d.show();
    }

    /**
     * Lets the user correct faction and detachment before committing; game is unchanged until Use
     * roster.
     */
    private void review(int player, RosterImport.Roster roster) {
        ScrollView scroll = new ScrollView(activity); LinearLayout box = column(); box.setPadding(dp(16), dp(8), dp(16), dp(8)); box.setBackgroundColor(BG); scroll.addView(box);
        EditText faction = field("Faction", roster.faction, false), detachment = field("Detachment", roster.detachment, false); add(box, faction); add(box, detachment);
        // Import warnings are listed before the units so they are seen before accepting.
        box.addView(text("Detected " + roster.source + " · " + roster.units.size() + " units", 17, GOLD)); for (String warning : roster.warnings) box.addView(text(warning, 13, 0xFFFFCE88));
        for (RosterImport.Unit unit : roster.units) box.addView(text(unit.name + " · " + unit.points + " pts", 14, INK));
        // Accepting replaces the slot's roster, clears the assigned unit and the undo stack, logs
        // the import, and starts background catalogue preparation. change() then saves and redraws
        // before that preparation finishes.
        new AlertDialog.Builder(activity).setTitle("Review imported roster").setView(scroll).setPositiveButton("Use roster", (d, x) -> change(() -> { roster.faction = faction.getText().toString().strip(); roster.detachment = detachment.getText().toString().strip(); game.players[player].roster = roster; game.assignedUnit = ""; game.undo.clear(); game.log.add("Imported " + roster.units.size() + " units for " + game.players[player].name + "; review total points warning"); prepareRoster(player, roster); })).setNegativeButton("Cancel", null).show();
    }

    /**
     * Conditions dialog; both save buttons share one listener and are told apart by comparing the
     * clicked view with the neutral button.
     */
    private void unit(RosterImport.Unit unit) {
        // The name defaults to BoardLabels.suggested(unit.name) when no display name has been
        // saved yet.
        LinearLayout box = column(); box.setPadding(dp(14), dp(8), dp(14), dp(8)); EditText name = field("Display name · up to 23 characters", unit.displayName.isEmpty() ? BoardLabels.suggested(unit.name) : unit.displayName, false);
        EditText effects = field("Conditions, comma separated", unit.effects, false); add(box, name); add(box, effects); box.addView(muted("Up to 32 conditions, 15 characters each. Conditions remain until you clear them."));
        // Appends the chosen preset to the comma list, with no leading comma when the box is
        // empty.
        String[] conditions = {"Guided", "Observer", "Spotted", "Battle-shocked", "Bleeding", "Buffed", "Debuffed", "Stealth", "Cover", "Marked", "FNP 6+"}; Spinner add = spinner(conditions, 0); add(box, add); add(box, button("Add selected condition", () -> { String existing = effects.getText().toString().strip(); effects.setText(existing.isEmpty() ? conditions[add.getSelectedItemPosition()] : existing + ", " + conditions[add.getSelectedItemPosition()]); }));
        // BoardLabels.from builds the labels first, and the stored name and conditions are read
        // back from it. Save in match only stores. Save & send needs a ready device with label
        // support and refuses when the device already stores a roster. On enhanced firmware it
        // keeps the encoded reference, the unit id and the labels as pending, sends only the
        // labels, and leaves the reference for deviceChanged. The unit is saved before the
        // firmware checks, so a refused send still keeps the edit.
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(unit.name).setView(box).setPositiveButton("Save in match", null).setNeutralButton("Save & send", null).setNegativeButton("Cancel", null).create(); d.setOnShowListener(v -> { View.OnClickListener save = x -> { try { BoardLabels labels = BoardLabels.from(name.getText().toString(), effects.getText().toString()); boolean send = x == d.getButton(AlertDialog.BUTTON_NEUTRAL); if (send && (!host.ready() || host.state() == null || host.state().labels() == null)) throw new IllegalArgumentException("Connect a LanreVio with VoxCommand firmware first."); unit.displayName = labels.unit(); unit.effects = String.join(", ", labels.effects()); store.save(game); if (!send) { d.dismiss(); render(); } else if (host.state().rosterStored()) throw new IllegalArgumentException("Use Send assigned unit to counter to update roster references. Choose the assigned unit in the app."); else if (host.state().enhanced()) { pendingReference = DeviceReference.encode(unit); pendingUnit = unit.id; pendingLabels = labels; host.send(labels); d.dismiss(); render(); } else throw new IllegalArgumentException("Update counter firmware to send offline references."); } catch (Exception e) { error(e); } }; d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save); d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(save); }); d.show();
    }

    /**
     * Completes a pending send when the device reports exactly the labels that were sent, then
     * updates the status line if one has been created.
     */
    public void deviceChanged(Protocol.State state, boolean ready) {
        // Order matters: the unit is assigned and the pending fields are cleared before the
        // reference is sent, so a second matching state report finds nothing pending and cannot
        // send it twice. A save failure is shown, but the assignment stays in memory.
        if (pendingLabels != null && ready && state != null && pendingLabels.equals(state.labels())) { game.assignedUnit = pendingUnit; pendingLabels = null; pendingUnit = ""; byte[] payload = pendingReference; pendingReference = null; if (payload != null) host.sendReference(payload); try { store.save(game); } catch (Exception e) { error(e); } }
        // Status priority: disconnected, then no label support, then awaiting confirmation, then
        // the confirmed labels and whether the device reports a saved reference.
        if (deviceStatus != null) deviceStatus.setText(!ready ? "LanreVio disconnected or busy · display changes need confirmation" : state == null || state.labels() == null ? "Update LanreVio firmware for unit labels" : pendingLabels != null ? "Display change not yet confirmed" : "Counter " + host.counter() + " confirmed · " + state.labels().unit() + " · " + String.join(", ", state.labels().effects()) + (state.referenceSaved() ? " · unit display connected" : " · references stay on phone"));
    }

    private void stratagems() {
        // Changing player clears the target, because unit ids belong to the previous player's
        // roster.
        row(root, button(game.players[0].name, () -> { stratPlayer = 0; targetId = ""; render(); }), button(game.players[1].name, () -> { stratPlayer = 1; targetId = ""; render(); }));
        root.addView(text(game.players[stratPlayer].name + " · stratagems", 24, INK)); root.addView(text("Round " + game.round + " · " + game.players[game.active].name + " · " + MatchModel.PHASES[game.phase], 14, ACCENT));
        // The header text depends only on whether the roster qualifies for the detachment pack.
        RosterImport.Roster roster = game.players[stratPlayer].roster; root.addView(text(Stratagems.retaliation(roster) ? "T'au / Retaliation Cadre · 6 detachment + 10 core references" : "10 core references · this detachment has no installed rule pack", 13, GOLD));
        root.addView(text("11th edition · sources checked 11 Nov 2026. Timing suggestions still require target, trigger, range and rule checks. Imported names alone do not establish every keyword.", 12, MUTED));
        // The toggle flips the phase filter used in the card loop below.
        row(root, button(onlyNow ? "Showing this phase" : "Showing all phases", () -> { onlyNow = !onlyNow; render(); }), button("Rules sources", this::sources));
        // Without a roster no target spinner or cards are drawn.
        if (roster == null) { root.addView(text("Import this player's army to choose targets and match a detachment.", 16, MUTED)); return; }
        // Index 0 is a placeholder, so unit i sits at i+1; selected stays 0 when targetId matches
        // no unit, e.g. after that roster was replaced.
        String[] names = new String[roster.units.size() + 1]; names[0] = "Choose target unit"; int selected = 0; for (int i = 0; i < roster.units.size(); i++) { RosterImport.Unit unit = roster.units.get(i); names[i + 1] = (i + 1) + " · " + unit.name; if (unit.id.equals(targetId)) selected = i + 1; }
        // The spinner can report its current selection right after it is laid out; the equality
        // check stops that callback from redrawing in a loop, while a real change stores the new
        // id and redraws.
        Spinner target = spinner(names, selected); add(root, target); target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int index, long id) { String next = index == 0 ? "" : roster.units.get(index - 1).id; if (!next.equals(targetId)) { targetId = next; render(); } } @Override public void onNothingSelected(AdapterView<?> p) {} });
        // The target is looked up by id; it is null when nothing is chosen and is passed to
        // blocked and use as is.
        RosterImport.Unit unit = roster.units.stream().filter(u -> u.id.equals(targetId)).findFirst().orElse(null); int shown = 0;
        // With onlyNow set, cards whose timing does not fit stratPlayer now are skipped, and shown
        // counts the rest. blocked returns an empty string when nothing stops the card, otherwise
        // the reason drawn in the warning colour.
        for (Stratagems.Card card : Stratagems.forRoster(roster)) { if (onlyNow && !card.timing(stratPlayer, game)) continue; shown++; String reason = Stratagems.blocked(card, game, stratPlayer, unit); LinearLayout box = card(root); box.addView(text(card.name() + " · " + card.cp() + " CP", 18, INK)); box.addView(text(card.trigger(), 14, ACCENT)); box.addView(muted(card.target() + " · " + card.hint())); box.addView(text(reason.isEmpty() ? "Timing matches · confirm target requirements" : reason, 13, reason.isEmpty() ? ACCENT : 0xFFFFCE88)); add(box, button("Review & use", () -> use(card, unit))); }
        // Shown when every card was filtered out or the roster yields no cards.
        if (shown == 0) root.addView(text("No references match this turn/phase. Show all phases to browse.", 16, MUTED));
    }

    /**
     * Confirmation for one stratagem on the chosen target; the cost field starts at the card's CP
     * and can be edited for modifiers.
     */
    private void use(Stratagems.Card card, RosterImport.Unit targetUnit) {
        // Without a target no dialog is built.
        if (targetUnit == null) { error(new IllegalArgumentException("Choose a target unit first")); return; }
        LinearLayout box = column(); box.addView(text(card.trigger() + "\nTarget: " + card.target() + "\n" + card.hint(), 16, MUTED)); EditText cost = field("Actual CP cost including modifiers", String.valueOf(card.cp()), true); add(box, cost); box.addView(muted("Confirm trigger, keywords, range and any restrictions in the rules. Adjust CP for valid modifiers or optional modes."));
        // Open rules keeps the default handler and closes the dialog; only the positive button is
        // overridden so that it stays open on error.
        AlertDialog d = new AlertDialog.Builder(activity).setTitle(card.name() + " → " + targetUnit.name).setView(box).setPositiveButton("Confirm & spend", null).setNeutralButton("Open rules", (x, y) -> open(card.source())).setNegativeButton("Cancel", null).create();
        // A non-numeric cost fails in parseInt before game.use runs; success saves, closes and
        // redraws.
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> { try { game.use(card, stratPlayer, targetUnit, Integer.parseInt(cost.getText().toString())); store.save(game); d.dismiss(); render(); } catch (Exception e) { error(e); } })); d.show();
    }

    /**
     * Fixed source notes with buttons that open external pages through open().
     */
    private void sources() { new AlertDialog.Builder(activity).setTitle("11th-edition reference pack").setMessage("Core timing/costs: official Core Rules. Retaliation Cadre: official T'au faction pack v1.2 takes precedence; remaining reminders checked against Warmind 11e v1.6 (8 Nov 2026). These short references do not replace the full rules. Other detachments need an additional rule pack. Check official updates before each game.").setPositiveButton("Official downloads", (d, x) -> open("https://www.warhammer-community.com/en-gb/downloads/warhammer-40000/")).setNeutralButton("T'au update", (d, x) -> open(Stratagems.UPDATE)).setNegativeButton("Close", null).show(); }
    /**
     * Reads the stream in 4096-byte chunks and decodes the bytes as UTF-8, refusing anything over
     * 5,000,000 bytes. The check runs before each write, so 4,998,000 bytes read plus a full chunk
     * throws, while a file of exactly 5,000,000 bytes is accepted.
     */
    private static String readText(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > 5_000_000) throw new IOException("File is too large"); out.write(buffer, 0, n); } return out.toString("UTF-8"); }
    /**
     * Any failure to start a viewer, including no app able to open the link, is shown through
     * error().
     */
    private void open(String url) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { error(e); } }
    // Only the latest preparation run may apply its catalogue to the roster.
    private void prepareRoster(int player, RosterImport.Roster roster) { int run = ++preparation; catalogBusy = true; new Thread(() -> { try { DatasheetCatalog source = new DatasheetCatalog(activity); JSONObject catalog; String note; try { catalog = source.refresh(); note = "Website references saved for offline play."; } catch (Exception refreshError) { catalog = source.cached(); note = "Offline: using the last saved catalogue."; } if (catalog == null) throw new IllegalStateException("No saved catalogue. Connect once to download references; supplied roster snapshots remain available."); JSONObject snapshot = catalog; String message = note; activity.runOnUiThread(() -> { if (run != preparation) return; catalogBusy = false; if (game.players[player].roster != roster || activity.isFinishing()) return; try { DatasheetCatalog.attach(snapshot, roster, false); if (Stratagems.retaliation(roster)) { String bundled = TauRules.load(activity).toString(); for (RosterImport.Unit unit : roster.units) if (unit.rulesPack.isBlank()) unit.rulesPack = bundled; } store.save(game); render(); Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); } catch (Exception e) { error(e); } }); } catch (Exception e) { activity.runOnUiThread(() -> { catalogBusy = false; if (!activity.isFinishing()) { render(); error(e); } }); } }, "VoxRosterPrepare").start(); }

    /**
     * Refused while the match has rules frozen or a check is running; network true refreshes from
     * the website, false reads only the cache.
     */
    private void catalog(RosterImport.Roster roster, boolean network) {
        if (game.rulesFrozen) { error(new IllegalStateException("Rules are frozen for this game. End the game in Battle tools before applying updates.")); return; }
        // Redraws right after setting the flag so the button shows its busy label at once.
        if (catalogBusy) return; catalogBusy = true; render();
        // On the worker thread the faction must be recognised before any unit is matched. Each
        // unit is then matched by faction and name; an IllegalArgumentException from match is
        // listed as ambiguous instead of aborting the run. Nothing is attached yet, and the
        // results go to the review dialog.
        new Thread(() -> { try { DatasheetCatalog source = new DatasheetCatalog(activity); JSONObject catalog = network ? source.refresh() : source.cached(); if (catalog == null) throw new IllegalArgumentException("No offline catalogue yet. Update datasheets while online first."); Map<RosterImport.Unit, JSONObject> matched = new LinkedHashMap<>(); List<String> missing = new ArrayList<>(); if (DatasheetCatalog.factionId(catalog, roster.faction) == null) throw new IllegalArgumentException("Faction not recognized: " + roster.faction + ". Check the faction line in your import; current references are unchanged."); for (RosterImport.Unit unit : roster.units) { try { JSONObject reference = DatasheetCatalog.match(catalog, roster.faction, unit.name); if (reference != null) matched.put(unit, reference); else missing.add(unit.name); } catch (IllegalArgumentException ambiguous) { missing.add(unit.name + " (ambiguous)"); } }
            // On the UI thread the busy flag is cleared before the finishing check so it does not
            // stay set. Apply checks rulesFrozen again, since the game may be frozen while the
            // review is open, and attach with true replaces references for matched units.
            activity.runOnUiThread(() -> { catalogBusy = false; if (activity.isFinishing()) return; render(); new AlertDialog.Builder(activity).setTitle("Review datasheet update").setMessage(matched.size() + " of " + roster.units.size() + " units matched." + (missing.isEmpty() ? "" : "\nUnmatched: " + String.join(", ", missing)) + "\nChanges: " + safeChanges(roster, catalog) + "\nVersion: " + catalog.optString("version") + "\nSource checked: " + catalog.optString("checkedAt") + "\nUpstream: " + catalog.optJSONObject("upstreamCheck") + "\n\nApply this snapshot to the roster? It replaces attached references for matched units. Imported points, equipment and scores stay as entered. Base profiles do not automatically apply equipment or enhancement modifiers; full ability wording is not included.").setNegativeButton("Keep current", null) .setPositiveButton("Apply snapshot", (d, x) -> { try { if (game.rulesFrozen) throw new IllegalStateException("Rules were frozen while this review was open."); DatasheetCatalog.attach(catalog, roster, true); store.save(game); render(); } catch (Exception e) { error(e); } }) .show(); }); } catch (Exception e) { activity.runOnUiThread(() -> { catalogBusy = false; if (!activity.isFinishing()) { render(); error(e); } }); } }, "VoxDatasheets").start(); }

    /**
     * Wraps the change summary so a comparison failure still lets the review open, with a fixed
     * note in place of the summary.
     */
    private String safeChanges(RosterImport.Roster roster, JSONObject catalog) { try { return BattleTools.changes(roster, catalog); } catch (Exception e) { return "Could not compare every record; inspect matched datasheets."; } }

    /**
     * Writes the roster as JSON to a uniquely named file in the app cache and shares it through a
     * FileProvider Uri with read permission granted. ClipData is also set so the grant carries
     * through the chooser to the receiving app.
     */
    private void shareRoster() { RosterImport.Roster roster = game.players[rosterPlayer].roster; if (roster == null) { error(new IllegalArgumentException("Import a roster first")); return; } new AlertDialog.Builder(activity).setTitle("Share " + game.players[rosterPlayer].name + " roster?").setMessage("Includes units, equipment and any datasheet notes you added. Scores, game history, conditions and Bluetooth settings are not included. The other player imports the file into their chosen player slot. This is a snapshot; changes are not synced live.").setNegativeButton("Cancel", null).setPositiveButton("Choose sharing app", (d, x) -> { try { File directory = new File(activity.getCacheDir(), "shared-rosters"); if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot prepare sharing file"); File file = new File(directory, "LanreVio-roster-" + UUID.randomUUID() + ".json"); try (FileOutputStream out = new FileOutputStream(file)) { out.write(RosterExchange.encode(roster).getBytes(StandardCharsets.UTF_8)); } Uri uri = FileProvider.getUriForFile(activity, "com.lanrevio.app.rosters", file); Intent send = new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); send.setClipData(ClipData.newRawUri("LanreVio roster", uri)); activity.startActivity(Intent.createChooser(send, "Share army with opponent")); } catch (Exception e) { error(e); } }).show(); }
    /**
     * Content that starts with "{" after leading whitespace is decoded as a shared JSON roster;
     * anything else goes through the plain-text parser. Picking a slot sets rosterPlayer and tab,
     * which show on the next render, and opens review for that slot.
     */
    public void importShared(Uri uri) { if (uri == null) return; try (InputStream in = activity.getContentResolver().openInputStream(uri)) { String content = readText(in); RosterImport.Roster roster = content.stripLeading().startsWith("{") ? RosterExchange.decode(content) : RosterImport.parse(content); new AlertDialog.Builder(activity).setTitle("Whose roster is this?").setItems(new String[]{game.players[0].name, game.players[1].name}, (d, i) -> { rosterPlayer = i; tab = 1; review(i, roster); }).setNegativeButton("Cancel", null).show(); } catch (Exception e) { error(e); } }
    /**
     * Read-only datasheet view with selectable text; a blank datasheet shows a notice instead of
     * profiles, and the source and date lines appear only when a datasheet exists.
     */
    private void datasheet(RosterImport.Unit unit) { ScrollView scroll = new ScrollView(activity); LinearLayout box = column(); box.setPadding(dp(18), dp(8), dp(18), dp(12)); box.setBackgroundColor(BG); scroll.addView(box); box.addView(text(unit.name, 23, GOLD)); box.addView(text(unit.points + " points · imported loadout", 14, MUTED)); TextView details = text(unit.details, 15, INK); details.setTextIsSelectable(true); box.addView(details); box.addView(text("Datasheet · available profiles", 22, ACCENT)); TextView sheet = text(unit.datasheet.isBlank() ? "No datasheet attached. Army exports normally list equipment, not the full profiles and abilities. Add a current reference below; no stats have been guessed." : unit.datasheet, 16, INK); sheet.setTextIsSelectable(true); box.addView(sheet); if (!unit.datasheet.isBlank()) box.addView(muted("Reference snapshot · " + (unit.sheetChecked.isBlank() ? "date not supplied" : unit.sheetChecked) + "\nSource: " + (unit.sheetSource.isBlank() ? "not supplied" : unit.sheetSource))); new AlertDialog.Builder(activity).setView(scroll).setPositiveButton("Close", null).setNeutralButton("Add / edit datasheet", (x, y) -> editDatasheet(unit)).setNegativeButton("Official rules", (x, y) -> open("https://www.warhammer-community.com/en-gb/downloads/warhammer-40000/")).create().show(); }
    /**
     * Editing is refused while rules are frozen. The caps (30,000, 1,000 and 100 characters) are
     * checked before anything is stored, and after saving the read-only view reopens with the new
     * text.
     */
    private void editDatasheet(RosterImport.Unit unit) { if (game.rulesFrozen) { error(new IllegalStateException("Rules are frozen for this game.")); return; } ScrollView scroll = new ScrollView(activity); LinearLayout box = column(); box.setPadding(dp(16), dp(8), dp(16), dp(8)); box.setBackgroundColor(BG); scroll.addView(box); box.addView(text("Paste profiles, weapons, keywords and abilities from your current reference. These notes travel with shared rosters; they are not automatically verified or updated.", 14, MUTED)); EditText sheet = field("Datasheet text", unit.datasheet, false), source = field("Source title or official URL", unit.sheetSource, false), checked = field("Edition / date checked", unit.sheetChecked.isBlank() ? "11th edition" : unit.sheetChecked, false); sheet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); sheet.setMinLines(6); sheet.setMaxLines(10); add(box, sheet); add(box, source); add(box, checked); AlertDialog d = new AlertDialog.Builder(activity).setTitle("Datasheet · " + unit.name).setView(scroll).setPositiveButton("Save reference", null).setNegativeButton("Cancel", null).create(); d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> { try { if (sheet.length() > 30_000 || source.length() > 1_000 || checked.length() > 100) throw new IllegalArgumentException("Reference is too long"); unit.datasheet = sheet.getText().toString(); unit.sheetSource = source.getText().toString(); unit.sheetChecked = checked.getText().toString(); store.save(game); d.dismiss(); datasheet(unit); } catch (Exception e) { error(e); } })); d.show(); }

    /**
     * The log is shown newest first by iterating from the end; undo goes through change() like
     * every other edit.
     */
    private void history() { root.addView(text("Match history", 26, INK)); add(root, button("Undo last score / spend / phase", () -> change(() -> game.undo()))); for (int i = game.log.size() - 1; i >= 0; i--) root.addView(text(game.log.get(i), 14, MUTED)); if (game.log.isEmpty()) root.addView(text("Your score, CP and phase changes will appear here.", 16, MUTED)); }
    /**
     * Single commit path: run, save, redraw. If the action or the save throws, error() shows the
     * message and no redraw happens.
     */
    private void change(Runnable action) { try { action.run(); store.save(game); render(); } catch (Exception e) { error(e); } }
    /**
     * Shows the exception's message; an exception without a message shows an empty body.
     */
    private void error(Exception e) { new AlertDialog.Builder(activity).setTitle("Check this change").setMessage(e.getMessage()).setPositiveButton("OK", null).show(); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Padded, rounded panel appended to parent and returned so callers can fill it.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = column(); c.setPadding(dp(14), dp(8), dp(14), dp(12)); c.setBackground(bg(PANEL)); add(parent, c); return c; }
    /**
     * Each child gets weight 1 and zero width, so the row is split evenly regardless of label
     * length.
     */
    private void row(LinearLayout parent, View... views) { LinearLayout r = new LinearLayout(activity); for (View v : views) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(3), dp(3), dp(3), dp(3)); r.addView(v, p); } add(parent, r); }
    /**
     * Full-width child with 5dp space above and below; used for all stacked controls.
     */
    private void add(LinearLayout parent, View child) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(5), 0, dp(5)); parent.addView(child, p); }
    /**
     * The 48dp minimum height keeps buttons easy to tap, and all caps is off so labels show as
     * written.
     */
    private Button button(String label, Runnable action) { Button b = new Button(activity); b.setText(label); b.setTextColor(INK); b.setTextSize(14); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setBackground(bg(PANEL)); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Text size is in sp; 6dp vertical padding separates stacked lines.
     */
    private TextView text(String value, int sp, int color) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    private TextView muted(String value) { return text(value, 13, MUTED); }
    /**
     * number selects a digit keyboard without a sign; an empty field still reaches parseInt and
     * fails there.
     */
    private EditText field(String hint, String value, boolean number) { EditText e = new EditText(activity); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setHint(hint); e.setText(value); e.setTextSize(16); e.setPadding(dp(10), dp(8), dp(10), dp(8)); e.setBackground(bg(PANEL)); e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); return e; }
    /**
     * Rounded panel background with a 1dp border, shared by cards, buttons and fields.
     */
    private GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); d.setStroke(dp(1), 0xFF42534C); return d; }
    /**
     * Converts dp to whole pixels by the display density; at density 2.625, dp(14) rounds 36.75 to
     * 37 px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * ARGB colours with full alpha, used for every view in the panel.
     */
    private static final int BG = 0xFF0B1017, PANEL = 0xFF192525, INK = 0xFFDEF0EC, GOLD = 0xFFB6A16A, ACCENT = 0xFF8EDDD2, MUTED = 0xFFA5B8B2;
}
