package com.dalvoro.model;

/** Failure to map a row to an entity. */
public class SQLException extends Exception {

    public SQLException(Throwable cause) {
        super(cause);
    }
}
