/*
 * Runs a list of memory read and write requests against a device on a background thread and
 * reports through three abstract callbacks. run() opens and claims interface 0 and walks the
 * requests in order. For each request, readData or writeData splits the work into blocks of at
 * most 64 bytes, and readBlock or writeBlock sends each block as a checksummed command over a pair
 * of control transfers. A request's reply bytes go into its slot in mExchangeReports, and that
 * filled slot also marks the request as finished for progress. One failed block, or an interrupt
 * seen between requests, closes the connection and ends with onFail; otherwise onSuccess receives
 * every report.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UsbTaltenorExchangeThread extends Thread {
    private Context mContext;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private ExchangeRequest[] mExchangeRequests;
    /**
     * One slot per request, at the same index as in mExchangeRequests. A slot stays null until its
     * request finishes, and proceededCount relies on that.
     */
    private byte[][] mExchangeReports;

    private static final int CONTROL_REQUEST_TYPE_SET_FEATURE = 0x21;
    private static final int CONTROL_REQUEST_TYPE_GET_FEATURE = 0xA1;
    private static final int CONTROL_REQUEST_SET_FEATURE = 0x09;
    private static final int CONTROL_REQUEST_GET_FEATURE = 0x01;
    /**
     * Each exchange is a control-transfer pair: a SET request carrying the command bytes, then a
     * GET request whose reply must fill the buffer exactly.
     */
    private static final int CONTROL_VALUE = 0x0300;

    /**
     * Largest block payload; readData and writeData split requests on this boundary.
     */
    public static final int MAX_USB_DATA_SIZE = 64;

    /**
     * Total tries per block, so a failed or malformed reply gets exactly one retry.
     */
    private static final int EXCHANGE_ATTEMPTS = 2;

    public UsbTaltenorExchangeThread(Context context, UsbDevice usbDevice, ExchangeRequest exchangeRequest) {
        mContext = context;
        mUsbDevice = usbDevice;

        // A single request is wrapped in a one-element array so that run() treats both
        // constructors alike.
        mExchangeRequests = new ExchangeRequest[1];
        mExchangeRequests[0] = exchangeRequest;
        mExchangeReports = new byte[1][];
    }

    public UsbTaltenorExchangeThread(Context context, UsbDevice usbDevice, ExchangeRequest[] exchangeRequests) {
        mContext = context;
        mUsbDevice = usbDevice;

        // Stores the caller's array itself, not a copy, and sizes the report array to match it.
        mExchangeRequests = exchangeRequests;
        mExchangeReports = new byte[mExchangeRequests.length][];
    }

    /**
     * Called from run(), so it runs on this worker thread when the thread is started with start().
     * It receives mExchangeReports with one entry per request.
     */
    public abstract void onSuccess(byte[][] exchangeReports);

    public abstract void onFail();

    /**
     * Called after each successful block with done bytes divided by overallCount.
     */
    public abstract void onProgress(double progress);

    @Override
    public void run() {
        mUsbInterface = mUsbDevice.getInterface(0);
        if (mUsbInterface == null) {
            onFail();
            return;
        }

        UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            onFail();
            return;
        }

        // Every failure up to the claim ends with onFail and no onSuccess; the connection is
        // closed only once it exists.
        mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);
        if (mUsbDeviceConnection == null) {
            onFail();
            return;
        }

        // force = true lets the claim detach a kernel driver bound to the interface; on refusal
        // the connection is closed before failing.
        if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
            mUsbDeviceConnection.close();
            onFail();
            return;
        }

        boolean result = true;
        // Requests run strictly in array order and any failure stops the rest without delivering
        // finished reports. Interrupts are checked only between requests, so a request already
        // under way runs to its end first.
        for(int r = 0; r < mExchangeRequests.length; r++) {
            // If the task is canceled...
            if (this.isInterrupted()) {
                mUsbDeviceConnection.close();
                onFail();
                return;
            }

            ExchangeRequest exchangeRequest = mExchangeRequests[r];

            // A request of neither subclass leaves its slot null and result still true, so it is
            // passed over without failing.
            if (exchangeRequest instanceof ReadExchangeRequest) {
                result = proceedReadRequest((ReadExchangeRequest)exchangeRequest, r);
            }

            if (exchangeRequest instanceof WriteExchangeRequest) {
                result = proceedWriteRequest((WriteExchangeRequest)exchangeRequest, r);
            }

            if (!result) {
                mUsbDeviceConnection.close();
                onFail();
                return;
            }
        }

        mUsbDeviceConnection.close();
        onSuccess(mExchangeReports);
    }

    private boolean proceedReadRequest(ReadExchangeRequest readExchangeRequest, int index) {
        // Read data in chunks of 64 bytes at a time
        ArrayList<Byte> resultList = readData(readExchangeRequest);
        if (resultList != null) {
            // Filling the slot is what marks this request done for proceededCount.
            mExchangeReports[index] = new byte[resultList.size()];
            for (int i = 0; i < resultList.size(); i++) {
                mExchangeReports[index][i] = resultList.get(i);
            }
            return true;
        }
        return false;
    }

    private boolean proceedWriteRequest(WriteExchangeRequest writeExchangeRequest, int index) {
        // Write data in chunks of 64 bytes at a time
        ArrayList<Byte> resultList = writeData(writeExchangeRequest);
        if (resultList != null) {
            // On success writeBlock returns an empty list, so a finished write leaves an empty,
            // non-null array here.
            mExchangeReports[index] = new byte[resultList.size()];
            for (int i = 0; i < resultList.size(); i++) {
                mExchangeReports[index][i] = resultList.get(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the data bytes of one block, or null after EXCHANGE_ATTEMPTS tries have failed.
     */
    private static ArrayList<Byte> readBlock(UsbDeviceConnection deviceConnection, byte bios_mem, int address, short size) {
        ArrayList<Byte> resultList = null;

        // The reading block command
        ByteBuffer readCommand = ByteBuffer.allocate(7);
        // Little-endian layout in 7 bytes: a 4-byte address, the memory selector ORed with the
        // read flag, the size byte and the checksum. Address 0x100 goes out as 00 01 00 00.
        readCommand.order(ByteOrder.LITTLE_ENDIAN);
        readCommand.putInt(address);
        readCommand.put((byte)(bios_mem | ReadExchangeRequest.COMMAND_READ));
        readCommand.put((byte)size);
        // Checksum
        byte checkSum = (byte)0xFF;
        byte[] commandArray = readCommand.array();
        for(int i = 0; i < commandArray.length - 1; i++)
            checkSum += commandArray[i];
        // array() exposes the buffer's backing array, so this put also shows up in commandArray;
        // the reassignment below returns that same array.
        readCommand.put(checkSum);
        commandArray = readCommand.array();

        // Response: status, length, data, checksum
        byte[] buffer = new byte[size + 2 + 1];

        int attempt = 0;
        while (true) {
            attempt++;

            int sent = 0;
            sent = deviceConnection.controlTransfer(
                    CONTROL_REQUEST_TYPE_SET_FEATURE,
                    CONTROL_REQUEST_SET_FEATURE,
                    CONTROL_VALUE, 0, commandArray, commandArray.length, 500);
            if (sent == commandArray.length) {
                int received;
                received = deviceConnection.controlTransfer(
                        CONTROL_REQUEST_TYPE_GET_FEATURE,
                        CONTROL_REQUEST_GET_FEATURE,
                        CONTROL_VALUE, 0, buffer, buffer.length, 500);
                if (received == buffer.length) {
                    // A nonzero status is handled like a bad reply and retried.
                    if (buffer[0] == 0) {
                        resultList = new ArrayList<Byte>();
                        // The reply checksum covers the data bytes and the length byte but not the
                        // status: 0xFF + data + buffer[1], compared with the last byte.
                        checkSum = (byte) 0xFF;
                        for (int i = 2; i < buffer.length - 1; i++) {
                            checkSum += buffer[i];
                            resultList.add(buffer[i]);
                        }

                        checkSum += buffer[1];
                        if (checkSum != buffer[buffer.length - 1])
                            resultList = null;
                    }
                }
            }

            // The loop ends with a verified result, or with null once EXCHANGE_ATTEMPTS tries have
            // been used.
            if (resultList != null)
                return resultList;

            if (attempt >= EXCHANGE_ATTEMPTS)
                return resultList;
        }
    }

    /**
     * The command holds the address, the command byte, the length byte, the data and a checksum,
     * so 64 data bytes make a 71-byte command. Success returns an empty list, and failure after
     * all attempts returns null.
     */
    private static ArrayList<Byte> writeBlock(UsbDeviceConnection deviceConnection, byte bios_mem, int address, byte[] blockData) {
        ArrayList<Byte> resultList = null;

        // The writing block command
        ByteBuffer writeCommand = ByteBuffer.allocate(blockData.length + 6 + 1);
        writeCommand.order(ByteOrder.LITTLE_ENDIAN);
        writeCommand.putInt(address);
        writeCommand.put((byte)(bios_mem | WriteExchangeRequest.COMMAND_WRITE));
        writeCommand.put((byte)blockData.length);
        writeCommand.put(blockData);
        // Checksum
        byte checkSum = (byte)0xFF;
        byte[] commandArray = writeCommand.array();
        for(int i = 0; i < commandArray.length - 1; i++)
            checkSum += commandArray[i];
        writeCommand.put(checkSum);
        commandArray = writeCommand.array();

        // The write reply has three bytes: status, one value byte and a checksum equal to 0xFF
        // plus the value byte.
        byte[] buffer = new byte[3];

        int attempt = 0;
        while (true) {
            attempt++;

            int sent = 0;
            sent = deviceConnection.controlTransfer(
                    CONTROL_REQUEST_TYPE_SET_FEATURE,
                    CONTROL_REQUEST_SET_FEATURE,
                    CONTROL_VALUE, 0, commandArray, commandArray.length, 500);
            if (sent == commandArray.length) {
                int received;
                received = deviceConnection.controlTransfer(
                        CONTROL_REQUEST_TYPE_GET_FEATURE,
                        CONTROL_REQUEST_GET_FEATURE,
                        CONTROL_VALUE, 0, buffer, buffer.length, 500);
                if (received == buffer.length) {
                    if (buffer[0] == 0) {
                        resultList = new ArrayList<Byte>();
                        checkSum = (byte) 0xFF;
                        for (int i = 1; i < buffer.length - 1; i++)
                            checkSum += buffer[i];
                        if (checkSum != buffer[buffer.length - 1])
                            resultList = null;
                    }
                }
            }

            if (resultList != null)
                return resultList;

            if (attempt >= EXCHANGE_ATTEMPTS)
                return resultList;
        }
    }

    /**
     * Sends a bare request code with address 0 and length 0, then reads a reply whose payload
     * length is given by the reply's own second byte.
     */
    private static ArrayList<Byte> sendReceive(UsbDeviceConnection deviceConnection, byte request) {
        ArrayList<Byte> resultList = null;

        // The request
        ByteBuffer commandBuffer = ByteBuffer.allocate(7);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        commandBuffer.putInt(0);
        commandBuffer.put(request);
        commandBuffer.put((byte)0x00);
        // Checksum
        byte checkSum = (byte)0xFF;
        byte[] commandArray = commandBuffer.array();
        for(int i = 0; i < commandArray.length - 1; i++)
            checkSum += commandArray[i];
        commandBuffer.put(checkSum);
        commandArray = commandBuffer.array();

        // Result buffer
        byte[] buffer = new byte[128];

        // Only the first buffer[1] + 3 bytes of the 128-byte reply carry status, length, data and
        // checksum, but the transfer must still fill all 128.
        int attempt = 0;
        while (true) {
            attempt++;
            int sent = 0;
            sent = deviceConnection.controlTransfer(
                    CONTROL_REQUEST_TYPE_SET_FEATURE,
                    CONTROL_REQUEST_SET_FEATURE,
                    CONTROL_VALUE, 0, commandArray, commandArray.length, 500);
            if (sent == commandArray.length) {
                int received;
                received = deviceConnection.controlTransfer(
                        CONTROL_REQUEST_TYPE_GET_FEATURE,
                        CONTROL_REQUEST_GET_FEATURE,
                        CONTROL_VALUE, 0, buffer, buffer.length, 500);
                if (received == buffer.length) {
                    if (buffer[0] == 0) {
                        resultList = new ArrayList<Byte>();
                        checkSum = (byte) 0xFF;
                        // The data runs from index 2 to buffer[1] + 1; for buffer[1] = 10 that is
                        // indices 2 to 11, with the checksum at 12.
                        for (int i = 2; i < buffer[1] + 1 + 1; i++) {
                            checkSum += buffer[i];
                            resultList.add(buffer[i]);
                        }

                        checkSum += buffer[1];
                        if (checkSum != buffer[buffer[1] + 1 + 1])
                            resultList = null;
                    }
                }
            }

            if (resultList != null)
                return resultList;

            if (attempt >= EXCHANGE_ATTEMPTS)
                return resultList;
        }
    }

    /**
     * Reads full 64-byte blocks, then one partial block. For mCount 150 it reads 64 at mAddress,
     * 64 at mAddress + 64, then 22 at mAddress + 128. A zero count makes no transfer and returns
     * an empty list.
     */
    private ArrayList<Byte> readData(ReadExchangeRequest readExchangeRequest) {
        ArrayList<Byte> result = new ArrayList<>();

        // Read data in chunks of 64 bytes at a time
        if (readExchangeRequest.mCount >= MAX_USB_DATA_SIZE) {
            for (int r = 0; r < readExchangeRequest.mCount / MAX_USB_DATA_SIZE; r++) {
                ArrayList<Byte> readBlockResult = readBlock(mUsbDeviceConnection,
                        readExchangeRequest.mMemory, readExchangeRequest.mAddress + r * MAX_USB_DATA_SIZE, (short) MAX_USB_DATA_SIZE);
                if (readBlockResult != null) {
                    result.addAll(readBlockResult);
                    // This request's slot is still null, so proceededCount covers only earlier
                    // requests. Example: after the first block of a single 150-byte read, the
                    // progress is 64 / 150, about 0.43.
                    onProgress((proceededCount() + result.size()) / overallCount());
                } else {
                    return null;
                }
            }
        }

        // Read the remaining data
        if (readExchangeRequest.mCount % MAX_USB_DATA_SIZE != 0) {
            // The tail starts at mAddress + mCount rounded down to a multiple of 64.
            ArrayList<Byte> readBlockResult = readBlock(mUsbDeviceConnection,
                    readExchangeRequest.mMemory, (int) (readExchangeRequest.mAddress + readExchangeRequest.mCount - readExchangeRequest.mCount % MAX_USB_DATA_SIZE),
                    (short) (readExchangeRequest.mCount % MAX_USB_DATA_SIZE));
            if (readBlockResult != null) {
                result.addAll(readBlockResult);
                onProgress((proceededCount() + result.size()) / overallCount());
            } else {
                return null;
            }
        }

        return result;
    }

    /**
     * Uses the same block split as readData. Each slice of mData is copied into its own array
     * because writeBlock sends the whole array it gets, so 150 bytes go out as slices 0 to 63, 64
     * to 127 and 128 to 149.
     */
    private ArrayList<Byte> writeData(WriteExchangeRequest writeExchangeRequest) {
        ArrayList<Byte> result = new ArrayList<>();

        // Write data in chunks of 64 bytes at a time
        if (writeExchangeRequest.mData.length >= MAX_USB_DATA_SIZE) {
            for (int r = 0; r < writeExchangeRequest.mData.length / MAX_USB_DATA_SIZE; r++) {
                byte[] data = new byte[MAX_USB_DATA_SIZE];
                System.arraycopy(writeExchangeRequest.mData, r * MAX_USB_DATA_SIZE, data, 0, data.length);
                ArrayList<Byte> writeBlockResult = writeBlock(mUsbDeviceConnection,
                        writeExchangeRequest.mMemory, writeExchangeRequest.mAddress + r * MAX_USB_DATA_SIZE, data);
                if (writeBlockResult != null) {
                    result.addAll(writeBlockResult);
                    onProgress((proceededCount() + result.size()) / overallCount());
                } else {
                    return null;
                }
            }
        }

        // Write the remaining data
        if (writeExchangeRequest.mData.length % MAX_USB_DATA_SIZE != 0) {
            byte[] data = new byte[writeExchangeRequest.mData.length % MAX_USB_DATA_SIZE];
            System.arraycopy(writeExchangeRequest.mData, writeExchangeRequest.mData.length -
                            writeExchangeRequest.mData.length % MAX_USB_DATA_SIZE,
                    data, 0, writeExchangeRequest.mData.length % MAX_USB_DATA_SIZE);
            ArrayList<Byte> writeBlockResult = writeBlock(mUsbDeviceConnection,
                    writeExchangeRequest.mMemory, writeExchangeRequest.mAddress + writeExchangeRequest.mData.length -
                            writeExchangeRequest.mData.length % MAX_USB_DATA_SIZE, data);
            if (writeBlockResult != null) {
                result.addAll(writeBlockResult);
                onProgress((proceededCount() + result.size()) / overallCount());
            } else {
                return null;
            }
        }

        return result;
    }

    /**
     * Sums the counts of the requests whose report slot is filled, which are the ones already
     * finished.
     */
    private double proceededCount() {
        int result = 0;
        for(int i = 0; i < mExchangeReports.length; i++) {
            if (mExchangeReports[i] != null)
                result += mExchangeRequests[i].getCount();
        }
        return result;
    }

    /**
     * Total count over all requests. It is returned as a double so that the progress division is
     * not integer division.
     */
    private double overallCount() {
        int result = 0;
        for(ExchangeRequest exchangeRequest: mExchangeRequests) {
            result += exchangeRequest.getCount();
        }
        return result;
    }

    /**
     * Returns {serial number, device type}, or null on any failure. The reply is decoded by
     * Utility.FromBytes1251.
     */
    public static String[] ReadSerialNumberAndType(Context context, UsbDevice device) {
        // Opens and claims its own connection, apart from any running exchange thread, and closes
        // it on every path shown.
        UsbInterface usbInterface = device.getInterface(0);
        if (usbInterface == null)
            return null;

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return null;

        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
        if (usbDeviceConnection == null)
            return null;

        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
            usbDeviceConnection.close();
            return null;
        }

        ArrayList<Byte> resultList = sendReceive(usbDeviceConnection, (byte) 0x8F);

        if (resultList != null) {
            byte[] byteArray = new byte[resultList.size()];
            for(int i = 0; i < resultList.size(); i++)
                byteArray[i] = resultList.get(i);
            String result = Utility.FromBytes1251(byteArray);
            if (result != null) {
                // Matched against the uppercased text: eight digits somewhere before "EAL=",
                // followed by four hex digits. The leading group is greedy, so "SN 123456789
                // EAL=1A2B" yields 23456789 and 1A2B.
                String patternString = "(.*)(\\d{8})(.*)(EAL=)([0-9A-F]{4})";
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(result.toUpperCase());
                if (matcher.find()) {
                    if (matcher.groupCount() == 5) {
                        String serialNumber = matcher.group(2);
                        String deviceType = matcher.group(5);
                        usbDeviceConnection.close();
                        return new String[]{serialNumber, deviceType};
                    }
                }
            }
        }

        // Reached on a failed exchange, a null decode or a pattern mismatch.
        usbDeviceConnection.close();
        return null;
    }
}
