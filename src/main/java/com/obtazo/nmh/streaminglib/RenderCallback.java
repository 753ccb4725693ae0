/*
 * Receives renderer updates: state with its result, duration, position, and the prepared next
 * item's id.
 */
package com.obtazo.nmh.streaminglib;

public interface RenderCallback {
	
	void stateUpdated(RenderState state, ResultState error);
	
	void durationAvailable(long duration);
	
	void positionChanged(long curr);

    void nextItemPrepared(String itemId);
}
