/*
 * Contract for a source that returns a list of servers as strings or fails with BrowsingException.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

import java.util.List;

public interface NetworkBrowsingProvider {
    List<String> getServers() throws BrowsingException;
}
