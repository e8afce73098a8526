// Stand-in for a LanreVio counter, the BLE table-top device (hardware LV-R1, layout round-466): its saved game, dial,
// display labels and appearance, the command frames it answers, chunked transfers, snapshot export and firmware updater,
// written from what the app sends and reads. The phone reaches it through Robolectric's Bluetooth (CounterDevice, CounterGatt);
// it advertises the LanreVio service at its address. Counters are kept by address: Counter.at(address) places one.
package com.lanrevio.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.lanrevio.app.Protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Counter {
    static final UUID CHANNEL = UUID.fromString("b7301005-9b1c-4c36-9e59-2c9893e26810");
    private static final Map<String, Counter> NEARBY = new HashMap<>();
    private interface Edit { void on(JSONObject game) throws Exception; }

    final String address;
    final List<CounterGatt> links = new ArrayList<>();
    int bond = BluetoothDevice.BOND_NONE;
    /** State flags it reports: 4 full conditions, 8 enhanced, 16 roster capable, 32 storage ready. */
    public int capabilities = 60;
    private long revision = 1, boot = 1, build = 100;
    private int transaction, status, exportAt, base = -1, filled, declared;
    private String firmware = "1.0.0", fault;
    private boolean referenceSaved, played;
    private JSONObject game, previous, sounds;
    private byte[] export, buffer, digest, staged;
    private long crc;
    private ByteArrayOutputStream image;
    private BluetoothLeScanner scanner;
    private ScanResult advert;

    private Counter(String address) {
        this.address = address;
        try {
            // A fresh counter holds one unit of its own: 10 of 10 wounds, no conditions, at phase step 0.
            game = new JSONObject("{units:{lanrevio:{maximum:10,modelWounds:10,startingModels:1,models:1,wounds:10,effects:[],"
                    + "reminders:[],uses:{}}},unitOrder:[{id:lanrevio,name:LanreVio}],activeUnitId:lanrevio,snapshotId:'',"
                    + "phaseStep:0,appearance:[0,0,6,1,1,6]}");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The counter nearby at this address (upper-case form), placed fresh and unpaired if there was none. */
    public static Counter at(String address) {
        Counter counter = NEARBY.get(address);
        if (counter == null) { NEARBY.put(address, counter = new Counter(address)); counter.advertise(); }
        return counter;
    }

    static Counter find(String address) { return NEARBY.get(address); }

    /** Takes every counter away (static state outlives a Robolectric test). */
    public static void reset() { NEARBY.clear(); }

    /**
     * Advertises the LanreVio service once a second while placed: a scan started later finds it at once, a running
     * scan whose filter matches gets the result.
     */
    private void advertise() {
        if (NEARBY.get(address) != this) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            BluetoothLeScanner now = adapter.getBluetoothLeScanner(); ShadowBluetoothLeScanner shadow = Shadow.extract(now);
            if (now != scanner) {
                scanner = now;
                byte[] data = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
                        .putLong(Protocol.SERVICE.getLeastSignificantBits()).putLong(Protocol.SERVICE.getMostSignificantBits()).array();
                advert = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(data), -52, 0);
                shadow.addScanResult(advert);
            }
            for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans())
                if (scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(filter -> filter.matches(advert)))
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::advertise, 1000);
    }

    /** Its snapshot JSON, as it exports it over SNAPSHOT. */
    public JSONObject snapshot() {
        try {
            return new JSONObject(game.toString()).put("revision", revision).put("health", identity())
                    .put("rosterUnits", game.getString("snapshotId").isEmpty() ? 0 : game.getJSONObject("units").length())
                    .put("startup", new JSONObject().put("format", "startup-vector").put("bootId", boot).put("requested", !played))
                    .put("sounds", sounds == null ? new JSONArray() : sounds.getJSONObject("events").names());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Its state frame (STATE read or notification, 96 bytes with labels): 0 version 2, 1 kind 1, 2 u16 flags, 4
     * transaction, 8 u32 revision, 12 u16 wounds, 14 u16 maximum, 16 battery, 17 status, 18..23 appearance, 24..47 unit
     * label, then three 16-byte condition slots.
     */
    public byte[] state() {
        try {
            JSONObject unit = unit(game); JSONArray look = game.getJSONArray("appearance"), effects = unit.getJSONArray("effects");
            ByteBuffer out = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).put((byte) 1)
                    .putShort((short) (capabilities | 3 | (game.getString("snapshotId").isEmpty() ? 0 : 64) | (referenceSaved ? 128 : 0)))
                    .putInt(transaction).putInt((int) revision).putShort((short) unit.getInt("wounds")).putShort((short) unit.getInt("maximum"))
                    .put((byte) 85).put((byte) status);
            for (int i = 0; i < 6; i++) out.put((byte) look.getInt(i));
            out.put(name(game).getBytes(StandardCharsets.US_ASCII));
            for (int i = 0, slot = 0; i < effects.length() && slot < 3; i++)
                if (!effects.getString(i).isBlank()) out.position(48 + 16 * slot++).put(effects.getString(i).getBytes(StandardCharsets.US_ASCII));
            return out.array();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Wounds turned on the counter itself: a new revision, told to every subscribed phone. */
    public void dial(int wounds) {
        try { change(g -> { check(wounds >= 0 && wounds <= unit(g).getInt("maximum")); wounds(g, wounds, unit(g).getInt("maximum")); }); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        transaction = 0; status = 0; tell(state());
    }

    void tell(byte[] frame) { for (CounterGatt link : links) link.changed(frame); }

    void leave(CounterGatt link) {
        links.remove(link);
        // Without a link an update session or transfer in progress is abandoned; a committed image stays staged.
        if (links.isEmpty()) { image = null; fault = null; base = -1; }
    }

    /** Answers one COMMAND frame with its state frame, carrying the frame's transaction and the status. */
    byte[] command(byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (value.length < 12 || value[0] != 2) { status = 1; return state(); }
        transaction = in.getInt(4);
        status = Integer.toUnsignedLong(in.getInt(8)) != revision ? 2 : apply(value, in);
        return state();
    }

    private int apply(byte[] v, ByteBuffer in) {
        try {
            switch (v[1]) {
                case 1: {
                    int wounds = in.getShort(12) & 0xffff, maximum = in.getShort(14) & 0xffff;
                    check(maximum >= 1 && maximum <= 999 && wounds <= maximum);
                    return change(g -> wounds(g, wounds, maximum));
                }
                case 2: {
                    int[] look = {v[12], v[13], v[14], v[15], v[16] & 0xff, v[18]};
                    check(look[0] >= 0 && look[0] <= 3 && look[1] >= 0 && look[1] <= 3 && look[2] >= 0 && look[2] <= 9
                            && look[3] >= 0 && look[3] <= 1 && look[4] >= 1 && look[5] >= 0 && look[5] <= 9);
                    return change(g -> g.put("appearance", new JSONArray(look)));
                }
                case 3: {
                    String unit = text(v, 12, 24); JSONArray effects = new JSONArray();
                    for (int at = 36; at < 84; at += 16) if (!text(v, at, 16).isEmpty()) effects.put(text(v, at, 16));
                    return change(g -> { rename(g, g.getString("activeUnitId"), unit); unit(g).put("effects", effects); });
                }
                case 4: return transfer(0, v[12], in.getShort(13) & 0xffff, in.getShort(15) & 0xffff, in.getInt(17), v, 21);
                case 5: {
                    // Roster-style operations: 3 + 4/5/6 unit displays and sounds, 10 + … startup clip, 13 + … conditions.
                    int kind = v[12] >= 17 ? 13 : v[12] >= 14 ? 10 : 3;
                    return transfer(kind, v[12] - kind, in.getInt(13), in.getInt(17), in.getInt(21), v, 25);
                }
                case 10: export = snapshot().toString().getBytes(StandardCharsets.UTF_8); exportAt = 0; return 0;
                case 11: return action(in.getShort(12) & 0xffff, in.getInt(14));
                default: return 1;
            }
        } catch (Exception refused) { return 1; }
    }

    private int action(int code, int extra) throws Exception {
        if (code == 81) { check(previous != null); game = previous; previous = null; revision++; return 0; }
        if (code == 84) return change(g -> { check(extra >= 0 && extra <= 9999); g.put("phaseStep", extra); });
        if (code == 97 || code == 197) return 0;
        check(code >= 1000);
        return change(g -> g.put("activeUnitId", g.getJSONArray("unitOrder").getJSONObject(code - 1000).getString("id")));
    }

    /** Collects chunks by offset; the commit checks length and CRC32 before anything is applied. */
    private int transfer(int kind, int op, int offset, int total, int check, byte[] v, int from) throws Exception {
        long sum = Integer.toUnsignedLong(check);
        if (op == 4) {
            check(offset == 0 && total >= 0 && total <= (kind == 0 ? 10000 : 524288));
            base = kind; buffer = new byte[total]; filled = 0; crc = sum; return 0;
        }
        check(base == kind && total == buffer.length && sum == crc);
        if (op == 5) {
            int length = v.length - from; check(offset == filled && offset + length <= total);
            System.arraycopy(v, from, buffer, offset, length); filled += length; return 0;
        }
        check(op == 6); base = -1;
        CRC32 computed = new CRC32(); computed.update(buffer);
        check(filled == total && computed.getValue() == crc);
        return commit(kind, new JSONObject(new String(buffer, StandardCharsets.UTF_8)));
    }

    private int commit(int kind, JSONObject data) throws Exception {
        if (kind == 0) { check(data.getInt("schema") == 1 && data.has("unit")); referenceSaved = true; revision++; return 0; }
        if (kind == 10) { check(data.getString("format").equals("startup-vector") && data.getLong("bootId") == boot); played = true; return 0; }
        if (kind == 13) {
            JSONArray items = data.getJSONArray("items"), reminders = data.optJSONArray("reminders");
            check(data.getString("kind").equals("conditions") && items.length() <= 32 && (reminders == null || reminders.length() <= 30));
            for (int i = 0; i < items.length(); i++) check(label(items.getString(i), 15) && !items.getString(i).isBlank());
            return change(g -> { unit(g).put("effects", items); if (reminders != null) unit(g).put("reminders", reminders); });
        }
        if (data.optString("kind").equals("sounds")) { check(data.getJSONObject("events").length() > 0); sounds = data; return 0; }
        // A reconcile request made against another revision is a conflict.
        if (data.optLong("expectedRevision", revision) != revision) return 2;
        return change(g -> roster(g, data));
    }

    /** A unit display (schema 2): units by id, unit order, the preferred unit made active, reconciled battle states. */
    private static void roster(JSONObject g, JSONObject data) throws Exception {
        check(data.getInt("schema") == 2);
        if (!data.getString("snapshotId").equals(g.getString("snapshotId")))
            g.put("snapshotId", data.getString("snapshotId")).put("units", new JSONObject()).put("unitOrder", new JSONArray());
        JSONObject units = g.getJSONObject("units"); JSONArray sent = data.getJSONArray("units");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject unit = sent.getJSONObject(i); String id = unit.getString("unitId");
            if (!units.has(id)) { battle(unit.getJSONObject("battle")); units.put(id, unit.getJSONObject("battle")); g.getJSONArray("unitOrder").put(new JSONObject().put("id", id).put("name", "")); }
            rename(g, id, unit.getString("unit"));
        }
        JSONObject reconcile = data.optJSONObject("reconcile");
        if (reconcile != null) for (Iterator<String> ids = reconcile.keys(); ids.hasNext(); ) {
            String id = ids.next(); check(units.has(id)); units.put(id, battle(reconcile.getJSONObject(id)));
        }
        if (data.has("phaseStep")) g.put("phaseStep", data.getInt("phaseStep"));
        check(units.has(data.getString("preferredUnitId")));
        g.put("activeUnitId", data.getString("preferredUnitId"));
    }

    private static JSONObject battle(JSONObject state) throws Exception {
        int maximum = state.getInt("maximum"), wounds = state.getInt("wounds");
        check(maximum >= 1 && maximum <= 999 && wounds >= 0 && wounds <= maximum && state.getInt("modelWounds") >= 1);
        return state;
    }

    private static void wounds(JSONObject g, int wounds, int maximum) throws Exception {
        JSONObject unit = unit(g); int models = unit.optInt("startingModels", 1);
        // A new limit keeps the model count when it divides evenly, otherwise the unit becomes one model.
        if (maximum != unit.getInt("maximum")) { if (maximum % models != 0) models = 1; unit.put("startingModels", models).put("modelWounds", maximum / models); }
        unit.put("maximum", maximum).put("wounds", wounds).put("models", (wounds + unit.getInt("modelWounds") - 1) / unit.getInt("modelWounds"));
    }

    /** Applies an edit to a copy of the game; only a complete edit replaces it, keeping the old one for undo. */
    private int change(Edit edit) throws Exception {
        JSONObject next = new JSONObject(game.toString()); edit.on(next);
        previous = game; game = next; revision++; return 0;
    }

    private static JSONObject unit(JSONObject g) throws Exception { return g.getJSONObject("units").getJSONObject(g.getString("activeUnitId")); }

    private static String name(JSONObject g) throws Exception {
        JSONArray order = g.getJSONArray("unitOrder");
        for (int i = 0; i < order.length(); i++)
            if (order.getJSONObject(i).getString("id").equals(g.getString("activeUnitId"))) return order.getJSONObject(i).getString("name");
        return "";
    }

    private static void rename(JSONObject g, String id, String name) throws Exception {
        check(label(name, 23)); JSONArray order = g.getJSONArray("unitOrder");
        for (int i = 0; i < order.length(); i++) if (order.getJSONObject(i).getString("id").equals(id)) order.getJSONObject(i).put("name", name);
    }

    private static boolean label(String text, int limit) { return text.length() <= limit && text.matches("[ -~]*"); }

    /** A zero-terminated ASCII slot. */
    private static String text(byte[] v, int at, int length) {
        int end = at; while (end < at + length - 1 && v[end] != 0) end++;
        check(v[end] == 0);
        return new String(v, at, end - at, StandardCharsets.US_ASCII);
    }

    private static void check(boolean ok) { if (!ok) throw new IllegalArgumentException("Refused"); }

    /** The next SNAPSHOT chunk: 12-byte header (offset, total, CRC32 of the whole), then up to 172 bytes. */
    byte[] chunk() {
        if (export == null) { export = snapshot().toString().getBytes(StandardCharsets.UTF_8); exportAt = 0; }
        CRC32 sum = new CRC32(); sum.update(export); int length = Math.min(172, export.length - exportAt);
        byte[] out = ByteBuffer.allocate(12 + length).order(ByteOrder.LITTLE_ENDIAN).putInt(exportAt).putInt(export.length)
                .putInt((int) sum.getValue()).put(export, exportAt, length).array();
        exportAt += length; if (exportAt == export.length) export = null;
        return out;
    }

    private JSONObject identity() throws Exception {
        return new JSONObject().put("schema", 1).put("hardware", "LV-R1").put("layout", "round-466").put("firmware", firmware)
                .put("updater", 1).put("build", build);
    }

    /** A CHANNEL read: the identity, or while an update runs its status or error. */
    byte[] updater() {
        try {
            JSONObject out = image == null && fault == null ? identity() : new JSONObject().put("schema", 1);
            if (fault != null) out.put("error", fault);
            else if (image != null) out.put("state", staged != null ? "committed" : "receiving").put("offset", image.size());
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * A CHANNEL write: 1 1 begin (u16 1, u32 length, 32 SHA-256 bytes, u16 0), 1 2 chunk (u32 offset, data), 1 3 commit
     * (length and SHA-256 checked), 1 5 restart. True for a restart.
     */
    boolean update(byte[] v) {
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        int op = v.length < 2 || v[0] != 1 ? 0 : v[1];
        if (op == 5) return true;
        if (op == 1 && v.length == 42 && in.getShort(2) == 1) {
            declared = in.getInt(4); digest = Arrays.copyOfRange(v, 8, 40); image = new ByteArrayOutputStream(); staged = null;
            fault = declared < 1 || declared > 65536 ? "Image does not fit the update slot" : null;
        } else if (image == null) fault = "No update in progress";
        else if (fault != null) return false;
        else if (op == 2 && v.length > 6 && in.getInt(2) == image.size() && image.size() + v.length - 6 <= declared) image.write(v, 6, v.length - 6);
        else if (op == 3 && image.size() == declared && Arrays.equals(sha256(image.toByteArray()), digest)) staged = image.toByteArray();
        else fault = op == 3 ? "Image length or SHA-256 check failed; nothing was installed" : "Update packet out of order";
        return false;
    }

    private static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Restarts, dropping every link; a committed image runs from then on with the version and build its text names. */
    void restart() {
        if (staged != null) {
            String text = new String(staged, StandardCharsets.UTF_8);
            Matcher version = Pattern.compile("(?m)^version=(\\d+\\.\\d+\\.\\d+)\\s*$").matcher(text), number = Pattern.compile("(?m)^build=(\\d+)\\s*$").matcher(text);
            if (version.find() && number.find()) { firmware = version.group(1); build = Long.parseLong(number.group(1)); }
        }
        image = null; staged = null; fault = null; export = null; base = -1; boot++; played = false;
        for (CounterGatt link : new ArrayList<>(links)) link.lost();
    }
}
