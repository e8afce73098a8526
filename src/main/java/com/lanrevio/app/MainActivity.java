/*
 * Hosts the single screen that pairs with one wound-counter device over Bluetooth, shows its wound
 * reading on a dial and routes every panel's commands to one shared PuckConnection. The connection
 * reports back through the Listener callbacks; changed() stores the latest state and ready flag in
 * fields that the dial, the buttons and the host objects of the workspace, desk, studio and
 * command panel all read. A new device address stays in pendingAddress until the first synced
 * state arrives; only then is it promoted to savedAddress and persisted. The lifecycle methods
 * pause and resume the link, and an open update panel takes the link over until it closes.
 */
package com.lanrevio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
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
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends Activity implements PuckConnection.Listener {
    /**
     * ARGB colour constants for the hand-built views; the dial also uses a few literal colours for
     * its track and dimmed arc.
     */
    private static final int BG = 0xff0b1017; private static final int PANEL = 0xff192525;
    private static final int CYAN = 0xff8eddd2; private static final int INK = 0xffdef0ec; private static final int MUTED = 0xffa5b8b2;
    private static final int BRASS = 0xffb6a16a;
    /**
     * current and ready mirror the last changed() call, and the dial, buttons and every host read
     * them instead of querying the connection.
     */
    private PuckConnection puck; private TextView status, deviceTitle, battery; private Dial dial;
    /**
     * pendingAddress holds an address being connected but not yet confirmed by a synced state;
     * savedAddress is the last confirmed one, stored under the preference key "puck".
     */
    private Button minus, plus, limit, setupButton, applyAppearance; private LinearLayout devices; private String pendingAddress, savedAddress;
    /**
     * These setup-dialog fields are non-null only while that dialog is open, which lets changed()
     * refresh its preview and status; the dismiss listener clears them.
     */
    private FaceView setupPreview; private TextView setupStatus; private Appearance draft; private boolean ready;
    private Protocol.State current; private BattleStudio studio; private BattleWorkspace workspace; private VoxCommandPanel commandPanel; private BattleDesk battleDesk; private UpdatePanel updatePanel;
    /**
     * counterNumber is looked up from CounterRegistry once the device is ready; numberSyncPending
     * stops several posted appearance pushes from queueing while one is outstanding.
     */
    private int counterNumber; private boolean numberSyncPending;

    /**
     * Does nothing if a panel is already open, there is no connection, or a transfer is running.
     * The panel's first callback pauses the link; the close callback clears the field before
     * resuming with savedAddress, so onStart does not resume while the panel owns the link.
     */
    private void openUpdates() {
        if (updatePanel != null || puck == null || puck.sending()) return;
        updatePanel = new UpdatePanel(this, pendingAddress != null ? pendingAddress : savedAddress, () -> puck.pause(), () -> {
            updatePanel = null; if (puck != null && updatePanel == null) puck.resume(savedAddress); });
        updatePanel.show();
    }
    /**
     * setIntent keeps getIntent() pointing at the newest intent, so later reads of the extra see
     * this delivery rather than the launch intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent.getBooleanExtra("openUpdates", false)) openUpdates(); }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.625, dp(12) is 31.5,
     * which rounds to 32.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * The startup update check runs on its own thread and swallows every exception, so a failed
     * check never blocks or crashes launch.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); UpdateNoticeJob.schedule(this);
        new Thread(() -> { try { UpdateNoticeJob.check(this); } catch (Exception ignored) { } }, "VoxStartupUpdates").start();
        BattleStudio.recoverPending(this, getPreferences(MODE_PRIVATE));
        // savedAddress must be read before buildUi(), because buildUi ends with changed(null,
        // false), which passes the saved address to the desk. The connection is created after the
        // UI, so the UI code treats a null puck as valid.
        savedAddress = getPreferences(MODE_PRIVATE).getString("puck", null); buildUi();
        puck = new PuckConnection(this, this);
        // The workspace reaches the activity only through this host, so each call reads the
        // current fields at call time instead of copying state.
        workspace = new BattleWorkspace(this, getPreferences(MODE_PRIVATE), new BattleWorkspace.Host() {
            @Override public Protocol.State state() { return current; }
            @Override public String address() { return pendingAddress != null ? pendingAddress : savedAddress; }
            @Override public boolean ready() { return ready; }
            @Override public void action(int kind, int value) { puck.action(kind, value); }
            @Override public void wounds(int value, int max) { puck.setWounds(value, max); }
            @Override public void refresh() { puck.requestSnapshot(); }
            @Override public String snapshot() { return puck.snapshot(); }
            @Override public void connect(String address) { connectCounter(address); }
            @Override public void intro() { puck.playStartup(); }
            @Override public java.util.List<String> conditions() { return puck.conditions(); }
            @Override public void conditions(java.util.List<String> value, org.json.JSONArray durations) { puck.setConditions(value, durations); }
        });
    }

    /**
     * permission() also starts the permission request when it returns false. Clearing current and
     * ready before connecting keeps the old device's reading from being treated as confirmed for
     * the new address, and the desk is shown the address with an empty snapshot.
     */
    private void connectCounter(String address) {
        if (!permission() || puck.sending()) return;
        pendingAddress = address; current = null; ready = false;
        battleDesk.update(null, false, address, "");
        puck.connect(getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address));
    }

    /**
     * Rounded card background with a 1dp outline, reused for buttons, cards and spinners.
     */
    private GradientDrawable panel(int color) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12));
        d.setStroke(dp(1), 0xff4c5140); return d;
    }

    private TextView label(String text, int size, int color) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(color);
        t.setPadding(0, dp(8), 0, dp(8)); return t;
    }

    /**
     * A primary button has a cyan fill with dark text; a secondary one has the panel fill with
     * light text. Both are at least 58dp tall.
     */
    private Button button(String text, boolean primary) {
        Button b = new Button(this); b.setText(text); b.setTextSize(16); b.setAllCaps(false);
        b.setTextColor(primary ? BG : INK); b.setBackground(panel(primary ? CYAN : PANEL));
        b.setMinHeight(dp(58)); return b;
    }

    /**
     * Adds a full-width child with 6dp space above and below.
     */
    private void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(6), 0, dp(6)); parent.addView(child, p);
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(28));
        scroll.addView(root);
        setContentView(scroll);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pads the scroll view by the system window insets so content stays clear of the status
        // and navigation bars.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        TextView brand = label("LANREVIO", 16, BRASS); brand.setLetterSpacing(.22f); root.addView(brand);
        TextView headline = label("Command the table.", 32, INK); headline.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(headline);
        battleDesk = new BattleDesk(this, getPreferences(MODE_PRIVATE), new BattleDesk.Host() {
            // Switching is refused while a workspace batch or a connection transfer is running;
            // cycle() checks this again before acting.
            @Override public boolean canSwitch() { return (workspace == null || !workspace.batchActive()) && (puck == null || !puck.sending()); }
            @Override public void cycle(int direction) { if (workspace != null && canSwitch()) workspace.cycle(direction); }
            @Override public void open(String destination) { if (workspace != null) workspace.show(destination); }
            @Override public void wounds(int value, int max) { puck.setWounds(value, max); }
            @Override public void labels(BoardLabels labels) { puck.setBoardLabels(labels); }
            @Override public java.util.List<String> conditions() { return puck == null ? java.util.Collections.emptyList() : puck.conditions(); }
            // Same steps as connectCounter(), except that this path does not check for a running
            // transfer.
            @Override public void connect(String address) {
                if (!permission()) return;
                pendingAddress = address; current = null; ready = false;
                battleDesk.update(null, false, address, "");
                puck.connect(getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address));
            }
        });
        // The command panel is built on first tap and reused; studio.imported() and a confirmed
        // phase or undo result reset it to null so the next tap builds a fresh one. Any exception
        // while building or showing it is shown in a dialog.
        add(root, battleDesk.view()); Button command = button("VoxCommand · roster & battle →", true); add(root, command); command.setOnClickListener(v -> {
            try {
            if (commandPanel == null) commandPanel = new VoxCommandPanel(this, new VoxCommandPanel.Host() {
                @Override public int counter() { return counterNumber; }
                @Override public String snapshot() { return puck.snapshot(); }
                @Override public Protocol.State state() { return current; }
                @Override public boolean ready() { return ready; }
                @Override public void send(BoardLabels labels) { puck.setBoardLabels(labels); }
                @Override public void sendRoster(byte[] display) { puck.setRoster(display); }
                @Override public void sendReference(byte[] reference) { puck.setReference(reference); }
                @Override public void requestSnapshot() { puck.requestSnapshot(); }
                // Reads the asset event-sounds.json completely in 4096-byte chunks and sends the
                // bytes through the same setRoster channel as rosters; a read failure shows a
                // status message instead.
                @Override public void sendSounds() { try (java.io.InputStream in = getAssets().open("event-sounds.json")) { java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count); puck.setRoster(out.toByteArray()); } catch (Exception failure) { message("Sound pack could not be loaded: " + failure.getMessage()); } }
            });
            commandPanel.show();
            } catch (Exception failure) { new AlertDialog.Builder(this).setMessage(failure.getMessage()).setPositiveButton("Close", null).show(); }
        });
        Button studioButton = button("Play · Roster · Counters · Settings", true); add(root, studioButton);
        // The studio is also created lazily and reused on later taps.
        studioButton.setOnClickListener(v -> { if (studio == null) studio = new BattleStudio(this, getPreferences(MODE_PRIVATE), new BattleStudio.Host() {
            @Override public Protocol.State state() { return current; }
            @Override public String address() { return pendingAddress != null ? pendingAddress : savedAddress; }
            @Override public void wounds(int value, int maximum) { puck.setWounds(value, maximum); }
            @Override public void appearance(Appearance appearance) { puck.setAppearance(appearance); }
            @Override public void assign(byte[] roster) { puck.setRoster(roster); }
            @Override public void sounds(byte[] pack) { puck.setRoster(pack); }
            @Override public void connect(String address) { connectCounter(address); }
            @Override public boolean ready() { return ready; }
            @Override public void conditions(java.util.List<String> values) { puck.setConditions(values, null); }
            @Override public void updates() { openUpdates(); }
            @Override public boolean busy() { return puck.sending() || workspace != null && workspace.batchActive(); }
            @Override public void disconnect() { puck.disconnectByUser(); }
            @Override public void imported() { commandPanel = null; }
            // Same gate as the scan button: first permissions, then a Bluetooth enable request,
            // and only then the QR scanner under request code 50, whose result onActivityResult
            // handles.
            @Override public void setup() {
                if (!permission()) { message("Allow Nearby devices, then scan again."); return; }
                if (!puck.enabled()) { try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); } catch (SecurityException denied) { message("Allow Nearby devices in App permissions."); } return; }
                startActivityForResult(new Intent(MainActivity.this, QrScannerActivity.class), 50);
            }
        }); studio.show(); });
        // Open the studio on launch, then any update panel requested by the launching intent.
        root.post(() -> {
            // post() defers this until after onCreate returns, when the connection and workspace
            // exist for the studio host to use. Removing the extra keeps a later read of the same
            // intent from opening the update panel again.
            studioButton.performClick();
            if (getIntent().getBooleanExtra("openUpdates", false)) { getIntent().removeExtra("openUpdates"); openUpdates(); }
        });
        Button scan = button("Scan LanreVio QR →", true); add(root, scan);
        scan.setOnClickListener(v -> {
            if (!permission()) { message("Allow Nearby devices, then tap Scan LanreVio QR again."); return; }
            if (!puck.enabled()) { try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); } catch (SecurityException denied) { message("Allow Nearby devices in App permissions."); } return; }
            startActivityForResult(new Intent(this, QrScannerActivity.class), 50);
        });
        setupButton = button("Setup · customize your LanreVio", false); add(root, setupButton);
        setupButton.setOnClickListener(v -> openSetup());

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20), dp(12), dp(20), dp(20));
        // The card is built before changed() runs, because changed() updates the dial, battery
        // label and buttons on every call.
        card.setBackground(panel(PANEL)); add(root, card);
        deviceTitle = label("INDEPENDENT LanreVio", 13, BRASS); deviceTitle.setLetterSpacing(.12f); card.addView(deviceTitle);
        dial = new Dial(); card.addView(dial, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(225)));
        battery = label("Connect to read saved wounds", 13, MUTED); battery.setGravity(Gravity.CENTER); card.addView(battery);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons start in whatever state changed() gives them, and their handlers read
        // current directly; changed() enables them only when ready and current is non-null.
        minus = button("−", false); plus = button("+", true);
        // Weight 1 with zero width splits the row evenly between minus and plus.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(68), 1); half.setMargins(dp(4),dp(8),dp(4),dp(8));
        row.addView(minus, half); row.addView(plus, new LinearLayout.LayoutParams(half)); card.addView(row);
        minus.setTextSize(32); plus.setTextSize(32);
        minus.setContentDescription("Decrease wounds by one");
        plus.setContentDescription("Increase wounds by one");
        // No bounds check here: changed() disables minus at zero wounds and plus at the maximum.
        minus.setOnClickListener(v -> puck.setWounds(current.wounds() - 1, current.maximum()));
        plus.setOnClickListener(v -> puck.setWounds(current.wounds() + 1, current.maximum()));
        limit = button("Set wound limit", false); add(card, limit);
        limit.setOnClickListener(v -> editLimit());

        status = label("Power on your LanreVio, then tap Find my LanreVio.", 15, MUTED);
        add(root, status);
        Button find = button("Find nearby LanreVio instead", false); add(root, find);
        // find scans for nearby devices; reconnect connects the saved address, or scans if none is
        // saved.
        find.setOnClickListener(v -> start(false));
        Button reconnect = button("Reconnect saved LanreVio", false); add(root, reconnect);
        reconnect.setOnClickListener(v -> start(true));
        devices = new LinearLayout(this); devices.setOrientation(LinearLayout.VERTICAL); root.addView(devices);
        Button help = button("Connection help", false); add(root, help);
        help.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Let’s connect your LanreVio")
            .setMessage("1. Keep your LanreVio powered and close by.\n2. Tap Connect on its screen.\n3. Tap Scan LanreVio QR in this app and scan the LanreVio.\n4. Accept Android’s Pair confirmation if shown. No PIN is needed.\n\nAllow Nearby devices when Android asks. Android 8–11 also requires Location permission and Location switched on for scanning.\n\nIf another phone or browser is connected, disconnect it first. If Android has an old pairing, forget that LanreVio in Bluetooth settings and pair again.\n\nThe displayed wounds become confirmed only after the LanreVio reports its saved value.")
            .setPositiveButton("Got it", null).setNeutralButton("App permissions", (d,w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))).show());
        root.addView(label("LanrevioAPP\nPairing + Setup · one active LanreVio", 12, BRASS));
        // Sets the initial disabled look with no state, before any device has reported.
        changed(null, false);
    }

    /**
     * Android 12 and later need the Bluetooth scan and connect permissions; older versions need
     * fine location for scanning. If any is missing, the whole set is requested under code 1 and
     * false is returned, so callers ask the user to tap again.
     */
    private boolean permission() {
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String each : wanted) if (checkSelfPermission(each) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(wanted, 1); return false;
        }
        return true;
    }

    /**
     * Clears earlier scan results before connecting or scanning, so the list only holds devices
     * from this run.
     */
    private void start(boolean saved) {
        if (!permission()) { message("Allow Bluetooth access, then tap Find my LanreVio again."); return; }
        if (!puck.enabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); message("Turn on Bluetooth, then tap Find my LanreVio."); return;
        }
        devices.removeAllViews();
        if (saved && savedAddress != null) {
            puck.connect(getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(savedAddress));
        } else puck.scan();
    }

    @Override public void message(String text) { status.setText(text); }
    /**
     * Runs on every state report, including the initial null call from buildUi; every view and
     * host it touches must tolerate a null state.
     */
    @Override public void changed(Protocol.State state, boolean synced) {
        current = state; ready = synced;
        if (commandPanel != null) commandPanel.deviceChanged(state, synced);
        // Promotion happens on the first synced report only, so a connection attempt that never
        // syncs leaves the stored address unchanged.
        if (ready && pendingAddress != null) {
            savedAddress = pendingAddress; pendingAddress = null;
            getPreferences(MODE_PRIVATE).edit().putString("puck", savedAddress).apply();
        }
        if (ready && savedAddress != null) {
            try {
                // An IllegalStateException from the registry is shown as the status message and
                // skips the counter sync.
                counterNumber = CounterRegistry.number(getPreferences(MODE_PRIVATE), savedAddress);
                deviceTitle.setText("COUNTER " + counterNumber);
                // Push the registry's counter number to the device when its appearance disagrees.
                if (state.appearance() != null && state.appearance().counter() != counterNumber && !numberSyncPending) {
                    numberSyncPending = true; new Handler(Looper.getMainLooper()).post(() -> {
                        numberSyncPending = false;
                        if (ready && current != null && current.appearance() != null) {
                            Appearance a = current.appearance(); puck.setAppearance(new Appearance(a.template(), a.background(), a.color(), a.battery(), counterNumber, a.borderColor()));
                        }
                    });
                }
            } catch (IllegalStateException failure) { message(failure.getMessage()); }
        }
        if (workspace != null) workspace.observe();
        if (studio != null && ready) studio.changed();
        // The desk gets a usable flag only when the device is ready and no workspace batch is
        // running.
        if (battleDesk != null) battleDesk.update(state, ready && (workspace == null || !workspace.batchActive()), pendingAddress != null ? pendingAddress : savedAddress, puck == null ? "" : puck.snapshot());
        setupButton.setEnabled(true);
        // applyAppearance is non-null only while the setup dialog is open, so this block refreshes
        // that dialog's preview and status from the live state.
        if (applyAppearance != null) {
            applyAppearance.setEnabled(ready);
            if (setupPreview != null && draft != null && state != null) setupPreview.show(draft, state.wounds(), state.maximum(), state.battery());
            // "Saved" appears only when the draft equals the appearance the device reports, so
            // after Apply it switches once the device reports the new value back.
            if (setupStatus != null) setupStatus.setText(!ready ? "Waiting for LanreVio…"
                : draft != null && draft.equals(state.appearance()) ? "Saved on Counter " + counterNumber
                : "Preview · tap Apply to save on the LanreVio");
        }
        minus.setEnabled(ready && current != null && current.wounds() > 0);
        plus.setEnabled(ready && current != null && current.wounds() < current.maximum());
        limit.setEnabled(ready);
        // Disabled controls are dimmed: minus and plus to 35% opacity, the limit button to 40%.
        minus.setAlpha(minus.isEnabled() ? 1 : .35f); plus.setAlpha(plus.isEnabled() ? 1 : .35f); limit.setAlpha(ready ? 1 : .4f);
        dial.invalidate();
        dial.setContentDescription(state == null ? "No wound reading" :
            state.wounds() + " of " + state.maximum() + " wounds" + (ready ? ", confirmed" : ", last known"));
        // A battery value above 100 is left out; for example 85 gives "CONFIRMED  ·  Battery
        // ~85%".
        battery.setText(state == null ? "Connect to read saved wounds" : (ready ? "CONFIRMED" : "LAST KNOWN · reconnecting")
            + (state.battery() <= 100 ? "  ·  Battery ~" + state.battery() + "%" : ""));
    }

    /**
     * Every result goes to the workspace receipt log and refreshes the studio; a confirmed phase
     * change or undo also drops the cached command panel so the next open rebuilds it.
     */
    @Override public void result(String label, Protocol.State before, Protocol.State after, String resultMessage) {
        if (workspace != null) workspace.receipt(label, before, after, resultMessage);
        if (studio != null) studio.changed();
        if ((label.equals("Set phase") || label.equals("Undo")) && resultMessage.equals("Confirmed")) commandPanel = null;
    }

    /**
     * The snapshot is stored under the pending address when there is one, otherwise the saved one,
     * and the desk is given this JSON directly.
     */
    @Override public void snapshot(String json) {
        UpdateRepository.rememberSnapshot(this, pendingAddress != null ? pendingAddress : savedAddress, json);
        if (workspace != null) workspace.observe();
        if (studio != null && ready) studio.changed();
        if (battleDesk != null) battleDesk.update(current, ready && (workspace == null || !workspace.batchActive()), pendingAddress != null ? pendingAddress : savedAddress, json);
    }

    /**
     * Each call appends a button to the device list; this method does not filter repeat reports.
     * Tapping one makes it the pending address, clears the list and connects.
     */
    @Override public void found(BluetoothDevice device) {
        Button entry = button(deviceName(device), false); add(devices, entry);
        entry.setOnClickListener(v -> { pendingAddress = device.getAddress(); deviceTitle.setText(deviceName(device)); devices.removeAllViews(); puck.connect(device); });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The studio sees each result first and consumes it if it returns true. Code 61 carries a
        // shared file for the command panel; code 50 is the QR scan.
        super.onActivityResult(request, result, data); if (studio != null && studio.result(request, result, data)) return;
        if (request == 61 && result == RESULT_OK && data != null) { if (commandPanel != null) commandPanel.importShared(data.getData()); return; }
        if (request != 50 || result != RESULT_OK || data == null) return;
        String address = data.getStringExtra("puck_address");
        // Rejects a missing or badly formed address before connecting.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) { message("Invalid LanreVio identity. Please scan again."); return; }
        pendingAddress = address; devices.removeAllViews();
        // The title uses the last six hex digits: AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, so it
        // shows "LanreVio DDEEFF".
        deviceTitle.setText("LanreVio " + address.replace(":", "").substring(6));
        puck.connect(getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address));
    }

    /**
     * Spinner whose closed view gets a "▾" suffix while dropdown rows do not; selected is an index
     * into values.
     */
    private Spinner choices(String[] values, int selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) {
            private View style(View view, boolean open) { TextView text = (TextView) view; text.setTextColor(INK); text.setBackgroundColor(PANEL); text.setPadding(dp(16), dp(12), dp(16), dp(12)); if (!open) text.setText(text.getText() + "  ▾"); return text; }
            @Override public View getView(int position, View old, android.view.ViewGroup parent) { return style(super.getView(position, old, parent), false); }
            @Override public View getDropDownView(int position, View old, android.view.ViewGroup parent) { return style(super.getDropDownView(position, old, parent), true); }
        };
        spinner.setAdapter(adapter); spinner.setSelection(selected);
        spinner.setBackground(panel(PANEL)); return spinner;
    }

    private void openSetup() {
        // Starts from the appearance the device reports, or from a fixed default. The counter is
        // at least 1, so it is 1 before any registry number is known.
        draft = current != null && current.appearance() != null ? current.appearance() : new Appearance(2, 3, 8, true, Math.max(1, counterNumber), 4);
        final Dialog dialog = new Dialog(this); ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(24), dp(24), dp(24)); scroll.addView(root);
        root.addView(label(ready ? "SETUP · COUNTER " + counterNumber : "DISPLAY PREVIEW", 16, BRASS)); root.addView(label("Make it yours.", 30, INK));
        setupPreview = new FaceView(this); root.addView(setupPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
        // With no device state, the preview uses sample values: 10 of 10 wounds and 85% battery.
        setupPreview.show(draft, current == null ? 10 : current.wounds(), current != null ? current.maximum() : 10, current == null ? 85 : current.battery());

        root.addView(label("1 · Template", 16, INK)); Spinner template = choices(Appearance.TEMPLATES, draft.template()); add(root, template);
        root.addView(label("Outer-rim templates with separate border and text colors.", 13, MUTED));
        root.addView(label("2 · Background", 16, INK)); Spinner background = choices(Appearance.BACKGROUNDS, draft.background()); add(root, background);
        root.addView(label("3 · Text color", 16, INK)); Spinner color = choices(Appearance.COLORS, draft.color()); add(root, color);
        root.addView(label("4 · Border color", 16, INK)); Spinner border = choices(Appearance.COLORS, draft.borderColor()); add(root, border);
        Switch showBattery = new Switch(this); showBattery.setText("Show battery percentage");
        showBattery.setTextColor(INK); showBattery.setMinHeight(dp(48)); showBattery.setChecked(draft.battery()); add(root, showBattery);
        root.addView(label("Battery is a live estimate from your LanreVio. The counter number stays with this LanreVio in your app.", 13, MUTED));

        // Rebuilds the draft from the spinner positions and switch, so each spinner position is
        // stored directly as that appearance index.
        Runnable preview = () -> {
            draft = new Appearance(template.getSelectedItemPosition(), background.getSelectedItemPosition(),
                    color.getSelectedItemPosition(), showBattery.isChecked(), Math.max(1, counterNumber), border.getSelectedItemPosition());
            setupPreview.show(draft, current == null ? 10 : current.wounds(), current != null ? current.maximum() : 10, current == null ? 85 : current.battery());
            setupStatus.setText(current != null && draft.equals(current.appearance()) ? "Saved on Counter " + counterNumber : "Preview · tap Apply to save on the LanreVio");
        };
        // setupStatus is assigned before the listeners are attached, because the preview runnable
        // writes to it when a selection event fires.
        setupStatus = label(ready ? "Saved on Counter " + counterNumber : "Sample unit and stats · connect to apply settings", 14, CYAN); add(root, setupStatus);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> a,View v,int p,long id){preview.run();} public void onNothingSelected(AdapterView<?> a){} };
        template.setOnItemSelectedListener(listener); background.setOnItemSelectedListener(listener); color.setOnItemSelectedListener(listener); border.setOnItemSelectedListener(listener);
        showBattery.setOnCheckedChangeListener((button,checked)->preview.run());
        applyAppearance = button("Apply to Counter " + Math.max(1, counterNumber), true); applyAppearance.setEnabled(ready); add(root, applyAppearance);
        // Only sends the draft; the status changes to saved when changed() sees the device report
        // it back.
        applyAppearance.setOnClickListener(v -> { if (ready) puck.setAppearance(draft); });
        Button back = button("Back to play", false); add(root, back); back.setOnClickListener(v -> dialog.dismiss());
        // The size is set again after show() so the shown window fills the screen.
        dialog.setContentView(scroll); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clearing these fields on dismiss stops changed() from updating a closed dialog.
        dialog.setOnDismissListener(d -> { setupPreview = null; setupStatus = null; applyAppearance = null; draft = null; }); dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The label is built from the last six address hex digits; if getName() throws
     * SecurityException, the plain "LanreVio" is returned instead.
     */
    private String deviceName(BluetoothDevice device) {
        try { device.getName(); return "LanreVio " + device.getAddress().replace(":", "").substring(6); }
        catch (SecurityException denied) { return "LanreVio"; }
    }

    /**
     * Reads current.maximum() directly; the limit button that opens this is enabled only while
     * ready.
     */
    private void editLimit() {
        final EditText field = new EditText(this); field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.valueOf(current.maximum())); field.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Maximum wounds")
            .setMessage("Choose 1–999. Current wounds will be capped at this limit.").setView(field)
            .setPositiveButton("Save to LanreVio", null).setNegativeButton("Cancel", null).create();
        // The positive button's handler is replaced after show, so a bad entry shows an error and
        // keeps the dialog open instead of closing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                int max = Integer.parseInt(field.getText().toString());
                if (max < 1 || max > 999) throw new NumberFormatException();
                if (!ready) { dialog.dismiss(); return; }
                // Wounds are capped at the new limit: with 12 wounds and a limit of 10, this sends
                // 10 of 10. If the device is no longer ready, the dialog closes without sending.
                puck.setWounds(Math.min(current.wounds(), max), max); dialog.dismiss();
            } catch (NumberFormatException bad) { field.setError("Enter a number from 1 to 999"); }
        }));
        dialog.show();
    }

    /**
     * Draws the wound dial from the activity's current and ready fields; changed() calls
     * invalidate() to trigger a redraw.
     */
    private final class Dial extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Dial() { super(MainActivity.this); }
        @Override protected void onDraw(Canvas c) {
            // Centre of the view, with a radius that leaves a 12dp margin inside the smaller
            // dimension.
            float x = getWidth()/2f, y = getHeight()/2f, r = Math.min(x,y) - dp(12);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(7)); p.setColor(0xff35413a); c.drawCircle(x,y,r,p);
            p.setColor(ready ? BRASS : 0xff68634d);
            // The arc starts at the top (-90°) and sweeps clockwise in proportion to wounds; 3 of
            // 12 gives 90°.
            if (current != null) c.drawArc(x-r,y-r,x+r,y+r,-90, 360f*current.wounds()/current.maximum(), false, p);
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); p.setTextSize(dp(64));
            // Unconfirmed readings are drawn in muted colours, both the arc and the number.
            p.setColor(ready ? INK : MUTED);
            c.drawText(current == null ? "—" : String.valueOf(current.wounds()), x, y+dp(12), p);
            p.setTypeface(Typeface.DEFAULT); p.setTextSize(dp(13)); p.setColor(CYAN);
            c.drawText(current == null ? "WOUNDS" : "OF " + current.maximum() + " WOUNDS", x, y+dp(43), p);
        }
    }

    /**
     * While the update panel is open it owns the link, so resume waits for its close callback.
     */
    @Override protected void onStart() { super.onStart(); if (puck != null && updatePanel == null) puck.resume(savedAddress); }
    /**
     * The update panel is closed before the connection pauses, and its close callback may try to
     * resume; puck.pause() then runs last.
     */
    @Override protected void onStop() { super.onStop(); if (updatePanel != null) updatePanel.close(); if (workspace != null) workspace.pause(); if (puck != null) puck.pause(); }
    /**
     * The studio and the connection are closed before super.onDestroy().
     */
    @Override protected void onDestroy() { if (studio != null) studio.close(); if (puck != null) puck.close(); super.onDestroy(); }
}
