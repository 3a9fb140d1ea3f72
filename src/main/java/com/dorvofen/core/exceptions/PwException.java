/*
 * One constructor carries only a message; the other wraps a caught exception so that it stays
 * reachable through getCause.
 */
package com.dorvofen.core.exceptions;

/**
 * The checked exception through which the library reports bad arguments, failed requests and
 * responses it cannot parse.
 */
public class PwException extends Exception {

    public PwException(String message) {
        super(message);
    }

    public PwException(Exception cause) {
        super(cause);
    }
}
