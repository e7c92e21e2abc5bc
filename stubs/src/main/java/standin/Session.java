// Stand-in of the host platform: the logged-in user of a Host run (the script's "user").
package standin;

public final class Session {
    public static long userId = 1L;
    public static String userName = "admin";
    public static long orgId = 1L;

    private Session() {
    }
}
