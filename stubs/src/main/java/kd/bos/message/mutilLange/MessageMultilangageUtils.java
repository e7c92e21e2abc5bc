// Stand-in of the host platform: message time helpers.
package kd.bos.message.mutilLange;

import java.util.Date;

public final class MessageMultilangageUtils {
    private MessageMultilangageUtils() {
    }

    /** The time in the user's zone; the stand-in host runs in one zone, so the same instant. */
    public static Date parseToUserZoneDate(Date date, boolean toServerZone) {
        return date;
    }

    /**
     * SQL select item for a multilingual column: read from the language table (alias langAlias, joined
     * for the user's language) as the given alias.
     */
    public static String getGeneralLangSQL(String entityNumber, String mainAlias, String langAlias, String column,
            String property, String alias) {
        return langAlias + "." + column + " " + alias;
    }
}
