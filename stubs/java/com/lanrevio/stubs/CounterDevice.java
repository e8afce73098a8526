// Stand-in for a LanreVio counter as the phone's BluetoothDevice sees it under Robolectric: connecting reaches the
// counter placed at that address (Counter), and pairing with it broadcasts BONDING then BONDED as Android does.
// Shadow of BluetoothDevice, registered in robolectric.properties; other addresses keep Robolectric's stock behaviour.
package com.lanrevio.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class CounterDevice extends ShadowBluetoothDevice {
    @RealObject BluetoothDevice device;

    public CounterDevice() {}

    @Implementation protected BluetoothGatt connectGatt(Context context, boolean auto, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, auto, callback, transport);
        Counter counter = Counter.find(device.getAddress());
        if (counter != null) ((CounterGatt) Shadow.extract(gatt)).open(counter);
        return gatt;
    }

    @Implementation protected int getBondState() {
        Counter counter = Counter.find(device.getAddress());
        return counter == null ? super.getBondState() : counter.bond;
    }

    @Implementation protected boolean createBond() {
        Counter counter = Counter.find(device.getAddress());
        if (counter == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> { bond(counter, BluetoothDevice.BOND_BONDING); bond(counter, BluetoothDevice.BOND_BONDED); });
        return true;
    }

    private void bond(Counter counter, int next) {
        Intent change = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, counter.bond).putExtra(BluetoothDevice.EXTRA_BOND_STATE, next);
        counter.bond = next;
        RuntimeEnvironment.getApplication().sendBroadcast(change);
    }
}
