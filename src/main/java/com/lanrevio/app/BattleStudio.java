/*
 * Builds a full-screen dialog that is cleared and rebuilt on every render: a header with the
 * selected counter, its wounds and four tab buttons, and a body filled by the chosen tab. Actions
 * on the Play, Roster, Counters and Settings tabs go out through Host, and each click re-checks
 * the link through check() because the drawn screen may be stale. The unit each counter address
 * shows is kept in a JSON state file written through AtomicFile, while the match itself comes from
 * MatchStore. Phone backups gather allowed files and preferences and validate them before writing;
 * a restore is staged as a pending file that apply() consumes, so recoverPending can finish it on
 * a later start.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** First screen: play the selected counter, show roster units on counters, manage counters, back up the phone. */
public final class BattleStudio {
    /**
     * Link to the connection. Sends are offered only while ready(), a state is known and !busy().
     */
    public interface Host {
        /**
         * state() is null until a reading arrives; render() and play() test for that first, and
         * conditions() is reached only after such a test or after check() has passed.
         */
        Protocol.State state(); String address(); boolean ready(); boolean busy();
        void wounds(int value, int maximum); void conditions(List<String> values); void appearance(Appearance appearance);
        void assign(byte[] roster); void sounds(byte[] pack); void connect(String address); void disconnect();
        void updates(); void imported(); void setup();
    }
    /**
     * Click handlers may throw; button() catches any exception and shows its message in an alert,
     * so actions refuse by throwing IllegalStateException with a readable message.
     */
    private interface Action { void run() throws Exception; }
    /**
     * ARGB colours for every view the studio builds; bg() turns them into rounded panels with a
     * fixed border.
     */
    private static final int BG = 0xFF0B1017, PANEL = 0xFF192525, CYAN = 0xFF8EDDD2, INK = 0xFFDEF0EC, MUTED = 0xFFA5B8B2, BRASS = 0xFFB6A16A;
    /** Request codes; 50 (QR) and 61 (shared roster) belong to MainActivity. */
    private static final int BACKUP = 71, RESTORE = 72;
    /**
     * Offered on the Play tab after the counter's active conditions; an active condition with the
     * same text appears only once.
     */
    private static final String[] SUGGESTIONS = {"Guided", "Battle-shocked", "In Cover", "Stealth", "Buffed", "Debuffed"};
    /**
     * stateFile (studio-state.json in the app's files directory) records which unit each counter
     * address shows, apart from the match kept by store.
     */
    private final Activity activity; private final SharedPreferences prefs; private final Host host; private final MatchStore store; private final AtomicFile stateFile;
    /**
     * tab is kept across renders and across close(), so reopening returns to the last tab; header
     * and body are emptied and refilled by each render().
     */
    private Dialog dialog; private LinearLayout header, body; private String tab = "Play";
    /** The face draft (template, background, text colour) and the device appearance it started from. */
    private int[] face; private Appearance faceBase;

    /**
     * No file is read here; the match and the studio state are loaded each time a tab needs them.
     */
    public BattleStudio(Activity activity, SharedPreferences prefs, Host host) { this.activity = activity; this.prefs = prefs; this.host = host; store = new MatchStore(activity); stateFile = new AtomicFile(new File(activity.getFilesDir(), "studio-state.json")); }

    /**
     * A second show() while the dialog is up only re-renders instead of stacking another dialog.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) { render(); return; }
        dialog = new Dialog(activity); LinearLayout layout = column(); layout.setBackgroundColor(BG); layout.setPadding(dp(14), dp(22), dp(14), dp(14));
        // The scroll view gets height 0 and weight 1, so it fills the space between the header and
        // the back button and only the body scrolls.
        header = column(); layout.addView(header); ScrollView scroll = new ScrollView(activity); body = column(); scroll.addView(body); layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(button("Back to counter", () -> dialog.dismiss()));
        // The window is stretched to full screen and kept awake while the studio is open; render()
        // runs last, once header and body exist.
        dialog.setContentView(layout); dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); render();
    }

    /** Called by MainActivity when the state, a snapshot or a command result arrives. */
    public void changed() { if (dialog != null && dialog.isShowing()) render(); }

    /**
     * Forgetting the dialog makes changed() a no-op until show() builds a new one.
     */
    public void close() { if (dialog != null) dialog.dismiss(); dialog = null; }

    /** Returns false for request codes the studio does not own; a cancelled pick is handled as done. */
    public boolean result(int request, int resultCode, Intent data) {
        // Any other request code is left for the caller to handle.
        if (request != BACKUP && request != RESTORE) return false;
        // A cancelled picker or a reply without a URI counts as handled, with no message.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        // Backup and restore failures are shown in the same alert used by button clicks.
        try { if (request == BACKUP) backup(data.getData()); else restore(data.getData()); } catch (Exception e) { error(e); }
        return true;
    }

    private void render() {
        header.removeAllViews(); body.removeAllViews(); Protocol.State s = host.state(); String address = host.address();
        TextView title = text("BATTLE STUDIO", 22, BRASS); title.setLetterSpacing(.12f); header.addView(title);
        // Without an address the header tells how to pair; with one but no labels yet, the unit
        // name is replaced by "unit not read yet".
        header.addView(text(address == null ? "No counter selected · pair one under Counters" : number(address) + " · " + (s == null || s.labels() == null ? "unit not read yet" : s.labels().unit()), 18, INK));
        // The reading is called confirmed and drawn in cyan only while host.ready(); otherwise the
        // last known values are shown muted.
        header.addView(text(s == null ? "Waiting for a reading" : s.wounds() + " / " + s.maximum() + " wounds · " + (host.ready() ? "confirmed" : "last known"), 15, host.ready() ? CYAN : MUTED));
        LinearLayout tabs = new LinearLayout(activity);
        // Each tab gets equal width through weight 1; clicking sets tab and re-renders, and the
        // current tab is drawn inverted on cyan.
        for (String item : new String[]{"Play", "Roster", "Counters", "Settings"}) { Button b = button(item, () -> { tab = item; render(); }); if (item.equals(tab)) { b.setBackground(bg(CYAN)); b.setTextColor(BG); } tabs.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
        header.addView(tabs);
        // A failure while building a tab (for example an unreadable saved match) is shown in place.
        try { switch (tab) { case "Play" -> play(); case "Roster" -> roster(); case "Counters" -> counters(); default -> settings(); } }
        catch (Exception e) { add(body, text(e.getMessage() == null ? "This page could not be shown." : e.getMessage(), 15, MUTED)); }
    }

    /**
     * live is computed once per render, so a link that drops later is still caught by check() at
     * click time.
     */
    private void play() {
        Protocol.State s = host.state(); boolean live = live();
        if (s == null) { add(body, text("Connect a counter under Counters to play.", 16, MUTED)); return; }
        LinearLayout dial = new LinearLayout(activity); dial.setGravity(Gravity.CENTER_VERTICAL);
        // Both buttons re-read the state at click and clamp to 0..maximum; for example, at 5 / 5 a
        // plus click would still send 5, and at 0 a minus click sends 0.
        Button minus = button("−", () -> { Protocol.State now = check(false); host.wounds(Math.max(0, now.wounds() - 1), now.maximum()); });
        Button plus = button("+", () -> { Protocol.State now = check(false); host.wounds(Math.min(now.maximum(), now.wounds() + 1), now.maximum()); });
        TextView amount = text(String.valueOf(s.wounds()), 48, live ? INK : MUTED); amount.setGravity(Gravity.CENTER); minus.setTextSize(28); plus.setTextSize(28);
        // The buttons are disabled at their bounds: minus at 0 wounds and plus at the maximum.
        enable(minus, live && s.wounds() > 0); enable(plus, live && s.wounds() < s.maximum());
        dial.addView(minus, new LinearLayout.LayoutParams(0, dp(64), 1)); dial.addView(amount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); dial.addView(plus, new LinearLayout.LayoutParams(0, dp(64), 1)); add(body, dial);
        add(body, text("CONDITIONS · tap to toggle", 13, BRASS));
        // PuckConnection.setConditions ignores counters without the full condition list.
        if (!s.fullConditions()) { add(body, text("Update this counter's firmware for the full condition list.", 14, MUTED)); return; }
        // Active conditions come first, then suggestions not already active; for example, active
        // ["Stealth", "Pinned"] gives Stealth, Pinned, Guided, Battle-shocked, In Cover, Buffed,
        // Debuffed.
        List<String> active = conditions(); Set<String> offered = new LinkedHashSet<>(active); offered.addAll(List.of(SUGGESTIONS)); LinearLayout row = null; int i = 0;
        for (String c : offered) {
            boolean on = active.contains(c); Button b = button((on ? "✓ " : "") + c, () -> toggle(c)); if (on) { b.setBackground(bg(BRASS)); b.setTextColor(BG); } enable(b, live);
            // An even index starts a new row, so buttons pair up; with an odd count the last one
            // fills its row alone.
            if (i++ % 2 == 0) { row = new LinearLayout(activity); add(body, row); } row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The state's labels hold only the first few conditions, so the workspace's board cache (saved
     * from the full snapshot list) is used when it matches the current revision.
     */
    private List<String> conditions() {
        // The cached list is used only when its revision equals the state's; for example, a cache
        // at revision 41 with the state at 42 falls back to the labels.
        Protocol.State s = host.state(); List<String> out = new ArrayList<>();
        // Blank entries are skipped; an unreadable cache is ignored and the labels are used
        // instead.
        try { JSONObject board = new JSONObject(prefs.getString("board_" + host.address(), "{}")); JSONArray a = board.optJSONArray("conditions"); if (a != null && board.optLong("revision", -1) == s.revision()) { for (int i = 0; i < a.length(); i++) if (!a.optString(i).isBlank()) out.add(a.optString(i)); return out; } } catch (Exception ignored) {}
        // With no labels either, the result is empty, so only the suggestions are offered.
        if (s.labels() != null) out.addAll(s.labels().effects()); return out;
    }

    /**
     * The list is rebuilt at click time so the toggle applies to the newest known conditions.
     */
    private void toggle(String condition) throws Exception {
        check(false); List<String> next = conditions();
        // A condition already present is removed; otherwise it is added only while fewer than 32
        // are active.
        if (!next.remove(condition)) { if (next.size() >= 32) throw new IllegalStateException("This counter's condition list is full. Remove a condition first."); next.add(condition); }
        // The whole list is sent, not just the changed entry.
        host.conditions(next);
    }

    private void roster() throws Exception {
        // The studio state is read once per render to show which counters display each unit.
        MatchModel match = store.load(); JSONObject shown = assignments(studioState()); boolean any = false;
        // Players without a roster are skipped; if no player has one, the hint below is shown.
        for (MatchModel.Player p : match.players) if (p.roster != null) {
            any = true; LinearLayout card = card(); card.addView(text(p.name + " · " + p.roster.title, 17, BRASS));
            for (RosterImport.Unit u : p.roster.units) {
                // Each counter address whose assignment names this unit id is listed by its
                // counter number.
                List<String> on = new ArrayList<>(); for (String a : BattleTools.keys(shown)) if (u.id.equals(shown.getJSONObject(a).optString("unitId"))) on.add(number(a));
                card.addView(text(u.name + " · " + u.points + " pts" + (u.id.equals(match.assignedUnit) ? " · assigned" : "") + (on.isEmpty() ? "" : "\nShown on " + String.join(", ", on)), 15, INK));
                // Enabled only while live(); the roster capability check happens at click.
                Button show = button("Show on counter", () -> assign(u.id)); enable(show, live()); add(card, show);
            }
        }
        if (!any) add(body, text("Import a roster in VoxCommand first.", 16, MUTED));
    }

    /**
     * The match is loaded again at click time so changes made in VoxCommand meanwhile are kept.
     */
    private void assign(String unitId) throws Exception {
        // check(true) also requires a roster-capable counter with storage ready.
        check(true); MatchModel match = store.load();
        // Only the first unit with this id, in player order, is sent.
        for (MatchModel.Player p : match.players) if (p.roster != null) for (RosterImport.Unit u : p.roster.units) if (u.id.equals(unitId)) {
            // The match is saved only after the roster is handed to the host.
            host.assign(DeviceReference.encodeRoster(p.roster, unitId)); match.assignedUnit = unitId; store.save(match);
            // The counter's entry is replaced, so each address shows one unit; the file is
            // rewritten whole through AtomicFile.
            JSONObject state = studioState(); assignments(state).put(host.address(), new JSONObject().put("unitId", unitId).put("unit", u.name)); write(stateFile, state.toString());
            // Returns right after the first match so the error below is reached only when no unit
            // has the id.
            host.imported(); render(); return;
        }
        // Raised when the unit was removed from the saved match after this screen was drawn.
        throw new IllegalStateException("This unit is no longer in the saved match.");
    }

    private void counters() throws Exception {
        // Counters come from preferences in number order, with their assignments read from the
        // studio state.
        List<String> ids = addresses(); JSONObject shown = assignments(studioState());
        for (String a : ids) {
            // Only the host's current address counts as connected, compared without case, and only
            // while ready().
            boolean connected = a.equalsIgnoreCase(host.address()) && host.ready(); JSONObject unit = shown.optJSONObject(a); LinearLayout card = card();
            card.addView(text(number(a) + (connected ? " · connected" : "") + "\n" + a + (unit == null ? "" : " · shows " + unit.optString("unit")), 16, connected ? CYAN : INK));
            // Connect and Disconnect are disabled while the host is busy.
            Button b = connected ? button("Disconnect", () -> { host.disconnect(); render(); }) : button("Connect", () -> { host.connect(a); render(); }); enable(b, !host.busy()); add(card, b);
            // The face editor appears only on the connected counter's card.
            if (connected) face(card);
        }
        if (ids.isEmpty()) add(body, text("No saved counters yet.", 16, MUTED));
        add(body, button("Pair a new counter · scan QR", host::setup));
    }

    /**
     * The border follows the text colour (five-argument constructor), which every firmware accepts;
     * the counter number and battery choice are kept. The draft restarts whenever the device's
     * appearance changes.
     */
    private void face(LinearLayout card) {
        // Without a state or without appearance data there is nothing to edit.
        Appearance a = host.state() == null ? null : host.state().appearance();
        if (a == null) { card.addView(text("Install Setup firmware on this counter to change its face.", 14, MUTED)); return; }
        // The draft keeps spinner choices across re-renders and restarts only when the device's
        // appearance differs from faceBase.
        if (face == null || !a.equals(faceBase)) { faceBase = a; face = new int[]{a.template(), a.background(), a.color()}; }
        // The second argument picks the draft slot the spinner edits: 0 template, 1 background, 2
        // text colour.
        card.addView(text("Template", 14, MUTED)); add(card, spinner(Appearance.TEMPLATES, 0));
        card.addView(text("Background", 14, MUTED)); add(card, spinner(Appearance.BACKGROUNDS, 1));
        card.addView(text("Text colour", 14, MUTED)); add(card, spinner(Appearance.COLORS, 2));
        // Battery choice and counter number are re-read from the newest appearance at click, so
        // only the three draft values change.
        Button apply = button("Apply face", () -> { Appearance now = check(false).appearance(); if (now == null) throw new IllegalStateException("Install Setup firmware on this counter first."); host.appearance(new Appearance(face[0], face[1], face[2], now.battery(), now.counter())); });
        enable(apply, live()); add(card, apply);
    }

    private void settings() {
        // Updates are handled by the host; this tab only offers the entry point.
        add(body, button("App & counter updates", host::updates));
        // check(true) requires roster support and storage; the asset is read whole in 4 KB pieces
        // and sent as one byte array.
        Button sounds = button("Install event sounds", () -> { check(true); try (InputStream in = activity.getAssets().open("event-sounds.json")) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); host.sounds(out.toByteArray()); } });
        enable(sounds, live()); add(body, sounds);
        // Backup and restore need no connected counter.
        add(body, text("A phone backup holds the saved match, rosters, references, studio state and paired counters.", 14, MUTED));
        // The chosen document comes back through result() under BACKUP.
        add(body, button("Back up phone", () -> activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "lanrevio-phone-backup.json"), BACKUP)));
        // The opened document comes back through result() under RESTORE.
        add(body, button("Restore phone backup", () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), RESTORE)));
    }

    /** The backup is validated before it is written, so every saved backup can be restored. */
    private void backup(Uri uri) throws Exception {
        // files maps each file name to its text; values maps each allowed preference key to its
        // type and value.
        JSONObject files = new JSONObject(), values = new JSONObject();
        // Only names listed in StudioBackup.FILES are read, and any that do not exist are left
        // out.
        for (String name : StudioBackup.FILES) { AtomicFile f = new AtomicFile(new File(activity.getFilesDir(), name)); if (f.getBaseFile().exists()) files.put(name, new String(f.readFully(), StandardCharsets.UTF_8)); }
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) if (StudioBackup.allowedPreference(e.getKey())) { Object v = e.getValue();
            // Any value that is none of the five scalar types is tagged "strings"; apply() reads
            // that tag back as a string set.
            String type = v instanceof String ? "string" : v instanceof Integer ? "int" : v instanceof Long ? "long" : v instanceof Boolean ? "boolean" : v instanceof Float ? "float" : "strings";
            // A string set becomes a JSON array; every other value is stored as it is.
            values.put(e.getKey(), new JSONObject().put("type", type).put("value", v instanceof Set ? new JSONArray((Set<?>) v) : v)); }
        // Validation runs before the output is opened, so a backup that fails it writes nothing to
        // the chosen file.
        String text = new JSONObject().put("format", "VoxPhoneBackup").put("schema", 1).put("files", files).put("preferences", values).toString(); StudioBackup.validate(text);
        // A null stream from the content resolver is turned into an IOException for the alert.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { if (out == null) throw new IOException("The chosen file could not be opened."); out.write(text.getBytes(StandardCharsets.UTF_8)); }
        // The toast appears only after the stream has closed without error.
        Toast.makeText(activity, "Phone backup saved", Toast.LENGTH_LONG).show();
    }

    /** The checked backup is saved as a pending file first, so a restore cut short is finished on the next start. */
    private void restore(Uri uri) throws Exception {
        // The stream is opened before the try-with-resources, so a null result is caught here
        // first.
        StringBuilder text = new StringBuilder(); InputStream in = activity.getContentResolver().openInputStream(uri); if (in == null) throw new IOException("The chosen file could not be opened.");
        // The size is checked after each 8192-character read, so reading stops as soon as the text
        // passes StudioBackup.LIMIT.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { char[] buffer = new char[8192]; int n; while ((n = reader.read(buffer)) != -1) { text.append(buffer, 0, n); if (text.length() > StudioBackup.LIMIT) throw new IllegalArgumentException("Phone backup exceeds 18 MB"); } }
        // Validation comes before the pending file is written, so an invalid file never replaces
        // any data.
        StudioBackup.validate(text.toString()); write(new AtomicFile(pending(activity)), text.toString()); apply(activity, prefs);
        // The host is told about new data, and the studio redraws if it is showing.
        host.imported(); changed(); Toast.makeText(activity, "Phone backup restored", Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes a restore that did not complete. A pending file that fails validation is removed;
     * any other failure keeps it for the next start. The start goes on either way.
     */
    public static void recoverPending(Context context, SharedPreferences prefs) { try { apply(context, prefs); } catch (Exception ignored) {} }

    /**
     * Pending restore file; its presence alone tells apply() that a restore is unfinished.
     */
    private static File pending(Context context) { return new File(context.getFilesDir(), "studio-restore.json"); }

    /** Files first, then the allowed preferences are replaced in one commit; the pending file goes last. */
    private static void apply(Context context, SharedPreferences prefs) throws Exception {
        // Nothing pending means nothing to do; this is the usual case on start.
        AtomicFile pending = new AtomicFile(pending(context)); if (!pending.getBaseFile().exists()) return;
        // An invalid pending file is deleted before rethrowing, so it cannot fail again on every
        // start.
        JSONObject backup; try { backup = StudioBackup.validate(new String(pending.readFully(), StandardCharsets.UTF_8)); } catch (Exception bad) { pending.delete(); throw bad; }
        JSONObject files = backup.getJSONObject("files"), values = backup.getJSONObject("preferences");
        // Each file is replaced through AtomicFile; a retry after a failure writes the same files
        // again.
        for (String name : BattleTools.keys(files)) write(new AtomicFile(new File(context.getFilesDir(), name)), files.getString(name));
        // Every allowed key is removed first, so allowed preferences missing from the backup end
        // up cleared; other keys are untouched.
        SharedPreferences.Editor edit = prefs.edit(); for (String key : prefs.getAll().keySet()) if (StudioBackup.allowedPreference(key)) edit.remove(key);
        for (String key : BattleTools.keys(values)) { JSONObject p = values.getJSONObject(key); switch (p.getString("type")) {
            case "string" -> edit.putString(key, p.getString("value")); case "int" -> edit.putInt(key, p.getInt("value")); case "long" -> edit.putLong(key, p.getLong("value"));
            // Floats are read as doubles and narrowed back to float.
            case "boolean" -> edit.putBoolean(key, p.getBoolean("value")); case "float" -> edit.putFloat(key, (float) p.getDouble("value"));
            // Any other type tag is read as an array of strings and stored as a string set.
            default -> { JSONArray a = p.getJSONArray("value"); Set<String> set = new HashSet<>(); for (int i = 0; i < a.length(); i++) set.add(a.getString(i)); edit.putStringSet(key, set); } } }
        // commit() writes synchronously; a false result throws and keeps the pending file for the
        // next start.
        if (!edit.commit()) throw new IOException("Restored settings could not be saved");
        // Deleted only after files and preferences are both saved.
        pending.delete();
    }

    private static void write(AtomicFile file, String text) throws IOException {
        // On an IOException the partial write is discarded with failWrite, leaving the previous
        // file intact, and the error is rethrown.
        FileOutputStream out = file.startWrite(); try { out.write(text.getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); } catch (IOException e) { file.failWrite(out); throw e; }
    }

    /** {"format":"VoxStudio","schema":1,"assignments":{address:{"unitId","unit"}}}; a missing or unreadable file starts empty. */
    private JSONObject studioState() throws Exception {
        // A missing file, bad JSON or no assignments object all fall through to a fresh state.
        try { JSONObject o = new JSONObject(new String(stateFile.readFully(), StandardCharsets.UTF_8)); if (o.optJSONObject("assignments") != null) return o; } catch (Exception ignored) {}
        // A fresh state is not written here; assign() writes it on the first assignment.
        return new JSONObject().put("format", "VoxStudio").put("schema", 1).put("assignments", new JSONObject());
    }
    /**
     * Throws if assignments is absent, which studioState() rules out.
     */
    private static JSONObject assignments(JSONObject state) throws Exception { return state.getJSONObject("assignments"); }

    /**
     * Live means ready, a known state and no operation in progress, the same rule the Host
     * contract sets for sends.
     */
    private boolean live() { return host.ready() && host.state() != null && !host.busy(); }
    /** Re-checked at click time, since the link can drop while the studio is open. */
    private Protocol.State check(boolean roster) {
        // Read before the live test; live() also requires this state to be non-null.
        Protocol.State s = host.state(); if (!live()) throw new IllegalStateException("Wait for the counter to confirm its reading.");
        // Roster sends also need roster capability and ready storage.
        if (roster && (!s.rosterCapable() || !s.storageReady())) throw new IllegalStateException("Update the counter firmware to receive unit displays."); return s;
    }
    /** Saved counters ("counter_" plus a 17-character address), in number order. */
    private List<String> addresses() { List<String> ids = new ArrayList<>(); for (String key : prefs.getAll().keySet()) if (key.startsWith("counter_") && key.length() == 25) ids.add(key.substring(8)); ids.sort(Comparator.comparingInt(id -> prefs.getInt("counter_" + id, 0))); return ids; }
    /**
     * Looks the address up in upper case; a missing or zero number reads "New counter".
     */
    private String number(String address) { int n = prefs.getInt("counter_" + address.toUpperCase(Locale.ROOT), 0); return n == 0 ? "New counter" : "Counter " + n; }

    /**
     * Each spinner edits one slot of the face draft; face must already be set, which face() does
     * first.
     */
    private Spinner spinner(String[] values, int slot) {
        Spinner spinner = new Spinner(activity); spinner.setBackground(bg(PANEL));
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
            // Both the closed view and the drop-down rows get the same colours and padding.
            private View style(View v) { TextView t = (TextView) v; t.setTextColor(INK); t.setBackgroundColor(PANEL); t.setPadding(dp(12), dp(10), dp(12), dp(10)); return t; }
            @Override public View getView(int p, View old, android.view.ViewGroup parent) { return style(super.getView(p, old, parent)); }
            @Override public View getDropDownView(int p, View old, android.view.ViewGroup parent) { return style(super.getDropDownView(p, old, parent)); } });
        // Starts at the draft value, so re-renders keep earlier choices.
        spinner.setSelection(face[slot]);
        // Selections change only the draft; nothing is sent until Apply face.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> v, View w, int p, long id) { face[slot] = p; } public void onNothingSelected(AdapterView<?> v) {} });
        return spinner;
    }
    /**
     * A null exception message is replaced with a general one.
     */
    private void error(Exception e) { new AlertDialog.Builder(activity).setTitle("Battle Studio").setMessage(e.getMessage() == null ? "This action could not be completed." : e.getMessage()).setPositiveButton("OK", null).show(); }
    /**
     * Converts dp to pixels using the display density, rounding to the nearest pixel.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Cards attach themselves to body; callers only fill them.
     */
    private LinearLayout card() { LinearLayout c = column(); c.setPadding(dp(14), dp(8), dp(14), dp(12)); c.setBackground(bg(PANEL)); add(body, c); return c; }
    /**
     * Full width with 5 dp vertical margins for every child added this way.
     */
    private void add(LinearLayout parent, View child) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(5), 0, dp(5)); parent.addView(child, p); }
    /**
     * A disabled button is also faded to 40% opacity.
     */
    private void enable(Button b, boolean on) { b.setEnabled(on); b.setAlpha(on ? 1 : .4f); }
    /**
     * Each button routes its exceptions to error(), so an action's message is shown instead of
     * being lost.
     */
    private Button button(String label, Action action) { Button b = new Button(activity); b.setText(label); b.setTextColor(INK); b.setTextSize(14); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setBackground(bg(PANEL)); b.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { error(e); } }); return b; }
    private TextView text(String value, int sp, int color) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    /**
     * Rounded 14 dp corners with a 1 dp border in a fixed colour, whatever the fill.
     */
    private GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); d.setStroke(dp(1), 0xFF42534C); return d; }
}
