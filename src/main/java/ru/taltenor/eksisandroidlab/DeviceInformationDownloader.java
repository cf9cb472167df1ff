package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the current information of an instrument (measures, status, battery, memory) in the form
 * of StatisticParametersDownloader: the same type switch, the same broadcasts when Bluetooth is
 * off, the instrument is not bonded or USB permission is missing (then neither callback is called).
 *
 * Every family is read in two requests: R 0x0000..0x005F and the 2-byte config word in I (0x1000
 * for M7, 0x1800 for the others). Clock, memory pointer, flag word, ring-buffer size and config
 * word are taken where StatisticParametersDownloader and StatisticDownloader take them; mErrorWord
 * is the flag word exactly as the settings reader wraps it, so StatisticDownloader's "memory full"
 * bit (8, R: 4, MAG6PD: 7) is the bit the reader tests.
 * Chosen once for every family, in R:
 *  0x00 + 4*i  measures, float little-endian: parameter i in Device.getParameters() order;
 *              MAG6PD: slot i is the gas of config bit 8+i, reported only when that bit is set;
 *  0x40        battery, one byte, percent;
 *  0x42        failure word, little-endian: bit 0 temperature, 1 humidity, 2 pressure, 3 memory,
 *              4 power critical, 8..15 gas sensors in the config word's bit order.
 */
public abstract class DeviceInformationDownloader {

    // Расхождение часов прибора и телефона, после которого часы считаются несинхронными
    private static final long DATETIME_ASYNC_MS = 60000;

    private static final int MEASURES_ADDRESS = 0x00;
    private static final int BATTERY_ADDRESS = 0x40;
    private static final int FAILURE_ADDRESS = 0x42;
    private static final int REGISTERS_COUNT = 0x60;

    // Поля
    private Context mContext;
    private Device mDevice;
    private UsbDevice mUsbDevice;

    // Разбор регистров, своих для каждого семейства
    private interface Layout {
        void decode(ByteBuffer registers, DeviceInformation deviceInformation);
    }

    // Конструктор
    public DeviceInformationDownloader(Context context) {
        mContext = context;
    }

    public void getDeviceInformation(Intent intentService) {

        // Десериализация переданного устройства
        mDevice = (Device) intentService.getSerializableExtra(Device.class.getName());

        // Десериализация переданного USB-устройства
        mUsbDevice = intentService.getParcelableExtra(UsbDevice.class.getName());

        switch (mDevice.mType) {
            case DeviceFactory.IVTM7_M7_1:
            case DeviceFactory.IVTM7_M7D_1:
                getDeviceInformationIVTM7M71();
                break;
            case DeviceFactory.IVTM7_M7:
            case DeviceFactory.IVTM7_M7D:
                getDeviceInformationIVTM7M7();
                break;
            case DeviceFactory.IVTM7_R02:
            case DeviceFactory.IVTM7_R02D:
            case DeviceFactory.IVTM7_R03:
            case DeviceFactory.IVTM7_R03D:
                getDeviceInformationIVTM7R();
                break;
            case DeviceFactory.IVTM7_M2V:
            case DeviceFactory.IVTM7_M2DV:
                getDeviceInformationIVTM7M2V();
                break;
            case DeviceFactory.MAG6_PD:
                getDeviceInformationMAG6PD();
                break;
            case DeviceFactory.IVTM7_M7_mUSB:
            case DeviceFactory.IVTM7_M7D_mUSB:
            case DeviceFactory.IVTM7_M7_LE:
            case DeviceFactory.IVTM7_M7D_LE:
                getDeviceInformationIVTM7M7mUSB();
                break;
            default:
                onFail();
        }
    }

    // ИВТМ-7 М71: flag word R 0x1C, pointer R 0x18, clock R 0x1E, ring-buffer size R 0x32
    public void getDeviceInformationIVTM7M71() {
        readBluetooth(searchBluetoothDevice(true), 0x1800, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.getShort(0x1C));
            di.mMemoryUsage = memoryUsage(di, 8, r.getInt(0x18) & 0xffffffffL, r.getInt(0x32) & 0xffffffffL);
            di.mDatetime = Utility.ParseTaltenor6DateTime(Arrays.copyOfRange(r.array(), 0x1E, 0x24));
        });
    }

    // ИВТМ-7 М7: flag word R 0x0E, pointer R 0x10, clock R 0x14, ring-buffer size fixed
    public void getDeviceInformationIVTM7M7() {
        readBluetooth(searchBluetoothDevice(true), 0x1000, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.getShort(0x0E));
            di.mMemoryUsage = memoryUsage(di, 8, r.getShort(0x10) & 0xffffL, 32752);
            di.mDatetime = Utility.ParseTaltenor6DateTime(Arrays.copyOfRange(r.array(), 0x14, 0x1A));
        });
    }

    // ИВТМ-7 R: flag byte R 0x1E, pointer R 0x14, clock R 0x18, ring-buffer size R 0x24
    public void getDeviceInformationIVTM7R() {
        readUsb(0x1800, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.get(0x1E));
            di.mMemoryUsage = memoryUsage(di, 4, r.getInt(0x14) & 0xffffffffL, r.getInt(0x24) & 0xffffffffL);
            di.mDatetime = Utility.ParseTaltenor6DateTime(Arrays.copyOfRange(r.array(), 0x18, 0x1E));
        });
    }

    // ИВТМ-7 М2V: flag byte R 0x1C (sign-extended, as the reader tests it), pointer R 0x18,
    // clock R 0x1E, ring-buffer size R 0x32
    public void getDeviceInformationIVTM7M2V() {
        readUsb(0x1800, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.get(0x1C));
            di.mMemoryUsage = memoryUsage(di, 8, r.getInt(0x18) & 0xffffffffL, r.getInt(0x32) & 0xffffffffL);
            di.mDatetime = Utility.ParseTaltenor6DateTime(Arrays.copyOfRange(r.array(), 0x1E, 0x24));
        });
    }

    // МАГ-6: flag byte R 0x4E, pointer R 0x4C (the 2 bytes the reset clears), clock R 0x50,
    // ring-buffer size fixed
    public void getDeviceInformationMAG6PD() {
        readUsb(0x1800, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.get(0x4E));
            di.mMemoryUsage = memoryUsage(di, 7, r.getShort(0x4C) & 0xffffL, 0xffe0);
            di.mDatetime = Utility.ParseTaltenor6DateTime(Arrays.copyOfRange(r.array(), 0x50, 0x56));
        });
    }

    // ИВТМ-7 М7 mUSB: flag word R 0x1C, pointer R 0x18, clock R 0x20 (local seconds),
    // ring-buffer size R 0x32
    public void getDeviceInformationIVTM7M7mUSB() {
        readBluetooth(searchBluetoothDevice(false), 0x1800, (r, di) -> {
            di.mErrorWord = BigInteger.valueOf(r.getShort(0x1C));
            di.mMemoryUsage = memoryUsage(di, 8, r.getInt(0x18) & 0xffffffffL, r.getInt(0x32) & 0xffffffffL);
            di.mDatetime = new Date((r.getInt(0x20) & 0xffffffffL) * 1000L - TimeZone.getDefault().getRawOffset());
        });
    }

    // Bluetooth-устройство прибора; null (после сообщения сервису), если Bluetooth выключен или прибор не сопряжён
    private BluetoothDevice searchBluetoothDevice(boolean bonded) {
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            mContext.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED"));
            return null;
        }
        BluetoothDevice device = bonded ? BluetoothProvider.SearchForBondedDevice(mDevice.mMAC) : mDevice.getBluetoothDevice();
        if (device == null)
            mContext.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED"));
        return device;
    }

    private ReadExchangeRequest[] requests(int configAddress) {
        return new ReadExchangeRequest[] {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x0000, REGISTERS_COUNT),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, configAddress, 2)
        };
    }

    private void readBluetooth(BluetoothDevice device, int configAddress, final Layout layout) {
        if (device == null)
            return;
        (new BluetoothTaltenorExchangeThread(mContext, device, requests(configAddress)) {
            @Override
            public void onSuccess(byte[][] replyDatas) {
                decode(replyDatas, layout);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }
        }).start();
    }

    private void readUsb(int configAddress, final Layout layout) {
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
            mContext.sendBroadcast(new Intent("DEVICE_INTENT_SERVICE_USB_DENIED"));
            return;
        }
        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests(configAddress)) {
            @Override
            public void onSuccess(byte[][] replyDatas) {
                decode(replyDatas, layout);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {
                DeviceInformationDownloader.this.onFail();
            }
        }).start();
    }

    // Общие для всех семейств поля: конфигурационное слово, измерения, батарея, отказы
    private void decode(byte[][] replyDatas, Layout layout) {
        DeviceInformation di = new DeviceInformation();
        ByteBuffer r = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN);
        di.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
        layout.decode(r, di);

        if (mDevice.mType == DeviceFactory.MAG6_PD) {
            for (int bit = 8; bit < 16; bit++)
                if (di.mConfigWord.testBit(bit))
                    di.mMeasures.add((double) r.getFloat(MEASURES_ADDRESS + 4 * (bit - 8)));
        }
        else {
            for (int i = 0; i < mDevice.getParameters().size(); i++)
                di.mMeasures.add((double) r.getFloat(MEASURES_ADDRESS + 4 * i));
        }

        di.mBattery = r.get(BATTERY_ADDRESS) & 0xff;

        BigInteger failures = BigInteger.valueOf(r.getShort(FAILURE_ADDRESS) & 0xffff);
        di.mTemperatureFail = failures.testBit(0);
        di.mHumidityFail = failures.testBit(1);
        di.mPressureFail = failures.testBit(2);
        di.mRAMFail = failures.testBit(3);
        di.mPowerCritical = failures.testBit(4);
        di.mMethaneFail = failures.testBit(8);
        di.mOxygenFail = failures.testBit(9);
        di.mCarbonDioxideFail = failures.testBit(10);
        di.mCarbonMonoxideFail = failures.testBit(11);
        di.mAmmoniaFail = failures.testBit(12);
        di.mHydrogenSulphideFail = failures.testBit(13);
        di.mNitrogenDioxideFail = failures.testBit(14);
        di.mSulfurDioxideFail = failures.testBit(15);

        di.mDatetimeAsync = Math.abs(di.mDatetime.getTime() - Calendar.getInstance().getTimeInMillis()) > DATETIME_ASYNC_MS;

        onSuccess(di);
    }

    // Указатель, размер и занятость памяти как в StatisticParametersDownloader: 100 %, если поднят бит заполнения
    private static double memoryUsage(DeviceInformation di, int fullBit, long memoryPointer, long ringBufferSize) {
        di.mWriteAddr = memoryPointer;
        di.mStatisticSize = ringBufferSize;
        return di.mErrorWord.testBit(fullBit) ? 100 : 100 * (double) memoryPointer / (double) ringBufferSize;
    }

    // Абстрактный метод-обработчик успешного выполнения запроса
    public abstract void onSuccess(DeviceInformation deviceInformation);

    // Абстрактный метод-обработчик неудачного выполнения запроса
    public abstract void onFail();
}
