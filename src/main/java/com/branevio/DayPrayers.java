/*
 * Holds the six labels at fixed positions and makes them Parcelable, so they fit in an Intent
 * extra. writeToParcel writes the array, and CREATOR rebuilds it with createStringArray in the
 * same order.
 */
package com.branevio;

import android.os.Parcel;
import android.os.Parcelable;

// The six prayer times of one day, as shown on the labels (e.g. "5:42 AM"). It travels in the
// service's "com.branevio.UPDATELABELS" broadcast.
public class DayPrayers implements Parcelable {

	private final String[] times;

	/**
	 * The varargs array is kept as given. With fewer than six entries, the later getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public DayPrayers( String... times ) {
		this.times = times;
	}

	public String fajr() {
		return times[0];
	}

	public String shuruq() {
		return times[1];
	}

	public String thuhr() {
		return times[2];
	}

	public String assr() {
		return times[3];
	}

	public String maghrib() {
		return times[4];
	}

	public String ishaa() {
		return times[5];
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel( Parcel out, int flags ) {
		out.writeStringArray( times );
	}

	public static final Parcelable.Creator<DayPrayers> CREATOR = new Parcelable.Creator<DayPrayers>() {

		public DayPrayers createFromParcel( Parcel in ) {
			return new DayPrayers( in.createStringArray() );
		}

		public DayPrayers[] newArray( int size ) {
			return new DayPrayers[size];
		}
	};
}
