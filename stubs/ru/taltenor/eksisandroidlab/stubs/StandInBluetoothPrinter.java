// Stand-in for a Bluetooth ESC/POS receipt printer: a bonded classic device whose RFCOMM serial
// port takes every byte the app sends and keeps it, reading as fast as the app writes.
package ru.taltenor.eksisandroidlab.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StandInBluetoothPrinter implements StandInPorts.Port
{
    public final BluetoothDevice mBluetoothDevice;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    // Switched off once it holds this many bytes: it reads no more, and the app's next write fails
    public volatile int mSwitchOffAfter = Integer.MAX_VALUE;

    public StandInBluetoothPrinter(String mac)
    {
        mBluetoothDevice = StandInPorts.NewBluetoothDevice(mac, "Receipt printer", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
        StandInPorts.PutBluetooth(mac, this);
    }

    @Override
    public void rfcomm(InputStream fromApp, OutputStream toApp) throws IOException
    {
        byte[] buffer = new byte[256];
        int count;
        while ((count = fromApp.read(buffer)) >= 0)
        {
            synchronized (mReceived)
            {
                mReceived.write(buffer, 0, count);
                if (mReceived.size() >= mSwitchOffAfter)
                {
                    fromApp.close();
                    return;
                }
            }
        }
    }

    public byte[] received()
    {
        synchronized (mReceived)
        {
            return mReceived.toByteArray();
        }
    }
}
