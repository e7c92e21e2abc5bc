package com.torvilix.cbc.hr.oppplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * HR checks and date helpers. Extends com.torvilix.cbc.hr.oppplugin.HrUtil, so the members kept
 * there (the labor contract entity key, arrayToList) are reached under this name too.
 */
public class HrUtil extends com.torvilix.cbc.hr.oppplugin.HrUtil {

    /** A mainland mobile number: 11 digits, starting with 1 and then 3 to 9. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** name@domain.tld, letters, digits and . _ % + - in the name. */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * The months from the month of start to the month of end, both included, as yyyy-MM text:
     * 2023-01-15 to 2023-03-10 gives [2023-01, 2023-02, 2023-03]. Empty when a date is missing or
     * end is in an earlier month than start.
     */
    public static List<String> getMonth(Date start, Date end) {
        List<String> months = new ArrayList<>();
        if (start == null || end == null) {
            return months;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.setTime(end);
        int lastMonth = last.get(Calendar.YEAR) * 12 + last.get(Calendar.MONTH);
        while (c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) <= lastMonth) {
            months.add(format.format(c.getTime()));
            c.add(Calendar.MONTH, 1);
        }
        return months;
    }

    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
