/*
 * Sends raw byte streams built by the ESCPOS helpers to a USB printer through a bulk OUT endpoint
 * on its first interface. printText and printImage each make three writeData calls in a fixed
 * order and stop at the first one that fails. Each writeData call opens its own connection and
 * closes it before returning. The interface and endpoint found on the first call are kept in
 * fields and reused by later calls.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbPrinterExchange {
    private Context mContext;
    private UsbDevice mUsbDevice;
    /**
     * Non-null only while a writeData call is running; the finally block resets it, so the next
     * call opens the device again.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    /**
     * Chosen once and then reused: a bulk endpoint whose direction is not IN.
     */
    private UsbEndpoint mUsbEndpoint;

    public UsbPrinterExchange(Context context, UsbDevice usbDevice) {
        mContext = context;
        mUsbDevice = usbDevice;
    }

    /**
     * Returning true means the device opened, a bulk OUT endpoint was found, the interface was
     * claimed and every transfer went through.
     */
    private boolean writeData(byte[] data) {
        UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return false;

        if (mUsbDeviceConnection == null)
            mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);
        if (mUsbDeviceConnection == null)
            return false;

        try {
            if (mUsbInterface == null)
                mUsbInterface = mUsbDevice.getInterface(0);

            if (mUsbInterface.getEndpointCount() == 0)
                return false;

            if (mUsbEndpoint == null) {
                // The loop does not stop at the first match, so when several endpoints qualify the
                // last one is kept.
                for (int e = 0; e < mUsbInterface.getEndpointCount(); e++) {
                    if (mUsbInterface.getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && mUsbInterface.getEndpoint(e).getDirection() != UsbConstants.USB_DIR_IN)
                        mUsbEndpoint = mUsbInterface.getEndpoint(e);
                }
                if (mUsbEndpoint == null)
                    return false;
            }

            if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true))
                return false;

            // Write data in chunks of 64 bytes at a time
            for (int r = 0; r < data.length / 64; r++) {
                if (mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, data, r * 64, 64, 0) < 0)
                    return false;
            }

            // Write the remaining data
            if (mUsbDeviceConnection.bulkTransfer(mUsbEndpoint, data, data.length -
                    data.length % 64, data.length % 64, 0) < 0)
                return false;

        } finally {
            // Runs on every exit, including the early false returns, so no connection outlives the
            // call.
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        return true;
    }

    public boolean printText(String text, byte codepage) {
        boolean result = false;

        // Each part is a separate open-write-close cycle, and a failed part skips the ones after
        // it.
        result = writeData(ESCPOS.Codepage(codepage));
        if (result)
            result = writeData(ESCPOS.Text(text));
        if (result)
            result = writeData(ESCPOS.Newline());

        return result;
    }

    public boolean printImage(ESCPOS.Image image) {
        boolean result = false;

        // Header, then the raw bytes from image.mData, then a newline; as in printText, the first
        // failure ends the sequence.
        result = writeData(ESCPOS.ImageHeader(image));
        if (result)
            result = writeData(image.mData);
        if (result)
            result = writeData(ESCPOS.Newline());

        return result;
    }
}
