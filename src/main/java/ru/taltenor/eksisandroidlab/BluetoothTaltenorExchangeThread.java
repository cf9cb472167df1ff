/*
 * Runs a sequence of memory read and write requests against a device on a dedicated thread, using
 * either a classic RFCOMM socket or a Bluetooth LE GATT connection. run connects, waits for the
 * link, then splits each request into blocks sized by getMaxDataSize; readBlock and writeBlock
 * frame these with a checksum. write and read pick the stream or the GATT path depending on which
 * one was opened. On GATT, completion arrives through the callback object, which sets the
 * BluetoothAction flags and calls notifyAll on this instance; the synchronized waitUntil methods
 * poll those flags. Reports per request go to onSuccess, onProgress gives the completed fraction,
 * and cancel runs before onFail or onSuccess.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public abstract class BluetoothTaltenorExchangeThread extends Thread
{
    public static final int MAX_COM_DATA_SIZE = 128;
    private static final int CONNECT_TIMEOUT = 7500;
    private static final int READ_TIMEOUT = 5000;
    private static final int READ_PAUSE = 50;

    private BluetoothDevice mBluetoothDevice;
    private ExchangeRequest[] mExchangeRequests;
    /**
     * One slot per request, at the same index. A slot stays null until its request completes,
     * which is what proceededCount relies on.
     */
    private byte[][] mExchangeReports;
    private Context mContext;

    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private BluetoothGatt mBluetoothGatt;
    private byte[] mGATTReceived;
    /**
     * Default LE MTU. It is replaced by the value negotiated in onMtuChanged.
     */
    private int mGattMTU = 23;
    /**
     * Status flags written by the GATT callback thread and read by the waiting thread. Each wait
     * loop runs while its flag is InProcess.
     */
    private BluetoothAction mConnect;
    private BluetoothAction mWrite;
    private BluetoothAction mRead;
    private static final UUID COM_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID GATT_SERVICE_UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    private static final UUID GATT_READ_CHARACTERISTIC_UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    private static final UUID GATT_WRITE_CHARACTERISTIC_UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    private static final UUID GATT_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    enum BluetoothAction { NotStarted, InProcess, OK, Error }

    /**
     * Payload bytes per block. For LE this is the MTU minus 12, so 11 at the default MTU of 23 and
     * 239 after a successful request for 251. Classic links use MAX_COM_DATA_SIZE.
     */
    private int getMaxDataSize()
    {
        if (mBluetoothDevice == null)
        {
            return 0;
        }
        else if (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
        {
        	//3-ОТПРАВЛЯЕТСЯ КАК ЧАСТЬ ЗАГОЛОВКА ПАКЕТА
        	//9-КАК ЧАСТЬ ЗАГОЛОВКА
        	//MTU-23 ЭТО ЗНАЧЕНИЕ ПО УМОЛЧАНИЮ
            return (mGattMTU - 9 - 3);
        }
        else
        {
            return (MAX_COM_DATA_SIZE);
        }
    }

    public BluetoothTaltenorExchangeThread(Context context, BluetoothDevice device, ExchangeRequest request)
    {
        mContext = context;
        mBluetoothDevice = device;
        // The single request is wrapped in a one-element array so run handles both constructors
        // the same way.
        mExchangeRequests = new ExchangeRequest[1];
        mExchangeRequests[0] = request;
        mExchangeReports = new byte[1][];
        mBluetoothSocket = null;
        mInputStream = null;
        mOutputStream = null;
        mBluetoothGatt = null;
    }

    public BluetoothTaltenorExchangeThread(Context context, BluetoothDevice device, ExchangeRequest[] requests)
    {
        mContext = context;
        mBluetoothDevice = device;
        mExchangeRequests = requests;
        mExchangeReports = new byte[mExchangeRequests.length][];
        mBluetoothSocket = null;
        mInputStream = null;
        mOutputStream = null;
        mBluetoothGatt = null;
    }

    @Override
    public void run()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.cancelDiscovery();
        boolean status = true;
        // For LE, connect only starts the connection, and waitUntilConnected blocks until the
        // callbacks finish discovery and enable notifications, or until CONNECT_TIMEOUT. For
        // classic links, mConnect is already OK when connect returns true.
        if (connect() && waitUntilConnected())
        {
            for (int i = 0; i < mExchangeRequests.length; i++)
            {
                // The interrupt flag is checked only between requests, so a request already
                // running goes on until it ends or times out.
                if (this.isInterrupted())
                {
                    cancel();
                    onFail();
                    return;
                }

                ExchangeRequest request = mExchangeRequests[i];
                // A request of neither type leaves status unchanged and gets no report.
                if (request instanceof ReadExchangeRequest)
                {
                    status = proceedReadRequest((ReadExchangeRequest)request, i);
                }
                if (request instanceof WriteExchangeRequest)
                {
                    status = proceedWriteRequest((WriteExchangeRequest)request, i);
                }

                if (!status)
                {
                    cancel();
                    onFail();
                    return;
                }
            }
            cancel();
            onSuccess(mExchangeReports);
        }
        else
        {
            cancel();
            onFail();
        }
    }

    /**
     * These callbacks arrive on a thread other than this one. They drive the setup chain (MTU,
     * then service discovery, then the descriptor write) and update the status flags under this
     * instance's monitor.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // A larger MTU is requested first, and onMtuChanged then starts service
                    // discovery. Before Lollipop, discovery starts directly.
                    gatt.requestMtu(251);
                }
                else
                {
                    gatt.discoverServices();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                BluetoothGattService service = gatt.getService(GATT_SERVICE_UUID);
                if (service != null)
                {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(GATT_READ_CHARACTERISTIC_UUID);
                    if (characteristic != null)
                    {
                        // Enables local delivery of notifications. The descriptor write below
                        // enables them on the device, and onDescriptorWrite then finishes the
                        // setup.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GATT_NOTIFICATION_DESCRIPTOR_UUID);
                        if (descriptor != null)
                        {
                            mConnect = BluetoothAction.InProcess;
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                        else
                        {
                            mConnect = BluetoothAction.Error;
                        }
                    }
                    else
                    {
                        mConnect = BluetoothAction.Error;
                    }
                }
                else
                {
                    mConnect = BluetoothAction.Error;
                }
            }
            else
            {
                mConnect = BluetoothAction.Error;
            }

            // Wakes the waiter. On the error paths this ends waitUntilConnected at once; on
            // success mConnect stays InProcess until the descriptor write completes.
            synchronized (BluetoothTaltenorExchangeThread.this) {
                BluetoothTaltenorExchangeThread.this.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (descriptor.getUuid().equals(GATT_NOTIFICATION_DESCRIPTOR_UUID))
            {
                synchronized (BluetoothTaltenorExchangeThread.this)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        mConnect = BluetoothAction.OK;
                    }
                    else
                    {
                        mConnect = BluetoothAction.Error;
                    }
                    
                    BluetoothTaltenorExchangeThread.this.notifyAll();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            synchronized (BluetoothTaltenorExchangeThread.this)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    mWrite = BluetoothAction.OK;
                    // A successful write arms the read flag, so waitUntilReceived blocks until the
                    // response notification arrives.
                    mRead = BluetoothAction.InProcess;
                }
                else
                {
                    mWrite = BluetoothAction.Error;
                }
                
                BluetoothTaltenorExchangeThread.this.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Only the latest notification value is kept, and readGATT returns it as the whole
            // response.
            mGATTReceived = characteristic.getValue();
            synchronized (BluetoothTaltenorExchangeThread.this)
            {
                mRead = BluetoothAction.OK;
                
                BluetoothTaltenorExchangeThread.this.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                mGattMTU = mtu;
            }
            // Discovery is started only while setup is unfinished, so an MTU change on an already
            // prepared link does not repeat it.
            if (mConnect != BluetoothAction.OK)
            {
                gatt.discoverServices();
            }
        }
    };

    private boolean connect()
    {
        if (mBluetoothDevice == null)
        {
            return false;
        }
        else if (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) //DEVICE_TYPE_LE
        {
            mConnect = BluetoothAction.InProcess;
            // autoConnect is false, so a direct connection attempt is made. A non-null result only
            // means the attempt has started.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
            return (mBluetoothGatt != null);
        }
        else if (mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) //DEVICE_TYPE_CLASSIC
        {
            try
            {
                mConnect = BluetoothAction.InProcess;
                // This is a blocking connect. An IOException returns false, and run then skips
                // waiting.
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(COM_PORT_UUID);
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mConnect = BluetoothAction.OK;
                // notifyAll requires holding the monitor. This wakes any thread already waiting in
                // a waitUntil method.
                synchronized (this)
                {
                    notifyAll();
                }
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Polls in 50 ms waits and subtracts the measured elapsed time from the 7500 ms budget; a
     * notifyAll from the callbacks ends a wait early. An interrupt ends the loop, and the current
     * flag decides the result.
     */
    private synchronized boolean waitUntilConnected()
    {
        long mTimeout = CONNECT_TIMEOUT;
        try
        {
            while ((mConnect == BluetoothAction.InProcess) && (mTimeout > 0))
            {
                long startTime = System.currentTimeMillis();
                wait(READ_PAUSE);
                mTimeout = mTimeout - (System.currentTimeMillis() - startTime);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return (mConnect == BluetoothAction.OK);
    }

    /**
     * Same loop for the write flag, with READ_TIMEOUT as the budget. On RFCOMM the flag is already
     * final when write returns, so the loop does not wait.
     */
    private synchronized boolean waitUntilSent()
    {
        long mTimeout = READ_TIMEOUT;
        try
        {
            while ((mWrite == BluetoothAction.InProcess) && (mTimeout > 0))
            {
                long startTime = System.currentTimeMillis();
                wait(READ_PAUSE);
                mTimeout = mTimeout - (System.currentTimeMillis() - startTime);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return (mWrite == BluetoothAction.OK);
    }

    private synchronized boolean waitUntilReceived()
    {
        long mTimeout = READ_TIMEOUT;
        try
        {
            while ((mRead == BluetoothAction.InProcess) && (mTimeout > 0))
            {
                long startTime = System.currentTimeMillis();
                wait(READ_PAUSE);
                mTimeout = mTimeout - (System.currentTimeMillis() - startTime);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return (mRead == BluetoothAction.OK);
    }

    /**
     * Unboxes the byte list into the report slot. Filling the slot also makes proceededCount count
     * this request as done.
     */
    private boolean proceedReadRequest(ReadExchangeRequest request, int index)
    {
        ArrayList<Byte> result = readData(request);
        if (result != null)
        {
            mExchangeReports[index] = new byte[result.size()];
            for (int i = 0; i < result.size(); i++)
            {
                mExchangeReports[index][i] = result.get(i);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean proceedWriteRequest(WriteExchangeRequest request, int index)
    {
        ArrayList<Byte> result = writeData(request);
        if (result != null)
        {
            mExchangeReports[index] = new byte[result.size()];
            for (int i = 0; i < result.size(); i++)
            {
                mExchangeReports[index][i] = result.get(i);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets mWrite for whichever transport is open. RFCOMM writes synchronously and sets OK. GATT
     * sets InProcess and leaves completion to onCharacteristicWrite. An RFCOMM IOException leaves
     * mWrite at InProcess, so waitUntilSent runs out its time and returns false.
     */
    private void write(byte[] data)
    {
        if (mOutputStream != null)
        {
            try
            {
                mWrite = BluetoothAction.InProcess;
                mOutputStream.write(data);
                mWrite = BluetoothAction.OK;
            }
            catch (IOException e)
            {
            }
        }

        if (mBluetoothGatt != null)
        {
            BluetoothGattService service = mBluetoothGatt.getService(GATT_SERVICE_UUID);
            if (service != null)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(GATT_WRITE_CHARACTERISTIC_UUID);
                if (characteristic != null)
                {
                    if (characteristic.setValue(data) == true)
                    {
                        mWrite = BluetoothAction.InProcess;
                        mBluetoothGatt.writeCharacteristic(characteristic);
                    }
                }
            }
        }
    }

    
    /**
     * Polls the available bytes every 50 ms and appends them, until exactly the expected count is
     * collected or about 5000 ms of pauses have passed. The budget counts sleeps, not read time.
     * Whatever arrived is returned, and the callers reject any length mismatch.
     */
    private byte[] readRFCOMM(int expected)
    {
        byte[] result = new byte[0];
        long mTimeout = READ_TIMEOUT;
        try
        {
            do
            {
                int numBytes = mInputStream.available();
                
                if (numBytes > 0)
                {
                    byte[] last = new byte[numBytes];
                    mInputStream.read(last, 0, last.length);
                    byte[] temp = new byte[result.length + last.length];
                    System.arraycopy(result, 0, temp, 0, result.length);
                    System.arraycopy(last, 0, temp, result.length, last.length);
                    result = temp;
                    if (result.length == expected)
                    {
                        break;
                    }
                }
                
                mTimeout -= READ_PAUSE;
                SystemClock.sleep(READ_PAUSE);
            }
            while (mTimeout > 0);
        }
        catch (IOException e) {}
        return result;
    }

    private byte[] readGATT(int expected)
    {
        // The expected length is not used here. The result is the last notification value, or null
        // if none arrived within READ_TIMEOUT.
        return (waitUntilReceived() ? mGATTReceived : null);
    }

    private byte[] read(int expected)
    {
        // The input stream exists only on classic links, so LE reads fall through to the GATT
        // branch.
        if (mInputStream != null)
        {
            return readRFCOMM(expected);
        }
        else if (mBluetoothGatt != null)
        {
            return readGATT(expected);
        }
        else
        {
            return null;
        }
    }

    /**
     * The frame is byte 33, the frame length, a 4-byte little-endian address, the memory code ORed
     * with the read command, the count byte and the checksum: 9 bytes in all.
     */
    private ArrayList<Byte> readBlock(byte memory, int address, short count)
    {
        //CREATE COMMAND
        int commandLength = 4 + 4 + 1;
        ByteBuffer Command = ByteBuffer.allocate(commandLength);
        Command.order(ByteOrder.LITTLE_ENDIAN);
        Command.put((byte)33);
        Command.put((byte)commandLength);
        Command.putInt(address);
        Command.put((byte)(memory | ReadExchangeRequest.COMMAND_READ));
        Command.put((byte)count);
        byte[] AsArray = Command.array();
        
        //CHECKSUM
        byte mCheckSum = -1;
        // The checksum starts at -1 and adds every byte from index 2, wrapping as a byte; the last
        // slot is still zero here, so it adds nothing. Example: address bytes 1,0,0,0, command
        // byte 2 and count 3 give -1+1+2+3 = 5.
        for (int iChk = 2; iChk < AsArray.length; iChk++)
        {
            mCheckSum += AsArray[iChk];
        }
        Command.put(mCheckSum);
        
        //SEND
        write(Command.array());
        if (waitUntilSent() == false)
        {
            return null;
        }

        //RECEIVE
        int responseLength = 1 + 1 + 1 + count + 1; 
        byte[] Response = read(responseLength);
        
        ArrayList<Byte> data = null;
        if ((Response != null) && (Response.length == responseLength) && (Response[1] == 0))
        {
            data = new ArrayList<Byte>();
            mCheckSum = -1;
            // The reply check starts at -1, sums the data bytes, then adds Response[2]. For
            // example, data 4,5 with Response[2] = 1 must end with checksum 9.
            for (int i = 3; i < (Response.length - 1); i++)
            {
                mCheckSum += Response[i];
                data.add(Response[i]);
            }
            if (((byte)(mCheckSum + Response[2])) != Response[responseLength - 1])
            {
                data = null;
            }
        }
            
        return data;
    }

    private ArrayList<Byte> writeBlock(byte memory, int address, byte[] data)
    {
    	//CREATE COMMAND
    	int commandLength = 4 + 4 + 1 + data.length;
        // The frame is 9 bytes plus the payload. The length byte keeps only the low 8 bits of
        // commandLength.
        ByteBuffer Command = ByteBuffer.allocate(commandLength);
        Command.order(ByteOrder.LITTLE_ENDIAN);
        Command.put((byte)33);
        Command.put((byte)(commandLength));
        Command.putInt(address);
        Command.put((byte)(memory | WriteExchangeRequest.COMMAND_WRITE));
        Command.put((byte)(data.length));
        Command.put(data);
        byte[] AsArray = Command.array();
        
        //CHECKSUM
        byte mCheckSum = -1;
        int checkEnd = AsArray.length; 
        for (int iChk = 2; iChk < checkEnd; iChk++)
        {
            mCheckSum += AsArray[iChk];
        }
        Command.put(mCheckSum);
        
        //SEND
        write(Command.array());
        if (waitUntilSent() == false)
        {
            return null;
        }

        //RECEIVE
        int responseLength = 1 + 1 + 1 + 1;
        byte[] Response = read(responseLength);
        
        ArrayList<Byte> memData = null;
        if ((Response != null) && (Response.length == responseLength) && (Response[1] == 0))
        {
        	memData = new ArrayList<Byte>();            
                mCheckSum = -1;
                
                for (int i = 3; i < (Response.length - 1); i++)
                {
                    mCheckSum += Response[i];
                }
                
            if (((byte)(mCheckSum + Response[2])) != Response[3])
            {
                memData = null;
            }
        }
    	return memData;
    }

    private ArrayList<Byte> readData(ReadExchangeRequest request)
    {
        ArrayList<Byte> data = new ArrayList<Byte>();
        int maxSize = getMaxDataSize();
        int i;

        // Splits the count into full blocks and a remainder. For example, 300 bytes at address A
        // with maxSize 128 read 128 at A, 128 at A+128, then 44 at A+256.
        if (request.mCount >= maxSize)
        {
            for (i = 0; i < (request.mCount / maxSize); i++)
            {
                ArrayList<Byte> block = readBlock(request.mMemory, (request.mAddress + (i * maxSize)), (short)maxSize);
                if (block != null)
                {
                    data.addAll(block);
                    // Progress is the fraction of all requested bytes: the counts of finished
                    // requests plus the bytes gathered so far for this one, over the total of all
                    // getCount values.
                    onProgress((proceededCount() + data.size()) / overallCount());
                }
                else
                {
                    return null;
                }
            }
        }

        if (((int)(request.mCount % maxSize)) != 0)
        {
            ArrayList<Byte> block = readBlock(request.mMemory, (int)(request.mAddress + request.mCount - (request.mCount % maxSize)), (short)(request.mCount % maxSize));
            if (block != null)
            {
                data.addAll(block);
                onProgress((proceededCount() + data.size()) / overallCount());
            }
            else
            {
                return null;
            }
        }

        return data;
    }

    private ArrayList<Byte> writeData(WriteExchangeRequest request)
    {
        ArrayList<Byte> data = new ArrayList<Byte>();
        ArrayList<Byte> memData;
        int maxSize = getMaxDataSize();
        int i;

        // Same split as readData. For example, 20 bytes with maxSize 11 are written as 11 bytes at
        // A and 9 at A+11.
        if (request.mData.length >= maxSize)
        {
            for (i = 0; i < (request.mData.length / maxSize); i++)
            {
                byte[] block = new byte[maxSize];
                System.arraycopy(request.mData, i * maxSize, block, 0, maxSize);
                memData = writeBlock(request.mMemory, (request.mAddress + (i * maxSize)), block);
                if (memData != null)
                {
                    data.addAll(memData);
                    onProgress((proceededCount() + data.size()) / overallCount());
                }
                else
                {
                    return null;
                }
            }
        }
		
		if ((request.mData.length % maxSize) != 0)
        {
            byte[] block = new byte[request.mData.length % maxSize];
            System.arraycopy(request.mData, request.mData.length - (request.mData.length % maxSize), block, 0, request.mData.length % maxSize);
            memData = writeBlock(request.mMemory, (request.mAddress + request.mData.length - (request.mData.length % maxSize)), block);
            if (memData != null)
            {
                data.addAll(memData);
                onProgress((proceededCount() + data.size()) / overallCount());
            }
            else
            {
                return null;
            }
        }                                                
        
        return data;
    }

    /**
     * Sums getCount for every request whose report slot is filled. The current request counts only
     * after its proceed method stores the report.
     */
    private double proceededCount()
    {
        int result = 0;

        for (int i = 0; i < mExchangeReports.length; i++)
        {
            if (mExchangeReports[i] != null)
            {
                result += mExchangeRequests[i].getCount();
            }
        }

        return result;
    }

    private double overallCount()
    {
        int result = 0;

        for (ExchangeRequest request : mExchangeRequests)
        {
            result += request.getCount();
        }

        return result;
    }

    public abstract void onSuccess(byte[][] result);
    public abstract void onFail();
    public abstract void onProgress(double progress);

    /**
     * Closes each resource separately and ignores close errors. GATT is disconnected, closed and
     * set to null, while the stream and socket fields keep their references.
     */
    public void cancel()
    {
        if (mInputStream != null)
        {
            try
            {
                mInputStream.close();
            }
            catch (IOException e)
            {
            }
        }
        if (mOutputStream != null)
        {
            try
            {
                mOutputStream.close();
            }
            catch (IOException e)
            {
            }
        }
        if (mBluetoothSocket != null)
        {
            try
            {
                mBluetoothSocket.close();
            }
            catch (IOException e)
            {
            }
        }
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
