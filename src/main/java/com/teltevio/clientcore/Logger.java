/*
 * Configures log4j in code and gives the application static methods that write through the single
 * "com.teltevio" logger. init builds every appender and level from a Properties object, points
 * MyBatis at log4j, and logs the Java version, working directory and code version. The log file
 * location comes from AppConfig, so AppConfig must be able to give its log directory before init
 * runs.
 */
package com.teltevio.clientcore;

import com.teltevio.commons.utils.AsyncException;

import java.util.Properties;

import org.apache.ibatis.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class Logger
{
    /**
     * Its level is set to INFO in init, so debug and benchmark output from this logger is dropped
     * under that configuration.
     */
    private static final org.apache.log4j.Logger MAIN_LOG = LogManager.getLogger("com.teltevio");

    public static void init() {
        Properties props = new Properties();
        // The root logger gets a level but no appender, so only the named loggers below, which
        // carry their own appenders, write anything.
        props.put("log4j.rootLogger", "DEBUG");
        props.put("log4j.appender.Console", "org.apache.log4j.ConsoleAppender");
        props.put("log4j.appender.Console.layout", "org.apache.log4j.PatternLayout");
        props.put("log4j.appender.Console.layout.ConversionPattern", "%d{dd MMM yyyy HH:mm:ss,SSS} [%t] %-5p - %m%n");

        // rolling file appender
        props.put("log4j.appender.TelteVioLog", "org.apache.log4j.RollingFileAppender");
        // The path is computed once here, so changing the log directory later has no effect until
        // init runs again.
        props.put("log4j.appender.TelteVioLog.File", getLogFilePath());
        props.put("log4j.appender.TelteVioLog.encoding", "utf-8");
        // With log4j's rolling file appender this rolls at 2000KB and keeps two backups, so at
        // most log.txt, log.txt.1 and log.txt.2 exist, about 6000KB in all.
        props.put("log4j.appender.TelteVioLog.MaxFileSize", "2000KB");
        props.put("log4j.appender.TelteVioLog.MaxBackupIndex", "2");
        props.put("log4j.appender.TelteVioLog.layout", "org.apache.log4j.PatternLayout");
        props.put("log4j.appender.TelteVioLog.layout.ConversionPattern", "%d{dd MMM yyyy HH:mm:ss,SSS} [%t] %-5p - %m%n");

        props.put("log4j.logger.com.teltevio", "INFO, Console, TelteVioLog");
        // MyBatis and H2 output, and the per-table loggers below, are limited to errors and go to
        // the same console and file.
        props.put("log4j.logger.org.apache.ibatis", "ERROR, Console, TelteVioLog");
        props.put("log4j.logger.h2database", "ERROR, Console, TelteVioLog");

        // db table logging
        props.put("log4j.logger.Misc", "ERROR, Console, TelteVioLog");
        props.put("log4j.logger.folders", "ERROR, Console, TelteVioLog");
        props.put("log4j.logger.tags", "ERROR, Console, TelteVioLog");
        props.put("log4j.logger.recipes", "ERROR, Console, TelteVioLog");
        props.put("log4j.logger.rcp_pictures", "ERROR, Console, TelteVioLog");
        PropertyConfigurator.configure(props);

        // Makes MyBatis send its own logging through log4j, so the org.apache.ibatis setting above
        // applies to it.
        LogFactory.useLog4JLogging();

        info(System.getProperty("java.version"));
        info(System.getProperty("user.dir"));
        info("===== " + AppConfig.LATEST_CODE_VERSION + " =====");
    }

    // -----------------------------------------------------------------------------------------

    public static String getLogFilePath()
    {
        // For example, a log directory "/data/logs" with a "/" separator gives
        // "/data/logs/log.txt".
        return AppConfig.getLogDir() + AppConfig.FILE_SEP + "log.txt";
    }

    // -----------------------------------------------------------------------------------------

    public static final void closeLog()
    {
        // Shuts down log4j and closes its appenders; messages logged afterwards are not written to
        // the file.
        LogManager.shutdown();
    }

    // -----------------------------------------------------------------------------------------

    public static final void info(String msg)
    {
        MAIN_LOG.info(msg);
    }

    // -----------------------------------------------------------------------------------------

    public static final void debug(String msg)
    {
        MAIN_LOG.debug(msg);
    }

    // -----------------------------------------------------------------------------------------

    public static void error(String msg, Throwable ex) {
        // An AsyncException is wrapped in a new Exception before logging; the original is kept as
        // the cause, so its trace still appears.
        if (ex instanceof AsyncException) {
            ex = new Exception(ex);
        }

        MAIN_LOG.error(msg, ex);
    }

    // -----------------------------------------------------------------------------------------

    public static void error(String msg) {
        MAIN_LOG.error(msg);
    }

    // -----------------------------------------------------------------------------------------

    public static void error(Throwable ex) {
        if (ex instanceof AsyncException) {
            ex = new Exception(ex);
        }

        // The exception's own message becomes the log message, so ex must not be null or
        // getMessage throws.
        MAIN_LOG.error(ex.getMessage(), ex);
    }

    // -----------------------------------------------------------------------------------------

    public static void benchmark(String message, long startTime) {
        // Elapsed time is reported in whole milliseconds: a startTime of 1,000,000,000 ns read at
        // 1,250,000,000 ns logs "message : 250". The check skips building the string when debug is
        // off, as it is under init's INFO level.
        if (MAIN_LOG.isDebugEnabled()) {
            debug(message + " : " + String.valueOf((System.nanoTime() - startTime) / 1000000));
        }
    }

}
