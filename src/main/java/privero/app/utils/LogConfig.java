package privero.app.utils;

/**
 * The log level the licence check reads.
 */
public final class LogConfig {
    public static int level;
}
