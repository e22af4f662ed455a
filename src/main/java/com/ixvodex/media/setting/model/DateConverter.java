package com.ixvodex.media.setting.model;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room type converter for Date columns, which are kept as TEXT holding the epoch milliseconds.
 * A null Date is stored as NULL and NULL reads back as null. dateToString and stringToDate serve
 * favorite, toTimestamp and fromTimestamp serve playlist; both pairs use the same format. Only the
 * first pair is a Room converter, since Room refuses two for one conversion.
 */
public class DateConverter {
    @TypeConverter
    public static String dateToString(Date date) {
        return date == null ? null : String.valueOf(date.getTime());
    }

    @TypeConverter
    public static Date stringToDate(String value) {
        return value == null ? null : new Date(Long.parseLong(value));
    }

    public static String toTimestamp(Date date) {
        return dateToString(date);
    }

    public static Date fromTimestamp(String value) {
        return stringToDate(value);
    }
}
