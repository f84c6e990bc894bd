package com.brinorix.metricscompiler;

/**
 * Interface to send messages
 */
public interface Logger {

    /** Reports a warning message */
    void warning(String msg);

    /** Reports an error message */
    void error(String msg);

    /** Reports an informational message */
    void info(String string);
}
