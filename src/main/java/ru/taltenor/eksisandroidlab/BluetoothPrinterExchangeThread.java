/*
 * Sends queued print data to a Bluetooth printer over an RFCOMM socket on its own thread. Callers
 * queue byte segments with prepareText and prepareImage, then start the thread. run connects,
 * writes each queued segment in order, releases everything through cancel and then reports
 * onSuccess or onFail. Preparation has to finish before start, because run iterates the same list
 * the prepare methods append to.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class BluetoothPrinterExchangeThread extends Thread
{
    private static final int READ_TIMEOUT = 10000;
    private static final int READ_PAUSE = 50;
    
    private BluetoothDevice mBluetoothDevice;
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Ordered byte segments. Each prepare call appends three of them, and run sends them in list
     * order.
     */
    private ArrayList<byte[]> mData;
    private static final UUID COM_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public BluetoothPrinterExchangeThread(BluetoothDevice device)
    {
        mBluetoothDevice = device;
        mBluetoothSocket = null;
        mData = new ArrayList<byte[]>();
    }

    @Override
    public void run()
    {
        if (mData == null)
        {
            cancel();
            onFail();
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Any ongoing discovery scan is stopped first, since it slows down an RFCOMM connection
        // attempt.
        bluetoothAdapter.cancelDiscovery();
        
        if (connect() == false)
        {
            cancel();
            onFail();
            return;
        }
        
        // A failed write stops the job and reports onFail.
        for (int i = 0; i < mData.size(); i++)
        {
            if (write(mData.get(i)) == false)
            {
                cancel();
                onFail();
                return;
            }
        }

        // Resources are closed before the callback, so onSuccess and onFail run with the socket
        // already released.
        cancel();
        onSuccess(null);
    }

    private boolean connect()
    {

            if (mBluetoothDevice == null)
            {
                return false;
            }
            else 
            {
                try
                {
                    // The connect call blocks this thread until the link is up or an IOException
                    // is thrown, which is reported as false.
                    mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(COM_PORT_UUID);
                    mBluetoothSocket.connect();
                    mInputStream = mBluetoothSocket.getInputStream();
                    mOutputStream = mBluetoothSocket.getOutputStream();
                    return true;
                }
                catch (IOException e)
                {
                    return false;
                }
            }
    }

    private boolean write(byte[] data)
    {
        try
        {
        	// Sends full 64-byte chunks, flushing after each, then the remainder. For example, 150
        	// bytes go out at offsets 0 and 64, plus a 22-byte tail from 128. For 128 bytes the
        	// tail write has length zero.
        	for (int i = 0; i < (data.length/64); i++)
        	{                
                mOutputStream.write(data, i*64, 64);
                mOutputStream.flush();
        	}
        	mOutputStream.write(data, data.length-(data.length%64), data.length%64);
        	mOutputStream.flush();
        	return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Queues a codepage selection, the encoded text and a newline, all built by ESCPOS.
     */
    public void prepareText(String text, byte codepage)
    {
        mData.add(ESCPOS.Codepage(codepage));
        mData.add(ESCPOS.Text(text));
        mData.add(ESCPOS.Newline());
    }

    public void prepareImage(ESCPOS.Image image)
    {
        mData.add(ESCPOS.ImageHeader(image));
        mData.add(image.mData);
        mData.add(ESCPOS.Newline());
    }

    public abstract void onSuccess(byte[] result);
    public abstract void onFail();

    /**
     * Closes each resource separately and swallows close errors, so one failing close does not
     * skip the rest.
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
    }
}
