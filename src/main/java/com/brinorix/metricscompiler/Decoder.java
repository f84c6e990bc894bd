/*
 * Keeps one static logger, console by default, that callers can replace.
 */
package com.brinorix.metricscompiler;

public class Decoder {
    protected Decoder(){};
    protected static Logger logger = new ConsoleLogger();
    public static void setLogger(Logger externalLogger){
        // The field is static, so the replacement is shared by every subclass.
        logger = externalLogger;
    }
}
