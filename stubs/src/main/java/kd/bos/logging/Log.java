// Stand-in of the host platform: a logger writing to stderr; "{}" marks are filled with the arguments.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Object... args) {
        String text = String.valueOf(msg);
        Throwable t = null;
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable && t == null && !text.contains("{}")) {
                    t = (Throwable) a;
                    continue;
                }
                int i = text.indexOf("{}");
                if (i >= 0) {
                    text = text.substring(0, i) + a + text.substring(i + 2);
                }
            }
        }
        if (msg instanceof Throwable) {
            t = (Throwable) msg;
        }
        System.err.println(level + " " + name + " - " + text);
        if (t != null && t != msg) {
            System.err.println("  " + t);
        }
    }

    public void info(String msg) {
        write("INFO", msg);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void debug(String msg) {
        write("DEBUG", msg);
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void warn(String msg) {
        write("WARN", msg);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", t);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", t);
    }

    /**
     * In this stub, info and debug (and every other level) are always enabled and always written
     * to stderr, unlike a platform logger, where these checks follow the configured log level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isDebugEnabled() {
        return true;
    }
}
