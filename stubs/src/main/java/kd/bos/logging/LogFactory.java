// Stand-in for the platform's kd.bos.logging.LogFactory: loggers writing warnings and above to stderr, written from this project's calls.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type == null ? "" : type.getName());
    }

    /**
     * Writes errors to stderr with the logger's class name; info is below the threshold and is dropped.
     */
    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            // below the warning threshold
        }

        @Override
        public void info(String message, Throwable throwable) {
            // below the warning threshold
        }

        @Override
        public void info(String format, Object... args) {
            // below the warning threshold
        }

        @Override
        public void error(String message) {
            System.err.println("ERROR " + name + " - " + message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            error(message);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
        }
    }
}
