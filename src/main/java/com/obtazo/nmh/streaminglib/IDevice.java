/*
 * A Parcelable device description exposing remote and local strings, id, name, icon, model details
 * and a readiness flag.
 */
package com.obtazo.nmh.streaminglib;

import android.os.Parcelable;

public interface IDevice extends Parcelable {

	String getRemote();
	
	String getLocal();

	String getId();

	String getName();
	
	String getIcon();
	
	String getModelName();

	String getModelNumber();
	
	boolean isReady();
}
