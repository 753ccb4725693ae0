/*
 * Four folder display modes, made Parcelable by writing each constant as its ordinal and reading
 * it back by indexing values().
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.os.Parcel;
import android.os.Parcelable;

public enum FolderShowType implements Parcelable{
    All,
    AllWithoutHidden,
    OnlyFolder,
    OnlyFolderWithoutHidden;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<FolderShowType> CREATOR
            = new Creator<FolderShowType>() {
        public FolderShowType createFromParcel(Parcel in) {
            // The int read here is an index into declaration order, so reordering the constants
            // changes what a parceled value means.
            return FolderShowType.values()[in.readInt()];
        }

        public FolderShowType[] newArray(int size) {
            return new FolderShowType[size];
        }
    };
}
