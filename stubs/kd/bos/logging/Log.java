/* Stand-in for the host platform's logger: warn and error go to stderr, info and debug are silent. */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public void info(String msg, Object... args) {
    }

    public void info(String msg, Throwable t) {
    }

    public void debug(String msg, Object... args) {
    }

    public void debug(String msg, Throwable t) {
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    /**
     * Only the throwable's toString is printed here, with no stack trace, whereas the platform
     * logger records the full trace.
     */
    public void warn(String msg, Throwable t) {
        print("WARN", msg + ": " + t);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    public void error(String msg, Throwable t) {
        print("ERROR", msg + ": " + t);
    }

    private void print(String level, String msg, Object... args) {
        for (Object a : args) {
            msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
        }
        System.err.println(level + " " + name + " - " + msg);
    }
}
