/*
 * A read-only snapshot of a volume range, current level and mute flag, fixed at construction; a
 * different state needs a new instance.
 */
package com.obtazo.nmh.streaminglib;

public class Volume {

	private int mMax;
	private int mMin;
	private int mCurrent;
	private boolean mIsMute;
	
	public Volume(int max, int min, int current, boolean isMute) {
		this.mMax = max;
		this.mMin = min;
		this.mCurrent = current;
		this.mIsMute = isMute;
	}
	
	public int getMaxVolume() {
		return mMax;
	}
	
	public int getMinVolume() {
		return mMin;
	}
	
	public int getCurrentVolume() {
		return mCurrent;
	}
	
	public boolean getMute() {
		return mIsMute;
	}
}
