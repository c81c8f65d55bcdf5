/*
 * Stand-in for DataDroid's DataException (the library is served by no registry), written from
 * this app's callers: a reply that could not be parsed.
 */
package com.foxykeep.datadroid.exception;

public final class DataException extends Exception {

    public DataException(Throwable cause) {
        super(cause);
    }
}
