/*
 * Static helpers for string, number, date, text-encoding and bitmap conversions used elsewhere in
 * the app, plus a one-button alert dialog. The byte helpers pair with device exchanges: Trim
 * strips trailing zero bytes that FromBytes1251 removes before decoding Windows-1251 text, and
 * ParseTaltenor6DateTime turns a six-byte field into a Date. ScaleBitmap and RotateBitmap prepare
 * images that DecodeBitmap then packs into a one-bit-per-pixel ESCPOS.Image. The methods keep no
 * state and can be called in any order.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utility {

    /**
     * Получает элемент массива ресурсов. Т.к. в ресурсах могут быть пропуски, то если требуемый
     * элемент не найден, будет возвращено значение числового номера элемента.
     */
    public static String GetArrayElement(Context context, int arrayElement, int arrayID) {
        String [] titles = context.getResources().getStringArray(arrayID);

        // An index past the end of the array, such as 7 in a five-item array, returns "7" rather
        // than failing.
        if (arrayElement < titles.length) {
            return titles[arrayElement];
        }
        else {
            return Integer.toString(arrayElement);
        }

    }

    /**
     * Считывает число, зажатое границами.
     */
    public static Integer ParseInteger(String str, int minValue, int maxValue, int orDefault) {
        // Non-numbers return orDefault unclamped; numbers are clamped, so ("150", 0, 100, 5) gives
        // 100 and ("abc", 0, 100, 5) gives 5.
        Integer result = 0;

        try {
            result = Integer.parseInt(str);
        }
        catch (NumberFormatException exc) {
            return orDefault;
        }

        if (result < minValue) {
            result = minValue;
        }

        if (result > maxValue) {
            result = maxValue;
        }

        return result;
    }

    public static float GetTimezoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();

        // Integer division turns milliseconds into whole minutes before the final /60.0 gives
        // fractional hours: UTC+05:30 is 19800000 ms, 330 minutes, 5.5.
        return (float) (timeZone.getOffset(Calendar.getInstance().getTimeInMillis()) / 1000 / 60 / 60.0);
    }

    public static byte [] Trim(byte[] array) {
        // Walks back from the end past zero bytes; an all-zero or empty array yields an empty
        // array, and {65, 0, 0} yields {65}.
        int pos = array.length - 1;
        while (pos >= 0) {
            if (array[pos] == 0) {
                pos--;
            }
            else {
                return Arrays.copyOf(array, pos + 1);
            }
        }

        return Arrays.copyOf(array, pos + 1);
    }

    public static byte [] FromString(String str, String encoding) {
        try {
            return str.getBytes(encoding);
        }
        catch (UnsupportedEncodingException ignore) {
            // On an unknown encoding name the platform default charset is used instead.
            return str.getBytes();
        }
    }

    public static String FromBytes1251(byte [] bytes) {
        try {
            // Trailing zero padding is removed before decoding, unlike FromBytesUTF, which decodes
            // every byte.
            return new String(Trim(bytes), "Windows-1251");
        }
        catch (UnsupportedEncodingException ignore) {
            return "error";
        }
    }

    public static byte [] ToBytes1251(String str) {
        try {
            return str.getBytes("Windows-1251");
        }
        catch (UnsupportedEncodingException ignore) {
            return str.getBytes();
        }
    }

    public static String FromBytesUTF(byte [] bytes) {
        try {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException ignore) {
            return "error";
        }
    }

    /**
     * Выводит сообщение с кнопкой OK.
     */
    public static void MessageBox(Context context, String caption, String message) {
        AlertDialog.Builder messageBox = new AlertDialog.Builder(context);

        messageBox.setTitle(caption);
        messageBox.setMessage(message);

        // A null listener means OK only closes the dialog.
        messageBox.setPositiveButton(android.R.string.ok, null);

        messageBox.show();
    }

    /**
     * Считывает дату/время из 6 байт: секунды, минуты, часы, день, месяц, год (от 2000).
     */
    public static Date ParseTaltenor6DateTime(byte [] bytes) {
        if (bytes.length != 6) { return null; }

        Calendar calendar = GregorianCalendar.getInstance();

        calendar.set(Calendar.SECOND, bytes[0]);
        calendar.set(Calendar.MINUTE, bytes[1]);
        calendar.set(Calendar.HOUR_OF_DAY, bytes[2]);
        calendar.set(Calendar.DAY_OF_MONTH, bytes[3]);
        // Calendar months count from 0, so month byte 1 (January) becomes 0; year byte 24 becomes
        // 2024.
        calendar.set(Calendar.MONTH, bytes[4] - 1);
        calendar.set(Calendar.YEAR, bytes[5] + 2000);

        return calendar.getTime();
    }

    public static Date ParseUniversalEALDateTime(final String str) {

        SimpleDateFormat dateFormatUniversalEAL = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        Date Result;

        try {
            // Parses with the default locale and time zone; any failure, null input included,
            // returns null.
            Result = dateFormatUniversalEAL.parse(str);
        }
        catch (Exception exc) {
            Result = null;
        }

        return Result;
    }

    public static String SecondsToTime(Long secondsNullable) {
        if (secondsNullable == null) {
            return "---";
        }

        long seconds = secondsNullable;

        // Hours are not wrapped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
    }

    public static ESCPOS.Image DecodeBitmap(Bitmap bmp){
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // Rows are padded to whole bytes: width 10 needs 2 bytes per row.
        int bytesWidth = bmpWidth / 8;

        if ((bmpWidth % 8) != 0) bytesWidth++; // Добавим байт, из-за ненулевого остатка

        byte[] data = new byte[bytesWidth * bmpHeight];

        int byteNumber;

        for (int h = 0; h < bmpHeight; h++){
            for (int w = 0; w < bmpWidth; w++){
                // Проверим каждый пиксел
                int pixel = bmp.getPixel(w, h);
                // Если пиксел не соответствует белому цвету
                if(pixel != -1) { // -1 это белый цвет в ARGB.
                    // То закрашиваем бит на 1 (черный).
                    byteNumber = bytesWidth * h + w / 8;

                    // Bits fill most significant first: pixel w=9 in row h sets bit 0x40 of byte
                    // 2*h+1 when width is 10.
                    data[byteNumber] |= 1 << (7 - w % 8);
                }
            }
        }

        return new ESCPOS.Image(bytesWidth, bmpHeight, data);
    }

    public static Bitmap ScaleBitmap(Bitmap input, int ImageMaxWidth, int ImageMaxHeight) {
        int scaledWidth = ImageMaxWidth;
        int scaledHeight = ImageMaxHeight;

        float widthProportion = (float)input.getWidth() / (float)ImageMaxWidth;

        float heightProportion = (float)input.getHeight() / (float)ImageMaxHeight;

        // The side that overflows its limit more is set to the maximum and the other keeps the
        // aspect ratio: 400x200 into 200x200 gives 200x100.
        if (widthProportion >= heightProportion) {
            scaledHeight = (int)((float)ImageMaxWidth / (float)input.getWidth() * (float)input.getHeight());
        }
        else {
            scaledWidth = (int)((float)ImageMaxHeight / (float)input.getHeight() * (float)input.getWidth());
        }

        Bitmap output = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        float scaleX = scaledWidth / (float)input.getWidth();
        float scaleY = scaledHeight / (float)input.getHeight();
        float pivotX = scaledWidth / 2.0f;
        float pivotY = scaledHeight / 2.0f;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(output);
        canvas.setMatrix(matrix);
        // The input is drawn centred on the pivot and scaled about it, so it fills the output: in
        // the 400x200 example it spans -100..300 and lands on 0..200.
        canvas.drawBitmap(input, pivotX - input.getWidth() / 2, pivotY - input.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return output;
    }

    public static Integer StringToInteger(String str, Integer defaultValue) {
        Integer result = defaultValue;

        // Only an optional minus sign followed by digits is parsed; "12.5" or " 7" returns
        // defaultValue.
        if (str.matches("-?\\d+")) {
            result = Integer.parseInt(str);
        }

        return result;
    }

    public static Bitmap RotateBitmap(Bitmap bitmap, float angle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // With a rotation matrix the result takes the size of the rotated bounds, e.g. 100x50
        // turned 90 degrees becomes 50x100; filtering is off.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    public static Float ParseFloat(String s) {
        if (s != null) {
            // Accepts a comma as decimal separator, so " 3,5 " gives 3.5; text that still is not a
            // number throws NumberFormatException.
            return Float.valueOf(s.trim().replace(',', '.'));
        }

        return null;
    }
}
