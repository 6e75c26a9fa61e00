// Stand-in for the platform's kd.bos.logging.Log: the logger interface, written from this project's calls.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable throwable);

    /** {@code {}} in the message stands for the next argument. */
    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable throwable);
}
