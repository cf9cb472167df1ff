/*
 * Manages the app's SQLite database. Each operation opens a helper, does its work and closes it,
 * so callers hold no connection. The devices table is created in onCreate. The per-owner tables
 * are created by the Create methods once a device, channel or parameter is known. Their names and
 * the statistic column names are built from GUIDs in double quotes. The Insert methods write one
 * object by its guid; the Select methods read rows in rowid order and rebuild the objects, linking
 * each to its owner. Statistic points are written in one transaction with progress reports and
 * read back by time range.
 */
package ru.taltenor.eksisandroidlab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own SQLite database. One table "devices"; per instrument a table of its channels and
 * one of its statistic (a timestamp key and a REAL column per parameter GUID); per channel a table
 * of its parameters; per parameter a table of its thresholds. Rows keep their insertion order
 * (rowid), since a saved row is updated in place.
 */
public class SQLProvider extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "eksisandroidlab.db";
    /**
     * onUpgrade only runs when this version is raised above the version stored in an existing
     * database file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DEVICES = "devices";

    public SQLProvider(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // exchange_interface holds an enum name or NULL. initialized holds 0 or 1.
        db.execSQL("CREATE TABLE " + DEVICES + " (guid TEXT PRIMARY KEY, type INTEGER, name TEXT, serial TEXT, "
                + "mac TEXT, exchange_interface TEXT, initialized INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // table names

    private static String ChannelsTable(Device d)
    {
        // The double quotes make a GUID with characters such as hyphens usable as part of an
        // identifier. A device with guid "a-b" gets the table "channels_a-b".
        return "\"channels_" + d.mGUID + "\"";
    }

    private static String ParametersTable(Channel c)
    {
        return "\"parameters_" + c.mGUID + "\"";
    }

    private static String ThresholdsTable(Parameter p)
    {
        return "\"thresholds_" + p.mGUID + "\"";
    }

    private static String StatisticsTable(Device d)
    {
        return "\"statistics_" + d.mGUID + "\"";
    }

    // Runs one statement that takes no values, then closes the connection
    private void exec(String sql)
    {
        // Closing the helper after each statement means every call opens the database again.
        getWritableDatabase().execSQL(sql);
        close();
    }

    // Updates the row with this guid, or inserts it when there is none, so its rowid (order) stays
    private static void Upsert(Context context, String table, String guid, ContentValues values)
    {
        SQLProvider sql = new SQLProvider(context);
        SQLiteDatabase db = sql.getWritableDatabase();
        values.put("guid", guid);
        // update returns the number of changed rows, so 0 means the guid is new. INSERT OR REPLACE
        // is avoided because it deletes and reinserts the row, giving a new rowid that would move
        // it to the end of the order. insertOrThrow throws instead of returning -1 when the insert
        // fails.
        if (db.update(table, values, "guid = ?", new String[]{guid}) == 0)
            db.insertOrThrow(table, null, values);
        sql.close();
    }

    // tables per owner

    public static void CreateChannels(Context context, Device d)
    {
        // The owner's GUID must be set before this call, since it names the table that
        // InsertChannel and SelectChannels later use.
        new SQLProvider(context).exec("CREATE TABLE IF NOT EXISTS " + ChannelsTable(d) + " (guid TEXT PRIMARY KEY, name TEXT)");
    }

    public static void CreateParameters(Context context, Channel c)
    {
        new SQLProvider(context).exec("CREATE TABLE IF NOT EXISTS " + ParametersTable(c)
                + " (guid TEXT PRIMARY KEY, name TEXT, symbol TEXT, unit TEXT, decimal INTEGER)");
    }

    public static void CreateThresholds(Context context, Parameter p)
    {
        new SQLProvider(context).exec("CREATE TABLE IF NOT EXISTS " + ThresholdsTable(p)
                + " (guid TEXT PRIMARY KEY, active INTEGER, value REAL, type TEXT)");
    }

    // One column per parameter of the device, so it is made once the channel layout is known
    public static void CreateStatistics(Context context, Device d)
    {
        // timestamp as INTEGER PRIMARY KEY makes it the rowid, so timestamps are unique and range
        // queries use the key. Columns come from the device's parameters at creation time; an
        // existing table is left unchanged.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + StatisticsTable(d) + " (timestamp INTEGER PRIMARY KEY");
        for (Parameter p : d.getParameters())
            sql.append(", \"").append(p.mGUID).append("\" REAL");
        sql.append(")");
        new SQLProvider(context).exec(sql.toString());
    }

    public void dropChannels(Device d)
    {
        // Each drop runs on its own connection and closes it. The drop methods act on one table
        // only; tables of children are dropped by separate calls.
        exec("DROP TABLE IF EXISTS " + ChannelsTable(d));
    }

    public void dropParameters(Channel c)
    {
        exec("DROP TABLE IF EXISTS " + ParametersTable(c));
    }

    public void dropThresholds(Parameter p)
    {
        exec("DROP TABLE IF EXISTS " + ThresholdsTable(p));
    }

    public void dropStatistics(Device d)
    {
        exec("DROP TABLE IF EXISTS " + StatisticsTable(d));
    }

    // devices

    public static void InsertDevice(Context context, Device d)
    {
        ContentValues values = new ContentValues();
        values.put("type", d.mType);
        values.put("name", d.mName);
        values.put("serial", d.mSerial);
        values.put("mac", d.mMAC);
        values.put("exchange_interface", d.mExchangeInterface == null ? null : d.mExchangeInterface.name());
        values.put("initialized", d.mInitialized ? 1 : 0);
        Upsert(context, DEVICES, d.mGUID, values);
    }

    public void deleteDevice(Device d)
    {
        // Only the devices row is deleted; the device's channel and statistic tables are dropped
        // separately with dropChannels and dropStatistics.
        getWritableDatabase().delete(DEVICES, "guid = ?", new String[]{d.mGUID});
        close();
    }

    // Devices come without channels; the factories load those
    private static ArrayList<Device> SelectDevices(Context context, String selection, String[] selectionArgs)
    {
        SQLProvider sql = new SQLProvider(context);
        Cursor cursor = sql.getReadableDatabase().query(DEVICES,
                new String[]{"guid", "type", "name", "serial", "mac", "exchange_interface", "initialized"},
                selection, selectionArgs, null, null, "rowid");
        ArrayList<Device> devices = new ArrayList<>();
        while (cursor.moveToNext())
        {
            Device d = new Device();
            d.mGUID = cursor.getString(0);
            d.mType = cursor.getInt(1);
            d.mName = cursor.getString(2);
            d.mSerial = cursor.getString(3);
            d.mMAC = cursor.getString(4);
            // Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant.
            d.mExchangeInterface = cursor.isNull(5) ? null : Device.ExchangeInterface.valueOf(cursor.getString(5));
            d.mInitialized = cursor.getInt(6) != 0;
            devices.add(d);
        }
        cursor.close();
        sql.close();
        return devices;
    }

    public static ArrayList<Device> SelectDevices(Context context)
    {
        return SelectDevices(context, null, null);
    }

    // null when no device has this GUID
    public static Device SelectDevice(Context context, String guid)
    {
        ArrayList<Device> devices = SelectDevices(context, "guid = ?", new String[]{guid});
        // guid is the primary key, so the query returns zero or one device.
        return devices.isEmpty() ? null : devices.get(0);
    }

    // channels

    public static void InsertChannel(Context context, Channel c)
    {
        ContentValues values = new ContentValues();
        values.put("name", c.mName);
        // The table is chosen by the owning device, so CreateChannels must have run for that
        // device before this call.
        Upsert(context, ChannelsTable(c.mOwner), c.mGUID, values);
    }

    public static ArrayList<Channel> SelectChannels(Context context, Device d)
    {
        SQLProvider sql = new SQLProvider(context);
        Cursor cursor = sql.getReadableDatabase().query(ChannelsTable(d), new String[]{"guid", "name"},
                null, null, null, null, "rowid");
        ArrayList<Channel> channels = new ArrayList<>();
        while (cursor.moveToNext())
        {
            Channel c = new Channel();
            c.mGUID = cursor.getString(0);
            c.mName = cursor.getString(1);
            c.mOwner = d;
            channels.add(c);
        }
        cursor.close();
        sql.close();
        return channels;
    }

    // parameters

    public static void InsertParameter(Context context, Parameter p)
    {
        ContentValues values = new ContentValues();
        values.put("name", p.mName);
        values.put("symbol", p.mSymbol);
        values.put("unit", p.mUnit);
        values.put("decimal", p.mDecimal);
        Upsert(context, ParametersTable(p.mOwner), p.mGUID, values);
    }

    public static ArrayList<Parameter> SelectParameters(Context context, Channel c)
    {
        SQLProvider sql = new SQLProvider(context);
        Cursor cursor = sql.getReadableDatabase().query(ParametersTable(c),
                new String[]{"guid", "name", "symbol", "unit", "decimal"}, null, null, null, null, "rowid");
        ArrayList<Parameter> parameters = new ArrayList<>();
        while (cursor.moveToNext())
        {
            // decimal is read back as a short for the Parameter constructor. The channel becomes
            // the owner.
            parameters.add(new Parameter(c, cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getShort(4)));
        }
        cursor.close();
        sql.close();
        return parameters;
    }

    // thresholds

    public static void InsertThreshold(Context context, Threshold t)
    {
        ContentValues values = new ContentValues();
        values.put("active", t.mActive ? 1 : 0);
        values.put("value", t.mValue);
        values.put("type", t.mType.name());
        Upsert(context, ThresholdsTable(t.mOwner), t.mGUID, values);
    }

    public static ArrayList<Threshold> SelectThresholds(Context context, Parameter p)
    {
        SQLProvider sql = new SQLProvider(context);
        Cursor cursor = sql.getReadableDatabase().query(ThresholdsTable(p),
                new String[]{"guid", "active", "value", "type"}, null, null, null, null, "rowid");
        ArrayList<Threshold> thresholds = new ArrayList<>();
        while (cursor.moveToNext())
        {
            Threshold t = new Threshold();
            t.mGUID = cursor.getString(0);
            t.mActive = cursor.getInt(1) != 0;
            t.mValue = cursor.getFloat(2);
            // type holds the enum name written by InsertThreshold.
            t.mType = Threshold.Type.valueOf(cursor.getString(3));
            t.mOwner = p;
            thresholds.add(t);
        }
        cursor.close();
        sql.close();
        return thresholds;
    }

    // statistic

    /**
     * Stores the points in one transaction; a point whose timestamp is already stored replaces it,
     * so a statistic downloaded twice is kept once. A missing value is stored as NULL. Progress is
     * reported about every tenth of the points.
     */
    public static void InsertStatisticPoints(Context context, Device d, ArrayList<StatisticPoint> points, SQLCallback callback)
    {
        // The column order follows d.getParameters(), and the binding order below uses the same
        // list. Bind index j + 2 is used because bindings start at 1 and index 1 is the timestamp.
        ArrayList<Parameter> parameters = d.getParameters();
        StringBuilder columns = new StringBuilder("timestamp");
        StringBuilder marks = new StringBuilder("?");
        for (Parameter p : parameters)
        {
            columns.append(", \"").append(p.mGUID).append('"');
            marks.append(", ?");
        }

        SQLProvider sql = new SQLProvider(context);
        SQLiteDatabase db = sql.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The statement is compiled once and reused for every point. OR REPLACE keys on
            // timestamp, so a second download of the same time overwrites the earlier row instead
            // of failing.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + StatisticsTable(d)
                    + " (" + columns + ") VALUES (" + marks + ")");
            // For example, 25 points give a step of 2, so progress is reported at 2, 4 … 24 and
            // then at 25 as 1.0. Fewer than 20 points give a step of 1, so every point is
            // reported.
            int step = Math.max(1, points.size() / 10);
            for (int i = 0; i < points.size(); i++)
            {
                StatisticPoint point = points.get(i);
                statement.clearBindings();
                statement.bindLong(1, point.mTimestamp);
                for (int j = 0; j < parameters.size(); j++)
                {
                    Float value = point.mMeasures.get(parameters.get(j).mGUID);
                    if (value == null)
                        statement.bindNull(j + 2);
                    else
                        statement.bindDouble(j + 2, value);
                }
                statement.executeInsert();

                if ((i + 1) % step == 0 || i == points.size() - 1)
                    callback.onProgress((double) (i + 1) / points.size());
            }
            // The transaction is marked successful only after every point is written. An exception
            // skips this, endTransaction rolls it back, and nothing is stored.
            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
            sql.close();
        }
    }

    /**
     * Points of the statisticable's device with beginDate <= timestamp <= endDate, each holding the
     * values of the statisticable's own parameters (a NULL value gives no key).
     */
    public ArrayList<StatisticPoint> selectStatisticPoints(Statisticable statisticable, long beginDate, long endDate, String sort)
    {
        ArrayList<StatisticPoint> points = new ArrayList<>();
        ArrayList<Parameter> parameters = statisticable.getParameters();
        // With no parameters there are no columns to select and no owner to name the table, so an
        // empty list is returned.
        if (parameters.isEmpty())
            return points;

        StringBuilder columns = new StringBuilder("timestamp");
        for (Parameter p : parameters)
            columns.append(", \"").append(p.mGUID).append('"');

        // The table comes from the first parameter's channel's device, so all parameters must
        // belong to one device. Both bounds are inclusive. Any sort value other than "DESC" gives
        // ascending order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + columns + " FROM " + StatisticsTable(parameters.get(0).mOwner.mOwner)
                        + " WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp " + ("DESC".equals(sort) ? "DESC" : "ASC"),
                new String[]{Long.toString(beginDate), Long.toString(endDate)});
        while (cursor.moveToNext())
        {
            HashMap<String, Float> measures = new HashMap<>();
            for (int j = 0; j < parameters.size(); j++)
            {
                // Cursor column j + 1 matches parameter j because column 0 is the timestamp. A
                // NULL leaves no key, which GraphicView draws as a gap.
                if (!cursor.isNull(j + 1))
                    measures.put(parameters.get(j).mGUID, cursor.getFloat(j + 1));
            }
            points.add(new StatisticPoint(cursor.getLong(0), measures));
        }
        cursor.close();
        close();
        return points;
    }
}
