// Stand-in for the counter's end of a Bluetooth LE link: the GATT server of a LanreVio counter (Counter) as the phone's
// BluetoothGatt reaches it under Robolectric. Shadow of BluetoothGatt, registered in robolectric.properties: connects to
// a counter in range, MTU up to 185, one service (COMMAND write, STATE read/notify with CCCD, SNAPSHOT read, firmware
// CHANNEL read/write), and posts every reply to the main looper as binder callbacks arrive on a phone.
package com.lanrevio.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lanrevio.app.Protocol;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class CounterGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt gatt;
    private Counter counter;
    private BluetoothGattCharacteristic state;
    private boolean subscribed;

    public CounterGatt() {}

    void open(Counter to) { counter = to; to.links.add(this); post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)); }

    /** The counter dropped the link (restart). */
    void lost() {
        BluetoothGattCallback callback = getGattCallback(); drop();
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void drop() { if (counter != null) counter.leave(this); counter = null; subscribed = false; }

    void changed(byte[] frame) { if (subscribed) post(() -> getGattCallback().onCharacteristicChanged(gatt, state, frame)); }

    /** Delivers a reply later on the main looper, unless the link has ended by then. */
    private void post(Runnable reply) { Counter at = counter; new Handler(Looper.getMainLooper()).post(() -> { if (counter == at) reply.run(); }); }

    /**
     * Android follows disconnect() with an onConnectionStateChange callback reporting
     * STATE_DISCONNECTED, but this stub only ends the link and sends no callback; only lost()
     * reports a disconnect.
     */
    @Implementation protected void disconnect() { drop(); }

    @Implementation protected void close() { drop(); }

    @Implementation protected boolean requestMtu(int mtu) {
        if (counter == null) return false;
        post(() -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, 185), BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation protected boolean discoverServices() {
        if (counter == null) return false;
        if (state == null) {
            BluetoothGattService service = new BluetoothGattService(Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            state = new BluetoothGattCharacteristic(Protocol.STATE, PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
            state.addDescriptor(new BluetoothGattDescriptor(Protocol.CCCD, PERMISSION_READ | PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(Protocol.COMMAND, PROPERTY_WRITE, PERMISSION_WRITE));
            service.addCharacteristic(state);
            service.addCharacteristic(new BluetoothGattCharacteristic(Protocol.SNAPSHOT, PROPERTY_READ, PERMISSION_READ));
            service.addCharacteristic(new BluetoothGattCharacteristic(Counter.CHANNEL, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE));
            addDiscoverableService(service);
        }
        post(super::discoverServices);
        return true;
    }

    @Implementation protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Android does not check the characteristic's properties here, but this stub returns false
        // for one without PROPERTY_NOTIFY.
        return counter != null && (c.getProperties() & PROPERTY_NOTIFY) != 0;
    }

    @Implementation protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (counter == null) return BluetoothGatt.GATT_FAILURE;
        subscribed = descriptor.getCharacteristic() == state && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        post(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * This stub returns GATT status codes where Android's three-argument writeCharacteristic
     * returns BluetoothStatusCodes; success is 0 in both, but the failure values differ.
     */
    @Implementation protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int type) {
        Counter at = counter; UUID id = c.getUuid();
        if (at == null) return BluetoothGatt.GATT_FAILURE;
        if (id.equals(Protocol.COMMAND)) {
            byte[] reply = at.command(value.clone());
            post(() -> getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
            at.tell(reply);
        } else if (id.equals(Counter.CHANNEL)) {
            boolean restart = at.update(value.clone());
            post(() -> getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
            if (restart) new Handler(Looper.getMainLooper()).post(at::restart);
        } else return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        Counter at = counter; UUID id = c.getUuid();
        if (at == null) return false;
        byte[] value = id.equals(Protocol.STATE) ? at.state() : id.equals(Protocol.SNAPSHOT) ? at.chunk() : id.equals(Counter.CHANNEL) ? at.updater() : null;
        if (value == null) return false;
        post(() -> getGattCallback().onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
