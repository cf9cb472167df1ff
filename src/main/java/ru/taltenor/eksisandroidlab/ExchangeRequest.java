package ru.taltenor.eksisandroidlab;

/**
 * One read or write of an instrument memory, run by the exchange threads. The memory code is ORed
 * with the command code of the subclass into the frame's command byte.
 */
public abstract class ExchangeRequest {
    public static final byte MEMORY_R = 0x01;
    public static final byte MEMORY_I = 0x02;
    public static final byte MEMORY_F = 0x04;

    public byte mMemory;
    public int mAddress;

    /**
     * Bytes this request moves, for the progress of a run.
     */
    public abstract long getCount();
}
