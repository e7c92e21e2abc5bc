/*
 * Checks the leave and work-day calculators. GetWorkDay.calcLeaveTime turns a start and an end
 * moment into a map whose leaveDays entry counts work days, with halves around noon.
 * WorkdayChecker reads a calendar with shifted holidays, and CalcWorkDays counts the work days
 * between two yyyy-MM-dd dates, both ends included.
 */
package com.torvilix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The work-day and leave-day rules that the leave bill's form and operation plug-ins rest on. */
class WorkDayRulesTest {
    /**
     * Parses in the default time zone, so the times of day reach calcLeaveTime as they are
     * written.
     */
    private static Date at(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    /**
     * Only the leaveDays entry is kept. calcLeaveTime gives it as text with one decimal, such as
     * "2.0".
     */
    private static String leave(String from, String to) throws ParseException {
        return new GetWorkDay().calcLeaveTime(at(from), at(to)).get("leaveDays");
    }

    @Test
    void leaveDaysCountWorkDaysAndHalfDaysAroundNoon() throws ParseException {
        assertEquals("2.0", leave("2026-12-18 08:30", "2026-12-21 17:30"), "Fri to Mon skips the weekend");
        // Mon 14 from 14:00 counts 0.5, Tue counts 1 and Wed until 10:00 counts 0.5, for 2.0 in
        // all.
        assertEquals("2.0", leave("2026-12-14 14:00", "2026-12-16 10:00"), "afternoon start and morning end are halves");
        assertEquals("0.5", leave("2026-12-14 08:30", "2026-12-14 11:00"), "a morning alone is half a day");
        assertEquals("1.0", leave("2026-12-14 08:30", "2026-12-14 17:30"));
        assertEquals("0.0", leave("2026-12-19 08:30", "2026-12-20 17:30"), "a weekend alone is no leave");
    }

    @Test
    void leaveDaysFollowTheCalendarFile() throws ParseException {
        // Weekdays 23 to 27 Jan 2023 are holidays, while Saturday 28 and Sunday 29 are work days.
        // Of 20 to 28 Jan, only Fri 20 and Sat 28 are left.
        assertEquals("2.0", leave("2023-01-20 08:30", "2023-01-28 17:30"), "only Fri 20 and the worked Sat 28 Jan count");
        assertFalse(WorkdayChecker.isWorkday(at("2023-01-23 00:00")));
        assertTrue(WorkdayChecker.isWorkday(at("2023-01-29 00:00")));
    }

    @Test
    void noLeaveDaysWithoutBothMomentsInOrder() throws ParseException {
        // An end before the start, or a null start, gives an empty map rather than zero days.
        assertTrue(new GetWorkDay().calcLeaveTime(at("2026-12-21 08:30"), at("2026-12-18 08:30")).isEmpty());
        assertTrue(new GetWorkDay().calcLeaveTime(null, at("2026-12-18 08:30")).isEmpty());
    }

    @Test
    void workDaysBetweenTwoDatesIncludeBothEnds() throws ParseException {
        // Mon 14 to Sun 20 Dec 2026 has five work days, and one day alone counts 1. A reversed
        // range gives 0, and a date that is not yyyy-MM-dd throws ParseException.
        assertEquals(5, CalcWorkDays.calc("2026-12-14", "2026-12-20"));
        assertEquals(1, CalcWorkDays.calc("2026-12-14", "2026-12-14"));
        assertEquals(0, CalcWorkDays.calc("2026-12-15", "2026-12-14"));
        assertThrows(ParseException.class, () -> CalcWorkDays.calc("14.12.2026", "2026-12-20"));
    }
}
