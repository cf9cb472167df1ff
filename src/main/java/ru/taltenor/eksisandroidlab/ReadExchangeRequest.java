/*
 * A request with command COMMAND_READ, a memory and start address set in ExchangeRequest fields,
 * and a count returned by getCount.
 */
package ru.taltenor.eksisandroidlab;

/**
 * Reads mCount bytes of a memory from mAddress.
 */
public class ReadExchangeRequest extends ExchangeRequest {
    public static final byte COMMAND_READ = 0x10;

    public long mCount;

    public ReadExchangeRequest(byte memory, int address, long count) {
        mMemory = memory;
        mAddress = address;
        mCount = count;
    }

    @Override
    public long getCount() {
        return mCount;
    }
}
