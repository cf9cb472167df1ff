/*
 * Holds a channel's identity, name, owning instrument and ordered parameters for the statistics
 * screens: points are read from the database through SQLProvider, and the title and file name are
 * built from the owner's fields.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A channel of an instrument: a named group of parameters.
 */
public class Channel implements Serializable, Statisticable
{
    public String mGUID;
    public String mName;
    public ArrayList<Parameter> mParameters;
    public Device mOwner;

    public Channel()
    {
        // Each new channel gets a random GUID as its identity.
        mGUID = UUID.randomUUID().toString();
        mName = "";
        mParameters = new ArrayList<>();
    }

    @Override
    public ArrayList<Parameter> getParameters()
    {
        return mParameters;
    }

    @Override
    public ArrayList<StatisticPoint> getPoints(Context context, long beginDate, long endDate, String sort)
    {
        SQLProvider sqlProvider = new SQLProvider(context);
        return sqlProvider.selectStatisticPoints(this, beginDate, endDate, sort);
    }

    @Override
    public String getTitle()
    {
        // mOwner must be set before the title or file name is asked for.
        return String.format("%s (%s) / %s", mOwner.mName, mOwner.mSerial, mName);
    }

    @Override
    public String getFilename()
    {
        // Uses the channel's 1-based place in its owner's list: the second channel of serial 12345
        // gives "12345_2", and a channel absent from mOwner.mChannels gives "12345_0".
        return String.format("%s_%d", mOwner.mSerial, mOwner.mChannels.indexOf(this) + 1);
    }
}
