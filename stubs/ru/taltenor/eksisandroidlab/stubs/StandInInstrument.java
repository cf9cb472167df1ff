// Stand-in for an instrument (a device, not rebuilt): its memories and identity behind USB, RFCOMM and GATT.
package ru.taltenor.eksisandroidlab.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * A stand-in for an instrument of any family: its R, I and F memories (filled by
 * InstrumentMemories.Fill) and its identity, reachable over USB (HID feature reports), Bluetooth
 * RFCOMM and GATT. It checks each command's checksum, reads and writes its memories, and answers
 * in the frames UsbTaltenorExchangeThread and BluetoothTaltenorExchangeThread check:
 * USB [status, length, data, checksum], Bluetooth [33, status, length, data, checksum], where the
 * checksum is 0xFF plus the length and data bytes. Command 0x8F answers the identity text.
 */
public class StandInInstrument implements StandInPorts.Port {
    public static final UUID GATT_SERVICE = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    public static final UUID GATT_READ = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    public static final UUID GATT_WRITE = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    public static final UUID GATT_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int VENDOR_ID = 0x3412;
    private static final int STATUS_OK = 0;
    private static final int STATUS_ERROR = 1;

    public byte[] mMemoryR = new byte[0x100], mMemoryI = new byte[0x2000], mMemoryF = new byte[0x10000];
    public int mType;
    public String mSerial;
    /** Answers nothing. */
    public volatile boolean mSilent;
    /** Corrupts the checksum of every answer. */
    public volatile boolean mBadChecksum;
    /** Set when the app asks the user for USB permission for this instrument. */
    public volatile boolean mPermissionRequested;

    public UsbDevice mUsbDevice;
    public BluetoothDevice mBluetoothDevice;

    /** The USB answer waiting for the next GET_FEATURE. */
    private byte[] mUsbAnswer;

    public StandInInstrument(int type, String serial) {
        mType = type;
        mSerial = serial;
        InstrumentMemories.Fill(this);
    }

    // attaching

    public UsbDevice attachUsb(boolean hasPermission) {
        // Any product id of UsbProvider's list marks an instrument.
        int productId = mType == 11 ? 0x101D : (mType == 7 || mType == 8 ? 0x1003 : 0x100A);
        mUsbDevice = StandInPorts.NewUsbDevice(VENDOR_ID, productId);
        StandInPorts.PutUsb(mUsbDevice.getDeviceName(), this);
        StandInPorts.AttachUsb(mUsbDevice, hasPermission);
        return mUsbDevice;
    }

    public BluetoothDevice bondClassic() {
        return bluetooth(BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
    }

    public BluetoothDevice bondLe() {
        return bluetooth(BluetoothDevice.DEVICE_TYPE_LE, true);
    }

    public BluetoothDevice discoverClassic() {
        bluetooth(BluetoothDevice.DEVICE_TYPE_CLASSIC, false);
        StandInPorts.Discoverable(mBluetoothDevice);
        return mBluetoothDevice;
    }

    /** Pulls the USB cable and unbonds the Bluetooth device; the stand-in no longer answers. */
    public void detach() {
        if (mUsbDevice != null)
            StandInPorts.DetachUsb(mUsbDevice);
        if (mBluetoothDevice != null) {
            StandInPorts.Unbond(mBluetoothDevice);
            StandInPorts.Remove(mBluetoothDevice.getAddress());
        }
    }

    private BluetoothDevice bluetooth(int deviceType, boolean bonded) {
        String mac = String.format(Locale.US, "00:%s:%s:%s:%s:%02X", mSerial.substring(0, 2), mSerial.substring(2, 4),
                mSerial.substring(4, 6), mSerial.substring(6, 8), mType);
        mBluetoothDevice = StandInPorts.NewBluetoothDevice(mac, "EKSIS-" + bluetoothTypeCode() + "-" + mSerial, deviceType, bonded);
        StandInPorts.PutBluetooth(mac, this);
        return mBluetoothDevice;
    }

    /** The type in the Bluetooth name, as DevicesActivity.addDeviceDialog(BluetoothDevice, ...) maps it back. */
    private String bluetoothTypeCode() {
        switch (mType) {
            case 1: return "002";
            case 2: return "003";
            case 3: return "004";
            case 4: return "005";
            case 12: return "006";
            case 13: return "007";
            case 14: return "008";
            case 15: return "009";
            default: return "099";
        }
    }

    /** The type after "EAL=", as DevicesActivity.addDeviceDialog(UsbDevice, ...) maps it back. */
    private String usbTypeCode() {
        switch (mType) {
            case 7: return "0000";
            case 8: return "0001";
            case 5: return "0002";
            case 6: return "0003";
            case 9: return "0004";
            case 10: return "0005";
            case 11: return "000E";
            default: return "0099";
        }
    }

    // the memory model

    private byte[] memory(int code) {
        switch (code) {
            case 0x01: return mMemoryR;
            case 0x02: return mMemoryI;
            case 0x04: return mMemoryF;
            default: return null;
        }
    }

    /**
     * Runs one command; returns the answer's data, or null for an error status.
     */
    private synchronized byte[] execute(int command, int address, int count, byte[] data) {
        if (command == 0x8F)
            return ("STAND-IN SN=" + mSerial + " EAL=" + usbTypeCode()).getBytes(Charset.forName("windows-1251"));
        byte[] memory = memory(command & 0x0F);
        if (memory == null || address < 0)
            return null;
        if ((command & 0xF0) == 0x10 && address + count <= memory.length)
            return Arrays.copyOfRange(memory, address, address + count);
        if ((command & 0xF0) == 0x20 && address + data.length <= memory.length) {
            System.arraycopy(data, 0, memory, address, data.length);
            return new byte[0];
        }
        return null;
    }

    /** 0xFF plus the bytes from..to-1, corrupted when mBadChecksum is set. */
    private byte checksum(byte[] bytes, int from, int to) {
        byte sum = (byte) 0xFF;
        for (int i = from; i < to; i++)
            sum += bytes[i];
        return mBadChecksum ? (byte) (sum + 1) : sum;
    }

    private static int address(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /** [prefix..., status, length, data..., checksum over length and data]. */
    private byte[] answer(byte[] prefix, byte[] data) {
        byte[] payload = data == null ? new byte[0] : data;
        byte[] answer = new byte[prefix.length + 3 + payload.length];
        System.arraycopy(prefix, 0, answer, 0, prefix.length);
        answer[prefix.length] = (byte) (data == null ? STATUS_ERROR : STATUS_OK);
        answer[prefix.length + 1] = (byte) payload.length;
        System.arraycopy(payload, 0, answer, prefix.length + 2, payload.length);
        answer[answer.length - 1] = checksum(answer, prefix.length + 1, answer.length - 1);
        return answer;
    }

    private boolean commandChecksumOk(byte[] command, int from) {
        byte sum = (byte) 0xFF;
        for (int i = from; i < command.length - 1; i++)
            sum += command[i];
        return sum == command[command.length - 1];
    }

    // USB: SET_FEATURE carries [address LE, memory|command, size, data..., checksum], GET_FEATURE
    // fetches the answer into the report buffer.

    @Override
    public synchronized int usbControl(int requestType, int request, int value, byte[] buffer, int length) {
        if (mSilent)
            return -1;
        if (requestType == 0x21 && request == 0x09) {
            byte[] command = Arrays.copyOf(buffer, length);
            byte[] data = length > 7 ? Arrays.copyOfRange(command, 6, length - 1) : new byte[0];
            mUsbAnswer = answer(new byte[0], length >= 7 && commandChecksumOk(command, 0)
                    ? execute(command[4] & 0xFF, address(command, 0), command[5] & 0xFF, data) : null);
            return length;
        }
        if (requestType == 0xA1 && request == 0x01 && mUsbAnswer != null) {
            Arrays.fill(buffer, 0, length, (byte) 0);
            System.arraycopy(mUsbAnswer, 0, buffer, 0, Math.min(length, mUsbAnswer.length));
            mUsbAnswer = null;
            return length;
        }
        return -1;
    }

    // Bluetooth: the frame is [33, length, address LE, memory|command, count, data..., checksum
    // from the address on]; the answer starts with 33.

    private byte[] bluetoothAnswer(byte[] frame) {
        if (mSilent)
            return null;
        byte[] data = null;
        if (frame.length >= 9 && frame[0] == 33 && (frame[1] & 0xFF) == frame.length && commandChecksumOk(frame, 2))
            data = execute(frame[6] & 0xFF, address(frame, 2), frame[7] & 0xFF, Arrays.copyOfRange(frame, 8, frame.length - 1));
        return answer(new byte[]{33}, data);
    }

    /** Bytes of a frame not complete yet. */
    private final ByteArrayOutputStream mRfcommReceived = new ByteArrayOutputStream();

    @Override
    public synchronized byte[] rfcommWrite(byte[] written) {
        mRfcommReceived.write(written, 0, written.length);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        byte[] received = mRfcommReceived.toByteArray();
        int start = 0;
        while (received.length - start >= 2 && received.length - start >= (received[start + 1] & 0xFF)) {
            int length = Math.max(received[start + 1] & 0xFF, 2);
            byte[] answer = bluetoothAnswer(Arrays.copyOfRange(received, start, start + length));
            if (answer != null)
                answers.write(answer, 0, answer.length);
            start += length;
        }
        mRfcommReceived.reset();
        mRfcommReceived.write(received, start, received.length - start);
        return answers.toByteArray();
    }

    @Override
    public BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(GATT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GATT_READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(GATT_NOTIFICATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(GATT_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Override
    public byte[] gatt(byte[] written) {
        return bluetoothAnswer(written);
    }
}
