/*
 * Process-wide registry of removable storage paths together with their media-store scan state.
 * Every method works under the instance monitor, and paths are compared ignoring case. A path must
 * be added through addRemovalbeNode before stateDefined can record anything for it. Setting the
 * state of an unknown path does nothing, and getState reports unknown for such a path.
 */
package com.obtazo.nmh.streamingapp.Storage;

import java.util.ArrayList;
import java.util.List;

public class RemovableStorageManager {

    private static RemovableStorageManager s_inst = new RemovableStorageManager();

    private List<RemovableStorageNode> nodeList = new ArrayList<>();

    private RemovableStorageManager() {

    }

    public static RemovableStorageManager getInst() {
        return s_inst;
    }

    public void addRemovalbeNode(String path) {
        synchronized (this) {
            if (path == null)
                return;
            for (RemovableStorageNode node : nodeList) {
                // Duplicates are compared ignoring case, so "/storage/ABCD" and "/storage/abcd"
                // count as the same path.
                if (node.path.equalsIgnoreCase(path))
                    return;
            }
            RemovableStorageNode node = new RemovableStorageNode();
            node.path = path;
            // The new node's state field is left null, so getState returns null rather than
            // unknown until stateDefined is called for this path.
            nodeList.add(node);
        }
    }

    /**
     * Returns true only if the path is known and marked as scanned.
     *
     * @param path
     * @return
     */
    public boolean isScannedInMediaStore(String path) {
        synchronized (this) {
            // getState takes the same monitor again, which reentrancy allows.
            return getState(path) == RemovableStorageNode.StateInMediaStore.scanned;
        }
    }

    public RemovableStorageNode.StateInMediaStore getState(String path) {
        synchronized (this) {
            if (path == null)
                return RemovableStorageNode.StateInMediaStore.unknown;
            for (RemovableStorageNode node : nodeList) {
                if (node.path.equalsIgnoreCase(path))
                    return node.stateInMediaStore;
            }
            return RemovableStorageNode.StateInMediaStore.unknown;
        }
    }

    public void stateDefined(String path, boolean scanned) {
        synchronized (this) {
            if (path == null)
                return;
            for (RemovableStorageNode node : nodeList) {
                if (node.path.equalsIgnoreCase(path)) {
                    // There is no break, so every node with a matching path is updated.
                    node.stateInMediaStore = scanned ? RemovableStorageNode.StateInMediaStore.scanned : RemovableStorageNode.StateInMediaStore.notScanned;
                }
            }
        }
    }
}
