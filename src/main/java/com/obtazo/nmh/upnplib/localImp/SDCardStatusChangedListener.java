/*
 * Single-method contract for asking an implementer to recheck SD card state.
 */
package com.obtazo.nmh.upnplib.localImp;

public interface SDCardStatusChangedListener {
	public void checkSDCardStatus();
}
