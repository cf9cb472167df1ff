package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Checks of the Bluetooth adapter, and the lookup of a bonded device by its address.
 */
public class BluetoothProvider {
    public static boolean CheckBluetoothPresent() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean CheckBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns the bonded device with this address, or null when it is not bonded (or there is no
     * adapter).
     */
    public static BluetoothDevice SearchForBondedDevice(String mac) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || mac == null)
            return null;
        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
            if (mac.equals(bluetoothDevice.getAddress()))
                return bluetoothDevice;
        }
        return null;
    }
}
