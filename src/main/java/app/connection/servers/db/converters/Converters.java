/*
 * Room calls this pair to store a Date column as a nullable epoch-millisecond Long and to read it
 * back; null stays null in both directions.
 */
package app.connection.servers.db.converters;

import androidx.room.TypeConverter;

import java.util.Date;

/** Type converters of the analytics store: dates are kept as epoch milliseconds. */
public final class Converters {
    @TypeConverter
    public static Date toDate(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }
}
