/*
 * The playback states a renderer reports through RenderCallback.stateUpdated.
 */
package com.obtazo.nmh.streaminglib;

public enum RenderState {
    STOPPED,PAUSE,TRANSITIONING,PLAYING
}
