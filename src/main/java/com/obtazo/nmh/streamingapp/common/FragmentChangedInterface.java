package com.obtazo.nmh.streamingapp.common;

/**
 * Lets a child list fragment tell the fragment that hosts it to open a sub-level, go back some
 * levels or show another title.
 */
public interface FragmentChangedInterface {

    /**
     * Opens the given node one level deeper, on the host's back stack.
     */
    void changed2Fragment(MediaNode selectedTreeNode);

    /**
     * Goes back the given number of levels.
     */
    void popFragement(int count);

    /**
     * Asks the host to show the given text as its title in place of the current one.
     */
    void titleChanged(String title);
}
