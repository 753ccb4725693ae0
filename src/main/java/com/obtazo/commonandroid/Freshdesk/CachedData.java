package com.obtazo.commonandroid.Freshdesk;

/**
 * The requester details kept on the device after a ticket is created; the ticket list is looked
 * up by this email address.
 */
public class CachedData {
    private String emailAddress;
    private String userName;

    /**
     * Both values are kept as given. getCachedData treats an empty stored email as no data.
     */
    public CachedData(String emailAddress, String userName) {
        this.emailAddress = emailAddress;
        this.userName = userName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUserName() {
        return userName;
    }
}
