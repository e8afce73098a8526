/*
 * Keeps one Bluetooth LE link to a counter device and runs every exchange with it on the main
 * looper. A connection moves through phase in a fixed order: connecting, bonding when the device
 * is not yet paired, negotiating the packet size, discovering services, subscribing to state
 * notifications and reading the saved state, then ready. Each command carries a random non-zero
 * transaction id held in pending, and it counts as confirmed only when a decoded state with that
 * id comes back by notification or by a fallback read. Multi-frame transfers and chunked snapshot
 * reads are built on the same command cycle, each confirmation starting the next step. Timers
 * capture epoch so a later disconnect voids them, and fail tears the link down and schedules a
 * backoff reconnect.
 */
package com.lanrevio.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Drives one BLE connection to a LanreVio: pairing, setup, confirmed commands, chunked transfers
 * and snapshot export. phase holds the current step, and only one command is outstanding at a
 * time.
 */
public final class PuckConnection {
    private static final String TAG = "VoxPuck";
    /**
     * Receives the connection's output: found reports each address at most once per scan, changed
     * passes ready as true only in the ready phase, result pairs a marked task's label with its
     * before and after states, and snapshot receives only JSON that has passed the length, CRC32
     * and parse checks.
     */
    public interface Listener {
        void found(BluetoothDevice device);
        void changed(Protocol.State state, boolean ready);
        default void result(String label, Protocol.State before, Protocol.State after, String outcome) {}
        default void snapshot(String json) {}
        void message(String value);
    }

    private final Context context;
    private final Listener listener;
    private final BluetoothAdapter adapter;
    /**
     * Serialises GATT and scan callbacks onto the main thread and runs every timeout and retry
     * timer, so the fields below are only touched from that thread by this class's own code.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Current connection; post drops callbacks from any other instance, so setting this to null
     * cuts off late callbacks from a closed link.
     */
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    /**
     * Device used for automatic reconnects; null stops reconnect and retryLater from doing
     * anything.
     */
    private BluetoothDevice remembered;
    private BluetoothGattCharacteristic command;
    private BluetoothGattCharacteristic stateChar;
    private BluetoothGattCharacteristic exportChar;
    /**
     * The pending user task; mark sets both fields and complete reports and clears them, so each
     * task is reported at most once.
     */
    private String taskLabel;
    private Protocol.State taskBefore;
    /**
     * True when the current attempt came from reconnect; such an attempt never starts pairing and
     * drops an unbonded device instead.
     */
    private boolean automaticAttempt;
    private boolean foreground;
    private boolean disposed;
    private Protocol.State state;
    /**
     * Confirmation that arrived by notification before the write callback; onCharacteristicWrite
     * finishes with it at once instead of waiting.
     */
    private Protocol.State earlyAck;
    /**
     * Transaction id of the outstanding command, or 0 when none; the loops that draw it reject 0
     * so 0 can mean idle.
     */
    private int pending;
    /**
     * Payload of the multi-frame transfer in progress, or null when none; finish uses non-null to
     * treat a confirmation as the next transfer step.
     */
    private byte[] referenceTransfer;
    private boolean conditionTransfer;
    /**
     * Flags chosen when a transfer starts; they pick the frame builder, the operation base and the
     * final message.
     */
    private boolean startupTransfer, soundTransfer;
    private boolean rosterTransfer;
    /**
     * referenceStage is 0 before the start frame, 1 while chunks go out and 2 once commit is sent;
     * snapshotAckRetries counts snapshot requests resent after an interrupted export.
     */
    private int referenceOffset, referenceStage, snapshotAckRetries;
    private long referenceCrc;
    /**
     * bootId of the last startup clip sent, so an automatic send happens once per boot; -1 means
     * none yet.
     */
    private long attemptedBoot = -1L;
    /**
     * Last verified snapshot JSON, or empty when none is known or it has been invalidated by
     * disconnect, a new request or a roster transfer.
     */
    private String lastSnapshot = "";
    private boolean exportRequest;
    /**
     * Total length and CRC32 taken from the first snapshot chunk header; every later chunk must
     * repeat them.
     */
    private int exportTotal; private long exportCrc;
    private java.io.ByteArrayOutputStream exportBytes;
    /**
     * Current step of the connection; callbacks compare it before acting and drop anything that
     * arrives out of step.
     */
    private String phase = "idle";
    private boolean scanning, refreshedServices;
    /**
     * epoch grows on every disconnect and is captured by timers to void stale ones; failures is
     * the backoff exponent for retryLater.
     */
    private int epoch, failures;
    private Runnable deadline, retry;
    /**
     * Source of transaction ids; random ids make it unlikely that a stale confirmation matches a
     * newer command.
     */
    private final Random random = new SecureRandom();
    private final Set<String> seen = new HashSet<>();

    public PuckConnection(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // adapter may be null on hardware without Bluetooth; enabled and resume both check for
        // that.
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Listens for bond changes, which drive the pairing step, and adapter on/off changes,
        // which drive reconnects; close unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    public String snapshot() { return lastSnapshot; }
    /**
     * True while a command awaits confirmation or a transfer is still sending frames.
     */
    public boolean sending() { return pending != 0 || referenceTransfer != null; }

    private void mark(String label) {
        taskLabel = label;
        // The state before the task is kept so result can show both sides once the confirmation or
        // failure arrives.
        taskBefore = state;
    }

    private void complete(Protocol.State after, String outcome) {
        // Returns when nothing is marked, so disconnect can call this on every teardown without
        // raising a spurious result.
        if (taskLabel == null) return;
        String label = taskLabel;
        Protocol.State before = taskBefore;
        taskLabel = null;
        taskBefore = null;
        listener.result(label, before, after, outcome);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int mode, ScanResult result) {
            main.post(() -> {
                // The scanning check drops results posted after stopScan, and seen.add returns
                // false for an address already reported.
                if (scanning && seen.add(result.getDevice().getAddress()))
                    listener.found(result.getDevice());
            });
        }
        @Override public void onScanFailed(int code) {
            main.post(() -> {
                // Stops the scan locally so scanning is cleared and the 15-second stop timer does
                // nothing.
                stopScan();
                tell("Bluetooth scan could not start (" + code + "). Wait a moment and retry.");
            });
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Turning Bluetooth off tears the link down; retryLater then schedules nothing
                // because enabled is false. Turning it on reconnects only when no link exists.
                if (!enabled()) fail("Bluetooth is off. Turn it on to reconnect automatically.");
                else if (gatt == null) reconnect();
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond events count only for the device on the current link while it is in the bonding
            // phase, so pairing of other devices is ignored.
            if (gatt == null || device == null
                    || !device.equals(gatt.getDevice())
                    || !phase.equals("bonding")) return;
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Bonded moves on to packet-size negotiation; BOND_NONE during bonding means the user
            // or system cancelled pairing. BOND_BONDING needs no action.
            if (bond == BluetoothDevice.BOND_BONDED) negotiate();
            else if (bond == BluetoothDevice.BOND_NONE)
                fail("Pairing was cancelled. Tap Connect on the LanreVio and retry.");
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int next) {
            post(g, () -> {
                // Any error status, or a disconnect in any phase, goes through fail, which also
                // schedules an automatic reconnect.
                if (status != BluetoothGatt.GATT_SUCCESS || next == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("LanreVio disconnected. Your wounds are saved. Reconnecting automatically…");
                } else if (next == BluetoothProfile.STATE_CONNECTED) {
                    // An already bonded device skips pairing and goes straight to packet-size
                    // negotiation.
                    if (g.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        negotiate(); return;
                    }
                    if (automaticAttempt) {
                        disconnect();
                        tell("The saved pairing is missing. Tap Find my LanreVio to pair it once.");
                        return;
                    }
                    // Pairing continues in the receiver; the 90-second timeout replaces the
                    // connect timeout so the system dialog has time to be answered.
                    phase = "bonding";
                    tell("Accept Android’s pairing confirmation if shown. No PIN is needed.");
                    timeout(90000, "Pairing timed out. Tap Connect and try again.");
                    // createBond is only called when pairing is not already under way, so a
                    // pairing the system started itself is not started twice.
                    if (g.getDevice().getBondState() != BluetoothDevice.BOND_BONDING
                            && !g.getDevice().createBond()) {
                        fail("Android could not start pairing. Try again.");
                    }
                }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(g, () -> {
                if (!phase.equals("negotiating")) return;
                // negotiate asks for 185; anything under 95 is treated as too small for the
                // protocol's frames and the link is dropped.
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < 95) {
                    fail("Bluetooth packet size is too small. Reconnecting…");
                    return;
                }
                discover();
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> {
                BluetoothGattService service = g.getService(Protocol.SERVICE);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    fail("The LanreVio service was not found. If this LanreVio had older firmware, "
                            + "forget its old Bluetooth pairing in Android Settings, then pair again. "
                            + "Otherwise install LanrevioAPP firmware.");
                    return;
                }
                command = service.getCharacteristic(Protocol.COMMAND);
                stateChar = service.getCharacteristic(Protocol.STATE);
                exportChar = service.getCharacteristic(Protocol.SNAPSHOT);
                // A missing snapshot characteristic can come from a stale service cache, so one
                // refresh is tried; if it can't be, setup continues with exports disabled.
                if (exportChar == null && refreshServices()) return;
                if (command == null || stateChar == null) {
                    fail("The LanreVio service is incomplete. Reinstall its firmware.");
                    return;
                }
                BluetoothGattDescriptor descriptor = stateChar.getDescriptor(Protocol.CCCD);
                // setCharacteristicNotification only changes local routing; the CCCD write that
                // follows enables notifications on the device itself.
                if (descriptor == null || !g.setCharacteristicNotification(stateChar, true)) {
                    fail("Could not enable LanreVio confirmations. Please reconnect.");
                    return;
                }
                phase = "subscribing";
                boolean accepted;
                // From API 33 writeDescriptor takes the value and returns a status code; older
                // versions take the value set on the descriptor and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accepted = g.writeDescriptor(
                            descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            == BluetoothGatt.GATT_SUCCESS;
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    accepted = g.writeDescriptor(descriptor);
                }
                if (!accepted) fail("Could not subscribe to LanreVio confirmations.");
            });
        }

        @Override public void onDescriptorWrite(
                BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(g, () -> {
                // Only a write made in the subscribing phase counts, so a stray descriptor
                // callback after a phase change is ignored.
                if (!phase.equals("subscribing")) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed subscription also gets one cache refresh before the link is
                    // dropped; success reads the saved state to finish setup.
                    if (refreshServices()) return;
                    fail("LanreVio confirmation setup failed (" + status + "). Reconnect.");
                    return;
                }
                read();
            });
        }

        @Override public void onCharacteristicRead(
                BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            post(g, () -> {
                // Reads of the snapshot characteristic feed the export; every other read is the
                // state characteristic.
                if (c.getUuid().equals(Protocol.SNAPSHOT))
                    receiveSnapshot(value, status);
                else receiveRead(value, status);
            });
        }

        @Override public void onCharacteristicRead(
                BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // This older callback is handled only below API 33; newer versions deliver the value
            // through the other overload, so both never handle one read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The value is taken from the characteristic at callback time, before the work is
                // posted to the main thread.
                byte[] value = c.getValue();
                post(g, () -> {
                    if (c.getUuid().equals(Protocol.SNAPSHOT))
                        receiveSnapshot(value, status);
                    else receiveRead(value, status);
                });
            }
        }

        @Override public void onCharacteristicChanged(
                BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            post(g, () -> receiveNotify(value));
        }

        @Override public void onCharacteristicChanged(
                BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Handled only below API 33 for the same reason as the older read callback above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                byte[] value = c.getValue();
                post(g, () -> receiveNotify(value));
            }
        }

        @Override public void onCharacteristicWrite(
                BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(g, () -> {
                // Only a write in the writing phase counts; the GATT acknowledgement means the
                // device received the frame, not that it applied it.
                if (!phase.equals("writing")) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Wound update was not confirmed (" + status + "). Reconnect to read the LanreVio.");
                    return;
                }
                phase = "confirming";
                // A confirmation that arrived before this callback is applied now.
                if (earlyAck != null) {
                    finish(earlyAck);
                    return;
                }
                // Otherwise the write timeout becomes a 2.5-second fallback: if no matching
                // notification has finished the command by then, the state characteristic is read,
                // and receiveRead decides whether the command took effect.
                cancelTimeout();
                int token = epoch;
                deadline = () -> {
                    if (token == epoch && phase.equals("confirming")) {
                        tell("Checking the LanreVio’s saved wounds…");
                        read();
                    }
                };
                main.postDelayed(deadline, 2500);
            });
        }
    };

    private boolean refreshServices() {
        // Tried only while refreshedServices is false and a link exists, so a caller falls back to
        // its own handling when this returns false.
        if (refreshedServices || gatt == null) return false;
        refreshedServices = true;
        // Clear Android's cached GATT services through the hidden refresh method,
        // then discover the services again.
        try {
            // refresh is not part of the public API; any reflection failure or a false result
            // falls through to returning false.
            boolean refreshed = (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
            if (refreshed) {
                phase = "refreshing";
                timeout(15000, "Bluetooth service refresh timed out.");
                // Discovery restarts after 500 ms only if the link and the refreshing phase are
                // still current, and the 15-second timeout covers a refresh that never settles.
                main.postDelayed(() -> {
                    if (gatt != null && phase.equals("refreshing")) discover();
                }, 500);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean manuallyDisconnected() {
        // The flag is kept in preferences so a user's disconnect outlasts the process; only scan
        // and connect clear it through allowConnection.
        return context.getSharedPreferences("connection", Context.MODE_PRIVATE)
                .getBoolean("manualDisconnect", false);
    }

    public void disconnectByUser() {
        context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                .putBoolean("manualDisconnect", true).apply();
        // Clearing remembered and the retry means no automatic reconnect starts until the user
        // chooses a device again.
        remembered = null;
        cancelRetry();
        disconnect();
        tell("Disconnected. Tap Connect when you are ready. Your pairing and wounds are saved.");
    }

    private void allowConnection() {
        context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                .putBoolean("manualDisconnect", false).apply();
    }

    private void cancelRetry() {
        if (retry != null) main.removeCallbacks(retry);
        retry = null;
    }

    public void resume(String address) {
        foreground = true;
        // Marks the app as visible, then reconnects only when the user has not disconnected, an
        // address is known and no link or scan is active.
        if (manuallyDisconnected() || address == null || gatt != null || scanning || disposed) return;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // reported like a missing permission.
            remembered = adapter == null ? null : adapter.getRemoteDevice(address);
            reconnect();
        } catch (SecurityException | IllegalArgumentException exception) {
            tell("Allow Nearby devices in App permissions, then reconnect.");
        }
    }

    public void pause() {
        foreground = false;
        cancelRetry();
        // An active pairing is kept because the system pairing dialog can send the app to the
        // background.
        if (!pairingInProgress()) {
            disconnect();
            tell("Your wounds are saved. Reconnection starts when you return.");
        }
    }

    private void reconnect() {
        if (manuallyDisconnected() || !foreground || disposed || remembered == null) return;
        if (!enabled()) {
            tell("Turn on Bluetooth. Your LanreVio will reconnect automatically.");
            return;
        }
        try {
            // Automatic reconnects never start pairing; without an existing bond the user must
            // pick the device again.
            if (remembered.getBondState() != BluetoothDevice.BOND_BONDED) {
                tell("The saved pairing is missing. Tap Find my LanreVio to pair it once.");
                return;
            }
            connectInternal(remembered, true);
        } catch (SecurityException exception) {
            tell("Allow Nearby devices in App permissions to reconnect.");
        }
    }

    private void retryLater() {
        cancelRetry();
        if (manuallyDisconnected() || !foreground || disposed || remembered == null || !enabled()) return;
        // The delay doubles with each failure and is capped: failures 0, 1, 2 and 3 or more give 2
        // s, 4 s, 8 s and 16 s, which the cap cuts to 10 s. failures is reset by connect and by a
        // confirmed finish.
        long delay = Math.min(10000L, 2000L * (1L << Math.min(failures++, 3)));
        retry = () -> {
            // Cleared before reconnecting so cancelRetry does not later remove a runnable that has
            // already run.
            retry = null;
            reconnect();
        };
        main.postDelayed(retry, delay);
    }

    public boolean enabled() {
        try {
            // A missing adapter or a revoked permission both count as Bluetooth being off.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException exception) {
            return false;
        }
    }

    private void tell(String message) {
        // Messages are logged with the phase they were raised in, which makes the step of a
        // failure visible in logs.
        Log.i(TAG, phase + ": " + message);
        listener.message(message);
    }

    private void update() {
        listener.changed(state, phase.equals("ready"));
    }

    private void timeout(long delay, String message) {
        // Only one deadline exists at a time; the epoch check also voids a timer that a disconnect
        // failed to remove.
        cancelTimeout();
        int token = epoch;
        deadline = () -> {
            if (token == epoch) fail(message);
        };
        main.postDelayed(deadline, delay);
    }

    private void cancelTimeout() {
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
    }

    @SuppressWarnings("MissingPermission")
    public void scan() {
        // Scanning is an explicit user step, so it lifts the manual-disconnect block and forgets
        // the remembered device before dropping any link.
        allowConnection();
        remembered = null;
        cancelRetry();
        disconnect();
        if (!enabled()) {
            tell("Turn on Bluetooth, then find your LanreVio.");
            return;
        }
        // seen is cleared so devices found in an earlier scan are reported again.
        seen.clear();
        scanner = adapter.getBluetoothLeScanner();
        scanning = true;
        tell("Tap Connect on your LanreVio. Looking nearby…");
        // Only advertisers of the LanreVio service are reported, and seen drops repeat results
        // for the same address.
        scanner.startScan(
                Collections.singletonList(new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(Protocol.SERVICE)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
        // Captured after disconnect has increased epoch, so only a later disconnect or scan voids
        // this 15-second stop.
        int token = epoch;
        main.postDelayed(() -> {
            if (token == epoch && scanning) {
                stopScan();
                tell(seen.isEmpty()
                        ? "No LanreVio found. Keep it powered and nearby, then try again."
                        : "Choose your LanreVio below.");
            }
        }, 15000);
    }

    @SuppressWarnings("MissingPermission")
    private void stopScan() {
        // stopScan is only sent while a scan is active, and scanning is cleared even if permission
        // was revoked.
        if (scanning && scanner != null) {
            try { scanner.stopScan(scanCallback); } catch (SecurityException ignored) {}
        }
        scanning = false;
    }

    public void connect(BluetoothDevice device) {
        allowConnection();
        // state is cleared only when switching to another device, so the old device's values are
        // not shown for the new one.
        if (remembered == null || !remembered.getAddress().equals(device.getAddress())) state = null;
        remembered = device;
        failures = 0;
        connectInternal(device, false);
    }

    @SuppressWarnings("MissingPermission")
    private void connectInternal(BluetoothDevice device, boolean automatic) {
        cancelRetry();
        disconnect();
        // Every attempt starts from a torn-down link, so leftover characteristics, pending ids and
        // timers from a previous link cannot leak into it.
        automaticAttempt = automatic;
        phase = "connecting";
        update();
        tell(automatic
                ? "Reconnecting to your LanreVio… Keep it powered and nearby."
                : "Connecting to LanreVio…");
        // autoConnect false makes a direct attempt, bounded by the 15-second timeout on the next
        // line, and the LE transport is forced.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        timeout(15000, "LanreVio not available yet. Waiting to reconnect automatically…");
    }

    @SuppressWarnings("MissingPermission")
    private void negotiate() {
        phase = "negotiating";
        timeout(10000, "Bluetooth packet setup timed out. Reconnecting…");
        // The result arrives in onMtuChanged, which moves on to discovery.
        if (!gatt.requestMtu(185)) fail("Could not configure Bluetooth packets. Reconnecting…");
    }

    @SuppressWarnings("MissingPermission")
    private void discover() {
        phase = "discovering";
        tell("Reading your LanreVio…");
        timeout(15000, "The LanreVio did not finish connecting. Please reconnect.");
        // The result arrives in onServicesDiscovered; the 15-second timeout also covers the
        // subscription and first read until read sets its own.
        if (!gatt.discoverServices()) fail("Could not read LanreVio services. Reconnect to try again.");
    }

    private void post(BluetoothGatt source, Runnable work) {
        main.post(() -> {
            // Work from a closed instance or from a replaced link is dropped; a SecurityException
            // means the permission was revoked while connected.
            if (disposed || source != gatt) return;
            try { work.run(); }
            catch (SecurityException exception) {
                fail("Bluetooth permission was removed. Allow Nearby devices in App permissions and reconnect.");
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private void read() {
        phase = "reading";
        timeout(10000, "Could not read saved wounds. Reconnect to check the LanreVio.");
        // The result goes to receiveRead; this read ends setup and also serves as the fallback
        // check for an unconfirmed command.
        if (!gatt.readCharacteristic(stateChar)) fail("Could not read saved wounds. Please reconnect.");
    }

    private void receiveRead(byte[] value, int status) {
        if (!phase.equals("reading")) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("Reading the LanreVio failed (" + status + "). Reconnect and check pairing.");
            return;
        }
        try {
            Protocol.State next = Protocol.decode(value);
            // A read showing a different transaction means the command's fate is unknown: the
            // state read is adopted and any transfer or export is abandoned.
            if (pending != 0 && next.transaction() != pending) {
                boolean exportInterrupted = exportRequest;
                // An interrupted export has no marked task of its own, so a result is reported
                // only for other commands.
                if (!exportInterrupted) complete(next, "Unconfirmed / different transaction");
                state = next;
                pending = 0; referenceTransfer = null; exportRequest = false; exportBytes = null; phase = "ready";
                cancelTimeout();
                update();
                // An interrupted export is requested again up to twice (retries 0 and 1); after
                // that, or for other commands, the user is told delivery was not confirmed unless
                // a snapshot is requested.
                if (exportInterrupted && snapshotAckRetries++ < 2) beginSnapshot();
                else if (!exportInterrupted && next.fullConditions()) requestSnapshot();
                else tell("Saved state read; delivery was not confirmed. Refresh the counter before retrying a change.");
            } else {
                // With no command pending this is the setup read, and the first snapshot is
                // requested once the link is ready if none is held yet.
                finish(next);
                if (phase.equals("ready") && exportChar != null && lastSnapshot.isBlank()) requestSnapshot();
            }
        } catch (IllegalArgumentException exception) {
            fail(exception.getMessage());
        }
    }

    private void receiveNotify(byte[] value) {
        try {
            Protocol.State next = Protocol.decode(value);
            // A matching confirmation is held while the write is still in flight and applied once
            // it is done; in other phases it is dropped.
            if (pending != 0 && next.transaction() == pending) {
                if (phase.equals("writing")) earlyAck = next;
                else if (phase.equals("confirming")) finish(next);
                return;
            }
            // Ignore notifications with a revision older than the one already shown.
            if (phase.equals("ready") && (state == null || next.revision() >= state.revision())) {
                boolean changed = state == null || next.revision() != state.revision();
                state = next;
                update();
                if (changed && next.fullConditions()) requestSnapshot();
            }
        } catch (IllegalArgumentException exception) {
            fail(exception.getMessage());
        }
    }

    private void finish(Protocol.State next) {
        // false during the setup read, which keeps the plain-command branch from requesting a
        // snapshot there.
        boolean changedCommand = pending != 0;
        cancelTimeout();
        state = next;
        // A confirmed snapshot request starts chunked reads; a non-zero status leaves the last
        // copies untouched.
        if (exportRequest) {
            snapshotAckRetries = 0;
            exportRequest = false; pending = 0; earlyAck = null;
            if (next.status() != 0) { phase = "ready"; update();
                tell("Counter snapshot unavailable; previous copies preserved."); return; }
            exportBytes = new java.io.ByteArrayOutputStream(); phase = "snapshot";
            readSnapshotChunk(); return;
        }
        // Each confirmed transfer frame sends the next one, start then chunks then commit, until
        // referenceStage reaches 2.
        if (referenceTransfer != null) {
            pending = 0;
            earlyAck = null;
            if (next.status() != 0) {
                // Only condition transfers are marked as a task by setConditions, so only they
                // report a result.
                if (conditionTransfer) complete(next, "Rejected");
                referenceTransfer = null;
                phase = "ready";
                update();
                tell("Counter could not save the reference. Phone snapshot is preserved; retry transfer.");
                return;
            }
            if (referenceStage < 2) {
                sendReferenceFrame();
                return;
            }
            if (conditionTransfer) complete(next, "Confirmed");
            referenceTransfer = null;
            phase = "ready";
            update();
            tell(conditionTransfer ? "Conditions saved on the counter."
                    : startupTransfer ? "Connection checked · startup clip played from phone RAM transfer."
                    : soundTransfer ? "Event sounds saved on the counter."
                    : rosterTransfer ? "Selected unit displayed. Roster and references stay on the phone."
                    : "Unit display updated for this connection.");
            // A saved condition list changes the game, so a fresh snapshot is fetched to match.
            if (conditionTransfer) requestSnapshot();
            return;
        }
        // Status 0 is reported as confirmed and status 2 as a conflict; any other status is a
        // rejection, while the message below tells status 3 apart.
        complete(next, next.status() == 0 ? "Confirmed"
                : next.status() == 2 ? "Conflict" : "Rejected");
        pending = 0;
        earlyAck = null;
        phase = "ready";
        failures = 0;
        update();
        tell(switch (next.status()) {
            case 0 -> "Connected · settings and wounds confirmed by your LanreVio";
            case 2 -> "Wounds changed on the LanreVio. Showing its latest value; try your change again.";
            case 3 -> "The LanreVio could not save that change. Your previous wounds are shown.";
            default -> "The LanreVio rejected that change. Check the wound limit.";
        });
        // Only a confirmed command on a full-condition counter fetches a new snapshot.
        if (changedCommand && next.status() == 0 && next.fullConditions()) requestSnapshot();
    }

    @SuppressWarnings("MissingPermission")
    public void setWounds(int wounds, int maximum) {
        // Ignored unless idle and a state is known, which keeps one command outstanding at a time.
        if (!phase.equals("ready") || state == null) return;
        mark("Wounds " + state.wounds() + " → " + wounds);
        do pending = random.nextInt(); while (pending == 0);
        // The frame carries the revision last seen; a status 2 reply is handled in finish as a
        // conflict with a change made on the device.
        byte[] value = Protocol.set(pending, state.revision(), wounds, maximum);
        earlyAck = null;
        phase = "writing";
        update();
        tell("Saving to your LanreVio…");
        timeout(10000, "The change was not confirmed. Reconnect to read the saved wounds.");
        boolean sent;
        // API 33 and later pass the value and return a status code; older versions put the value
        // on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        else {
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            command.setValue(value);
            sent = gatt.writeCharacteristic(command);
        }
        if (!sent) fail("Could not send the change. Please reconnect.");
    }

    @SuppressWarnings("MissingPermission")
    public void setAppearance(Appearance appearance) {
        if (!phase.equals("ready") || state == null) return;
        mark("Appearance");
        // The task is marked first and dropped again here, so devices without appearance support
        // report no result.
        if (state.appearance() == null) {
            taskLabel = null;
            tell("Install Setup firmware on this LanreVio first.");
            return;
        }
        do pending = random.nextInt(); while (pending == 0);
        byte[] value = Protocol.appearance(pending, state.revision(), appearance);
        // Without enhanced firmware only a border equal to the main color is allowed, and byte 18
        // of the frame is cleared before sending.
        if (!state.enhanced()) {
            if (appearance.borderColor() != appearance.color()) {
                pending = 0;
                taskLabel = null;
                taskBefore = null;
                tell("Update LanreVio firmware for independent border colors.");
                return;
            }
            value[18] = 0;
        }
        earlyAck = null;
        phase = "writing";
        update();
        tell("Saving appearance to your LanreVio…");
        timeout(10000, "Appearance was not confirmed. Reconnect to read the saved settings.");
        boolean sent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothGatt.GATT_SUCCESS;
        else {
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            command.setValue(value);
            sent = gatt.writeCharacteristic(command);
        }
        if (!sent) fail("Could not send appearance. Please reconnect.");
    }

    @SuppressWarnings("MissingPermission")
    public void setBoardLabels(BoardLabels labels) {
        // Counters with the full condition list take conditions as a multi-frame transfer, which
        // keeps the unit label. A new unit label goes in the single-frame form, which holds at
        // most three conditions.
        if (state != null && state.fullConditions() && (labels.effects().size() > 3 || state.labels() == null || labels.unit().equals(state.labels().unit()))) {
            setConditions(labels.effects());
            return;
        }
        // A counter without the full list can only take three conditions in the single frame.
        if (labels.effects().size() > 3) {
            tell("Update this counter for the full condition list.");
            return;
        }
        if (!phase.equals("ready") || state == null || state.labels() == null) return;
        do pending = random.nextInt(); while (pending == 0);
        mark("Conditions");
        byte[] value = Protocol.labels(pending, state.revision(), labels);
        earlyAck = null;
        phase = "writing";
        update();
        tell("Saving unit and conditions…");
        timeout(10000, "Display update not confirmed. Reconnect to check saved settings.");
        boolean sent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothGatt.GATT_SUCCESS;
        else {
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            command.setValue(value);
            sent = gatt.writeCharacteristic(command);
        }
        if (!sent) fail("Could not send display settings. Reconnecting…");
    }

    public void setReference(byte[] bytes) {
        if (!phase.equals("ready") || state == null) return;
        if (!state.enhanced()) { tell("Update LanreVio firmware for offline references."); return; }
        // An oversized payload throws, so the caller must handle it; nothing is sent and no state
        // changes.
        if (bytes.length > DeviceReference.LIMIT)
            throw new IllegalArgumentException("Reference too large");
        // All kind flags are cleared, so frames are built by Protocol.reference; the payload is
        // cloned so later changes by the caller do not alter the transfer.
        conditionTransfer = false; startupTransfer = false; soundTransfer = false; rosterTransfer = false; referenceTransfer = bytes.clone(); referenceOffset = 0; referenceStage = 0;
        java.util.zip.CRC32 check = new java.util.zip.CRC32();
        check.update(bytes);
        // The CRC32 of the whole payload goes in every frame, together with the total length.
        referenceCrc = check.getValue();
        sendReferenceFrame();
    }

    public void setRoster(byte[] bytes) {
        if (!phase.equals("ready") || state == null) return;
        if (!state.rosterCapable() || !state.storageReady()) {
            tell("Update this counter firmware to receive unit displays.");
            return;
        }
        if (bytes.length > DeviceReference.ROSTER_LIMIT)
            throw new IllegalArgumentException("Roster too large");
        // The kind field only chooses the final message; bytes that are not JSON are still sent as
        // a roster.
        try { soundTransfer = new org.json.JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8))
                .optString("kind").equals("sounds"); } catch (Exception ignored) { soundTransfer = false; }
        conditionTransfer = false;
        startupTransfer = false;
        rosterTransfer = true;
        // A new roster makes the held snapshot outdated, so it is cleared.
        lastSnapshot = "";
        referenceTransfer = bytes.clone();
        referenceOffset = 0;
        referenceStage = 0;
        java.util.zip.CRC32 check = new java.util.zip.CRC32();
        check.update(bytes);
        referenceCrc = check.getValue();
        sendReferenceFrame();
    }

    private void sendReferenceFrame() {
        // Every frame is its own command with a fresh id, confirmed through finish before the next
        // is sent.
        do pending = random.nextInt(); while (pending == 0);
        int operation; byte[] chunk = new byte[0]; int offset = referenceOffset;
        // Stages: 4 starts the transfer, 5 sends a chunk, 6 commits it.
        if (referenceStage == 0) { operation = 4; referenceStage = 1; }
        else if (referenceOffset < referenceTransfer.length) {
            operation = 5;
            int end = Math.min(referenceOffset + (rosterTransfer ? 67 : 69),
                    referenceTransfer.length);
            chunk = Arrays.copyOfRange(referenceTransfer, referenceOffset, end); referenceOffset = end;
        }
        else { operation = 6; referenceStage = 2; }
        // Roster-style frames add a base to the operation: 13 for conditions, 10 for startup and 3
        // otherwise, so a condition commit carries 19.
        byte[] value = rosterTransfer ? Protocol.roster(pending, state.revision(), (conditionTransfer ? 13
                : startupTransfer ? 10 : 3) + operation, offset, chunk, referenceTransfer.length,
                referenceCrc)
                : Protocol.reference(pending, state.revision(), operation, offset, chunk, referenceTransfer.length, referenceCrc);
        earlyAck = null;
        phase = "writing";
        update();
        timeout(10000, "Reference transfer interrupted. Phone snapshot remains saved; reconnect and retry.");
        boolean sent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        else { command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); command.setValue(value);
            sent = gatt.writeCharacteristic(command); }
        if (!sent) fail("Could not transfer offline reference. Reconnect and retry.");
    }

    public void requestSnapshot() {
        // A fresh request resets the retry count used by receiveRead after interrupted exports.
        snapshotAckRetries = 0;
        beginSnapshot();
    }

    private void beginSnapshot() {
        // Without the snapshot characteristic an export cannot be read, so the user is told
        // instead.
        if (!phase.equals("ready") || state == null || exportChar == null) {
            tell("Connect a counter with battle-tools firmware to verify its saved game.");
            return;
        }
        do pending = random.nextInt(); while (pending == 0);
        // The frame is a fixed 84 bytes in little-endian order, and bytes past the fields written
        // stay zero.
        ByteBuffer out = ByteBuffer.allocate(84)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Snapshot request frame
        out.put((byte) 2).put((byte) 10).putShort((short) 0)
                .putInt(pending).putInt((int) state.revision()).put((byte) 3);
        // exportRequest makes finish start the chunked read instead of treating this as a normal
        // command.
        exportRequest = true;
        lastSnapshot = "";
        earlyAck = null;
        phase = "writing";
        update();
        timeout(10000, "Counter snapshot timed out.");
        boolean sent; byte[] value = out.array();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        else { command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); command.setValue(value);
            sent = gatt.writeCharacteristic(command); }
        if (!sent) fail("Could not request counter snapshot.");
    }

    private void readSnapshotChunk() {
        // Each chunk read re-arms the 10-second timeout, so only a stalled read fails, not a long
        // export.
        timeout(10000, "Counter snapshot interrupted; no game state replaced.");
        if (!gatt.readCharacteristic(exportChar)) fail("Could not read counter snapshot.");
    }

    private void receiveSnapshot(byte[] value, int status) {
        if (!phase.equals("snapshot")) return;
        try {
            // Each chunk starts with a 12-byte header: offset, total length, CRC32.
            if (status != BluetoothGatt.GATT_SUCCESS || value.length < 12)
                throw new IllegalArgumentException("Snapshot read failed");
            ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            int offset = in.getInt(), total = in.getInt();
            long crc = Integer.toUnsignedLong(in.getInt());
            // Chunks must arrive in order, stay within 2 bytes to 512 KiB, not run past total and
            // carry data; any break raises an exception that drops the link.
            if (total < 2 || total > 512 * 1024 || offset != exportBytes.size()
                    || offset + value.length - 12 > total || value.length == 12)
                throw new IllegalArgumentException("Incomplete snapshot");
            // The first chunk fixes total and CRC; a later change means the device's copy changed
            // mid-read.
            if (offset == 0) { exportTotal = total; exportCrc = crc; }
            if (total != exportTotal || crc != exportCrc)
                throw new IllegalArgumentException("Snapshot changed during reading");
            exportBytes.write(value, 12, value.length - 12);
            // Example: total 300, a first read with 170 data bytes leaves 130 to go, so the next
            // read must start at offset 170.
            if (exportBytes.size() < total) { readSnapshotChunk(); return; }
            java.util.zip.CRC32 check = new java.util.zip.CRC32();
            check.update(exportBytes.toByteArray());
            if (check.getValue() != crc) throw new IllegalArgumentException("Snapshot checksum failed");
            String json = exportBytes.toString("UTF-8");
            // Parsed only to prove the text is valid JSON before it replaces lastSnapshot.
            new org.json.JSONObject(json);
            lastSnapshot = json; exportBytes = null;
            cancelTimeout(); phase = "ready"; update();
            listener.snapshot(json);
            tell("Counter game snapshot verified. Review differences in Battle tools.");
            // A verified snapshot may ask for the startup clip, so it is checked at once.
            maybeStartup(false);
        } catch (Exception exception) {
            fail(exception.getMessage());
        }
    }

    public void setConditions(List<String> conditions) {
        setConditions(conditions, null);
    }

    public void setConditions(List<String> conditions, org.json.JSONArray reminders) {
        // Only full-condition counters take this multi-frame form; elsewhere the call does
        // nothing.
        if (!phase.equals("ready") || state == null || !state.fullConditions()) return;
        try {
            // The constructed object is discarded; any exception from it is shown through tell and
            // nothing is sent.
            new BoardLabels(state.labels().unit(), conditions);
            org.json.JSONObject data = new org.json.JSONObject().put("schema", 1)
                    .put("kind", "conditions")
                    .put("items", new org.json.JSONArray(conditions));
            if (reminders != null) data.put("reminders", reminders);
            byte[] json = data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            mark("Conditions" + (reminders == null ? "" : " + reminder"));
            // Sent as a roster-style transfer with the condition operation base; mark lets finish
            // report the result.
            conditionTransfer = true; startupTransfer = false; soundTransfer = false; rosterTransfer = true; referenceTransfer = json;
            referenceOffset = 0; referenceStage = 0;
            java.util.zip.CRC32 check = new java.util.zip.CRC32(); check.update(json);
            referenceCrc = check.getValue(); sendReferenceFrame();
        } catch (Exception exception) { tell(exception.getMessage()); }
    }

    public List<String> conditions() {
        ArrayList<String> out = new ArrayList<>();
        try {
            org.json.JSONObject data = new org.json.JSONObject(lastSnapshot);
            // The snapshot is used only when its revision matches the current state; otherwise
            // stale effects could be returned.
            if (state != null && data.getLong("revision") == state.revision()) {
                org.json.JSONArray array = data.getJSONObject("units")
                        .getJSONObject(data.getString("activeUnitId")).getJSONArray("effects");
                // Blank entries are skipped, so empty condition slots never appear in the list.
                for (int i = 0; i < array.length(); i++)
                    if (!array.getString(i).isBlank()) out.add(array.getString(i));
                return out;
            }
        } catch (Exception ignored) {}
        // Falls back to the effects from the state's labels when no matching snapshot can be read,
        // and returns an empty list when neither exists.
        if (state != null && state.labels() != null) out.addAll(state.labels().effects());
        return out;
    }

    /**
     * A manual play skips the requested flag and the once-per-boot check.
     */
    public void playStartup() { maybeStartup(true); }

    private void maybeStartup(boolean manual) {
        if (!phase.equals("ready") || lastSnapshot.isBlank()) return;
        try {
            org.json.JSONObject game = new org.json.JSONObject(lastSnapshot);
            org.json.JSONObject startup = game.optJSONObject("startup");
            if (startup == null || !startup.optString("format").equals("startup-vector")) return;
            long boot = startup.getLong("bootId");
            // Automatic sends happen only when the snapshot asks for one and this bootId has not
            // been tried yet.
            if (!manual && (!startup.optBoolean("requested") || attemptedBoot == boot)) return;
            // Recorded before sending, so a failed send is not repeated automatically for the same
            // boot.
            attemptedBoot = boot;
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream input = context.getAssets().open("startup-clip.json")) {
                byte[] data = new byte[1024]; for (int n; (n = input.read(data)) != -1; ) bytes.write(data, 0, n);
            }
            org.json.JSONObject clip = new org.json.JSONObject(bytes.toString("UTF-8"));
            // The clip is stamped with bootId so it goes with that boot.
            clip.put("bootId", boot);
            byte[] json = clip.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A clip over 8192 bytes is skipped without a message.
            if (json.length > 8192) return;
            conditionTransfer = false; startupTransfer = true; rosterTransfer = true; soundTransfer = false; referenceTransfer = json;
            referenceOffset = 0; referenceStage = 0;
            java.util.zip.CRC32 check = new java.util.zip.CRC32(); check.update(json);
            referenceCrc = check.getValue(); sendReferenceFrame();
        } catch (Exception exception) {
            // Any failure, including a missing asset or bad JSON, drops the transfer and returns
            // to ready, keeping the saved game.
            referenceTransfer = null;
            pending = 0;
            earlyAck = null;
            phase = "ready";
            update();
            tell("Startup clip skipped; saved game remains available: "
                    + exception.getMessage());
        }
    }

    public void action(int action) { action(action, 0); }

    @SuppressWarnings("MissingPermission")
    public void action(int action, int extra) {
        // Ignored unless idle with a known state, like every command.
        if (!phase.equals("ready") || state == null) return;
        do pending = random.nextInt(); while (pending == 0);
        // Codes 81, 97 or 197, and 84 get their own result labels; any other code is reported as
        // unit selection.
        mark(action == 81 ? "Undo"
                : action == 97 || action == 197 ? "Locate"
                : action == 84 ? "Set phase" : "Select unit");
        // The action code is written as 16 bits and extra as 32 bits into a fixed 84-byte
        // little-endian frame.
        ByteBuffer out = ByteBuffer.allocate(84)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Action frame
        out.put((byte) 2).put((byte) 11)
                .putShort((short) 0).putInt(pending).putInt((int) state.revision())
                .putShort((short) action).putInt(extra);
        earlyAck = null;
        phase = "writing";
        update();
        timeout(10000, "Action not confirmed. Read the counter before retrying.");
        boolean sent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) sent = gatt.writeCharacteristic(
                command, out.array(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        else { command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); command.setValue(out.array());
            sent = gatt.writeCharacteristic(command); }
        if (!sent) fail("Could not send counter action.");
    }

    public boolean pairingInProgress() { return phase.equals("bonding"); }

    @SuppressWarnings("MissingPermission")
    public void disconnect() {
        // Any task still waiting is reported as unconfirmed before its link goes away.
        complete(null, "Unconfirmed / disconnected");
        // Raising epoch voids every timer set for the old link, and exportChar is cleared so a new
        // link must find it again.
        exportRequest = false; exportBytes = null; lastSnapshot = ""; exportChar = null; referenceTransfer = null; epoch++;
        cancelTimeout();
        stopScan();
        BluetoothGatt old = gatt;
        // gatt is set to null before the old link closes, so post drops any callback it still
        // delivers.
        gatt = null;
        if (old != null) {
            try { old.disconnect(); } catch (SecurityException ignored) {}
            try { old.close(); } catch (SecurityException ignored) {}
        }
        command = null;
        stateChar = null;
        pending = 0;
        earlyAck = null;
        phase = "idle";
        update();
    }

    /**
     * Disconnect comes first so the message is logged as idle and the retry starts from a clean
     * link.
     */
    private void fail(String message) {
        disconnect();
        tell(message);
        retryLater();
    }

    public void close() {
        foreground = false;
        cancelRetry();
        disconnect();
        // disposed is set after the teardown and blocks resume, reconnect and posted callbacks
        // afterward; the receiver is released here.
        disposed = true;
        context.unregisterReceiver(receiver);
    }
}
