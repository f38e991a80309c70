/*
 * Checked exception that holds only a message and adds no fields of its own.
 */
package com.ixtenix.funnetworks.exceptions;

/**
 * The cause of an exception that reports an application-not-responding state.
 */
public class ANRException extends Exception {
    public ANRException(String message) {
        super(message);
    }
}
