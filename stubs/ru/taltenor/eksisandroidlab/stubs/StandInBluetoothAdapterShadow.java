// Stand-in for the Bluetooth radio's discovery: a Robolectric shadow of BluetoothAdapter.
package ru.taltenor.eksisandroidlab.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * A stand-in for the radio's discovery, over Robolectric's adapter: startDiscovery broadcasts
 * what a real inquiry does, one ACTION_FOUND per discoverable stand-in (StandInPorts.Discoverable)
 * between DISCOVERY_STARTED and DISCOVERY_FINISHED. The broadcasts arrive when the looper idles.
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapterShadow extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice bluetoothDevice : StandInPorts.Discoverable()) {
            Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
            intent.putExtra(BluetoothDevice.EXTRA_NAME, bluetoothDevice.getName());
            context.sendBroadcast(intent);
        }
        super.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
