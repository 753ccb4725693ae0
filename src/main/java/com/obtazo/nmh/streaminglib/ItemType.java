/*
 * The kinds of media entry that a MediaItem's type field can hold.
 */
package com.obtazo.nmh.streaminglib;

public enum ItemType {
	Container, PlaylistItem, VideoItem, AudioItem, ImageItem, TextItem, YouTubeItem
}
