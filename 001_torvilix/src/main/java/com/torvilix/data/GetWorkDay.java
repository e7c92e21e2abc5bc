package com.torvilix.data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Leave time between two moments, counted on work days.
 */
public class GetWorkDay {

    /**
     * The leave taken from start to end, under the key "leaveDays" as decimal text (e.g. "2.5").
     * Every work day (WorkdayChecker) from the start day to the end day counts; days off count 0.
     * Noon splits a day in halves: the start day counts 1 when the leave starts at or before
     * noon and 0.5 after it; the end day counts 0.5 when the leave ends at or before noon and 1
     * after it; a leave starting and ending on the same day counts 1 only when it starts at or
     * before noon and ends after noon, else 0.5. Example, all work days: Mon 14:00 to Wed 10:00
     * gives 0.5 + 1 + 0.5 = 2.0. The map is empty (no "leaveDays") when a moment is missing or
     * the end is before the start.
     */
    public Map<String, String> calcLeaveTime(Date start, Date end) {
        Map<String, String> result = new HashMap<>();
        if (start == null || end == null || end.before(start)) {
            return result;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime from = LocalDateTime.ofInstant(start.toInstant(), zone);
        LocalDateTime to = LocalDateTime.ofInstant(end.toInstant(), zone);
        LocalDate firstDay = from.toLocalDate();
        LocalDate lastDay = to.toLocalDate();
        boolean startsMorning = !from.toLocalTime().isAfter(LocalTime.NOON);
        boolean endsAfternoon = to.toLocalTime().isAfter(LocalTime.NOON);

        int halves = 0;
        for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
            if (!WorkdayChecker.isWorkday(Date.from(day.atStartOfDay(zone).toInstant()))) {
                continue;
            }
            if (day.equals(firstDay) && day.equals(lastDay)) {
                halves += startsMorning && endsAfternoon ? 2 : 1;
            } else if (day.equals(firstDay)) {
                halves += startsMorning ? 2 : 1;
            } else if (day.equals(lastDay)) {
                halves += endsAfternoon ? 2 : 1;
            } else {
                halves += 2;
            }
        }
        BigDecimal days = new BigDecimal(halves).divide(new BigDecimal(2)).setScale(1);
        result.put("leaveDays", days.toPlainString());
        return result;
    }
}
