/*
 * Decodes a device's downloaded statistic memory into timestamped measurement points, stores them
 * through SQLProvider, and reports the outcome through three abstract callbacks that a subclass
 * implements. parseStatistic takes the Device and DeviceInformation from the Intent extras, keeps
 * them and the raw bytes in fields, and picks one format parser by device type. Each parser walks
 * the bytes once and builds one StatisticPoint per record, keyed by parameter GUIDs. It then makes
 * a single SQLProvider.InsertStatisticPoints call, whose progress reaches onProgress through
 * mSQLCallback. The fields are overwritten on every call, so overlapping calls on one instance
 * would share them.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply onSuccess, onProgress and onFail; the parser keeps no result of its own, only
 * the inputs of the current call.
 */
public abstract class StatisticParser {

    private Context mContext;

    private Device mDevice;
    private DeviceInformation mDeviceInformation;
    private byte[] mBytes;

    /**
     * Forwards insert progress to this instance's abstract onProgress, so a subclass sees database
     * progress without handling SQLProvider itself.
     */
    private SQLCallback mSQLCallback = new SQLCallback() {

        @Override
        public void onProgress(double progress) {
            StatisticParser.this.onProgress(progress);
        }

    };

    private static final boolean WITH_PRESSURE = true;
    private static final boolean WITHOUT_PRESSURE = false;

    // Constructor
    public StatisticParser(Context context) {
        mContext = context;
    }

    /**
     * An unknown device type calls onFail. So does any exception thrown while reading the extras,
     * decoding or inserting, for example a missing Device extra or a channel with too few
     * parameters. Otherwise onSuccess is called once the chosen parser returns.
     */
    public void parseStatistic(Intent intent, byte[] bytes) {

        // Extras are looked up by class name, so the sender must put them under
        // Device.class.getName() and DeviceInformation.class.getName().
        mDevice = (Device) intent.getSerializableExtra(Device.class.getName());
        mDeviceInformation = (DeviceInformation) intent.getSerializableExtra(DeviceInformation.class.getName());
        mBytes = bytes;

        try {
            // Types 3/4 and 12 to 15 decide on pressure from config bit 11. The other types set it
            // through the flag passed in.
            switch (mDevice.mType) {
                // M7 and M7D share one parser, which reads pressure presence from config word bit
                // 11 instead of taking a flag.
                case DeviceFactory.IVTM7_M7:
                    parseStatisticIVTM7M7();
                    break;
                case DeviceFactory.IVTM7_M7D:
                    parseStatisticIVTM7M7();
                    break;
                case DeviceFactory.IVTM7_R02:
                case DeviceFactory.IVTM7_R03:
                    parseStatisticIVTM7R(WITHOUT_PRESSURE);
                    break;
                case DeviceFactory.IVTM7_R02D:
                case DeviceFactory.IVTM7_R03D:
                    parseStatisticIVTM7R(WITH_PRESSURE);
                    break;
                case DeviceFactory.IVTM7_M7_1:
                    parseStatisticIVTM7M71(WITHOUT_PRESSURE);
                    break;
                case DeviceFactory.IVTM7_M7D_1:
                    parseStatisticIVTM7M71(WITH_PRESSURE);
                    break;
                case DeviceFactory.IVTM7_M2V:
                    parseStatisticIVTM7M2V(WITHOUT_PRESSURE);
                    break;
                case DeviceFactory.IVTM7_M2DV:
                    parseStatisticIVTM7M2V(WITH_PRESSURE);
                    break;
                case DeviceFactory.MAG6_PD:
                    parseStatisticMAG6PD();
                    break;
                case DeviceFactory.IVTM7_M7_mUSB:
                    parseStatisticIVTM7M7mUSB();
                    break;
                // These variants share the mUSB record format, which again takes pressure presence
                // from config bit 11.
                case DeviceFactory.IVTM7_M7D_mUSB:
                case DeviceFactory.IVTM7_M7_LE:
                case DeviceFactory.IVTM7_M7D_LE:
                    parseStatisticIVTM7M7mUSB();
                    break;
                // Returns before onSuccess, so an unknown type leaves the database untouched and
                // reports only onFail.
                default:
                    onFail();
                    return;
            }

            onSuccess();

        } catch (Exception e) {
            onFail();
        }
    }

    /**
     * Reads the bytes as 4-byte words. A termination word stops the loop, and a base word is
     * followed by a 6-byte local timestamp and a 2-byte interval in seconds. Any other word is
     * itself a record: signed little-endian temperature and humidity in tenths, followed by 2 more
     * pressure bytes when config bit 11 is set, so records are 4 or 6 bytes long. Each record
     * takes the current time, which then moves on by one interval.
     */
    private void parseStatisticIVTM7M7() {

        boolean statisticPressureExist = false;

        // Bit 11 decides whether every record in this stream carries the two extra pressure bytes.
        if (mDeviceInformation.mConfigWord.testBit(11)) {
            statisticPressureExist = true;
        }

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        // Stays -1 until a base word is read, so records that come before any base word get
        // timestamps counted from -1 ms.
        long baseMarker = -1;
        short intervalMarker = -1;
        byte[] buf = new byte[6];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        // available() is checked once per word only; a read past the end returns -1, which the
        // byte cast turns into 0xFF.
        while (inputStream.available() != 0) {
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            // The same four bytes serve first as a marker candidate and, if they match neither
            // constant, as the record data, which is why buf is not refilled in the else branch.
            int marker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Termination marker found
            if (marker == 0x5458454E)
                break;
                // Base marker found
            else if (marker == 0x454D4954) {
                // Get base marker data
                buf[0] = (byte) inputStream.read(); //sec
                buf[1] = (byte) inputStream.read(); //mim
                buf[2] = (byte) inputStream.read(); //hour
                buf[3] = (byte) inputStream.read(); //day
                buf[4] = (byte) inputStream.read(); //month
                buf[5] = (byte) inputStream.read(); //year from 2000

                // Fields are signed bytes, so each one is correct only below 128. The
                // month is zero-based in GregorianCalendar, hence the -1, and the default time
                // zone applies. For example, bytes 30 15 10 5 3 21 give 2021-03-05 10:15:30 local
                // time.
                baseMarker = new GregorianCalendar(2000 + buf[5], buf[4] - 1, buf[3], buf[2], buf[1], buf[0]).getTimeInMillis();

                buf[0] = (byte) inputStream.read();
                buf[1] = (byte) inputStream.read();

                // Interval in seconds, signed little-endian; e.g. bytes 3C 00 give 60, so each
                // later record is 60000 ms after the previous one.
                intervalMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            else {
                HashMap<String, Float> measuresMap = new HashMap<>();

                //temperature in*C, 0.1*C precision
                float temperatureValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
                // Example: bytes E7 00 give 231, stored as 23.1. Channel 0's parameter 0 receives
                // temperature, parameter 1 humidity and parameter 2 pressure.
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, temperatureValue);

                //humidity in %, 0.1% precision
                float humidityValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(2) / 10;
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, humidityValue);

                //pressure in hPa, 1 hPa precision
                if (statisticPressureExist) {
                    // The pressure bytes follow the 4-byte record and land in buf[4..5], replacing
                    // the month and year left there by the last base word.
                    buf[4] = (byte) inputStream.read();
                    buf[5] = (byte) inputStream.read();
                    float pressureValue = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(4);
                    measuresMap.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, pressureValue);
                }

                points.add(new StatisticPoint(baseMarker, measuresMap));

                // A short times 1000 is computed in int and is at most 32767000, so it cannot
                // overflow before widening to long.
                baseMarker += intervalMarker * 1000;
            }

        }

        // Insertion happens once after the whole stream is decoded; if decoding throws, this line
        // is never reached and nothing is stored.
        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Uses the same word framing and timing as parseStatisticIVTM7M7, but every record is exactly
     * 4 bytes. Bytes 0-1 hold temperature in tenths, byte 2 whole-percent humidity, and byte 3
     * pressure as an offset from 700 hPa, taken only when the caller passes true.
     */
    private void parseStatisticIVTM7M71(boolean statisticPressureExist) {

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        long baseMarker = -1;
        short intervalMarker = -1;
        byte[] buf = new byte[6];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        while (inputStream.available() != 0) {
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            int marker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Termination marker found
            if (marker == 0x5458454E)
                break;
                // Base marker found
            else if (marker == 0x454D4954) {
                // Get base marker data
                buf[0] = (byte) inputStream.read(); //sec
                buf[1] = (byte) inputStream.read(); //mim
                buf[2] = (byte) inputStream.read(); //hour
                buf[3] = (byte) inputStream.read(); //day
                buf[4] = (byte) inputStream.read(); //month
                buf[5] = (byte) inputStream.read(); //year from 2000

                baseMarker = new GregorianCalendar(2000 + buf[5], buf[4] - 1, buf[3], buf[2], buf[1], buf[0]).getTimeInMillis();

                buf[0] = (byte) inputStream.read();
                buf[1] = (byte) inputStream.read();

                intervalMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            else {

                HashMap<String, Float> measuresMap = new HashMap<>();

                //temperature in*C, 0.1*C precision
                float temperatureValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, temperatureValue);

                //humidity in %, 1% precision
                float humidityValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(2);
                // Byte 2 is read as one signed byte, so humidity comes in whole-percent steps,
                // e.g. 0x2D gives 45.
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, humidityValue);

                //pressure in hPa, 1 hPa precision
                if (statisticPressureExist) {
                    // Example: byte 3C (60) gives 760 hPa. Without pressure, byte 3 is just
                    // ignored, since the record length stays 4 bytes either way.
                    float pressureValue = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;

                    measuresMap.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, pressureValue);
                }

                points.add(new StatisticPoint(baseMarker, measuresMap));

                baseMarker += intervalMarker * 1000;
            }

        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Decodes exactly as parseStatisticIVTM7M71. The records are 4 bytes: temperature in tenths,
     * humidity in whole percent, and pressure as a byte offset from 700 hPa, stored only when
     * hasPressureSensor is true.
     */
    private void parseStatisticIVTM7R(boolean hasPressureSensor){
        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        long baseMarker = -1;
        short intervalMarker = -1;
        byte[] buf = new byte[6];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        // Read statistic data
        while (inputStream.available() != 0) {
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            int marker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Termination marker found
            if (marker == 0x5458454E)
                break;
                // Base marker found
            else if (marker == 0x454D4954) {
                // Get base marker data
                buf[0] = (byte) inputStream.read(); //sec
                buf[1] = (byte) inputStream.read(); //mim
                buf[2] = (byte) inputStream.read(); //hour
                buf[3] = (byte) inputStream.read(); //day
                buf[4] = (byte) inputStream.read(); //month
                buf[5] = (byte) inputStream.read(); //year from 2000

                baseMarker = new GregorianCalendar(2000 + buf[5], buf[4] - 1, buf[3],
                        buf[2], buf[1], buf[0]).getTimeInMillis();

                buf[0] = (byte) inputStream.read();
                buf[1] = (byte) inputStream.read();

                intervalMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            else {
                HashMap<String, Float> measuresMap = new HashMap<>();

                //temperature in*C, 0.1*C precision
                float temperatureValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, temperatureValue);

                //humidity in %, 1% precision
                float humidityValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(2);
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, humidityValue);

                //pressure in hPa, 1 hPa precision
                if (hasPressureSensor) {
                    float pressureValue = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;
                    measuresMap.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, pressureValue);
                }

                points.add(new StatisticPoint(baseMarker, measuresMap));

                baseMarker += intervalMarker * 1000;
            }

        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);
    }

    /**
     * Same record layout and timing as parseStatisticIVTM7R; only the device type, through the
     * flag, chooses whether byte 3 is stored as pressure.
     */
    private void parseStatisticIVTM7M2V(boolean hasPressureSensor){

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        long baseMarker = -1;
        short intervalMarker = -1;
        byte[] buf = new byte[6];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        while (inputStream.available() != 0) {
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            int marker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Termination marker found
            if (marker == 0x5458454E)
                break;
                // Base marker found
            else if (marker == 0x454D4954) {
                // Get base marker data
                buf[0] = (byte) inputStream.read(); //sec
                buf[1] = (byte) inputStream.read(); //mim
                buf[2] = (byte) inputStream.read(); //hour
                buf[3] = (byte) inputStream.read(); //day
                buf[4] = (byte) inputStream.read(); //month
                buf[5] = (byte) inputStream.read(); //year from 2000

                baseMarker = new GregorianCalendar(2000 + buf[5], buf[4] - 1, buf[3],
                        buf[2], buf[1], buf[0]).getTimeInMillis();

                buf[0] = (byte) inputStream.read();
                buf[1] = (byte) inputStream.read();

                intervalMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            else {
                HashMap<String, Float> measuresMap = new HashMap<>();

                //temperature in*C, 0.1*C precision
                float temperatureValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0) / 10;
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, temperatureValue);

                //humidity in %, 1% precision
                float humidityValue = (float) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(2);
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, humidityValue);

                //pressure in hPa, 1 hPa precision
                if (hasPressureSensor) {
                    float pressureValue = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).get(3) + 700;
                    measuresMap.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, pressureValue);
                }

                points.add(new StatisticPoint(baseMarker, measuresMap));

                baseMarker += intervalMarker * 1000;
            }

        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Each 4-byte record holds up to two signed 16-bit values whose meaning comes from the config
     * word. Bits 8 to 15 are scanned in order, and the first two set bits claim record slots 0 and
     * 1 and channel parameters 0 and 1.
     */
    private void parseStatisticMAG6PD(){

        // Set bits 8-10 scale the raw value by 1/100 and bits 11-15 by 1/10; the lists are
        // disjoint, so one bit adds at most one value.
        List<Integer> twoBytesParamsConfigWordPositions = Arrays.asList(8, 9, 10);
        List<Integer> smallTwoBytesParamsConfigWordPositions = Arrays.asList(11, 12, 13, 14, 15);

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        long baseMarker = -1;
        short intervalMarker = -1;
        byte[] buf = new byte[6];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        while (inputStream.available() != 0) {
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            int marker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Termination marker found
            if (marker == 0x5458454E)
                break;
                // Base marker found
            else if (marker == 0x454D4954) {
                // Get base marker data
                buf[0] = (byte) inputStream.read(); //sec
                buf[1] = (byte) inputStream.read(); //mim
                buf[2] = (byte) inputStream.read(); //hour
                buf[3] = (byte) inputStream.read(); //day
                buf[4] = (byte) inputStream.read(); //month
                buf[5] = (byte) inputStream.read(); //year from 2000

                baseMarker = new GregorianCalendar(2000 + buf[5], buf[4] - 1, buf[3],
                        buf[2], buf[1], buf[0]).getTimeInMillis();

                buf[0] = (byte) inputStream.read();
                buf[1] = (byte) inputStream.read();

                intervalMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            else {

                HashMap<String, Float> measuresMap = new HashMap<>();

                for (int i = 8; i < 16; i++) {

                    // measuresMap.size() gives both the byte offset (size*2) and the parameter
                    // index, read before put. For example, with bits 9 and 12 set, bytes 0-1
                    // divided by 100 go to parameter 0 and bytes 2-3 divided by 10 go to parameter
                    // 1. With no bit set, the point is stored with an empty map.
                    if(mDeviceInformation.mConfigWord.testBit(i)
                    && measuresMap.size() < 2) {

                        if (twoBytesParamsConfigWordPositions.contains(i)) {
                            float measureValue = (float) ByteBuffer.wrap(buf)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getShort(measuresMap.size()*2) / 100;
                            measuresMap.put(mDevice.mChannels.get(0).mParameters.get(measuresMap.size()).mGUID, measureValue);
                        }
                        if (smallTwoBytesParamsConfigWordPositions.contains(i)) {
                            float measureValue = (float) ByteBuffer.wrap(buf)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getShort(measuresMap.size()*2) / 10;
                            measuresMap.put(mDevice.mChannels.get(0).mParameters.get(measuresMap.size()).mGUID, measureValue);
                        }
                    }
                }

                points.add(new StatisticPoint(baseMarker, measuresMap));

                // Timing advances exactly as in the other framed parsers: one interval per record
                // after the last base word.
                baseMarker += intervalMarker * 1000;
            }

        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Records carry their own time instead of base and interval words. Each starts with a 4-byte
     * little-endian unsigned count of seconds, followed by 2-byte temperature in tenths, 1-byte
     * humidity, and a 1-byte pressure offset from 700 hPa when config bit 11 is set, so a record
     * is 7 or 8 bytes. There is no termination word; the loop runs until the bytes run out.
     */
    private void parseStatisticIVTM7M7mUSB(){

        boolean statisticPressureExist = false;

        if (mDeviceInformation.mConfigWord.testBit(11)) {
            statisticPressureExist = true;
        }

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        long pointMarker = -1;
        byte[] buf = new byte[4];

        //open the inputstream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mBytes);

        // The seconds are taken as local wall-clock time, so subtracting the raw zone offset gives
        // epoch ms. The raw offset ignores daylight saving: e.g. 3600 s in a UTC+1 zone gives 0,
        // the case skipped below.
        while (inputStream.available() != 0) {

            // Get point marker data
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            buf[2] = (byte) inputStream.read();
            buf[3] = (byte) inputStream.read();

            // Read as unsigned integer
            pointMarker = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;

            // Convert seconds to millis
            pointMarker = pointMarker * 1000;

            // Apply current timezone offset
            pointMarker -= TimeZone.getDefault().getRawOffset();

            // Check that datetime is not 1970; such a record's values are skipped with it
            if(pointMarker == 0) {
                // Skips the rest of the record so the next read starts on a time field: 2
                // temperature bytes, 1 humidity byte and 1 pressure byte if present.
                inputStream.skip(statisticPressureExist ? 4 : 3);
                continue;
            }

            HashMap<String, Float> measuresMap = new HashMap<>();

            //temperature in*C, 0.1*C precision
            buf[0] = (byte) inputStream.read();
            buf[1] = (byte) inputStream.read();
            // buf[2..3] still hold time bytes, but getShort(0) reads only the two fresh
            // temperature bytes.
            float temperatureValue = (float) ByteBuffer.wrap(buf)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getShort(0) / 10;
            measuresMap.put(mDevice.mChannels.get(0).mParameters.get(0).mGUID, temperatureValue);

            //humidity in %, 1% precision
            buf[0] = (byte) inputStream.read();
            float humidityValue = (float) ByteBuffer.wrap(buf)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .get(0);
            measuresMap.put(mDevice.mChannels.get(0).mParameters.get(1).mGUID, humidityValue);

            //pressure in hPa, 1 hPa precision
            if(statisticPressureExist) {
                buf[0] = (byte) inputStream.read();
                // Same encoding as the framed parsers: one signed byte plus 700, e.g. 0x3C gives
                // 760 hPa.
                float pressureValue = ByteBuffer.wrap(buf)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .get(0) + 700;
                measuresMap.put(mDevice.mChannels.get(0).mParameters.get(2).mGUID, pressureValue);
            }

            points.add(new StatisticPoint(pointMarker, measuresMap));
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Parses a text export instead of binary data. Each line containing a dd.dd.dddd dd:dd:dd
     * timestamp becomes a point, and the tab-separated cells on it go to the device's parameters
     * in order, via mDevice.getParameter rather than channel 0's list. Lines without a timestamp,
     * or whose timestamp Utility.ParseUniversalEALDateTime rejects, are dropped.
     */
    private void parseStatisticUniversalEALDevice() {

        // Points list for collect data from input stream
        ArrayList<StatisticPoint> points = new ArrayList<>();

        String text = new String(mBytes, StandardCharsets.UTF_8);
        String[] textArray = text.split("\n");

        Pattern dateTimePattern = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}");
        // A match is a tab, optional spaces and an optional number with a minus sign and comma
        // decimals, so an empty cell still matches as a bare tab.
        Pattern valuePattern = Pattern.compile("\\t[ ]*(-?\\d+(,\\d+)?)?");


        for (String line: textArray
             ) {

            Matcher dateTimeMatcher = dateTimePattern.matcher(line);
            if(dateTimeMatcher.find()){
                // Try parse point datetime
                Date pointDatetime = Utility.ParseUniversalEALDateTime(dateTimeMatcher.group());
                if(pointDatetime == null) continue;

                HashMap<String, Float> measuresMap = new HashMap<>();

                int deviceParametersSize = mDevice.getParameters().size();

                Matcher valueMatcher = valuePattern.matcher(line);
                // At most one cell per parameter is read, and the loop stops once the line has no
                // more tabs. A cell that ParseFloat returns null for is left out but still uses up
                // its parameter index, so later cells stay aligned; e.g. a tail of tab, space,
                // 21,5, tab, tab, 40 gives three matches, the middle one a bare tab.
                for (int i = 0; i < deviceParametersSize; i++) {
                    if(valueMatcher.find()){
                        Float measureValue = Utility.ParseFloat(valueMatcher.group());
                        if(measureValue == null) continue;

                        measuresMap.put(mDevice.getParameter(i).mGUID, measureValue);
                    }else{
                        break;
                    }
                }

                // The point is added even if no cell parsed, so a line with only a timestamp
                // stores an empty measurement map.
                points.add(new StatisticPoint(pointDatetime.getTime(), measuresMap));
            }
        }

        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, mSQLCallback);

    }

    /**
     * Called by parseStatistic after the chosen parser has returned without throwing.
     */
    public abstract void onSuccess();
    public abstract void onProgress(double percent);
    public abstract void onFail();

}
