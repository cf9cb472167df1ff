/*
 * Holds one limit of a parameter and decides violation with strict comparisons: a LOW limit is
 * crossed below its value, a HIGH one above it, and an inactive limit never. Each new instance
 * gets a random GUID.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

/**
 * A low or high limit of a parameter; only an active threshold can be violated.
 */
public class Threshold implements Serializable
{
    public enum Type
    {
        LOW, HIGH
    }

    public String mGUID;
    public boolean mActive;
    public float mValue;
    public Type mType;
    public Parameter mOwner;

    public Threshold()
    {
        mGUID = UUID.randomUUID().toString();
    }

    public boolean isThresholdViolated(float value)
    {
        if (!mActive)
            return false;

        // Any type other than LOW is treated as HIGH. With mValue 10, LOW is violated by 9.9 but
        // not by 10.
        if (mType == Type.LOW)
            return value < mValue;
        else
            return value > mValue;
    }

    // e.g. "High: 30.0 °C (off)"
    public String description(Context context)
    {
        String type = context.getString(mType == Type.LOW ? R.string.threshold_low : R.string.threshold_high);
        String state = context.getString(mActive ? R.string.threshold_active : R.string.threshold_inactive);
        return String.format("%s: %s (%s)", type, mOwner.formatValue(mValue), state);
    }

    public String getTypeLetter(Context context)
    {
        return context.getString(mType == Type.LOW ? R.string.threshold_low_letter : R.string.threshold_high_letter);
    }
}
