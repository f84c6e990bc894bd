package com.brinorix.metricscompiler;

/**
 * Expected exception because it is an error due to tool user
 * 
 */
public class ExpectedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param msg
     *            message for user
     */
    public ExpectedException(String msg) {
        // The message is shown to the user, so it should say what input to correct.
        super(msg);
    }
}
