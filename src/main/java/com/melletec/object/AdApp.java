/*
 * Carries one recommended app's name, apk, icon, count and description, and makes it Parcelable so
 * it can cross Parcel boundaries. writeToParcel and the private Parcel constructor handle the
 * fields in the same order, and CREATOR links the two.
 */
package com.melletec.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 内页推荐应用实体类
 * 
 */
public class AdApp implements Parcelable{
	
	private String name;
	
	private String apk; 
	
	private String icon;
	
	private int count;
	
	private String desc;
	
	public AdApp(String name, String apk, String icon, int count, String desc) {
		super();
		this.name = name;
		this.apk = apk;
		this.icon = icon;
		this.count = count;
		this.desc = desc;
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the reads in AdApp(Parcel): name, apk, icon, count, desc. Moving
		// one field shifts every later value on read.
		out.writeString(name);
		out.writeString(apk);
		out.writeString(icon);
		out.writeInt(count);
		out.writeString(desc); 
	}
	
	private AdApp(Parcel in){
		name = in.readString();
		apk = in.readString();
		icon = in.readString();
		count = in.readInt();
		desc = in.readString();
	}
	public String getName() {
		return name;
	}
	public String getApk() {
		return apk;
	}
	public String getIcon() {
		return icon;
	}
	public int getCount() {
		return count;
	}
	public String getDesc() {
		return desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * Android looks up this static field by name to unparcel; createFromParcel delegates to the
	 * private constructor.
	 */
	public static final Parcelable.Creator<AdApp> CREATOR = new Parcelable.Creator<AdApp>(){

		@Override
		public AdApp createFromParcel(Parcel in) {
			return new AdApp(in);
		}

		@Override
		public AdApp[] newArray(int size) {
			return new AdApp[size];
		}
	};
}
