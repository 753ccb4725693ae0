/*
 * Keeps one process-wide list of selected media nodes behind a single eagerly created instance,
 * which callers add to, replace, read, clear or count.
 */
package com.obtazo.nmh.streamingapp.Utility;

import com.obtazo.nmh.streamingapp.common.MediaNode;

import java.util.ArrayList;
import java.util.List;

public class SelectionNodeManager {
    private ArrayList<MediaNode> mPlaylist = new ArrayList<MediaNode>();

    private static SelectionNodeManager s_inst = new SelectionNodeManager();

    public static SelectionNodeManager getInstance() {
        return s_inst;
    }

    public void addNode(MediaNode node) {
        mPlaylist.add(node);
    }

    public void setPlayList(List<MediaNode> list) {
        mPlaylist.clear();
        mPlaylist.addAll(list);
    }

    /**
     * Returns the internal list itself, so changes made through it alter the shared selection.
     */
    public List<MediaNode> getPlaylist() {
        return mPlaylist;
    }

    public void clear() {
        mPlaylist.clear();
    }

    public int size() {
        return mPlaylist.size();
    }
}
