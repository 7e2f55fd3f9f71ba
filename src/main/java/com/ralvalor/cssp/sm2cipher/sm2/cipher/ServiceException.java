package com.ralvalor.cssp.sm2cipher.sm2.cipher;

/**
 * Thrown by KDF when the key asked for is too long.
 */
public class ServiceException extends Exception {
    /**
     * This exception is checked, so callers of generateKey must catch or declare it.
     */
    public ServiceException(String message) {
        super(message);
    }
}
