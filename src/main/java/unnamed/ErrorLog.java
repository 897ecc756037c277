/*
 * Writes failures to standard output: log, report and logError print the same one-line message
 * naming the place, and printError prints the stack trace.
 */
package unnamed;

/**
 * Prints where and what failed.
 */
public final class ErrorLog {
    public static void log(Throwable throwable, String where) {
        System.out.println("error in " + where + ": " + throwable);
    }

    public static void report(Throwable throwable, String where) {
        log(throwable, where);
    }

    public static void logError(Throwable throwable, String where) {
        log(throwable, where);
    }

    public static void printError(Throwable throwable) {
        throwable.printStackTrace();
    }
}
