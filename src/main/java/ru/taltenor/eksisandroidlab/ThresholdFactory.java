package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

/**
 * Creates, saves and loads the thresholds of a parameter.
 */
public class ThresholdFactory
{
    enum ThresholdType
    {
        DEFAULT_LOW,
        DEFAULT_HIGH
    }

    // A new threshold is inactive at zero and is stored at once in the parameter's table
    public static Threshold CreateThreshold(Context context, Parameter parameter, ThresholdType type)
    {
        Threshold threshold = new Threshold();
        threshold.mActive = false;
        threshold.mValue = 0;
        threshold.mType = (type == ThresholdType.DEFAULT_LOW) ? Threshold.Type.LOW : Threshold.Type.HIGH;
        threshold.mOwner = parameter;

        SQLProvider.InsertThreshold(context, threshold);

        return threshold;
    }

    public static void SaveThreshold(Context context, Threshold threshold)
    {
        SQLProvider.InsertThreshold(context, threshold);
    }

    public static ArrayList<Threshold> LoadThresholds(Context context, Parameter parameter)
    {
        return SQLProvider.SelectThresholds(context, parameter);
    }
}
