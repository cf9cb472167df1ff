// Stand-in's memory contents: what a real instrument of each family holds in its R, I and F
// memories (clock, period, config word, flag word, memory pointer, ring-buffer size, measures,
// battery, failure word and a short statistic), at the addresses the app's readers use.
package ru.taltenor.eksisandroidlab.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class InstrumentMemories
{
    public static final int PERIOD = 300;
    public static final int POINTS = 3;
    public static final int RING_BUFFER_SIZE = 0x8000;

    // Measures, as floats at R 0x00 + 4 * i: T, H, P; for type 11 the gases of config bits 8..15
    public static final float[] MEASURES = { 23.5f, 45.0f, 750.0f };
    public static final float[] GASES = { 1.25f, 20.9f, 0.04f, 3.0f, 2.0f, 1.5f, 0.5f, 0.25f };
    public static final int BATTERY = 87;

    private static final int TIME_MARKER = 0x454D4954;
    private static final int TERMINATION_MARKER = 0x5458454E;

    public static void Fill(StandInInstrument instrument)
    {
        ByteBuffer r = Wrap(instrument.mMemoryR);
        ByteBuffer i = Wrap(instrument.mMemoryI);
        int type = instrument.mType;
        boolean pressure = type == 2 || type == 4 || type == 6 || type == 8 || type == 10 || type == 13 || type == 15;

        float[] measures = type == 11 ? GASES : MEASURES;
        for (int m = 0; m < measures.length; m++)
        {
            r.putFloat(4 * m, measures[m]);
        }
        r.put(0x40, (byte) BATTERY);
        r.putShort(0x42, (short) 0);

        long start = Calendar.getInstance().getTimeInMillis() / 1000 * 1000 - POINTS * PERIOD * 1000L;
        int pointer = WriteStatistic(Wrap(instrument.mMemoryF), type, pressure, start);

        switch (type)
        {
            case 1:
            case 2:
                r.putInt(0x18, pointer);
                r.putShort(0x1C, (short) 0);
                r.position(0x1E);
                r.put(Clock(Calendar.getInstance().getTimeInMillis()));
                r.putInt(0x32, RING_BUFFER_SIZE);
                i.putShort(0x1800, (short) (1 << 10));
                i.putShort(0x1804, (short) PERIOD);
                break;
            case 3:
            case 4:
                r.putShort(0x0E, (short) 0);
                r.putShort(0x10, (short) pointer);
                r.position(0x14);
                r.put(Clock(Calendar.getInstance().getTimeInMillis()));
                i.putShort(0x1000, (short) ((1 << 15) | (pressure ? 1 << 11 : 0)));
                i.putShort(0x1010, (short) PERIOD);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                r.putInt(0x14, pointer);
                r.position(0x18);
                r.put(Clock(Calendar.getInstance().getTimeInMillis()));
                r.put(0x1E, (byte) 0);
                r.putInt(0x24, RING_BUFFER_SIZE);
                i.putShort(0x1800, (short) 0);
                i.putShort(0x1802, (short) PERIOD);
                break;
            case 9:
            case 10:
                r.putInt(0x18, pointer);
                r.putShort(0x1C, (short) 0);
                r.position(0x1E);
                r.put(Clock(Calendar.getInstance().getTimeInMillis()));
                r.putInt(0x32, RING_BUFFER_SIZE);
                i.putShort(0x1800, (short) 0);
                i.putShort(0x1802, (short) PERIOD);
                break;
            case 11:
                r.putShort(0x4C, (short) pointer);
                r.putShort(0x4E, (short) 0);
                r.position(0x50);
                r.put(Clock(Calendar.getInstance().getTimeInMillis()));
                // methane and oxygen
                i.putShort(0x1800, (short) ((1 << 8) | (1 << 9)));
                i.putShort(0x1802, (short) PERIOD);
                break;
            default:
                r.putInt(0x18, pointer);
                r.putShort(0x1C, (short) 0);
                r.putInt(0x20, LocalSeconds(Calendar.getInstance().getTimeInMillis()));
                r.putInt(0x32, RING_BUFFER_SIZE);
                i.putShort(0x1800, (short) ((1 << 12) | (pressure ? 1 << 11 : 0)));
                i.putShort(0x1802, (short) PERIOD);
                break;
        }
    }

    /**
     * POINTS records PERIOD seconds apart from start, in the family's format; returns the memory
     * pointer (the statistic's length). Record k holds T 20.0 + k, H 40 + k, P 750 + k (type 11:
     * methane 1.25 + k / 100 and oxygen 20.90 + k / 100).
     */
    private static int WriteStatistic(ByteBuffer f, int type, boolean pressure, long start)
    {
        if (type >= 12)
        {
            for (int k = 0; k < POINTS; k++)
            {
                f.putInt(LocalSeconds(start + k * PERIOD * 1000L));
                f.putShort((short) (200 + 10 * k));
                f.put((byte) (40 + k));
                if (pressure)
                {
                    f.put((byte) (50 + k));
                }
            }
            return f.position();
        }
        f.putInt(TIME_MARKER);
        f.put(Clock(start));
        f.putShort((short) PERIOD);
        for (int k = 0; k < POINTS; k++)
        {
            if (type == 11)
            {
                f.putShort((short) (125 + k));
                f.putShort((short) (2090 + k));
            }
            else if (type == 3 || type == 4)
            {
                f.putShort((short) (200 + 10 * k));
                f.putShort((short) (400 + 10 * k));
                if (pressure)
                {
                    f.putShort((short) (750 + k));
                }
            }
            else
            {
                f.putShort((short) (200 + 10 * k));
                f.put((byte) (40 + k));
                f.put((byte) (50 + k));
            }
        }
        // The statistic is closed with the termination marker
        f.putInt(TERMINATION_MARKER);
        return f.position();
    }

    /**
     * Second, minute, hour, day, month (from 1), year from 2000, in local time.
     */
    public static byte[] Clock(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new byte[] { (byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) - 2000) };
    }

    /**
     * Local standard time in seconds from the epoch, as types 12 to 15 keep their clock.
     */
    public static int LocalSeconds(long millis)
    {
        return (int) ((millis + TimeZone.getDefault().getRawOffset()) / 1000);
    }

    private static ByteBuffer Wrap(byte[] memory)
    {
        return ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
    }
}
