package ru.taltenor.eksisandroidlab;

/**
 * Progress of a long database operation, as a fraction from 0 to 1.
 */
public abstract class SQLCallback
{
    public abstract void onProgress(double progress);
}
