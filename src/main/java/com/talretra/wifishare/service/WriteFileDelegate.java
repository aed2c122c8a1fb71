package com.talretra.wifishare.service;

/**
 * Progress callback for a file being written to a socket.
 */
public interface WriteFileDelegate {
    void write(long total, long current);
}
