package com.brinorix.metricscompiler;

/**
 * Logger that prints every message to the console error stream, warnings and errors with their
 * severity in front.
 */
public class ConsoleLogger implements Logger {
    @Override
    public void warning(String msg) {
        System.err.println("WARNING: " + msg);
    }

    @Override
    public void error(String msg) {
        System.err.println("ERROR: " + msg);
    }

    @Override
    public void info(String msg) {
        // Info messages carry no severity prefix; like warnings and errors they go to the error
        // stream.
        System.err.println(msg);
    }
}
