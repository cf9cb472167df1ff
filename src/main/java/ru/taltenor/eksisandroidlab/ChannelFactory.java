/*
 * Builds an instrument's channels and moves them to and from the database through SQLProvider.
 * Each channel's parameter list is filled through ParameterFactory, whether the channel is new,
 * saved or loaded.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

/**
 * Creates, saves and loads the channels of an instrument with their parameters.
 */
public class ChannelFactory
{
    /**
     * Picks the parameters a new channel gets: none, temperature and humidity, or those two plus
     * pressure.
     */
    enum ChannelType
    {
        EMPTY,
        TEMPERATURE_CELSIUS__HUMIDITY_PERCENT,
        TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG
    }

    // The channel's parameter table is made first, then its row, then its parameters in order
    public static Channel CreateChannel(Context context, Device device, ChannelType type)
    {
        Channel channel = new Channel();
        // The owner is attached before the channel reaches any SQLProvider call.
        channel.mOwner = device;

        SQLProvider.CreateParameters(context, channel);
        SQLProvider.InsertChannel(context, channel);

        switch (type)
        {
            // Parameters are appended in a fixed order, temperature then humidity, then pressure
            // for the three-parameter type. Device.getParameters lists them in this order, so
            // index lookups depend on it.
            case TEMPERATURE_CELSIUS__HUMIDITY_PERCENT:
                channel.mParameters.add(ParameterFactory.CreateParameter(context, channel, ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                channel.mParameters.add(ParameterFactory.CreateParameter(context, channel, ParameterFactory.ParameterType.HUMIDITY_PERCENT));
                break;

            case TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG:
                channel.mParameters.add(ParameterFactory.CreateParameter(context, channel, ParameterFactory.ParameterType.TEMPERATURE_CELSIUS));
                channel.mParameters.add(ParameterFactory.CreateParameter(context, channel, ParameterFactory.ParameterType.HUMIDITY_PERCENT));
                channel.mParameters.add(ParameterFactory.CreateParameter(context, channel, ParameterFactory.ParameterType.PRESSURE_MMRT));
                break;

            // An EMPTY channel keeps its parameter list empty.
            case EMPTY:
                break;
        }

        return channel;
    }

    // The channel row first, then each parameter with its thresholds
    public static void SaveChannel(Context context, Channel channel)
    {
        SQLProvider.InsertChannel(context, channel);

        for (Parameter parameter : channel.mParameters)
            ParameterFactory.SaveParameter(context, parameter);
    }

    public static ArrayList<Channel> LoadChannels(Context context, Device device)
    {
        ArrayList<Channel> channels = SQLProvider.SelectChannels(context, device);

        // The channels from SQLProvider get their parameters only in this loop, so the list is
        // complete only once it ends.
        for (Channel channel : channels)
            channel.mParameters = ParameterFactory.LoadParameters(context, channel);

        return channels;
    }
}
