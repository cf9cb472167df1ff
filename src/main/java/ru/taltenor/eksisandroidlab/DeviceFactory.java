/*
 * Builds, stores, loads and removes `Device` objects by combining `ChannelFactory`,
 * `ParameterFactory` and `SQLProvider`. `CreateDevice` gives most models one ready-made channel
 * and stores the device; `MAG6_PD` stays uninitialized until `InitializeDevice` reads its
 * configuration word and adds one parameter per set bit from 8 to 15. Statistics storage is
 * created only for initialized devices. `SaveDevice`, `LoadDevice` and `DestroyDevice` walk the
 * device's channels (and their parameters) through the factories and the provider.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

/**
 * Статичный класс для создания и настройки устройств. Содержит константы с описанием типов устройств
 */

public abstract class DeviceFactory {

    /**
     * Each type code is passed together with `R.array.device_types` to `Utility.GetArrayElement`
     * to get the device name, and it is stored in `mType`.
     */
    public final static int IVTM7M_TRACKER = 0;

    public final static int IVTM7_M7_1 = 1;
    public final static int IVTM7_M7D_1 = 2;
    public final static int IVTM7_M7 = 3;
    public final static int IVTM7_M7D = 4;

    public final static int IVTM7_R02 = 5;
    public final static int IVTM7_R02D = 6;
    public final static int IVTM7_R03 = 7;
    public final static int IVTM7_R03D = 8;


    public final static int IVTM7_M2V = 9;
    public final static int IVTM7_M2DV = 10;

    public final static int MAG6_PD = 11;


    public final static int IVTM7_M7_mUSB = 12;
    public final static int IVTM7_M7D_mUSB = 13;

    public final static int IVTM7_M7_LE = 14;
    public final static int IVTM7_M7D_LE = 15;


    // Создать настроенный экземпляр устройства
    public static Device CreateDevice(Context context, int deviceType) {

        final Device d = new Device();
        SQLProvider.CreateChannels(context, d);
        d.mType = deviceType;
        d.mName = Utility.GetArrayElement(context, deviceType, R.array.device_types);

        // Non-"D" models get a temperature and humidity channel, "D" models a temperature,
        // humidity and pressure channel; both name it "<channel string> #1" and mark the device
        // initialized. `IVTM7M_TRACKER` and unknown codes match no case, leaving channels and
        // `mInitialized` as the `Device` constructor set them.
        switch (deviceType) {
            case IVTM7_M2V:
            case IVTM7_M7_1:
            case IVTM7_M7:
            case IVTM7_M7_mUSB:
            case IVTM7_M7_LE:
            case IVTM7_R02:
            case IVTM7_R03: {
                Channel c = ChannelFactory.CreateChannel(context, d, ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__HUMIDITY_PERCENT);
                c.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                d.mChannels.add(c);
                d.mInitialized = true;
                break;
            }
            case IVTM7_M2DV:
            case IVTM7_M7D_1:
            case IVTM7_M7D:
            case IVTM7_M7D_mUSB:
            case IVTM7_M7D_LE:
            case IVTM7_R02D:
            case IVTM7_R03D: {
                Channel c = ChannelFactory.CreateChannel(context, d, ChannelFactory.ChannelType.TEMPERATURE_CELSIUS__HUMIDITY_PERCENT__PRESSURE_MMHG);
                c.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
                d.mChannels.add(c);
                d.mInitialized = true;
                break;
            }
            // The sensor set of this type is not known yet, so no channel is built here;
            // `InitializeDevice` completes it later from the device's configuration word.
            case MAG6_PD: {
                d.mInitialized = false;
            }
        }


        // The device row is always inserted, but statistics storage waits until the device has its
        // channels.
        SQLProvider.InsertDevice(context, d);
        if (d.mInitialized)
            SQLProvider.CreateStatistics(context, d);

        return d;
    }

    // Создать структуру устройства и его параметров
    public static void InitializeDevice(Context context, Device d, DeviceInformation deviceInformation) {
        // Only `MAG6_PD` gets channels built here; for other types the method only repeats
        // statistics creation and saving when the device is already initialized.
        if (d.mType == MAG6_PD) {
            Channel c = ChannelFactory.CreateChannel(context, d, ChannelFactory.ChannelType.EMPTY);
            c.mName = String.format("%s #1", context.getResources().getString(R.string.channel));
            d.mChannels.add(c);

            // Parameters are appended in bit order, e.g. a configuration word with only bits 8 and
            // 9 set yields methane then oxygen as parameters 0 and 1.
            if (deviceInformation.mConfigWord.testBit(8))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.METHANE_PERCENT));

            if (deviceInformation.mConfigWord.testBit(9))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.OXYGEN_PERCENT));

            if (deviceInformation.mConfigWord.testBit(10))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.CARBON_DIOXIDE_PERCENT));

            if (deviceInformation.mConfigWord.testBit(11))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.CARBON_MONOXIDE_MGM3));

            if (deviceInformation.mConfigWord.testBit(12))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.AMMONIA_MGM3));

            if (deviceInformation.mConfigWord.testBit(13))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.HYDROGEN_SULPHIDE_MGM3));

            if (deviceInformation.mConfigWord.testBit(14))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.NITROGEN_DIOXIDE_MGM3));

            if (deviceInformation.mConfigWord.testBit(15))
                c.mParameters.add(ParameterFactory.CreateParameter(context, c, ParameterFactory.ParameterType.SULFUR_DIOXIDE_MGM3));

            // Marked initialized even if none of bits 8–15 is set, which leaves the channel with
            // no parameters.
            d.mInitialized = true;
        }

        if (d.mInitialized) {
            SQLProvider.CreateStatistics(context, d);
            SaveDevice(context, d);
        }
    }

    // Удалить устройство и все его параметры
    public static void DestroyDevice(Context context, Device d) {
        // Removal follows the in-memory tree: statistics and the device row first, then all
        // channels, then each channel's parameters and each parameter's thresholds. A `Device`
        // whose channels were not loaded therefore removes no parameter or threshold rows.
        SQLProvider sql = new SQLProvider(context);

        sql.dropStatistics(d);
        sql.deleteDevice(d);

        sql.dropChannels(d);
        for (Channel c : d.mChannels) {

            sql.dropParameters(c);
            for (Parameter p : c.mParameters) {

                sql.dropThresholds(p);

            }

        }

    }

    // Сохранить устройство и все его параметры
    public static void SaveDevice(Context context, Device d) {
        // The device row is written first, then each channel is saved through `ChannelFactory`.
        SQLProvider.InsertDevice(context, d);

        for (Channel c : d.mChannels)
            ChannelFactory.SaveChannel(context, c);
    }

    // Загрузить устройство и все его параметры
    public static Device LoadDevice(Context context, String macAddress) {
        // Returns null when no device has this MAC address; channels are loaded only for a found
        // device.
        Device d = SQLProvider.SelectDevice(context, macAddress);

        if (d != null)
            d.mChannels = ChannelFactory.LoadChannels(context, d);

        return d;
    }

}
