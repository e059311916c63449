/*
 * Converts between Date and nullable epoch milliseconds in both directions, passing null through
 * unchanged, so that Room can store dates as integers.
 */
package uk.co.peldevik.cordova.plugins.fcm.accountability;

import androidx.room.TypeConverter;

import java.util.Date;

public class RoomConverters {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
