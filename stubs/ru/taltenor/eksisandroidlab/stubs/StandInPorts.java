// Stand-in for the cables and the radio: routes the app's transfers to the stand-in devices.
package ru.taltenor.eksisandroidlab.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the cables and the radio between the phone and the devices: a registry of the
 * stand-in devices (instruments, printers) by USB device name and by Bluetooth address, which the
 * custom shadows (StandIn*Shadow) route every transfer to. It is emptied when a new Application
 * appears, that is for every test.
 */
public class StandInPorts {
    /**
     * A stand-in device on one or more transports; it overrides what it answers.
     */
    public interface Port {
        /** USB control transfer; returns the bytes moved, or -1 when nothing answers. */
        default int usbControl(int requestType, int request, int value, byte[] buffer, int length) { return -1; }

        /** USB bulk transfer from buffer[offset]; returns the bytes taken, or -1. */
        default int usbBulk(byte[] buffer, int offset, int length) { return -1; }

        /** RFCOMM: runs on a pump thread per socket until the app's side ends. */
        default void rfcomm(InputStream fromApp, OutputStream toApp) throws IOException { }

        /**
         * RFCOMM, answered at once on the app's thread: the bytes of one write; returns what the
         * app then reads (empty for nothing yet), or null to leave the bytes to rfcomm's pump.
         */
        default byte[] rfcommWrite(byte[] written) { return null; }

        /** GATT: the service discovery finds, or null for a device without GATT. */
        default BluetoothGattService gattService() { return null; }

        /** GATT: one characteristic write; returns the notification answering it, or null. */
        default byte[] gatt(byte[] written) { return null; }
    }

    /** The user's answer to UsbManager.requestPermission. */
    public static volatile boolean sGrantUsbPermission = true;

    private static final Map<String, Port> sPorts = new HashMap<>();
    private static final List<BluetoothDevice> sDiscoverable = new ArrayList<>();
    private static Application sApplication;
    private static int sUsbCounter;

    private static void checkTest() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != sApplication) {
            sApplication = application;
            sPorts.clear();
            sDiscoverable.clear();
            sGrantUsbPermission = true;
        }
    }

    public static synchronized void PutUsb(String usbDeviceName, Port port) {
        checkTest();
        sPorts.put(usbDeviceName, port);
    }

    public static synchronized Port GetUsb(String usbDeviceName) {
        checkTest();
        return sPorts.get(usbDeviceName);
    }

    public static synchronized void PutBluetooth(String mac, Port port) {
        checkTest();
        sPorts.put(mac, port);
    }

    public static synchronized Port GetBluetooth(String mac) {
        checkTest();
        return sPorts.get(mac);
    }

    public static synchronized void Remove(String nameOrMac) {
        checkTest();
        sPorts.remove(nameOrMac);
        for (BluetoothDevice bluetoothDevice : new ArrayList<>(sDiscoverable)) {
            if (bluetoothDevice.getAddress().equals(nameOrMac))
                sDiscoverable.remove(bluetoothDevice);
        }
    }

    /**
     * A USB device with a unique name, one configuration and interface 0 holding the endpoints.
     */
    public static synchronized UsbDevice NewUsbDevice(int vendorId, int productId, UsbEndpoint... endpoints) {
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", ++sUsbCounter);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration usbConfiguration = new UsbConfiguration(1, null, 0, 0);
        usbConfiguration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "stand-in", "1.0",
                new UsbConfiguration[]{usbConfiguration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /** Plugs the device in: it is listed by the UsbManager. */
    public static void AttachUsb(UsbDevice usbDevice, boolean hasPermission) {
        usbManagerShadow().addOrUpdateUsbDevice(usbDevice, hasPermission);
    }

    /** Pulls the device out. */
    public static void DetachUsb(UsbDevice usbDevice) {
        usbManagerShadow().removeUsbDevice(usbDevice);
        Remove(usbDevice.getDeviceName());
    }

    private static ShadowUsbManager usbManagerShadow() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return (ShadowUsbManager) Shadow.extract(usbManager);
    }

    /**
     * The adapter's device for the address, named and typed; a bonded one joins the bonded set.
     * The phone's Bluetooth is switched on.
     */
    public static BluetoothDevice NewBluetoothDevice(String mac, String name, int type, boolean bonded) {
        adapterShadow().setEnabled(true);
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(bluetoothDevice);
        shadowDevice.setName(name);
        shadowDevice.setType(type);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        if (bonded)
            Bond(bluetoothDevice);
        return bluetoothDevice;
    }

    public static void Bond(BluetoothDevice bluetoothDevice) {
        ((ShadowBluetoothDevice) Shadow.extract(bluetoothDevice)).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = bondedDevices();
        bonded.add(bluetoothDevice);
        adapterShadow().setBondedDevices(bonded);
    }

    public static void Unbond(BluetoothDevice bluetoothDevice) {
        ((ShadowBluetoothDevice) Shadow.extract(bluetoothDevice)).setBondState(BluetoothDevice.BOND_NONE);
        Set<BluetoothDevice> bonded = bondedDevices();
        bonded.remove(bluetoothDevice);
        adapterShadow().setBondedDevices(bonded);
    }

    private static Set<BluetoothDevice> bondedDevices() {
        Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        return bonded == null ? new HashSet<BluetoothDevice>() : new HashSet<>(bonded);
    }

    private static ShadowBluetoothAdapter adapterShadow() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    /** Makes discovery find the device. */
    public static synchronized void Discoverable(BluetoothDevice bluetoothDevice) {
        checkTest();
        sDiscoverable.add(bluetoothDevice);
    }

    public static synchronized List<BluetoothDevice> Discoverable() {
        checkTest();
        return new ArrayList<>(sDiscoverable);
    }
}
