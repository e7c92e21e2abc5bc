package com.torvilix.cbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts in Chinese capital numerals, as written on financial documents.
 */
public class NumberToCNHelper {

    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    /** Place names inside a group of four digits, from the right. */
    private static final String[] PLACES = {"", "拾", "佰", "仟"};
    /** Group names, from the right: units, ten-thousands, hundred-millions, trillions. */
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    /**
     * The amount rounded half-up to fen, in capital numerals: 1234.50 gives 壹仟贰佰叁拾肆元伍角整,
     * 1234 gives 壹仟贰佰叁拾肆元整, 1004.05 gives 壹仟零肆元零伍分, 0.5 gives 伍角整, 0 gives 零元整 and
     * a negative amount starts with 负. "整" closes an amount that has no fen. A null amount gives
     * null.
     */
    public static String number2CNMontrayUnit(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        BigDecimal rounded = amount.setScale(2, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            return "零元整";
        }
        long fenTotal = rounded.abs().movePointRight(2).longValueExact();
        long yuan = fenTotal / 100;
        int jiao = (int) (fenTotal / 10 % 10);
        int fen = (int) (fenTotal % 10);

        StringBuilder sb = new StringBuilder();
        if (rounded.signum() < 0) {
            sb.append("负");
        }
        if (yuan > 0) {
            sb.append(integerPart(yuan)).append("元");
        }
        if (jiao > 0) {
            sb.append(DIGITS[jiao]).append("角");
        } else if (yuan > 0 && fen > 0) {
            sb.append("零");
        }
        if (fen > 0) {
            sb.append(DIGITS[fen]).append("分");
        } else {
            sb.append("整");
        }
        return sb.toString();
    }

    /** The whole part: groups of four digits, one 零 for each run of zeros between non-zero digits. */
    private static String integerPart(long number) {
        String digits = Long.toString(number);
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            int d = digits.charAt(i) - '0';
            int pos = length - 1 - i;
            int place = pos % 4;
            int group = pos / 4;
            if (d == 0) {
                zero = true;
            } else {
                if (zero && sb.length() > 0) {
                    sb.append("零");
                }
                zero = false;
                sb.append(DIGITS[d]).append(PLACES[place]);
            }
            // A group name follows the group's last digit when the group holds a non-zero digit.
            if (place == 0 && group > 0 && groupHasDigit(digits, i)) {
                sb.append(GROUPS[group]);
            }
        }
        return sb.toString();
    }

    /** Whether the four-digit group ending at index end has a non-zero digit. */
    private static boolean groupHasDigit(String digits, int end) {
        for (int i = Math.max(0, end - 3); i <= end; i++) {
            if (digits.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }
}
