/*
 * Checked exception the client manager throws when a call is refused.
 */
package com.eldatec.rfidsdk.exception;

public class RFIDClientException extends Exception{
    public RFIDClientException(String message) {
        // Prefixes every message so these errors are easy to find in logs.
        super("RFID Client Exception " + message);
    }
}
