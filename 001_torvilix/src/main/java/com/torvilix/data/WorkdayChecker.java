package com.torvilix.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells work days from days off. Monday to Friday are work days and Saturday and Sunday are not,
 * unless the calendar file workday-calendar.txt (beside the classes) names the day: "holiday" is a
 * day off on a weekday (a public holiday), "workday" a weekend day that is worked (a make-up day).
 * Days the file does not name go by the weekday alone.
 */
public class WorkdayChecker {

    private static final String CALENDAR = "/workday-calendar.txt";

    /** yyyy-MM-dd -> true for a work day, false for a day off. */
    private static Map<String, Boolean> calendar;

    public static boolean isWorkday(Date date) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        Boolean named = calendar().get(day);
        if (named != null) {
            return named;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
    }

    /** Lines "yyyy-MM-dd holiday|workday"; blank lines and lines starting with # are skipped. */
    private static synchronized Map<String, Boolean> calendar() {
        if (calendar == null) {
            Map<String, Boolean> days = new HashMap<>();
            InputStream in = WorkdayChecker.class.getResourceAsStream(CALENDAR);
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 2) {
                            days.put(parts[0], "workday".equalsIgnoreCase(parts[1]));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + CALENDAR, e);
                }
            }
            calendar = days;
        }
        return calendar;
    }
}
