/*
 * Converts Date to epoch milliseconds and back, passing null through in both directions.
 */
package app.equalizer.data;

import java.util.Date;

public class DateConverter {

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
