// Stand-in for a USB ESC/POS receipt printer: a device (not an instrument's vendor id) whose
// interface 0 holds a bulk OUT endpoint; every byte of every bulk transfer is kept.
package ru.taltenor.eksisandroidlab.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

public class StandInUsbPrinter implements StandInPorts.Port
{
    public final UsbDevice mUsbDevice;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    // Unplugged once it holds this many bytes: a later transfer fails
    public volatile int mUnpluggedAfter = Integer.MAX_VALUE;

    public StandInUsbPrinter()
    {
        mUsbDevice = StandInPorts.NewUsbDevice(0x0416, 0x5011,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        StandInPorts.PutUsb(mUsbDevice.getDeviceName(), this);
        StandInPorts.AttachUsb(mUsbDevice, true);
    }

    @Override
    public synchronized int usbBulk(byte[] buffer, int offset, int length)
    {
        if (mReceived.size() >= mUnpluggedAfter)
            return -1;
        mReceived.write(buffer, offset, length);
        return length;
    }

    public synchronized byte[] received()
    {
        return mReceived.toByteArray();
    }
}
