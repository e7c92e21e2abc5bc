// Stand-in of the host platform: message text helpers.
package kd.bos.message.utils;

public final class MessageHtmlFormatUtil {
    private MessageHtmlFormatUtil() {
    }

    /** The text without HTML tags and with the common entities decoded. */
    public static String clearHtmlTags(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }
}
