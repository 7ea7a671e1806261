/*
 * Holds one download record in memory and passes it between Android components as a Parcelable.
 * The fields from id to isCache mirror DownloadTable columns and are filled by DownloadControl;
 * typeName, isCacheByUser, isDownload and typeId have no columns and travel only through the
 * parcel.
 */
package com.zenvator.fmwayting.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {

	/**
	 * Stays -1 until a row read from the table supplies the real _ID.
	 */
	public int id = -1;
	public String url;
	/** 文件本地路径 */
	public String path;
	/** 文件下载临时文件路径 */
	public String tempPath;
	/** 标识该下载的文件总长度 */
	public long length;
	/** 标识该下载的文件下载进度 */
	public long current;
	public String mimeType;
	public String etag;
	/** 下载项目的创建时间 */
	public long createTime;
	public boolean hasDownload;
	/** 下载完成的时间 */
	public long downloadTime;
	public boolean isCache;
	public String typeName;
	public int isCacheByUser;
	public int isDownload;
	public int typeId;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id:").append(id);
		sb.append("\nurl:").append(url);
		sb.append("\npath:").append(path);
		sb.append("\ntempPath:").append(tempPath);
		sb.append("\nlength:").append(length);
		sb.append("\ncurrent:").append(current);
		sb.append("\nmimeType:").append(mimeType);
		sb.append("\netag:").append(etag);
		sb.append("\ncreateTime:").append(createTime);
		sb.append("\nhasDownload:").append(hasDownload);
		sb.append("\ndownloadTime:").append(downloadTime);
		sb.append("\nisCache:").append(isCache);
		sb.append("\n");

		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor exactly. mimeType,
	 * etag, downloadTime, isCache and hasDownload are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(url);
		dest.writeString(path);
		dest.writeString(tempPath);
		dest.writeLong(length);
		dest.writeLong(current);
		dest.writeLong(createTime);
		dest.writeString(typeName);
		dest.writeInt(isCacheByUser);
		dest.writeInt(isDownload);
		dest.writeInt(typeId);
	}

	public DownloadItem(Parcel in) {
		id = in.readInt();
		url = in.readString();
		path = in.readString();
		tempPath = in.readString();
		length = in.readLong();
		current = in.readLong();
		createTime = in.readLong();
		typeName = in.readString();
		isCacheByUser = in.readInt();
		// Both flags come from isCacheByUser: 0 gives isCache true and hasDownload false, 1 gives
		// the reverse, and any other value makes both false.
		isCache = isCacheByUser == 0;
		isDownload = in.readInt();
		hasDownload = isCacheByUser == 1;
		typeId = in.readInt();
	}

	public DownloadItem() {

	}

	public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
		@Override
		public DownloadItem[] newArray(int size) {
			return new DownloadItem[size];
		}

		@Override
		public DownloadItem createFromParcel(Parcel source) {
			return new DownloadItem(source);
		}
	};
}
