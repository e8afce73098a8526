/*
 * Builds the battle panel and sends each user action to the Host rather than changing anything
 * itself. update() replaces the shared state, ready, address and snapshot fields and then redraws
 * the counter tabs, wound readout, condition chips and button states. Click handlers read those
 * fields when tapped, so they act on whatever update() stored last. The constructor ends with
 * update(null, false, "", ""), so the panel starts with placeholders and disabled controls.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Large-text battle display for the selected counter; gameplay controls stay disabled until a reading
 * has been confirmed.
 */
public final class BattleDesk {
    /**
     * Callbacks the desk relies on: canSwitch gates the counter tabs, arrows and swipes, and
     * conditions supplies the selected counter's current list.
     */
    public interface Host {
        void wounds(int wounds, int maximum);
        void labels(BoardLabels labels);
        void connect(String mac);
        void cycle(int delta);
        void open(String page);
        boolean canSwitch();
        List<String> conditions();
    }

    private final Activity activity;
    private final Host host;
    private final SharedPreferences prefs;
    private final LinearLayout root;
    private final LinearLayout strip;
    private final TextView unit;
    private final TextView amount;
    private final TextView detail;
    private final LinearLayout tags;
    private final TextView delivery;
    /**
     * Wound, condition, custom and clear buttons; update() enables them only when a confirmed
     * reading with labels is present.
     */
    private final List<Button> commands = new ArrayList<>();
    private Protocol.State state;
    private boolean ready;
    private String address = "";

    private String snapshot = "";

    public BattleDesk(Activity activity, SharedPreferences prefs, Host host) {
        this.activity = activity;
        this.prefs = prefs;
        this.host = host;
        root = column();
        root.setPadding(dp(16), dp(12), dp(16), dp(16));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF152323); panel.setCornerRadius(dp(16)); panel.setStroke(dp(1), 0xFFC29A5E); root.setBackground(panel);

        root.addView(label("BATTLE DESK", 15, 0xFFC29A5E));
        HorizontalScrollView counters = new HorizontalScrollView(activity); strip = new LinearLayout(activity); counters.addView(strip); root.addView(counters);
        unit = label("Select a saved counter", 24, 0xFFDEF0EC); root.addView(unit);
        amount = label("—", 58, 0xFF58E6D0); amount.setGravity(Gravity.CENTER); root.addView(amount);
        detail = label("", 15, 0xFFDEF0EC); detail.setGravity(Gravity.CENTER); root.addView(detail);
        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector see the rest of the gesture, so a fling can
            // be recognised.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
                if (start == null) return false;
                float dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
                // A left swipe (negative dx) moves forward and a right swipe moves back, but only
                // when it travels more than 70 dp and more horizontally than vertically.
                if (Math.abs(dx) > dp(70) && Math.abs(dx) > Math.abs(dy) && BattleDesk.this.host.canSwitch()) {
                    BattleDesk.this.host.cycle(dx < 0 ? 1 : -1); return true;
                }
                return false;
            }
        });
        // Only the large wound number responds to swipes.
        amount.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
        HorizontalScrollView nav = new HorizontalScrollView(activity); LinearLayout navRow = new LinearLayout(activity);
        for (String item : new String[]{"Army", "Actions", "Conditions", "References", "Turn", "History", "Outbox"}) { Button b = button(item); b.setOnClickListener(v -> host.open(item)); navRow.addView(b); }
        nav.addView(navRow); root.addView(nav);

        LinearLayout buttons = new LinearLayout(activity);
        for (int delta : new int[]{-3, -1, 1, 3}) {
            Button b = button((delta > 0 ? "+" : "") + delta); b.setTextSize(24);
            b.setContentDescription((delta > 0 ? "Add " : "Remove ") + Math.abs(delta) + " wounds on selected counter");
            b.setOnClickListener(v -> {
                // The host gets a new absolute count, clamped to 0..maximum: 2 wounds with −3
                // sends 0, and 9 of 10 with +3 sends 10.
                if (ready && state != null) {
                    int max = state.maximum();
                    host.wounds(Math.max(0, Math.min(max, state.wounds() + delta)), max);
                }
            });
            buttons.addView(b, new LinearLayout.LayoutParams(0, dp(64), 1)); commands.add(b);
        }
        root.addView(buttons);

        tags = column(); root.addView(tags); root.addView(label("CONDITIONS · tap to toggle", 13, 0xFFC29A5E));
        String[] suggestions = {"Guided", "Battle-shocked", "In Cover", "Stealth", "Buffed", "Debuffed"};
        // Six suggestions laid out two per row give three rows, and j never passes the array end.
        for (int i = 0; i < suggestions.length; i += 2) {
            LinearLayout row = new LinearLayout(activity);
            for (int j = i; j < i + 2; j++) { String item = suggestions[j]; Button b = button(item); b.setOnClickListener(v -> toggle(item)); commands.add(b); row.addView(b, new LinearLayout.LayoutParams(0, dp(52), 1)); }
            root.addView(row);
        }
        LinearLayout actions = new LinearLayout(activity); Button custom = button("Custom condition"); Button clear = button("Clear conditions");
        // Clearing keeps the unit name and sends an empty condition list.
        custom.setOnClickListener(v -> custom()); clear.setOnClickListener(v -> { if (ready && state.labels() != null) host.labels(new BoardLabels(state.labels().unit(), Collections.emptyList())); });
        actions.addView(custom, new LinearLayout.LayoutParams(0, dp(54), 1)); actions.addView(clear, new LinearLayout.LayoutParams(0, dp(54), 1)); commands.add(custom); commands.add(clear); root.addView(actions);
        // Index 6 places the status line just above the wound buttons, after the navigation row.
        delivery = label("Connecting · controls enable after a confirmed reading", 13, 0xFFA5B8B2); root.addView(delivery, 6);
        update(null, false, "", "");
    }

    public View view() { return root; }
    /**
     * Converts dp to pixels; at density 2.0, dp(16) is 32 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView label(String text, int sp, int color) { TextView t = new TextView(activity); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setPadding(dp(4), dp(5), dp(4), dp(5)); return t; }
    private GradientDrawable fill(int color, int ring) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8)); d.setStroke(dp(1), ring); return d; }
    private Button button(String text) {
        Button b = new Button(activity); b.setText(text); b.setAllCaps(false);
        GradientDrawable disabled = fill(0xFF152020, 0xFF34453F), selected = fill(0xFF58E6D0, 0xFFA2F0E4), normal = fill(0xFF203536, 0xFF82704E);
        // The disabled entry is listed first, so a disabled button shows the disabled fill even
        // when selected; the empty set is the fallback.
        StateListDrawable state = new StateListDrawable(); state.addState(new int[]{-android.R.attr.state_enabled}, disabled); state.addState(new int[]{android.R.attr.state_selected}, selected); state.addState(new int[]{}, normal);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3358E6D0), state, null));
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xFF0B1017, 0xFFDEF0EC}));
        b.setTextSize(14); b.setMinHeight(dp(48)); return b;
    }
    /**
     * Works on a copy of the host's list. Tapping a present condition removes it; otherwise it is
     * added only below the limit of 32, or 3 without full conditions. The whole list is then sent
     * with the unit name.
     */
    private void toggle(String label) {
        if (!ready || state == null || state.labels() == null) return;
        List<String> conditions = new ArrayList<>(host.conditions());
        int limit = state.fullConditions() ? 32 : 3;
        if (!conditions.remove(label)) {
            // For example, a counter with 3 conditions and no full-conditions support gets this
            // notice for a fourth, and nothing is sent.
            if (conditions.size() >= limit) { Toast.makeText(activity, "This counter’s condition list is full. Remove a condition first.", Toast.LENGTH_LONG).show(); return; }
            conditions.add(label);
        }
        host.labels(new BoardLabels(state.labels().unit(), conditions));
    }
    private void custom() {
        // Input is capped at 15 characters; trimmed empty text is ignored, and an
        // IllegalArgumentException raised while sending is shown as a toast.
        if (!ready) return; EditText input = new EditText(activity); input.setSingleLine(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        new AlertDialog.Builder(activity).setTitle("Condition on selected counter").setMessage("Up to 15 simple letters/numbers.")
                .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Send", (d, w) -> {
                    try { String value = input.getText().toString().strip(); if (!value.isEmpty()) toggle(value); } catch (IllegalArgumentException ex) { Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show(); }
                }).show();
    }

    public void update(Protocol.State current, boolean enabled, String activeAddress, String activeSnapshot) {
        // Null address or snapshot becomes an empty string, so the comparisons and JSON parsing
        // below never receive null.
        state = current; ready = enabled; address = activeAddress == null ? "" : activeAddress; snapshot = activeSnapshot == null ? "" : activeSnapshot; strip.removeAllViews();
        // Saved counters are stored as "counter_" followed by a 17-character address.
        List<String> macs = new ArrayList<>(); for (String key : prefs.getAll().keySet()) if (key.startsWith("counter_") && key.length() == 25) macs.add(key.substring(8)); macs.sort(Comparator.comparingInt(mac -> prefs.getInt("counter_" + mac, 0)));
        // The active counter's tab gets a dot and the selected state; tapping it does nothing.
        for (String mac : macs) { int number = prefs.getInt("counter_" + mac, 0); Button tab = button((mac.equalsIgnoreCase(address) ? "● " : "") + "Counter " + number); tab.setContentDescription("Select Counter " + number); tab.setSelected(mac.equalsIgnoreCase(address)); tab.setEnabled(host.canSwitch()); tab.setOnClickListener(v -> { if (!mac.equalsIgnoreCase(address)) host.connect(mac); }); strip.addView(tab); }
        // If no address matches, position 0 is used. The wrap-around makes Previous from position
        // 0 of 3 go to (0 − 1 + 3) % 3 = 2.
        if (macs.size() > 1) for (int delta : new int[]{-1, 1}) { Button arrow = button(delta < 0 ? "‹ Previous" : "Next ›"); arrow.setEnabled(host.canSwitch()); arrow.setOnClickListener(v -> { int indexPosition = 0; for (int ix = 0; ix < macs.size(); ix++) if (macs.get(ix).equalsIgnoreCase(address)) indexPosition = ix; host.connect(macs.get((indexPosition + delta + macs.size()) % macs.size())); }); strip.addView(arrow); }
        if (macs.isEmpty()) strip.addView(label("Pair a counter below to start", 14, 0xFFA5B8B2));

        // Unconfirmed values stay visible but dimmed to 45%.
        unit.setText(current != null && current.labels() != null ? current.labels().unit() : "Waiting for counter"); amount.setText(current == null ? "—" : String.valueOf(current.wounds())); amount.setAlpha(enabled ? 1 : 0.45f);
        // Models left are the wounds divided by wounds per model, rounded up: 7 wounds at 3 each
        // gives (7 + 2) / 3 = 3. This part appears only when the snapshot's active unit has the
        // same maximum as the counter. Any exception, including parsing an empty snapshot, leaves
        // it blank.
        String modelText = ""; try { JSONObject data = new JSONObject(snapshot); JSONObject unitJson = data.getJSONObject("units").getJSONObject(data.getString("activeUnitId")); if (current != null && unitJson.getInt("maximum") == current.maximum()) { int perModel = unitJson.getInt("modelWounds"); modelText = " · " + ((current.wounds() + perModel - 1) / perModel) + "/" + unitJson.getInt("startingModels") + " models"; } } catch (Exception ignored) {}
        // The battery is shown only for readings of 100 or less.
        detail.setText(current == null ? "" : current.wounds() + " / " + current.maximum() + " wounds" + modelText + (current.battery() <= 100 ? " · Battery ~" + current.battery() + "%" : ""));
        // At most four conditions appear as chips, and tapping a chip removes it through toggle.
        tags.removeAllViews(); if (current != null && current.labels() != null) for (String tag : host.conditions().subList(0, Math.min(4, host.conditions().size()))) { Button t = button(tag + "  ×"); t.setEnabled(enabled); t.setOnClickListener(v -> toggle(tag)); tags.addView(t); }
        // A command button is selected when its label matches a current condition; the wound
        // buttons' "+1" style labels match only a condition with that text.
        for (Button b : commands) { b.setSelected(current != null && current.labels() != null && host.conditions().contains(b.getText().toString())); b.setEnabled(enabled && current != null && current.labels() != null); b.setAlpha(b.isEnabled() ? 1 : .4f); }
        // The address is uppercased to find its saved counter number, and 0 is shown when none is
        // stored.
        delivery.setText(enabled ? "Confirmed on Counter " + prefs.getInt("counter_" + address.toUpperCase(Locale.ROOT), 0) : "Waiting for confirmation · displayed values are last known");
    }
}
