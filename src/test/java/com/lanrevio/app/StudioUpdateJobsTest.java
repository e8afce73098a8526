/*
 * Drives MainActivity through AppDriver helpers against a stub Counter paired at ADDRESS, and
 * checks the effects outside the UI. Each test launches the activity, pairs, and taps labelled
 * buttons. It then inspects the stub's state or snapshot, MatchStore, activity preferences,
 * JobScheduler, posted notifications or intents the activity started. The update tests expect app
 * version 1.1.0 and firmware 1.2.0 to be offered, and the notice job uses id 6101. The backup test
 * wipes app data between launches to act as a fresh install.
 */
package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lanrevio.stubs.Counter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The update panel, the background update notice and Battle Studio, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StudioUpdateJobsTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:24";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the firmware string from the "health" object of the stub's snapshot.
     */
    private static String firmware(Counter counter) throws Exception { return counter.snapshot().getJSONObject("health").getString("firmware"); }

    /** The saved match holds the bundled T'au roster as player one's. */
    private MatchModel match() throws Exception {
        // Saving and then reloading through MatchStore returns the match exactly as the activity
        // will read it, so later unit id comparisons line up.
        MatchModel match = new MatchModel(); match.players[0].roster = RosterImport.parse(new String(app.getAssets().open("user-tau-roster.txt").readAllBytes()));
        new MatchStore(app).save(match); return new MatchStore(app).load();
    }

    @Test public void updatePanelChecksReadsInstallsAndSchedules() throws Exception {
        MainActivity activity = launch(); Counter counter = pair(ADDRESS); idle(1000);
        tap("Settings"); tap("App & counter updates"); tap("Read connected counter version");
        waitFor("Counter firmware: 1.0.0");
        // The firmware target appears as "→ 1.2.0" once the check completes.
        tap("Check for updates"); waitFor("→ 1.2.0");
        assertTrue(screen(), screen().contains("Published app: 1.1.0 · update available") && screen().contains("→ 1.1.0: Steadier wound dial."));
        tap("Get the Android app update");
        // Tapping the app update only records the view intent, so the test reads its URI without
        // leaving the app.
        assertEquals(Uri.parse("https://vendor.example/download-app/"), shadowOf(activity).getNextStartedActivity().getData());
        tap("Update this counter"); tap("Install updates");
        // After installing, the stub reports 1.2.0, confirming the steps reached the device.
        waitFor("All update steps completed and running version verified.");
        assertEquals("1.2.0", firmware(counter));
        // No job exists until the user opts in; the tap then schedules job 6101, run by
        // UpdateNoticeJob.
        JobScheduler jobs = app.getSystemService(JobScheduler.class); assertNull(jobs.getPendingJob(6101));
        tap("Notify me about app and counter updates");
        assertEquals(UpdateNoticeJob.class.getName(), jobs.getPendingJob(6101).getService().getClassName());
    }

    @Test public void updateNoticeJobPostsNoticeThatOpensUpdates() throws Exception {
        launch(); pair(ADDRESS); idle(1000);
        tap("Settings"); tap("App & counter updates"); tap("Notify me about app and counter updates"); tap("Back to game");
        // The system starts the scheduled job's service and calls onStartJob; the check runs on its own thread.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(6101);
        // Builds the service from the class name stored in the pending job, as the system would,
        // instead of constructing UpdateNoticeJob directly.
        UpdateNoticeJob service = (UpdateNoticeJob) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class)).create().get();
        NotificationManager notices = app.getSystemService(NotificationManager.class); assertEquals(0, shadowOf(notices).size());
        // A true return means the work goes on in the background, so the test must wait for it to
        // finish.
        assertTrue(service.onStartJob(null));
        // Polls up to 500 times at 20 ms each, about ten seconds, until jobFinished has been
        // called.
        for (int i = 0; !shadowOf(service).getIsJobFinished(); i++) { assertTrue(i < 500); Thread.sleep(20); }
        List<Notification> posted = shadowOf(notices).getAllNotifications(); assertEquals(1, posted.size());
        Notification notice = posted.get(0);
        // Both parts of the text end in a space, and the assertion expects that trailing space.
        assertEquals("Android app 1.1.0 is available. Counter update available. ", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        // Opening the notice targets MainActivity with openUpdates set, which brings up the update
        // panel.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName()); assertTrue(open.getBooleanExtra("openUpdates", false));
    }

    @Test public void studioPlayChangesWoundsAndConditions() throws Exception {
        launch(); Counter counter = pair(ADDRESS); idle(1000);
        // Wounds start at 10 on the counter: "−" gives 9 and "+" gives 10 again.
        tap("−"); idle(500); assertEquals(9, Protocol.decode(counter.state()).wounds());
        tap("+"); idle(500); assertEquals(10, Protocol.decode(counter.state()).wounds());
        // Tapping a condition adds it, and the same button then shows a "✓ " prefix and removes
        // it.
        tap("Guided"); idle(500); assertEquals(List.of("Guided"), Protocol.decode(counter.state()).labels().effects());
        tap("✓ Guided"); idle(500); assertEquals(List.of(), Protocol.decode(counter.state()).labels().effects());
    }

    @Test public void studioRosterShowsUnitOnCounter() throws Exception {
        // The first unit of the saved T'au roster is the one the Roster tab offers to show.
        launch(); Counter counter = pair(ADDRESS); idle(1000); RosterImport.Unit unit = match().players[0].roster.units.get(0);
        tap("Roster"); tap("Show on counter"); idle(500);
        assertEquals(unit.id, counter.snapshot().getString("activeUnitId"));
        // The assignment is persisted as well as sent to the counter.
        assertEquals(unit.id, new MatchStore(app).load().assignedUnit);
        assertTrue(screen(), screen().contains(unit.name + " · " + unit.points + " pts · assigned\nShown on Counter 1"));
    }

    /**
     * Walks the view tree depth first and collects spinners in child order, so index positions
     * match the on-screen order.
     */
    private static List<Spinner> spinners(View view, List<Spinner> out) {
        if (view instanceof Spinner s) out.add(s);
        else if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) spinners(g.getChildAt(i), out);
        return out;
    }

    @Test public void studioCountersConnectPairAndRestyle() throws Exception {
        MainActivity activity = launch(); Counter counter = pair(ADDRESS); idle(1000);
        tap("Counters"); tap("Disconnect"); idle(1000);
        assertNotNull(screen(), find("Connect")); assertNull(find("Counter 1 · connected"));
        tap("Connect"); idle(2000); assertNotNull(screen(), find("Counter 1 · connected"));
        // The face editor is expected to hold exactly three spinners in the first window. Their
        // selections map to the first three Appearance values.
        List<Spinner> face = spinners(windows().get(0), new ArrayList<>()); assertEquals(3, face.size());
        face.get(0).setSelection(3); face.get(1).setSelection(2); face.get(2).setSelection(7); idle();
        tap("Apply face"); idle(500);
        // The last two Appearance values, true and 1, are not set by these spinners.
        assertEquals(new Appearance(3, 2, 7, true, 1), Protocol.decode(counter.state()).appearance());
        tap("Pair a new counter · scan QR");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The QR scan is started for a result with request code 50.
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName()); assertEquals(50, scan.requestCode);
    }

    /** Forgets the app's data, as on a fresh install. */
    private void wipe() {
        // Deletes only top-level files in the files directory.
        for (File f : app.getFilesDir().listFiles()) f.delete();
        // commit writes synchronously, so the next launch reads empty preferences. The preference
        // name matches what activity.getPreferences uses.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test public void studioSettingsSoundsBackupAndRestore() throws Exception {
        MainActivity activity = launch(); Counter counter = pair(ADDRESS); idle(1000); MatchModel saved = match();
        tap("Settings"); tap("Install event sounds"); idle(1000);
        assertTrue(counter.snapshot().getJSONArray("sounds").length() > 0);
        // A temporary file stands as the document the picker would return.
        File file = File.createTempFile("phone-backup", ".json"); Uri uri = Uri.fromFile(file);
        tap("Back up phone"); ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        // Feeds the chosen URI back as the picker result, which makes the app write the backup
        // there.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri)); idle();
        assertEquals("VoxPhoneBackup", new JSONObject(Files.readString(file.toPath())).getString("format"));
        tap("Back to counter"); wipe();
        // After the wipe, the relaunched app has no saved counter.
        activity = launch(); assertNotNull(screen(), find("No counter selected"));
        tap("Settings"); tap("Restore phone backup"); pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri)); idle();
        // Restoring brings back the saved counter address and the roster with its original unit
        // ids.
        assertEquals(ADDRESS, activity.getPreferences(Context.MODE_PRIVATE).getString("puck", null));
        assertEquals(saved.players[0].roster.units.get(0).id, new MatchStore(app).load().players[0].roster.units.get(0).id);
        tap("Counters"); assertNotNull(screen(), find("Counter 1\n" + ADDRESS));
        // A restore cut short (its pending file left behind) is finished on the next start, before the saved address is read.
        tap("Back to counter"); wipe(); Files.copy(file.toPath(), new File(app.getFilesDir(), "studio-restore.json").toPath());
        activity = launch(); assertNotNull(screen(), find("Counter 1 · "));
        // The pending file is removed once the restore completes at startup.
        assertFalse(new File(app.getFilesDir(), "studio-restore.json").exists());
        assertEquals(saved.players[0].roster.title, new MatchStore(app).load().players[0].roster.title);
    }
}
