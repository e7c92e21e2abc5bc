// Stand-in of the host platform: resource texts; a text is given back as written (one language).
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(String text, String resourceId) {
        return text;
    }
}
