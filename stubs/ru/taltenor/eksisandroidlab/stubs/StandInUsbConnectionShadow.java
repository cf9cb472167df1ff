// Stand-in for the USB cable: a Robolectric shadow of UsbDeviceConnection.
package ru.taltenor.eksisandroidlab.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A stand-in for the USB cable: control and bulk transfers of a connection go to the Port of the
 * device it was opened for (StandInUsbManagerShadow sets the name); Robolectric's own behaviour
 * remains for devices without a stand-in.
 */
@Implements(UsbDeviceConnection.class)
public class StandInUsbConnectionShadow extends ShadowUsbDeviceConnection {
    volatile String mDeviceName;

    private StandInPorts.Port port() {
        return mDeviceName == null ? null : StandInPorts.GetUsb(mDeviceName);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInPorts.Port port = port();
        if (port == null)
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        return port.usbControl(requestType, request, value, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInPorts.Port port = port();
        if (port == null)
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        return port.usbBulk(buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
