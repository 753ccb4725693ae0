/*
 * A removable storage path and its media scan state, which starts out null.
 */
package com.obtazo.nmh.streamingapp.Storage;

public class RemovableStorageNode {
    public String path;
    public StateInMediaStore stateInMediaStore;

    public enum StateInMediaStore {
        unknown,
        scanned,
        notScanned
    }
}
