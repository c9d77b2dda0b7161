// Stand-in for the host platform: loggers that write warnings and errors to standard error.
package kd.bos.logging;

/**
 * Loggers from this stub drop every info and debug message and report those two levels as off,
 * unlike the host platform's loggers, which write them when the configured level allows.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                System.err.println(level + " " + name + ": " + msg + (t == null ? "" : " " + t));
            }

            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
                write("WARN", msg);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg) {
                write("ERROR", msg);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            public void debug(String msg) {
            }

            public void debug(String msg, Object... args) {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
