// Stand-in of the host platform: normalises a file-service path of a given kind (attach, tempfile...).
package kd.bos.web.actions.utils;

public final class FilePathUtil {
    private FilePathUtil() {
    }

    /** Backslashes become slashes, doubled slashes are folded and the path starts with one slash. */
    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        return p.startsWith("/") ? p : "/" + p;
    }
}
