package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

/**
 * Loads every saved instrument with its channels, in the order they were added.
 */
public class DevicesFactory
{
    public static ArrayList<Device> LoadDevices(Context context)
    {
        ArrayList<Device> devices = SQLProvider.SelectDevices(context);

        for (Device device : devices)
            device.mChannels = ChannelFactory.LoadChannels(context, device);

        return devices;
    }
}
