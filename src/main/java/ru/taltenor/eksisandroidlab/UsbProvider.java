/*
 * Static helpers for finding and authorising USB devices. They detect host-mode support, recognise
 * devices by one vendor ID and a short product ID list, look up attached devices, and check or
 * request permission. The only shared state is the constant ID list. Each call fetches the
 * UsbManager again, and when it is missing the call returns false or null, or does nothing.
 */
package ru.taltenor.eksisandroidlab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class UsbProvider {
    private static final Integer[] mTaltenorPIDArray = {0x1003, 0x100A, 0x101D};
    /**
     * A boxed Integer list lets contains() take the autoboxed product ID and compare it by value
     * through Integer.equals.
     */
    private static final List<Integer> mTaltenorPIDList = Arrays.asList(mTaltenorPIDArray);

    public static boolean IsTaltenorDevice(UsbDevice device) {
        // Both IDs must match, so a listed product ID under any other vendor ID is rejected.
        return device.getVendorId() == 0x3412
                && mTaltenorPIDList.contains(device.getProductId());
    }

    public static boolean CheckUsbPresent(Context context) {
        // Reflects only the package manager's USB host feature flag and says nothing about which
        // devices are attached.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
            return false;
        return true;
    }

    public static boolean CheckUsbPermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || device == null)
            return false;
        return usbManager.hasPermission(device);
    }

    /**
     * The answer arrives later as a broadcast with this action string, sent to this app only, so a
     * receiver has to be registered for the same action. The intent is mutable so that the system
     * can add the device and the answer to it.
     */
    public static void RequestUsbPermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // The request code is 0 and the action is fixed, so repeated calls resolve to the same
            // PendingIntent.
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            usbManager.requestPermission(device, usbPermissionIntent);
        }
    }

    public static UsbDevice GetFirstTaltenorDevice(Context context) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // getDeviceList is a map keyed by device name. The first match in its iteration order
            // is returned, and null if nothing matches.
            for(UsbDevice usbDevice: usbManager.getDeviceList().values()) {
                if (IsTaltenorDevice(usbDevice))
                    return usbDevice;
            }
        }
        return null;
    }

    public static UsbDevice GetDeviceByName(Context context, String name) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for(UsbDevice usbDevice: usbManager.getDeviceList().values()) {
                // Exact, case-sensitive comparison with the device's name.
                if (usbDevice.getDeviceName().equals(name))
                    return usbDevice;
            }
        }
        return null;
    }
}
