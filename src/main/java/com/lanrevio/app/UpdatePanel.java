/*
 * Builds a full-screen dialog that shows the installed app and the counter firmware, checks the
 * online update catalogue, reads the paired counter over a FirmwareConnection and starts a
 * firmware install once the user confirms. show() must run first, because refresh and
 * inspectCounter use the views it creates. The flags busy, checking, disposed and catalogCurrent
 * are shared by the button handlers, the catalogue thread's UI callbacks and the connection
 * listener, and they decide which buttons are enabled and which calls are ignored. release runs
 * before each counter connection opens, and restore runs when the dialog is dismissed, which also
 * closes any open connection.
 */
package com.lanrevio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class UpdatePanel {
    private final Activity activity;
    private final String address;
    /**
     * release is run before each FirmwareConnection is created; restore is run once, from the
     * dismiss listener.
     */
    private final Runnable release;
    private final Runnable restore;
    /**
     * Holds the cached or freshly fetched manifest; it stays null when no cached copy could be
     * read.
     */
    private JSONObject catalog;
    private FirmwareConnection connection;
    private Dialog dialog;
    private TextView versions;
    private TextView status;
    private Button inspect;
    private Button install;
    private Button appDownload;
    /**
     * busy is set when the user confirms an install and cleared when the connection reports it is
     * idle or finished, or when the dialog is dismissed.
     */
    private boolean busy;
    /**
     * disposed is set on dismiss, so late callbacks from the catalogue thread or the connection
     * change nothing.
     */
    private boolean disposed;
    /**
     * checking stops a second catalogue fetch from starting while one is running, and blocks
     * counter inspection during the fetch.
     */
    private boolean checking;
    /**
     * True only after a successful online refresh during this showing, so a cached catalogue alone
     * never enables install.
     */
    private boolean catalogCurrent;

    public UpdatePanel(Activity a, String address, Runnable release, Runnable restore) {
        activity = a;
        this.address = address;
        this.release = release;
        this.restore = restore;
    }

    private TextView text(String s) {
        TextView tv = new TextView(activity);
        tv.setText(s);
        tv.setTextSize(17f);
        tv.setPadding(0, 16, 0, 16);
        return tv;
    }

    /**
     * Each button fills the width of the vertical layout and runs r on every click.
     */
    private Button button(LinearLayout root, String label, Runnable r) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setMinHeight(64);
        root.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(v -> r.run());
        return b;
    }

    public void show() {
        // Both flags are reset so a reopened panel starts with no current catalogue and accepts
        // callbacks again.
        disposed = false;
        catalogCurrent = false;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        scroll.addView(root);
        root.addView(text("App & counter updates"));
        versions = text("Reading saved update information…");
        root.addView(versions);
        status = text("Read your counter version over Bluetooth, even without internet. Check online for available updates. Finish your game before installing.");
        root.addView(status);
        button(root, "Check for updates", this::refresh);
        inspect = button(root, "Read connected counter version", this::inspectCounter);
        inspect.setEnabled(address != null && !address.isBlank());
        install = button(root, "Update this counter", () -> {
            // The handler repeats the checks the button's enabled state should already reflect, so
            // a stale click cannot start a second install or use a stale catalogue.
            if(connection == null || busy || !catalogCurrent) return;
            new AlertDialog.Builder(activity).setTitle("Update counter?")
                .setMessage("Keep the counter plugged into power and nearby. Leave the app open. Each required step will be checked after restart. Your wound total and pairing are retained. This can take several minutes.")
                .setNegativeButton("Not now", null)
                .setPositiveButton("Install updates", (x,y) -> { busy = true; install.setEnabled(false); inspect.setEnabled(false); connection.install(); })
                .show();
        });
        install.setEnabled(false);
        appDownload = button(root, "Get the Android app update", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/download-app/"))));
        appDownload.setEnabled(false);
        Switch notices = new Switch(activity);
        notices.setText("Notify me about app and counter updates");
        // The switch reflects the stored "notifications" flag in the "vox_updates" preferences,
        // which defaults to off.
        notices.setChecked(activity.getSharedPreferences("vox_updates", Activity.MODE_PRIVATE).getBoolean("notifications", false));
        notices.setPadding(0,24,0,24);
        root.addView(notices);
        notices.setOnCheckedChangeListener((b,on)->{
            activity.getSharedPreferences("vox_updates", Activity.MODE_PRIVATE).edit().putBoolean("notifications", on).apply();
            // The notification permission is a runtime request from Android 13 on; the job is
            // scheduled whether or not the user grants it.
            if(on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71);
            if(on) UpdateNoticeJob.schedule(activity);
            else UpdateNoticeJob.disable(activity);
        });
        root.addView(text("Update notices are checked periodically when internet is available. Android controls background timing and notification permission. You can always check here. Updates never install during play without your action."));
        button(root, "Back to game", () -> {
            // During an install the user must confirm leaving; either path ends in dismiss, which
            // triggers the cleanup listener.
            if(busy) new AlertDialog.Builder(activity).setTitle("Leave this update?")
                .setMessage("An incomplete transfer will stop safely. If the image already committed, reconnect to check which version is running.")
                .setNegativeButton("Keep updating", null)
                .setPositiveButton("Leave", (x,y)->dialog.dismiss()).show();
            else dialog.dismiss();
        });
        dialog = new Dialog(activity);
        dialog.setContentView(scroll);
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through the
        // Back button or close().
        dialog.setCancelable(false);
        // Cleanup on every dismissal: later callbacks are ignored, the connection is closed and
        // restore runs.
        dialog.setOnDismissListener(d -> { disposed = true; busy = false; if(connection != null) connection.close(); restore.run(); });
        dialog.show();
        // MATCH_PARENT both ways, so the window fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // If the cache cannot be read or lacks a field renderVersions needs, the fallback text
        // replaces the summary.
        try { catalog = new UpdateRepository(activity).cached(); renderVersions(); }
        catch(Exception e) { versions.setText("No successful update check saved yet."); }
    }

    /**
     * The app-update button is enabled only when the published versionCode exceeds appCode():
     * published 42 against 41 enables it and adds "update available". A missing manifest field
     * throws, and every caller catches that.
     */
    private void renderVersions() throws Exception {
        UpdateRepository r = new UpdateRepository(activity);
        JSONObject app = catalog.getJSONObject("app");
        String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        appDownload.setEnabled(app.getInt("versionCode") > r.appCode());
        versions.setText("Installed app: " + current + "\nPublished app: " + app.getString("version")
            + (app.getInt("versionCode") > r.appCode() ? " · update available" : "")
            + "\nLast successful check: " + DateFormat.getDateTimeInstance().format(new Date(catalog.getLong("checkedAt")))
            + "\n" + (address == null ? "Pair a counter to check its firmware." : "Selected counter: " + address));
    }

    /**
     * refresh closes any counter connection, because catalogCurrent is reset and install stays off
     * until the counter is read again against the new catalogue.
     */
    private void refresh() {
        if(disposed || busy || checking) return;
        checking = true; catalogCurrent = false;
        install.setEnabled(false); inspect.setEnabled(false);
        if(connection != null) { connection.close(); connection = null; }
        status.setText("Checking vendor.example…");
        // Results go back to the UI thread, and checking is cleared there before the disposed
        // test, so the flag cannot stay set after a dismissal.
        new Thread(() -> {
            try {
                JSONObject fresh = new UpdateRepository(activity).refresh();
                activity.runOnUiThread(() -> {
                    checking = false;
                    if(disposed) return;
                    catalog = fresh; catalogCurrent = true;
                    // checking is already false here, so inspectCounter passes its guard and
                    // rereads the counter against the fresh catalogue.
                    try { renderVersions(); status.setText("Update catalogue checked."); inspect.setEnabled(address != null && !address.isBlank()); if(inspect.isEnabled()) inspectCounter(); }
                    catch(Exception e) { status.setText(e.getMessage()); }
                });
            } catch(Exception e) { activity.runOnUiThread(() -> { checking = false; if(!disposed) { inspect.setEnabled(address != null && !address.isBlank()); status.setText(e.getMessage() + " Last saved information is retained; this is not a current check."); } }); }
        }, "VoxUpdateCatalog").start();
    }

    /**
     * A new connection replaces any old one, and the catalogue is handed to it only while it is
     * current.
     */
    private void inspectCounter() {
        // Any blocking condition, including busy or checking, shows this same message and opens no
        // connection.
        if(disposed || busy || checking || address == null || address.isBlank()) { status.setText("Connect a counter first. Reading its version does not need internet."); return; }
        release.run();
        if(connection != null) connection.close();
        install.setEnabled(false);
        connection = new FirmwareConnection(activity, address, new FirmwareConnection.Listener() {
            // Install tracks the connection's canInstall on every status update, and busy clears
            // once the connection reports it is idle.
            public void status(String s) {
                if(disposed) return;
                status.setText(s);
                install.setEnabled(catalogCurrent && connection.canInstall());
                if(!connection.busy()) { busy = false; inspect.setEnabled(true); }
            }
            // Saves the identified device under its address in the "devices" JSON map with a
            // seenAt time, redraws the summary, and resolves an update plan only when the
            // catalogue is current.
            public void identified(JSONObject d) {
                if(disposed) return;
                try {
                    SharedPreferences store = activity.getSharedPreferences("vox_updates", Activity.MODE_PRIVATE);
                    JSONObject devices = new JSONObject(store.getString("devices", "{}"));
                    d.put("seenAt", System.currentTimeMillis());
                    devices.put(address, d); store.edit().putString("devices", devices.toString()).apply();
                    // Without any catalogue, only the app version is shown and the offline note
                    // replaces the summary.
                    if(catalog != null) renderVersions(); else versions.setText("Installed app: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName + "\nNo update catalogue saved. You can keep playing offline.");
                    versions.append("\nCounter firmware: " + d.getString("firmware") + "\nHardware: " + d.getString("hardware"));
                    if(catalogCurrent) {
                        UpdatePlan.Result plan = UpdatePlan.resolve(catalog, new UpdatePlan.Device(d.getString("hardware"), d.getString("layout"), d.getString("firmware"), d.getInt("updater")), new UpdateRepository(activity).appCode());
                        StringBuilder chain = new StringBuilder(); for(UpdatePlan.Step s:plan.steps()) chain.append("\n→ ").append(s.version()).append(": ").append(s.notes());
                        // Install needs both an available plan and an idle connection.
                        versions.append(chain); install.setEnabled(plan.available() && !connection.busy());
                    } else install.setEnabled(false);
                } catch(Exception e) { status.setText(e.getMessage()); }
            }
            public void finished() { busy = false; install.setEnabled(false); inspect.setEnabled(true); }
        });
        connection.inspect(catalogCurrent ? catalog : null);
    }
    /**
     * Dismissing runs the same cleanup listener as the Back button.
     */
    public void close() { if(dialog != null) dialog.dismiss(); }
}
