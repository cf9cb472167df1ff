package ru.taltenor.eksisandroidlab;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One statistic record: its time and the value of each parameter by GUID (a missing key is an
 * error value).
 */
public class StatisticPoint implements Serializable
{
    public long mTimestamp;
    public HashMap<String, Float> mMeasures;

    public StatisticPoint(long timestamp, HashMap<String, Float> measures)
    {
        mTimestamp = timestamp;
        mMeasures = measures;
    }
}
