/*
 * Converts Parcelable objects to raw bytes and back through a Parcel; a null input gives a null
 * result. marshall and the typed unmarshall recycle their Parcel, while the untyped unmarshall
 * hands a rewound Parcel to the caller, who must recycle it.
 */
package com.calnotro.launcher.apps.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUtil
{
	public static byte[] marshall(Parcelable parcelable)
	{
		if(parcelable == null)
			return null;
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	public static Parcel unmarshall(byte[] bytes)
	{
		if(bytes == null)
			return null;
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0); // rewind so reading starts at the beginning
		return parcel;
	}

	public static<T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator)
	{
		if(bytes == null)
			return null;
		Parcel parcel = unmarshall(bytes);
		T result = creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}
}
