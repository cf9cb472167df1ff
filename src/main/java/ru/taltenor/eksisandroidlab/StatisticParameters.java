package ru.taltenor.eksisandroidlab;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * Настройки записи статистики прибора. A field the family lacks stays null.
 */

public class StatisticParameters implements Serializable {

    public enum StatisticType { CYCLIC, LINEAR }

    public Date mDatetime; // Дата и время в приборе
    public Integer mPeriod; // Период записи, секунды
    public BigInteger mConfigWord;
    public StatisticType mStatisticType;
    public Boolean mWriteOn;
    public Boolean mWriteInSleepMode;
    public double mMemoryUsage;

    public StatisticParameters() {
    }

}
