package emi.analysis.server.log;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Provides services to print information during the execution of the server.
 */
public final class Log {

    private Log(){}

    private static PrintStream debug  = System.out;
    private static PrintStream info  = System.out;
    private static PrintStream error  = System.err;
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * Print the related debug message.
     */
    public static void d(String msg){
        log(debug, "[D] " + msg);
    }

    /**
     * Print the related info message.
     */
    public static void i(String msg){
        log(info, "[I] " + msg);
    }

    /**
     * Print the related error message.
     */
    public static void e(String msg){
        log(error, "[E] " + msg);
    }

    private static void log(PrintStream ps, String msg){
        ps.println("[" + dateTimeFormatter.format(LocalDateTime.now()) + "]" + msg);
        ps.flush();
    }
}
