/*
 * Checks and updates counter firmware over Bluetooth LE through a single characteristic that takes
 * binary commands and returns JSON status on read. inspect() connects, negotiates MTU, discovers
 * services and reads an identity that resolves an UpdatePlan. install() then runs each plan step
 * in turn: download, begin, chunked writes with periodic offset checks, commit and restart. After
 * the restart it waits for the disconnect, reconnects, confirms the version and re-reads it after
 * a startup delay. GATT callbacks are reposted to the main looper, where the phase string decides
 * what each acknowledgement or read means. The epoch counter and the gatt identity check make
 * events from a torn-down connection do nothing, and every failure goes through fail().
 */
package com.lanrevio.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class FirmwareConnection {
    /**
     * This characteristic, inside Protocol.SERVICE, carries both the command writes and the status
     * reads.
     */
    private static final UUID CHANNEL = UUID.fromString("b7301005-9b1c-4c36-9e59-2c9893e26810");
    public interface Listener {
        void status(String text);
        void identified(JSONObject value);
        void finished();
    }

    private final Context context;
    private final String address;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic channel;
    private UpdatePlan.Result plan;
    private JSONObject manifest;
    private byte[] image;
    /**
     * offset counts acknowledged image bytes and packetCount counts chunks since begin. stepIndex
     * indexes plan.steps(). chunk is the payload size per packet, replaced after MTU negotiation.
     * epoch rises on every disconnect so that delayed runnables can tell they are stale.
     */
    private int offset, packetCount, stepIndex, chunk = 174, epoch;
    /**
     * Moves through connecting, discover or rediscover, identity, ready, download, begin, chunk,
     * progress, commit, restart, rebooting, health and health-read. It is set to failed by fail().
     */
    private String phase = "idle";
    /**
     * refreshedServices limits the cache refresh to one attempt per connect().
     */
    private boolean closed, installing, refreshedServices;
    private Runnable timeout;

    public FirmwareConnection(Context context, String address, Listener listener) {
        this.context = context;
        this.address = address;
        this.listener = listener;
    }

    /**
     * True from install() until the last step is verified, or until fail() or close() runs.
     */
    public boolean busy() {
        return installing;
    }

    public boolean canInstall() {
        return !installing && gatt != null && phase.equals("ready") && plan != null && plan.available();
    }

    private void message(String text) {
        listener.status(text);
    }

    /**
     * Replaces any pending timeout, so each write or read restarts the clock. The captured
     * generation stops a timer that survives a disconnect from failing a later connection.
     */
    private void deadline(long milliseconds) {
        if (timeout != null) main.removeCallbacks(timeout);
        int generation = epoch;
        timeout = () -> {
            if (generation == epoch) fail("Connection timed out. Reconnect to check the installed version; an incomplete image will not be selected.");
        };
        main.postDelayed(timeout, milliseconds);
    }

    /**
     * Clears installing and the image before tearing down, and reports the reason only after the
     * connection is gone.
     */
    private void fail(String reason) {
        installing = false;
        phase = "failed";
        image = null;
        disconnect();
        message(reason);
    }

    /**
     * Clears gatt before closing the old one, so any callback still arriving for it fails the
     * connected != gatt check. Raising epoch voids pending delayed work.
     */
    private void disconnect() {
        epoch++;
        if (timeout != null) main.removeCallbacks(timeout);
        BluetoothGatt old = gatt;
        gatt = null;
        channel = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * Setting closed stops connect() and the reboot reconnect from opening a new link.
     */
    public void close() {
        closed = true;
        installing = false;
        disconnect();
    }

    /**
     * Resets the plan, keeps the manifest for plan resolution after the identity read, and
     * reconnects from scratch.
     */
    public void inspect(JSONObject nextManifest) {
        plan = null;
        image = null;
        manifest = nextManifest;
        closed = false;
        installing = false;
        connect();
    }

    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt connected, int status, int state) {
            main.post(() -> {
                if (connected != gatt || closed) return;
                if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connected.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // Asks for a 517-byte MTU. The update cannot continue until onMtuChanged
                    // reports the result.
                    if (!connected.requestMtu(517)) fail("Could not negotiate update packet size. Reconnect and retry.");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED && phase.equals("rebooting")) {
                    disconnect();
                    int generation = epoch;
                    // The generation is captured after disconnect() has raised epoch, so a close()
                    // or fail() during the wait cancels the reconnect.
                    main.postDelayed(() -> { if (!closed && generation == epoch) connect(); }, 2500);
                } else fail("Counter disconnected. Reconnect to check its version before retrying.");
            });
        }

        @Override public void onMtuChanged(BluetoothGatt connected, int mtu, int status) {
            main.post(() -> {
                if (connected != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 45) {
                    // Each chunk packet has 6 header bytes and ATT writes use 3, hence mtu - 9.
                    // The cap keeps a packet at 512 bytes. An MTU of 185 gives chunk 176 and
                    // 182-byte packets, and 45 is the smallest MTU allowed, giving chunk 36.
                    chunk = Math.min(506, mtu - 9);
                    phase = "discover";
                    if (!connected.discoverServices()) fail("Counter discovery failed.");
                } else fail("Bluetooth packet size is too small for this updater.");
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt connected, int status) {
            main.post(() -> {
                if (connected != gatt) return;
                BluetoothGattService service = connected.getService(Protocol.SERVICE);
                channel = service == null ? null : service.getCharacteristic(CHANNEL);
                if (status != BluetoothGatt.GATT_SUCCESS) fail("Bluetooth service discovery failed. Reconnect and try again.");
                else if (channel == null) {
                    // A missing characteristic may come from a cached service table, so one
                    // refresh and rediscovery is tried before giving up.
                    if (!refreshServices()) fail("This prototype has no wireless updater. It needs a one-time USB bridge installation; no image was sent.");
                } else {
                    phase = "identity";
                    read();
                }
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt connected, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback forwards to the byte-array overload, so both Android callback
            // forms share one handler.
            onCharacteristicRead(connected, characteristic, characteristic.getValue(), status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt connected, BluetoothGattCharacteristic characteristic, byte[] data, int status) {
            main.post(() -> {
                // Reads of other characteristics or for an older gatt are ignored.
                if (connected != gatt || !characteristic.getUuid().equals(CHANNEL)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("Counter identity/status could not be read. Keep its pairing window open and retry.");
                else received(data);
            });
        }

        // Write acknowledgements: in chunk phase the offset advances by the length just sent, and
        // a status read follows every 16th packet and the final one. With a 10,000-byte image and
        // chunk 506, the first check expects offset 8096, and packet 20 sends the last 386 bytes.
        @Override public void onCharacteristicWrite(BluetoothGatt connected, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                if (connected != gatt || !characteristic.getUuid().equals(CHANNEL)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("Firmware command was not acknowledged.");
                else if (phase.equals("chunk")) {
                    offset += Math.min(chunk, image.length - offset);
                    packetCount++;
                    if (offset == image.length || packetCount % 16 == 0) { phase = "progress"; read(); }
                    else nextChunk();
                } else if (phase.equals("restart")) {
                    phase = "rebooting";
                    message("Restarting counter; waiting to verify the installed version…");
                    deadline(30000);
                } else read();
            });
        }
    };

    private void connect() {
        // Always drops any existing link first, which also raises epoch.
        disconnect();
        if (closed) return;
        refreshedServices = false;
        phase = "connecting";
        message("Reading counter identity and updater capabilities…");
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE);
            deadline(30000);
        } catch (Exception exception) { fail("Allow Nearby devices and turn on Bluetooth before checking the counter."); }
    }

    /**
     * Calls the refresh method through reflection and waits 600 ms before discovering again. It
     * returns false if a refresh was already tried, there is no gatt, or refresh does not return
     * true. The caller then fails.
     */
    private boolean refreshServices() {
        // Clear the cached GATT table once through the hidden refresh method, then discover again.
        if (refreshedServices || gatt == null) return false;
        refreshedServices = true;
        try {
            Method clear = gatt.getClass().getMethod("refresh");
            if (!Boolean.TRUE.equals(clear.invoke(gatt))) return false;
            phase = "rediscover";
            message("Refreshing saved Bluetooth services…");
            deadline(15000);
            int generation = epoch;
            main.postDelayed(() -> {
                if (!closed && generation == epoch && gatt != null) {
                    phase = "discover";
                    if (!gatt.discoverServices()) fail("Counter discovery failed. Reconnect and try again.");
                }
            }, 600);
            return true;
        } catch (Exception exception) { return false; }
    }

    /**
     * Returns silently unless a plan with updates is ready, no install is running and a connection
     * exists.
     */
    public void install() {
        if (plan == null || !plan.available() || installing || gatt == null) return;
        installing = true;
        stepIndex = 0;
        downloadStep();
    }

    /**
     * Downloads the image on a background thread with a 180 s deadline. The result is applied on
     * the main looper only if the connection has not changed or closed in the meantime.
     */
    private void downloadStep() {
        phase = "download";
        int generation = epoch;
        UpdatePlan.Step step = plan.steps().get(stepIndex);
        message("Downloading step " + (stepIndex + 1) + " of " + plan.steps().size() + ": " + step.version());
        deadline(180000);
        new Thread(() -> {
            try {
                byte[] downloaded = new UpdateRepository(context).image(step);
                main.post(() -> {
                    if (closed || generation != epoch) return;
                    image = downloaded;
                    packetCount = 0;
                    offset = 0;
                    // Begin packet, 42 bytes little-endian: bytes 1 and 1, short 1, int image
                    // length, the 32 SHA-256 bytes, then short 0. That is 2+2+4+32+2 bytes.
                    ByteBuffer begin = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);
                    begin.put((byte) 1).put((byte) 1).putShort((short) 1).putInt(downloaded.length);
                    // Each pair of hex digits from the step's 64-character sha256 becomes one
                    // byte.
                    for (int i = 0; i < 64; i += 2) begin.put((byte) Integer.parseInt(step.sha256().substring(i, i + 2), 16));
                    begin.putShort((short) 0);
                    phase = "begin";
                    write(begin.array());
                });
            } catch (Exception exception) { main.post(() -> { if (generation == epoch) fail(exception.getMessage()); }); }
        }, "VoxFirmwareDownload").start();
    }

    private void write(byte[] value) {
        deadline(30000);
        boolean accepted;
        // On API 33 and later the write call returns a status code. On older versions the value is
        // set on the characteristic and a boolean is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = gatt.writeCharacteristic(channel, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            channel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            channel.setValue(value);
            accepted = gatt.writeCharacteristic(channel);
        }
        if (!accepted) fail("Counter did not accept the update command. Reconnect and retry.");
    }

    private void read() {
        deadline(30000);
        if (!gatt.readCharacteristic(channel)) fail("Could not read counter update status.");
    }

    private void nextChunk() {
        // Once every byte is acknowledged, the commit command is sent in place of another chunk.
        if (offset == image.length) { phase = "commit"; write(new byte[]{1, 3}); return; }
        int length = Math.min(chunk, image.length - offset);
        ByteBuffer buffer = ByteBuffer.allocate(length + 6).order(ByteOrder.LITTLE_ENDIAN);
        // Chunk packet: bytes 1 and 2, the little-endian int offset, then up to chunk bytes of the
        // image.
        buffer.put((byte) 1).put((byte) 2).putInt(offset).put(image, offset, length);
        phase = "chunk";
        write(buffer.array());
    }

    private void received(byte[] value) {
        try {
            JSONObject response = new JSONObject(new String(value, StandardCharsets.UTF_8));
            // Every response must declare schema 1. Any parse error or thrown check ends in fail()
            // with its message.
            if (response.getInt("schema") != 1) throw new Exception("Unsupported counter updater.");
            if (phase.equals("identity")) {
                // An identity read during an install comes after a reboot, so the version and
                // build must match the step just installed.
                if (installing) {
                    UpdatePlan.Step step = plan.steps().get(stepIndex);
                    if (!response.getString("firmware").equals(step.version()) || response.getLong("build") != step.build())
                        throw new Exception("Counter did not confirm the expected version. Update stopped; reconnect to inspect recovery.");
                    message("Confirmed " + step.version() + ". Checking startup stability…");
                    phase = "health";
                    deadline(45000);
                    // After 16 s the running version is read again to confirm that the counter
                    // stayed up. The 45 s deadline covers this wait.
                    main.postDelayed(() -> { if (!closed && gatt != null && phase.equals("health")) { phase = "health-read"; read(); } }, 16000);
                    return;
                }
                // Outside an install, the identity resolves the plan. Without a manifest the plan
                // stays null, and canInstall() stays false.
                plan = manifest == null ? null : UpdatePlan.resolve(manifest, new UpdatePlan.Device(
                        response.getString("hardware"), response.getString("layout"),
                        response.getString("firmware"), response.getInt("updater")),
                        new UpdateRepository(context).appCode());
                // Ready is an idle state, so no deadline is left pending.
                if (timeout != null) main.removeCallbacks(timeout);
                phase = "ready";
                listener.identified(response);
                message(plan == null ? "Counter version read over Bluetooth. Check online before installing any update." : plan.message());
            } else if (phase.equals("health-read")) {
                UpdatePlan.Step step = plan.steps().get(stepIndex);
                if (!response.getString("firmware").equals(step.version()) || response.getLong("build") != step.build())
                    throw new Exception("Firmware changed during startup verification.");
                listener.identified(response);
                stepIndex++;
                // Further steps download over the same connection. After the last one the install
                // ends and the listener is told.
                if (stepIndex < plan.steps().size()) downloadStep();
                else {
                    installing = false;
                    phase = "ready";
                    image = null;
                    if (timeout != null) main.removeCallbacks(timeout);
                    message("All update steps completed and running version verified.");
                    listener.finished();
                }
            } else {
                String error = response.optString("error");
                // A non-blank error field from the counter aborts the update with that text.
                if (!error.isBlank()) throw new Exception(error);
                if (phase.equals("begin")) {
                    if (!response.getString("state").equals("receiving") || response.getInt("offset") != 0) throw new Exception("Counter did not start the update.");
                    nextChunk();
                } else if (phase.equals("progress")) {
                    // The counter's offset must equal the bytes acknowledged here. At 8096 of
                    // 10,000 bytes the message shows 80%, and the long multiply keeps 100·offset
                    // from overflowing.
                    if (!response.getString("state").equals("receiving") || response.getInt("offset") != offset) throw new Exception("Counter write offset did not match. Retry from the start.");
                    message("Step " + (stepIndex + 1) + " / " + plan.steps().size() + " · " + (100L * offset / image.length) + "% verified");
                    nextChunk();
                } else if (phase.equals("commit")) {
                    // Commit must report every byte. The restart command that follows leads to the
                    // expected disconnect.
                    if (!response.getString("state").equals("committed") || response.getInt("offset") != image.length) throw new Exception("Image was not committed.");
                    phase = "restart";
                    write(new byte[]{1, 5});
                }
            }
        } catch (Exception exception) { fail(exception.getMessage()); }
    }
}
