/*
 * A write request to one memory from a start address; its count is the byte length of mData, so 16
 * bytes give 16.
 */
package ru.taltenor.eksisandroidlab;

/**
 * Writes mData into a memory from mAddress.
 */
public class WriteExchangeRequest extends ExchangeRequest {
    public static final byte COMMAND_WRITE = 0x20;

    public byte[] mData;

    public WriteExchangeRequest(byte memory, int address, byte[] data) {
        mMemory = memory;
        mAddress = address;
        mData = data;
    }

    @Override
    public long getCount() {
        return mData.length;
    }
}
