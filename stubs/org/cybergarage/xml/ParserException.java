// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Thrown when a document cannot be fetched or parsed.
package org.cybergarage.xml;

public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
