/*
 * Checks shared helpers against fixed inputs: NumberToCNHelper turns money amounts into
 * capital-numeral text, CBDUtils compares two dates and formats one date with its year and
 * year-month formatters, and HrUtil lists the months a span touches and checks phone numbers and
 * e-mail addresses.
 */
package com.torvilix.cbd.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.torvilix.cbc.hr.oppplugin.util.HrUtil;

/** The date, amount and contact rules of the shared classes that many handlers call. */
class CommonRulesTest {
    @Test
    void amountsInCapitalNumerals() {
        // Zero digits inside an amount collapse into one zero numeral. 1004.05 has zero hundreds,
        // tens and jiao, and the expected text holds one zero before the 4 and one before the 5
        // fen. 1234.50 has no fen, so its text closes with the whole-amount mark.
        assertEquals("壹仟贰佰叁拾肆元伍角整", NumberToCNHelper.number2CNMontrayUnit(new BigDecimal("1234.50")));
        assertEquals("壹仟零肆元零伍分", NumberToCNHelper.number2CNMontrayUnit(new BigDecimal("1004.05")));
        assertEquals("零元整", NumberToCNHelper.number2CNMontrayUnit(BigDecimal.ZERO));
        // A null amount gives null, not text and not an exception.
        assertNull(NumberToCNHelper.number2CNMontrayUnit(null));
    }

    @Test
    void beginMayNotLieAfterEnd() throws ParseException {
        // dateCompareTo is true when the first date is not after the second, so equal dates pass
        // and only a begin after its end gives false.
        assertTrue(CBDUtils.dateCompareTo(CBDUtils.sdfDate.parse("2026-01-01"), CBDUtils.sdfDate.parse("2026-01-01")));
        assertTrue(CBDUtils.dateCompareTo(CBDUtils.sdfDate.parse("2026-01-01"), CBDUtils.sdfDate.parse("2026-01-02")));
        assertFalse(CBDUtils.dateCompareTo(CBDUtils.sdfDate.parse("2026-01-02"), CBDUtils.sdfDate.parse("2026-01-01")));
        assertEquals("2026", CBDUtils.sDate.format(CBDUtils.sdfDate.parse("2026-07-01")));
        assertEquals("2026-07", CBDUtils.sdDate.format(CBDUtils.sdfDate.parse("2026-07-01")));
    }

    @Test
    void monthsAndContactChecksOfTheStaffBills() throws ParseException {
        // The months run from the begin's month through the end's whatever the day, so 15 Jan to
        // 10 Mar gives three.
        assertEquals(Arrays.asList("2023-01", "2023-02", "2023-03"),
                HrUtil.getMonth(CBDUtils.sdfDate.parse("2023-01-15"), CBDUtils.sdfDate.parse("2023-03-10")));
        // Both numbers have eleven digits, so the second digit alone makes the second one fail.
        assertTrue(HrUtil.isValidPhoneNumber("13812345678"));
        assertFalse(HrUtil.isValidPhoneNumber("12812345678"));
        assertTrue(HrUtil.isValidEmail("li.lei@example.com"));
        assertFalse(HrUtil.isValidEmail("li.lei@"));
    }
}
