/*
 * Checked exception whose message always starts with "Browsing failed: " followed by the caller's
 * text, with an optional cause.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

public class BrowsingException extends Exception {

    public BrowsingException(String message) {
        super("Browsing failed: " + message);
    }

    public BrowsingException(String message, Throwable cause) {
        super("Browsing failed: " + message, cause);
    }
}
