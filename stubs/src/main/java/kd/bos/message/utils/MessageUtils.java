// Stand-in of the host platform: message helpers.
package kd.bos.message.utils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public final class MessageUtils {
    private MessageUtils() {
    }

    /** Now, three months back. */
    public static Date getDateBeforeThreeMonths() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        return new Timestamp(c.getTimeInMillis());
    }
}
