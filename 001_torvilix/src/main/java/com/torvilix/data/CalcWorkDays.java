package com.torvilix.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Counts work days.
 */
public class CalcWorkDays {

    /**
     * The number of work days (WorkdayChecker) from start to stop, both included; the dates are
     * yyyy-MM-dd text. Mon 2024-03-04 to Sun 2024-03-10 gives 5. A start after stop gives 0.
     */
    public static int calc(String start, String stop) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date begin = format.parse(start);
        Date end = format.parse(stop);
        Calendar c = Calendar.getInstance();
        c.setTime(begin);
        int count = 0;
        while (!c.getTime().after(end)) {
            if (WorkdayChecker.isWorkday(c.getTime())) {
                count++;
            }
            c.add(Calendar.DATE, 1);
        }
        return count;
    }
}
