/*
 * Describes an instrument: its GUID, type code, name, serial, address and exchange interface, with
 * its channels in order. Parameters are flattened across channels, so an index counts through the
 * first channel's parameters, then the second's.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * An instrument: its identity, how it is reached, and its channels in order.
 */
public class Device implements Serializable
{
    public enum ExchangeInterface
    {
        eiRFCOMM, eiGATT, eiUSB
    }

    public String mGUID;
    public int mType;
    public String mName;
    public String mSerial;
    public String mMAC;
    public ExchangeInterface mExchangeInterface;
    public boolean mInitialized;
    public ArrayList<Channel> mChannels;

    public Device()
    {
        // Each new device gets a random GUID. mChannels starts empty, so getParameters returns an
        // empty list until channels are added.
        mGUID = UUID.randomUUID().toString();
        mChannels = new ArrayList<>();
    }

    public boolean isUsb()
    {
        return mExchangeInterface == ExchangeInterface.eiUSB;
    }

    // All parameters of all channels, channel by channel
    public ArrayList<Parameter> getParameters()
    {
        ArrayList<Parameter> result = new ArrayList<>();
        for (Channel c : mChannels)
            result.addAll(c.mParameters);
        return result;
    }

    public Parameter getParameter(int i)
    {
        // The flat list is rebuilt on each call. With channels of 2 and 3 parameters, index 3 is
        // the second channel's second parameter. An index outside 0..4 throws
        // IndexOutOfBoundsException.
        return getParameters().get(i);
    }

    public String getTypeString(Context context)
    {
        return Utility.GetArrayElement(context, mType, R.array.device_types);
    }

    public BluetoothDevice getBluetoothDevice()
    {
        // Builds the device from the stored address without checking that it is bonded.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMAC);
    }
}
