/*
 * Holds one snapshot of a device's state: battery and memory figures, statistic size and write
 * address, device clock, measured values, configuration and error words, and per-sensor fault
 * flags. It is `Serializable` so `DeviceIntentService` can send it as an `Intent` extra. Two
 * helpers turn the measurements and the fault flags into display text.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Информация об устройстве
 */

public class DeviceInformation implements Serializable {

    public double mBattery = 0;
    public double mMemoryUsage = 0;
    public long mStatisticSize = 0;
    public long mWriteAddr = 0;

    public boolean mRAMFail = false;
    public boolean mPowerCritical = false;
    public boolean mDatetimeAsync = false;

    public Date mDatetime; // Текущие дата и время в устройстве

    /**
     * Values line up by index with `d.getParameters()` in `getMeasuresString`; entries may be
     * null.
     */
    public ArrayList<Double> mMeasures = new ArrayList<Double>();
    /**
     * Bits 8–15 select which gas parameters `DeviceFactory.InitializeDevice` creates for
     * `MAG6_PD`.
     */
    public BigInteger mConfigWord = BigInteger.ZERO;

    public BigInteger mErrorWord = BigInteger.ZERO;
    public boolean mTemperatureFail = false;
    public boolean mHumidityFail = false;
    public boolean mPressureFail = false;

    public boolean mMethaneFail = false;
    public boolean mOxygenFail = false;
    public boolean mCarbonDioxideFail = false;
    public boolean mCarbonMonoxideFail = false;
    public boolean mAmmoniaFail = false;
    public boolean mHydrogenSulphideFail = false;
    public boolean mNitrogenDioxideFail = false;
    public boolean mSulfurDioxideFail = false;

    public DeviceInformation() {
    }


    // Вернуть все измеренные параметры в виде строки
    public String getMeasuresString(Device d) {
        StringBuilder s = new StringBuilder();
        ArrayList<Parameter> parameters = d.getParameters();
        // Walks the parameters, not the measures: extra measures are ignored, and a missing or
        // null measure skips that parameter entirely.
        for (int i = 0; i < parameters.size(); i++) {
            if (i < this.mMeasures.size() && this.mMeasures.get(i) != null) {
                // Builds a format from the parameter's decimal count, e.g. `mDecimal` 2 gives
                // "%.2f", so 21.456 with symbol "T" and unit "C" appends "T 21.46 C, ". The
                // decimal separator follows the default locale.
                String format = String.format("%%.%df", parameters.get(i).mDecimal);
                s.append(String.format("%s ", parameters.get(i).mSymbol));
                s.append(String.format(format, this.mMeasures.get(i)));
                s.append(String.format(" %s, ", parameters.get(i).mUnit));
            }
        }

        // Removes the trailing ", "; when no measure was shown the result is an empty string.
        if (s.length() > 0)
            s.setLength(s.length() - 2);
        return s.toString();
    }

    // Вернуть статус ошибки устройства в виде строки
    public String getStatusString(Context context) {
        StringBuilder s = new StringBuilder();

        if (this.mTemperatureFail) {
            s.append(context.getString(R.string.temperature_fail)); s.append("\n");
        }

        if (this.mHumidityFail) {
            s.append(context.getString(R.string.humidity_fail)); s.append("\n");
        }

        if (this.mPressureFail) {
            s.append(context.getString(R.string.pressure_fail)); s.append("\n");
        }

        if (this.mRAMFail) {
            s.append(context.getString(R.string.ram_fail)); s.append("\n");
        }

        if (this.mPowerCritical) {
            s.append(context.getString(R.string.power_critical)); s.append("\n");
        }

        if (this.mDatetimeAsync) {
            s.append(context.getString(R.string.datetime_fail)); s.append("\n");
        }

        // Drops the final newline, and returns null instead of an empty string when no flag is
        // set.
        if (s.length() > 0)
            s.setLength(s.length() - 1);
        return s.length() > 0 ? s.toString() : null;
    }

}
