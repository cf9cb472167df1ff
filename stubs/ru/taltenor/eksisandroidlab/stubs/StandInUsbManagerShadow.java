// Stand-in for the system's USB service: a Robolectric shadow of UsbManager.
package ru.taltenor.eksisandroidlab.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * A stand-in for the system's USB service, over Robolectric's: a connection knows the device it
 * was opened for (so transfers reach that device's stand-in), and a permission request is answered
 * as a user would (StandInPorts.sGrantUsbPermission) with the PendingIntent's broadcast, later on
 * the main looper.
 */
@Implements(UsbManager.class)
public class StandInUsbManagerShadow extends ShadowUsbManager {
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Object shadow = Shadow.extract(connection);
        if (shadow instanceof StandInUsbConnectionShadow)
            ((StandInUsbConnectionShadow) shadow).mDeviceName = device.getDeviceName();
        return connection;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        StandInPorts.Port port = StandInPorts.GetUsb(device.getDeviceName());
        if (port instanceof StandInInstrument)
            ((StandInInstrument) port).mPermissionRequested = true;
        boolean granted = StandInPorts.sGrantUsbPermission;
        if (granted)
            grantPermission(device);
        Intent intent = new Intent();
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // The answer comes later, as from the system's dialog: on the main looper, not inside this call.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, intent);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
