// Stand-in for an instrument's GATT server: a Robolectric shadow of BluetoothGatt.
package ru.taltenor.eksisandroidlab.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the remote GATT server, over Robolectric's BluetoothGatt: a descriptor write
 * succeeds, and a characteristic write goes to the device's Port, whose answer comes back as
 * onCharacteristicWrite followed by onCharacteristicChanged of the service's notifying
 * characteristic, on another thread one connection interval later, as from the radio. A Port
 * that does not answer gets neither callback.
 */
@Implements(BluetoothGatt.class)
public class StandInBluetoothGattShadow extends ShadowBluetoothGatt {
    private static final long CONNECTION_INTERVAL_MS = 10;

    @RealObject
    private BluetoothGatt mRealGatt;

    private StandInPorts.Port port() {
        return StandInPorts.GetBluetooth(mRealGatt.getDevice().getAddress());
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (port() == null)
            return super.writeDescriptor(descriptor);
        getGattCallback().onDescriptorWrite(mRealGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInPorts.Port port = port();
        if (port == null)
            return super.writeCharacteristic(characteristic);
        byte[] answer = port.gatt(characteristic.getValue());
        if (answer == null)
            return true;
        new Thread(() -> {
            try {
                Thread.sleep(CONNECTION_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            getGattCallback().onCharacteristicWrite(mRealGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            for (BluetoothGattCharacteristic notifying : characteristic.getService().getCharacteristics()) {
                if ((notifying.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifying.setValue(answer);
                    getGattCallback().onCharacteristicChanged(mRealGatt, notifying);
                }
            }
        }, "gatt " + mRealGatt.getDevice().getAddress()).start();
        return true;
    }
}
