/*
 * Implements Logger with warning, error and info methods that discard every message.
 */
package com.brinorix.metricscompiler;

public class NullLogger implements Logger {
    @Override
    public void warning(String msg) {}

    @Override
    public void error(String msg) {}

    @Override
    public void info(String msg) {}
}
