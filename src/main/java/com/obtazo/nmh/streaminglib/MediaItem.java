/*
 * Carries the metadata of one browsable media entry, either a container or a playable item,
 * together with its list of resources. It moves between Android components as a Parcelable.
 * writeToParcel and readFromParcel must handle fields in exactly the same order, and CREATOR
 * builds an empty instance before reading into it. Equality depends only on id.
 */
package com.obtazo.nmh.streaminglib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Parcelable {
	public String id;
	public String title;
	public ItemType type;
	public String mediaUrl;
	public String thumbnailUrl;
	public long contentLength;
	public String mimeType;
	public String duration;
	public String date;
	public String album;
	public String monthAndYear;
	public String artist;
	public String genre;

	public int width;
	public int height;
	public int orientation;
	public String extraInfo = "";

	public long internelId;
	public String clazz;

	public String serverId;
	public String relativePath;
	public boolean rootPath;
	public boolean fromOTGStorage;

	public boolean try4Code705 = false;

	public int count = 0;

	public List<MediaRes> resources = new ArrayList<MediaRes>();

	/**
	 * Returns true only when mediaUrl is non-null and non-empty.
	 */
	public boolean isValid() {
		if (TextUtils.isEmpty(mediaUrl)) {
			return false;
		}

		return true;
	}

	/**
	 * Two items are equal when they are of the same class and have equal non-null ids. An item
	 * whose id is null equals only itself. Other fields, such as title or type, are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MediaItem item = (MediaItem)o;
		if (this.id == null) {
			return false;
		}

		if (!this.id.equals(item.id)) {
			return false;
		}

		return true;
	}

	public MediaItem() {
		orientation = 0;
		count = 0;
	}

	public MediaItem(String id, String title, ItemType type) {
		this.id = id;
		this.title = title;
		this.type = type;
	}

	public MediaItem(String id, String title, ItemType type, String clazz) {
		this.id = id;
		this.title = title;
		this.type = type;
		this.clazz = clazz;
	}

	/**
	 * Copies the listed metadata fields by reference. contentLength, extraInfo, serverId, the path
	 * flags and resources are not copied, so the new item keeps their defaults, including its own
	 * empty resources list.
	 */
	public MediaItem(MediaItem item) {
		this.id = item.id;
		this.title = item.title;
		this.type = item.type;
		this.mediaUrl = item.mediaUrl;
		this.thumbnailUrl = item.thumbnailUrl;
		this.mimeType = item.mimeType;
		this.duration = item.duration;
		this.date = item.date;
		this.album = item.album;
		this.monthAndYear = item.monthAndYear;
		this.artist = item.artist;
		this.genre = item.genre;
		this.count = item.count;
		this.width = item.width;
		this.height = item.height;
		this.orientation = item.orientation;
		this.internelId = item.internelId;
		this.clazz = item.clazz;
	}

	/**
	 * The write order here is the read order in readFromParcel, so a new field must go at the same
	 * position in both. contentLength, extraInfo, relativePath, rootPath, fromOTGStorage and
	 * try4Code705 are not written, so a parcelled copy has them at their defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(id);
		dest.writeString(title);
		// The enum is written through Java serialization and cast back to ItemType in
		// readFromParcel.
		dest.writeSerializable(type);
		dest.writeString(mediaUrl);
		dest.writeString(thumbnailUrl);
		dest.writeString(mimeType);
		dest.writeString(duration);
		dest.writeString(date);
		dest.writeString(album);
		dest.writeString(monthAndYear);
		dest.writeString(artist);
		dest.writeString(genre);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(orientation);
		dest.writeLong(internelId);
		dest.writeString(clazz);
		dest.writeInt(count);
		dest.writeString(serverId);

		if (resources != null) {
			// writeList stores each MediaRes through serialization, which is why MediaRes
			// implements Serializable.
			dest.writeList(resources);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		id = in.readString();
		title = in.readString();
		type = (ItemType)in.readSerializable();
		mediaUrl = in.readString();
		thumbnailUrl = in.readString();
		mimeType = in.readString();
		duration = in.readString();
		date = in.readString();
		album = in.readString();
		monthAndYear = in.readString();
		artist = in.readString();
		genre = in.readString();
		width = in.readInt();
		height = in.readInt();
		orientation = in.readInt();
		internelId = in.readLong();
		clazz = in.readString();
		count = in.readInt();
		serverId = in.readString();

		resources = new ArrayList<MediaItem.MediaRes>();
		in.readList(resources, MediaRes.class.getClassLoader());
	}

	public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}

		@Override
		public MediaItem createFromParcel(Parcel source) {
			MediaItem item = new MediaItem();
			item.readFromParcel(source);
			return item;
		}
	};

	/**
	 * One resource of an item: its format, URL, conversion flag, dimensions and raw xml. It is
	 * Serializable so it can travel inside MediaItem's parcel.
	 */
	public static class MediaRes implements Serializable {
		public String mimeType;
		public String mediaUrl;
		public Boolean isConverted;
		public int width;
		public int height;
		public String xml;

		public MediaRes(String mimeType, String url, boolean isConverted, int width, int height, String xml) {
			this.mimeType = mimeType;
			this.mediaUrl = url;
			this.isConverted = isConverted;
			this.width = width;
			this.height = height;
			this.xml = xml;
		}

	}
}
