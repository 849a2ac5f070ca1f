/*
 * Static helpers that convert between images, byte arrays, numbers, hex text, timestamps and
 * relative-time phrases. The date helpers share the pattern "yyyy-MM-dd HH-mm-ss" and format in
 * either UTC or the device's default zone. The two relative-time methods parse a UTC string and
 * sort its age into now, minutes, hours or days using the millisecond constants. Byte helpers pack
 * integers either little-endian through ByteBuffer or big-endian through shifts or
 * DataOutputStream, so an encoder must be paired with a decoder of the same order. No mutable
 * state is shared; each date call builds its own formatter.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Final with a private constructor, so it serves only as a holder of static methods.
 */
public final class Convert {
    /**
     * Millisecond spans that bound the relative-time buckets; 24*60*60*1000 = 86,400,000 fits int
     * arithmetic before widening to long.
     */
    protected static final long DayMillis = 24 * 60 * 60 * 1000;
    protected static final long HourMillis = 60 * 60 * 1000;
    protected static final long MinuteMillis = 60 * 1000;

    public static final String UTC = "UTC";

    protected static final int maxShort = 32767;

    // Logger
    private static final String logTag = Convert.class.getName();

    private Convert() {
    }

    /**
     * Casts to BitmapDrawable, so any other Drawable type throws ClassCastException; quality 100
     * is ignored by lossless formats such as PNG.
     */
    public static byte[] DrawableToByteArray(Drawable drawable, CompressFormat compressFormat) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, 100, stream);
        byte[] bitmapdata = stream.toByteArray();
        return bitmapdata;
    }

    /**
     * Writes the first count bytes as two uppercase hex digits plus a dash each, giving count*3
     * chars ending in a dash: {0x0A, 0xFF} with count 2 gives "0A-FF-".
     */
    public static String ByteArrayToHex(final byte[] bytes, final int count) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[count * 3];
        for (int j = 0; j < count; j++) {
            // Masking maps a negative byte such as -1 to 255, so v>>>4 and v&0x0F each index
            // 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = '-';
        }
        return new String(hexChars);
    }

    // Convert Uri to a file path
    public static String GetFilePathFromURI(Activity activity, Uri uri) {
        String url = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        String uriStr = uri.toString();

        if (cursor != null) {
            // Throws IllegalArgumentException if the provider has no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor leaves url null; the cursor is closed either way.
            if (cursor.moveToFirst())
                url = cursor.getString(column_index);
            cursor.close();
        } else if (uriStr.startsWith("file://")) {
            url = uriStr.substring(7, uriStr.length());
            url = url.replace("%20", " ");
            url = url.replace("%2B", "+");
            url = url.replace("%2C", ",");
        }
        return url;

    }

    /**
     * Null input returns Text_Never and a malformed string throws ParseException; the result
     * wording matches GetRelativeTime.
     */
    public static String GetRelativeShortTime(String startDate) throws ParseException {
        if (startDate == null)
            return AppStrings.Text_Never;

        long gmt = System.currentTimeMillis();

        Calendar startTime = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        // Parsing in UTC keeps the instant independent of the device zone, so subtracting it from
        // the zone-free current time gives true elapsed milliseconds.
        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC));

        startTime.setTime(dateFormat.parse(startDate));

        long startTimeGMT = startTime.getTimeInMillis();

        // A start time in the future gives a negative diff, which lands in the first branch as
        // now.
        long diff = gmt - startTimeGMT;

        String result = "";

        // Example: diff 150,000 ms is at least 60,000 and under 3,600,000, so minutes is 2 with
        // the plural phrase; 90,000 ms gives 1 with the singular.
        if (diff < MinuteMillis) {
            result = AppStrings.Text_Now;
        } else if (diff >= MinuteMillis && diff < HourMillis) {
            long minutes = diff / MinuteMillis;
            if (minutes > 1)
                result = minutes + " " + AppStrings.Text_Minutes_Ago;
            else
                result = minutes + " " + AppStrings.Text_Minute_Ago;
        } else if (diff >= HourMillis && diff < DayMillis) {
            long hours = diff / HourMillis;
            if (hours > 1)
                result = hours + " " + AppStrings.Text_Hours_Ago;
            else
                result = hours + " " + AppStrings.Text_Hour_Ago;
        } else {
            // Integer division truncates: 169,200,000 ms (47 hours) gives 1 day with the singular
            // phrase.
            long days = diff / DayMillis;
            if (days > 1)
                result = days + " " + AppStrings.Text_Days_Ago;
            else
                result = days + " " + AppStrings.Text_Day_Ago;
        }

        return result;

    }

    public static String GetRelativeTime(String startDate) throws ParseException {
        if (startDate == null)
            return AppStrings.Text_Never;

        long gmt = System.currentTimeMillis();

        Calendar startTime = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC));

        startTime.setTime(dateFormat.parse(startDate));

        long startTimeGMT = startTime.getTimeInMillis();

        long diff = gmt - startTimeGMT;

        String result = "";

        if (diff < MinuteMillis) {
            result = AppStrings.Text_Now;
        } else if (diff >= MinuteMillis && diff < HourMillis) {
            long minutes = diff / MinuteMillis;
            if (minutes > 1)
                result = minutes + " " + AppStrings.Text_Minutes_Ago;
            else
                result = minutes + " " + AppStrings.Text_Minute_Ago;
        } else if (diff >= HourMillis && diff < DayMillis) {
            long hours = diff / HourMillis;
            if (hours > 1)
                result = hours + " " + AppStrings.Text_Hours_Ago;
            else
                result = hours + " " + AppStrings.Text_Hour_Ago;
        } else {
            long days = diff / DayMillis;
            if (days > 1)
                result = days + " " + AppStrings.Text_Days_Ago;
            else
                result = days + " " + AppStrings.Text_Day_Ago;
        }

        return result;
    }


 public static String EncloseInSquareBrackets(final String string) {
        return "[" + string + "]";
    }

    /**
     * Formats in the default zone via GetLocalDateTime; 0 millis in a UTC+2 zone gives "1970-01-01
     * 02-00-00".
     */
    public static String GetTimeFromMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        return GetLocalDateTime(cal);
    }

    public static String GetGMTString(Calendar calendar) {

        // Output uses UTC and the pattern the relative-time methods parse, so it can be fed back
        // to them.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());

        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC));

        String dateString = dateFormat.format(calendar.getTime());

        return dateString;
    }

    public static String GetUTCString(Date calendar) {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        // The formatter uses the default zone, so the text matches GetLocalDateTime for the same
        // instant.
        dateFormat.setTimeZone(TimeZone.getDefault());

        String dateString = dateFormat.format(calendar);

        return dateString;
    }

    public static String GetLocalTimeOnly(Calendar calendar) {
        // Time of day only, on a 24-hour clock.
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        String dateString = df.format(calendar.getTime());
        return dateString;
    }

    public static String GetLocalDateTime(Calendar calendar) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        String dateString = df.format(calendar.getTime());
        return dateString;
    }

    public static int SignedShortToInt(short value) {
        // Reads the short as unsigned: (short)-1 gives 65535.
        return value & 0xFFFF;
    }

    public static int BooleanToInt(boolean value) {
        return value == false ? 0 : 1;
    }

    public static boolean IntToBoolean(int value) {
        return value != 0;
    }

    public static byte[] IntToByteArray(int value) {
        byte[] b = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(b);

        // Little-endian: 0x01020304 becomes {04, 03, 02, 01}, which ByteArrayToInt reads back.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
        return b;
    }

    public static byte[] LongToByteArray(long value) {
        byte[] b = new byte[8];
        ByteBuffer bb = ByteBuffer.wrap(b);

        // Little-endian, whereas LongToByte writes the same value big-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(value);
        return b;
    }

    public static String RoundUpFloat(float value) {
        // Rounds to two decimals with the locale's separator, so 3.14159 may come out as "3.14" or
        // "3,14".
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    /**
     * Pads or cuts the fraction without rounding: "3.1" with precision 3 gives "3.100", "3.149"
     * with 2 gives "3.14".
     */
    public static String SetFLoatPrecision(String source, int precision) {
        // With no dot indexOf gives -1, so index is 0 and the string passes through unchanged; a
        // comma separator is treated the same way.
        int index = source.indexOf(".") + 1;

        if (index > 0) {
            int currentDigitCount = source.length() - index;
            int difference = currentDigitCount - precision;

            if (difference < 0) {
                // Pad with zeros up to the requested precision
                for (int i = 0; i < -difference; i++) {
                    source += "0";
                }
            } else if (difference > 0) {
                source = source.substring(0, index + precision);
            }
        }

        return source;
    }

    /**
     * Scales -90..90 onto a signed byte: -90 gives -128, 90 gives 127, 45 gives 63.5 rounded to
     * 64; zero skips both branches.
     */
    public static byte LatitudeToByte(float latitude) {
        float dividor = 90f;

        if (latitude < 0)
            latitude = (latitude * 128f) / dividor;
        else if (latitude > 0)
            latitude = (latitude * 127f) / dividor;

        return (byte) Math.round(latitude);
    }

    /**
     * Same scheme over -180..180; values outside it overflow the byte cast and wrap.
     */
    public static byte LongitudeToByte(float longitude) {
        float dividor = 180f;

        if (longitude < 0)
            longitude = (longitude * 128f) / dividor;
        else if (longitude > 0)
            longitude = (longitude * 127f) / dividor;

        return (byte) Math.round(longitude);
    }

    public static boolean IsBitSet(long value, int bit) {
        // The long literal 1l lets bits up to 63 be tested; an int shift would wrap at 32.
        return (value & (1l << bit)) != 0;
    }

    public static int ByteToInt(byte b) {
        return b & 0xFF;
    }

    public static float ByteToFloat(byte b) {
        return b & 0x000000ff;
    }


    public static long ByteToLong(byte b) {
        int i = ByteToInt(b);
        // The int is already 0..255, so this mask leaves it unchanged.
        return i & 0xFFFFFFFFl;
    }

    public static int ByteArrayToInt(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Reads the first four bytes little-endian; fewer than four throws
        // BufferUnderflowException.
        return bb.getInt();
    }

    public static int ByteArrayToShort(byte[] _data) {
        // Big-endian, but the first byte is not masked and sign-extends: {0xFF, 0x00} gives -256,
        // {0x01, 0x02} gives 258.
        return (int) (((_data[0] << 8)) | (_data[1] & 0xff));
    }

    public static float ByteArrayToFloat(byte[] bytes) {
        // Assembles an unsigned big-endian int and widens it numerically, so {0, 0, 1, 0} gives
        // 256.0 rather than reading IEEE float bits.
        return ((bytes[0] & 0x000000ff) << 24 | (bytes[1] & 0x000000ff) << 16 | (bytes[2] & 0x000000ff) << 8 | (bytes[3] & 0x000000ff));
    }

    public static long ByteArrayToLong(byte[] a) {
        long retVal = 0;
        for (int i = 0; i < a.length; i++) {
            // Big-endian: {0x01, 0x00} gives 256; an empty array gives 0, and beyond eight bytes
            // the earliest shift out.
            retVal = (retVal << 8) + (a[i] & 0xFF);
        }
        return retVal;
    }

    public static byte[] IntToByte(int integer) {
        byte[] byteRet = new byte[4];
        byteRet[0] = (byte) (integer >> 24);
        // Shifting left then arithmetically right by 24 isolates one byte, giving big-endian
        // order: 0x01020304 becomes {01, 02, 03, 04}.
        byteRet[1] = (byte) ((integer << 8) >> 24);
        byteRet[2] = (byte) ((integer << 16) >> 24);
        byteRet[3] = (byte) ((integer << 24) >> 24);

        return byteRet;
    }

    public static byte[] ShortToByteArray(short value) {
        // Big-endian two bytes in the order ByteArrayToShort reads.
        return new byte[]{(byte) ((value & 0xFF00) >> 8), (byte) (value & 0xFF)};
    }

    public static int LongToInt(long longValue) {
        // Rejects values outside int range instead of truncating; 2,147,483,648 throws
        // IllegalArgumentException.
        if (longValue < Integer.MIN_VALUE ||
                longValue > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (longValue + " cannot be cast to int without changing its value.");
        }
        return (int) longValue;
    }

    public static byte[] LongToByte(long val) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // DataOutputStream writes big-endian; the in-memory stream is not expected to fail,
            // but the checked IOException is caught, logged, and leaves a null result.
            dos.writeLong(val);
            dos.flush();
            buffer = bos.toByteArray();
        } catch (IOException ex) {
            Session.logMessage(logTag, "LongToByte", ex);
        }

        return buffer;
    }

    public static String ByteArrayToHex(byte[] a) {
        // Two uppercase hex digits per byte with no separator: {0x0A, 0xFF} gives "0AFF", an empty
        // array gives "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            String hex = Integer.toHexString(a[i] & 0xFF);
            // toHexString omits the leading zero for values under 16, so it is added back here.
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }
}
