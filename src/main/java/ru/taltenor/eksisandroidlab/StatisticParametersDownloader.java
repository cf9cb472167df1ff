package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Reads and writes the statistic-recording settings of several device models. Subclasses receive
 * the outcome through onSuccess or onFail. If Bluetooth is off, the Bluetooth device is not found
 * or USB permission is missing, a method only sends a broadcast and returns, so neither callback
 * is called.
 */
public abstract class StatisticParametersDownloader {

    // Поля
    private Context mContext;

    // Конструктор
    public StatisticParametersDownloader(Context context) {
        // This context is used for every status broadcast and is passed to each exchange thread.
        mContext = context;
    }

    /**
     * Reads the statistic parameters of the device carried in the intent. The Device extra stored
     * under Device.class.getName() is required; without it mDevice is null and the switch throws.
     * The UsbDevice extra is used only by the USB models and may be absent for the Bluetooth ones.
     */
    public void getStatisticParameters(Intent intentService) {

        // Десериализация переданного устройства
        mDevice = (Device) intentService.getSerializableExtra(Device.class.getName());

        // Десериализация переданного USB-устройства
        mUsbDevice = intentService.getParcelableExtra(UsbDevice.class.getName());

        // В зависимости от типа устройства, вызываем соответствующий метод
        switch (mDevice.mType) {

            // Types 1 and 2 are read over Bluetooth with the M71 layout.
            case DeviceFactory.IVTM7_M7_1:
                getStatisticParametersIVTM7M71();
                break;

            case DeviceFactory.IVTM7_M7D_1:
                getStatisticParametersIVTM7M71();
                break;

            // Types 3 and 4 use the M7 layout over Bluetooth.
            case DeviceFactory.IVTM7_M7:
                getStatisticParametersIVTM7M7();
                break;

            case DeviceFactory.IVTM7_M7D:
                getStatisticParametersIVTM7M7();
                break;

            // Types 5 to 8 share the R layout over USB.
            case DeviceFactory.IVTM7_R02:
                getStatisticParametersIVTM7R();
                break;

            case DeviceFactory.IVTM7_R02D:
                getStatisticParametersIVTM7R();
                break;

            case DeviceFactory.IVTM7_R03:
                getStatisticParametersIVTM7R();
                break;

            case DeviceFactory.IVTM7_R03D:
                getStatisticParametersIVTM7R();
                break;

            // Types 9 and 10 use the M2V layout over USB.
            case DeviceFactory.IVTM7_M2V:
                getStatisticParametersIVTM7M2V();
                break;

            case DeviceFactory.IVTM7_M2DV:
                getStatisticParametersIVTM7M2V();
                break;

            // Type 11 uses the MAG6PD layout over USB.
            case DeviceFactory.MAG6_PD:
                getStatisticParametersMAG6PD();
                break;

            // Types 12 to 15 use the M7 mUSB layout over Bluetooth.
            case DeviceFactory.IVTM7_M7_mUSB:
                getStatisticParametersIVTM7M7mUSB();
                break;

            case DeviceFactory.IVTM7_M7D_mUSB:
                getStatisticParametersIVTM7M7mUSB();
                break;

            case DeviceFactory.IVTM7_M7_LE:
                getStatisticParametersIVTM7M7mUSB();
                break;

            case DeviceFactory.IVTM7_M7D_LE:
                getStatisticParametersIVTM7M7mUSB();
                break;

            // An unknown type fails at once through onFail, without any broadcast.
            default:
                onFail();
        }
    }

    /**
     * The writers change single bits of statisticParameters.mConfigWord and send the whole word
     * back. The object is therefore expected to carry the word read from the same device, because
     * every other bit is written as it stands. mConfigWord must be non-null for every model except
     * MAG6PD, which writes no configuration word.
     */
    public void setStatisticParameters(Intent intentService, final StatisticParameters statisticParameters) {

        // Десериализация переданного устройства
        mDevice = (Device) intentService.getSerializableExtra(Device.class.getName());

        // Десериализация переданного USB-устройства
        mUsbDevice = intentService.getParcelableExtra(UsbDevice.class.getName());

        // В зависимости от типа устройства, вызываем соответствующий метод
        switch (mDevice.mType) {

            // This type mapping must stay identical to the one in getStatisticParameters, so that
            // values are written back in the layout they were read from.
            case DeviceFactory.IVTM7_M7_1:
                setStatisticParametersIVTM7M71(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7D_1:
                setStatisticParametersIVTM7M71(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7:
                setStatisticParametersIVTM7M7(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7D:
                setStatisticParametersIVTM7M7(statisticParameters);
                break;

            case DeviceFactory.IVTM7_R02:
                setStatisticParametersIVTM7R(statisticParameters);
                break;

            case DeviceFactory.IVTM7_R02D:
                setStatisticParametersIVTM7R(statisticParameters);
                break;

            case DeviceFactory.IVTM7_R03:
                setStatisticParametersIVTM7R(statisticParameters);
                break;

            case DeviceFactory.IVTM7_R03D:
                setStatisticParametersIVTM7R(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M2V:
                setStatisticParametersIVTM7M2V(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M2DV:
                setStatisticParametersIVTM7M2V(statisticParameters);
                break;

            case DeviceFactory.MAG6_PD:
                setStatisticParametersMAG6PD(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7_mUSB:
                setStatisticParametersIVTM7M7mUSB(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7D_mUSB:
                setStatisticParametersIVTM7M7mUSB(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7_LE:
                setStatisticParametersIVTM7M7mUSB(statisticParameters);
                break;

            case DeviceFactory.IVTM7_M7D_LE:
                setStatisticParametersIVTM7M7mUSB(statisticParameters);
                break;

            default:
                onFail();
        }
    }





    // Поля
    private Device mDevice;
    /**
     * Both fields are replaced on every get or set call. They are read only before an exchange
     * thread is built, so a later call does not change an exchange that is already running.
     */
    private UsbDevice mUsbDevice;

    // Метод получения статистических параметров для прибора ИВТМ-7 М71
    public void getStatisticParametersIVTM7M71() {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x001E, 6),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1804, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x0018, 4),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x001C, 2),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0x0032, 4)
        };

        // Запускаем поток обмена по Bluetooth для чтения статистических параметров ИВТМ-7 М71
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            // replyDatas[i] is taken as the reply to requests[i]: 0 is the date, 1 the period
            // (0x1804), 2 the configuration word (0x1800), 3 the memory pointer, 4 the flag word
            // and 5 the ring-buffer size. Reordering the requests shifts every index below.
            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                Calendar localCalendar = GregorianCalendar.getInstance();
                // The six bytes at register 0x001E arrive as seconds, minutes, hours, day, month
                // and year. Each byte is signed, and values up to 127 pass through unchanged.
                localCalendar.set(Calendar.SECOND, replyDatas[0][0]);
                localCalendar.set(Calendar.MINUTE, replyDatas[0][1]);
                localCalendar.set(Calendar.HOUR_OF_DAY, replyDatas[0][2]);
                localCalendar.set(Calendar.DAY_OF_MONTH, replyDatas[0][3]);
                // Calendar.MONTH counts from 0 while the device counts from 1, so 1 (January)
                // becomes 0.
                localCalendar.set(Calendar.MONTH, replyDatas[0][4] - 1);
                // The year arrives as two digits: 24 becomes 2024.
                localCalendar.set(Calendar.YEAR, replyDatas[0][5] + 2000);
                // Fields not set above, such as milliseconds, keep the values getInstance() took
                // from the current clock. The time zone is the default one.
                statisticParameters.mDatetime = localCalendar.getTime();

                // Получение периода записи статистических данных
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[1]);
                // Masking with 0xFFFF reads the period as unsigned. Bytes 0xFF 0xFF give 65535
                // rather than -1, and bytes 0x10 0x0E give 3600.
                statisticParameters.mPeriod = bufferedData.order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[2]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Получение типа статистических данных
                statisticParameters.mStatisticType = (statisticParameters.mConfigWord.testBit(8)) ? StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;

                // Получение режима записи при переходе из режима сна
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(10);

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[3]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                long ringBufferSize = ByteBuffer.wrap(replyDatas[5]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                // If bit 8 of the word at register 0x001C is set, memory is reported as 100 %
                // whatever the pointer says. Otherwise usage is pointer over size in percent: 8192
                // of 32768 gives 25.0. A zero size gives Infinity or NaN from the double division,
                // not an exception.
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[4]).order(ByteOrder.LITTLE_ENDIAN).getShort(0)).testBit(8) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            // Progress is dropped, so callers of this class learn only the final outcome.
            @Override
            public void onProgress(double percentCompleted) {

            }

            // The qualified this is needed because this anonymous class has its own onFail(); an
            // unqualified call would call itself again and never reach the outer handler.
            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора ИВТМ-7 М71
    public void setStatisticParametersIVTM7M71(final StatisticParameters statisticParameters) {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Модификация конфигурационного слова в соответствии с передаваемыми статистическими параметрами
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            // This is the inverse of the reader: bit 8 set means LINEAR, bit 8 clear means CYCLIC.
            // Any type other than CYCLIC, null included, sets the bit.
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }
        // mWriteInSleepMode is unboxed by this test, so it must not be null. Readers for the other
        // models store null in it. Bit 10 is the bit the M71 reader decodes it from.
        if (statisticParameters.mWriteInSleepMode) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(10);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(10);
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

        // Запрос на запись даты и времени
        byte[] localBuffer = new byte[6];
        // The month is stored counting from 1 and the year as its last two digits, so 2024 becomes
        // 24. All values stay below 128 and fit in a byte.
        localBuffer[0] = (byte) GregorianCalendar.getInstance().get(Calendar.SECOND);
        localBuffer[1] = (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE);
        localBuffer[2] = (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localBuffer[3] = (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);
        localBuffer[4] = (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        localBuffer[5] = (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000);
        // This uses the same register 0x001E and byte order that the reader decodes.
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x001E, localBuffer);

        // Запрос на запись конфигурационного слова
        byte[] writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        // shortValue() keeps the low 16 bits of the two's-complement value. A word read as a
        // negative short (bit 15 set) is therefore written back with the same bits. Register
        // 0x1800 is where the reader takes it from.
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, writeData);

        // Запрос на запись периода записи статистических данных
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        // The period is cut to 16 bits. Values up to 65535 survive the round trip through the
        // reader's unsigned mask; larger values wrap. Register 0x1804 is the one the reader uses.
        requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1804, writeData);

        // Запускаем поток обмена по Bluetooth для записи статистических параметров
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            // The qualified call is needed because this class's onSuccess(byte[][]) hides the
            // outer method by name. replyDatas is ignored, and the caller gets back the same
            // object with mConfigWord already changed above.
            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Переменные получения параметров прибора ИВТМ-7 М7 по Bluetooth

    // Поля
    private final static int StartAddress1M7_ = 0x0000;
    /**
     * Block 1 covers registers 0x0000 to 0x0024 (37 bytes). The full-flag word at offset 14, the
     * memory pointer at offset 16 and the date at offsets 20 to 25 must all fall inside it.
     */
    private final static int ByteCount1M7_ = 0x0025;
    private final static int StartAddress2M7_ = 0x1000;
    /**
     * Block 2 covers registers 0x1000 to 0x1013 (20 bytes). It holds the configuration word at
     * offset 0 and the period at offset 16.
     */
    private final static int ByteCount2M7_ = 0x0014;

    // Метод получения статистических параметров для прибора ИВТМ-7 М7
    public void getStatisticParametersIVTM7M7() {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, StartAddress1M7_, ByteCount1M7_),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, StartAddress2M7_, ByteCount2M7_)
        };

        // Запускаем поток обмена по Bluetooth для чтения статистических параметров ИВТМ-7 М7
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                byte[] localBuffer = new byte[6];
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[0]);
                // Offset 20 is register 0x0014, where the writer puts the date. position() affects
                // only the relative get below; the absolute getShort calls that follow ignore it.
                bufferedData.position(20);
                bufferedData.get(localBuffer, 0, localBuffer.length);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(localBuffer);

                // Получение периода записи статистических данных
                bufferedData = ByteBuffer.wrap(replyDatas[1]);
                // Offset 16 of the block at 0x1000 is register 0x1010, the address the writer uses
                // for the period.
                statisticParameters.mPeriod = bufferedData.order(ByteOrder.LITTLE_ENDIAN).getShort(16) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Тип статистических данных не используется
                statisticParameters.mStatisticType = null;

                // Режим записи при переходе из режима сна не используется
                statisticParameters.mWriteInSleepMode = null;

                // Получение режима записи при включении
                statisticParameters.mWriteOn = statisticParameters.mConfigWord.testBit(15);

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(16) & 0xffffffffL;
                // No size register is read for this model, so a fixed 32752 is used: a pointer of
                // 16376 gives 50 %.
                long ringBufferSize = 32752;
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(14)).testBit(8) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора ИВТМ-7 М7
    public void setStatisticParametersIVTM7M7(final StatisticParameters statisticParameters) {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Модификация конфигурационного слова в соответствии с передаваемыми статистическими параметрами
        if (statisticParameters.mWriteOn) {
            // mWriteOn is unboxed by the test above and must not be null. Bit 15 is the bit the M7
            // reader decodes it from.
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(15);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(15);
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

        // Запрос на запись даты и времени
        byte[] localBuffer = new byte[6];
        localBuffer[0] = (byte) GregorianCalendar.getInstance().get(Calendar.SECOND);
        localBuffer[1] = (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE);
        localBuffer[2] = (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localBuffer[3] = (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);
        localBuffer[4] = (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        localBuffer[5] = (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000);
        // Register 0x0014 is offset 20 of the block the reader fetches from 0x0000.
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x0014, localBuffer);

        // Запрос на запись конфигурационного слова
        byte[] writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1000, writeData);

        // Запрос на запись периода записи статистических данных
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        // Register 0x1010 is offset 16 of the reader's block at 0x1000.
        requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1010, writeData);

        // Запускаем поток обмена по Bluetooth для записи статистических параметров
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод получения статистических параметров для прибора ИВТМ-7 R по USB
    public void getStatisticParametersIVTM7R() {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 40),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, 8)
        };

        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                byte[] localBuffer = new byte[6];
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[0]);
                // Offset 24 is register 0x0018, where the writer puts the date.
                bufferedData.position(24);
                bufferedData.get(localBuffer, 0, localBuffer.length);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(localBuffer);

                // Получение периода записи статистических данных
                statisticParameters.mPeriod = ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Получение типа статистических данных
                statisticParameters.mStatisticType = (statisticParameters.mConfigWord.testBit(8)) ? StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;

                // Получение режима записи при переходе из режима сна
                statisticParameters.mWriteInSleepMode = null;

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(20) & 0xffffffffL;
                // Bytes 36 to 39 are the last four of the 40-byte block. Moving either offset
                // further would read past the end of the reply.
                long ringBufferSize = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(36) & 0xffffffffL;
                // Memory counts as full when bit 4 of byte 30 is set. Sign extension of the byte
                // does not affect bit 4.
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[0]).get(30)).testBit(4) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора ИВТМ-7 R по USB
    public void setStatisticParametersIVTM7R(final StatisticParameters statisticParameters) {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Модификация конфигурационного слова в соответствии с передаваемыми статистическими параметрами
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            // Bit 8 is the bit the R reader tests for LINEAR. Both null and LINEAR set it.
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(8);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(8);
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

        // Запрос на запись даты и времени
        byte[] localBuffer = new byte[6];
        localBuffer[0] = (byte) GregorianCalendar.getInstance().get(Calendar.SECOND);
        localBuffer[1] = (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE);
        localBuffer[2] = (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localBuffer[3] = (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);
        localBuffer[4] = (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        localBuffer[5] = (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000);
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x0018, localBuffer);

        // Запрос на запись конфигурационного слова
        byte[] writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, writeData);

        // Запрос на запись периода записи статистических данных
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        // The period goes to 0x1802 and the configuration word to 0x1800, which are offsets 2 and
        // 0 of the reader's second block.
        requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1802, writeData);

        // Запускаем поток обмена по USB для записи статистических параметров
        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод получения статистических параметров для прибора семейства ИВТМ-7 М2V по USB
    public void getStatisticParametersIVTM7M2V() {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 54),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, 8)
        };

        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                byte[] localBuffer = new byte[6];
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[0]);
                // Offset 30 is register 0x001E, the address the writer uses.
                bufferedData.position(30);
                bufferedData.get(localBuffer, 0, localBuffer.length);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(localBuffer);

                // Получение периода записи статистических данных
                statisticParameters.mPeriod = ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Получение типа статистических данных
                statisticParameters.mStatisticType = (statisticParameters.mConfigWord.testBit(13)) ? StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;

                // Получение режима записи при переходе из режима сна
                statisticParameters.mWriteInSleepMode = null;

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xffffffffL;
                // The size occupies bytes 50 to 53, the last four of the 54-byte block.
                long ringBufferSize = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xffffffffL;
                // BigInteger.valueOf(byte) sign-extends, so testBit(8) here is true exactly when
                // bit 7 of byte 28 is set. Example: 0x80 reads as -128 and tests true; 0x7F tests
                // false.
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[0]).get(28)).testBit(8) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора семейства ИВТМ-7 М2V по USB
    public void setStatisticParametersIVTM7M2V(final StatisticParameters statisticParameters) {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Модификация конфигурационного слова в соответствии с передаваемыми статистическими параметрами
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            // For this model the type is kept in bit 13, the same bit the reader tests.
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(13);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(13);
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

        // Запрос на запись даты и времени
        byte[] localBuffer = new byte[6];
        localBuffer[0] = (byte) GregorianCalendar.getInstance().get(Calendar.SECOND);
        localBuffer[1] = (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE);
        localBuffer[2] = (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localBuffer[3] = (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);
        localBuffer[4] = (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        localBuffer[5] = (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000);
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x001E, localBuffer);

        // Запрос на запись конфигурационного слова
        byte[] writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, writeData);

        // Запрос на запись периода записи статистических данных
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1802, writeData);

        // Запускаем поток обмена по USB для записи статистических параметров
        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод получения статистических параметров для прибора МАГ-6 по USB
    public void getStatisticParametersMAG6PD() {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, 0, 95),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, 72)
        };

        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                byte[] localBuffer = new byte[6];
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[0]);
                // Offset 80 is the same register that the writer addresses as decimal 80.
                bufferedData.position(80);
                bufferedData.get(localBuffer, 0, localBuffer.length);
                statisticParameters.mDatetime = Utility.ParseTaltenor6DateTime(localBuffer);

                // Получение периода записи статистических данных
                statisticParameters.mPeriod = ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Получение типа статистических данных
                statisticParameters.mStatisticType = null;

                // Получение режима записи при переходе из режима сна
                statisticParameters.mWriteInSleepMode = null;

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(76) & 0xffffffffL;
                // No size register is read for this model. 0xFFE0 is 65504, so a pointer of 32752
                // gives 50 %.
                long ringBufferSize = 0xffe0;
                // The byte is sign-extended by BigInteger.valueOf, and bit 7 is its top bit, so
                // 0x80 tests true and 0x7F tests false.
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[0]).get(78)).testBit(7) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора МАГ-6 по USB
    public void setStatisticParametersMAG6PD(final StatisticParameters statisticParameters) {

        // Если нет разрешения USB для данного устройства, вызываем соответствующее сообщение и выходим из метода
        if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[2];

        // Запрос на запись даты и времени
        byte[] localBuffer = new byte[6];
        localBuffer[0] = (byte) GregorianCalendar.getInstance().get(Calendar.SECOND);
        localBuffer[1] = (byte) GregorianCalendar.getInstance().get(Calendar.MINUTE);
        localBuffer[2] = (byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localBuffer[3] = (byte) GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);
        localBuffer[4] = (byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
        localBuffer[5] = (byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000);
        // This writer sends no configuration word, only the date at 80 and the period at 0x1802.
        // mConfigWord and mStatisticType are not used.
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 80, localBuffer);

        // Запрос на запись периода записи статистических данных
        byte[] writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1802, writeData);

        // Запускаем поток обмена по USB для записи статистических параметров
        (new UsbTaltenorExchangeThread(mContext, mUsbDevice, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Переменные получения параметров прибора ИВТМ-7 М7 mUSB по Bluetooth

    // Константы регистров чтения статистических параметров для прибора ИВТМ-7 М7 mUSB по Bluetooth
    private final static int StartAddress1V2_ = 0x0000;
    /**
     * Block 1 is 64 bytes. The memory pointer at 24, the full-flag word at 28, the time at 32 to
     * 35 and the buffer size at 50 to 53 all fall inside it.
     */
    private final static int ByteCount1V2_ = 0x0040;
    private final static int StartAddress2V2_ = 0x1800;
    /**
     * Eight bytes from 0x1800 hold the configuration word at offset 0 and the period at offset 2.
     */
    private final static int ByteCount2V2_ = 0x0008;

    // Метод получения статистических параметров для прибора ИВТМ-7 М7 mUSB по Bluetooth
    public void getStatisticParametersIVTM7M7mUSB() {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = mDevice.getBluetoothDevice();

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Формируем массив запросов на чтение регистров
        ReadExchangeRequest[] requests = {
                new ReadExchangeRequest(ExchangeRequest.MEMORY_R, StartAddress1V2_, ByteCount1V2_),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_I, StartAddress2V2_, ByteCount2V2_)
        };

        // Запускаем поток обмена по Bluetooth для чтения статистических параметров ИВТМ-7 М7 mUSB
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            // replyDatas[0] is the 64-byte block from 0x0000 and replyDatas[1] is the 8 bytes from
            // 0x1800, in request order.
            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Объект, в который запишем принятые данные
                StatisticParameters statisticParameters = new StatisticParameters();

                // Получение даты и времени
                long unixTimeInSeconds = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(32) & 0x0ffffffffL;
                // The stored seconds are treated as local wall-clock time counted from the epoch,
                // so the default zone's raw offset is subtracted to get the real instant. Example:
                // in a UTC+3 zone a reading of 43200 (12:00) becomes 09:00 UTC and still displays
                // as 12:00 locally. getRawOffset() leaves out daylight saving.
                statisticParameters.mDatetime = new Date(unixTimeInSeconds * 1000L - TimeZone.getDefault().getRawOffset());

                // Получение периода записи статистических данных
                ByteBuffer bufferedData = ByteBuffer.wrap(replyDatas[1]);
                // The period is read as unsigned 16 bits, as in the other readers, so 0xFFFF gives
                // 65535.
                statisticParameters.mPeriod = bufferedData.order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0x0000ffff;

                // Получение конфигурационного слова
                statisticParameters.mConfigWord = BigInteger.valueOf(ByteBuffer.wrap(replyDatas[1]).order(ByteOrder.LITTLE_ENDIAN).getShort(0));

                // Получение типа статистических данных
                statisticParameters.mStatisticType = (statisticParameters.mConfigWord.testBit(13)) ? StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;

                // Получение режима записи при переходе из режима сна
                statisticParameters.mWriteInSleepMode = statisticParameters.mConfigWord.testBit(12);

                // Получение зоны занятости памяти
                long memoryPointer = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(24) & 0xffffffffL;
                long ringBufferSize = ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(50) & 0xffffffffL;
                // Memory counts as full when bit 8 of the word at offset 28 is set. Otherwise
                // usage is pointer over size in percent: 1000 of 4000 gives 25.0.
                statisticParameters.mMemoryUsage =
                        BigInteger.valueOf(ByteBuffer.wrap(replyDatas[0]).order(ByteOrder.LITTLE_ENDIAN).getShort(28)).testBit(8) ?
                                100 : 100 * (double) memoryPointer / (double) ringBufferSize;

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Метод записи статистических параметров для прибора ИВТМ-7 М7 mUSB по Bluetooth
    public void setStatisticParametersIVTM7M7mUSB(final StatisticParameters statisticParameters) {

        // Если Bluetooth выключен, вызываем соответствующее сообщение и выходим из метода
        if (!BluetoothProvider.CheckBluetoothEnabled()) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Выполняем поиск Bluetooth-устройства с указанным MAC-адресом
        final BluetoothDevice device = mDevice.getBluetoothDevice();

        // Если не удалось найти устройство, вызываем соответствующее сообщение и выходим из метода
        if (device == null) {

            // Создаем интент-сообщение сервисному классу
            Intent intentMessage = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");

            // Отправляем сообщение
            mContext.sendBroadcast(intentMessage);

            // Выходим из метода
            return;
        }

        // Модификация конфигурационного слова в соответствии с передаваемыми статистическими параметрами
        if (statisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(13);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(13);
        }
        // mWriteInSleepMode is unboxed here and must not be null.
        if (statisticParameters.mWriteInSleepMode) {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.setBit(12);
        } else {
            statisticParameters.mConfigWord = statisticParameters.mConfigWord.clearBit(12);
        }

        // Формируем массив запросов на запись регистров
        WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

        // Запрос на запись даты и времени
        int unixTimeInSeconds = (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000L);
        // This mirrors the read conversion: the raw offset is added before dividing, so reading
        // the value back gives the current instant. The int cast keeps the low 32 bits, and the
        // reader's 0xFFFFFFFF mask restores any value below 2^32.
        byte[] writeData = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(unixTimeInSeconds).array();
        // Register 32 is where the reader takes its four time bytes from, getInt(32) of the block
        // that starts at 0.
        requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 32, writeData);

        // Запрос на запись конфигурационного слова
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mConfigWord.shortValue()).array();
        // These are the registers the reader takes at offsets 0 and 2 of its 0x1800 block.
        requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1800, writeData);

        // Запрос на запись периода записи статистических данных
        writeData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(statisticParameters.mPeriod.shortValue()).array();
        requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_I, 0x1802, writeData);

        // Запускаем поток обмена по Bluetooth для записи статистических параметров
        (new BluetoothTaltenorExchangeThread(mContext, device, requests) {

            @Override
            public void onSuccess(byte[][] replyDatas) {

                // Вызов метода-обработчика успешного выполнения запроса
                StatisticParametersDownloader.this.onSuccess(statisticParameters);
            }

            @Override
            public void onProgress(double percentCompleted) {

            }

            @Override
            public void onFail() {

                // Вызов метода-обработчика неудачного выполнения запроса
                StatisticParametersDownloader.this.onFail();
            }
        }).start();
    }

    // Абстрактный метод-обработчик успешного выполнения запроса на получение статистических параметров
    public abstract void onSuccess(StatisticParameters statisticParameters);

    // Абстрактный метод-обработчик неудачного выполнения запроса на получение статистических параметров
    public abstract void onFail();
}
