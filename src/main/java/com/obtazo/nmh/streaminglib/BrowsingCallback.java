/*
 * Callbacks for browsing: a page of child MediaItems or a failure for a parent item and start
 * index, plus local containers received or refreshed by id.
 */
package com.obtazo.nmh.streaminglib;

import com.obtazo.nmh.upnplib.localImp.LocalMediaModel;

import java.util.List;

public abstract class BrowsingCallback {

	public abstract void received(MediaItem depth, long startIndex, List<MediaItem> childItems);

	public abstract void failure(MediaItem depth, long startIndex, Exception e);

	public abstract void received(LocalMediaModel.MediaContainer mediaObject, String id);
	
	public abstract void refreshed(LocalMediaModel.MediaContainer mediaObject, String id);

}
