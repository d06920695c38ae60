// Stand-in for the Baidu push SDK's PublicMsg: the notification a push carries in the "public_msg"
// extra; c is the title, d the content.
package com.baidu.android.pushservice.message;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicMsg implements Parcelable {

	public String c;
	public String d;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(c);
		dest.writeString(d);
	}

	public static final Parcelable.Creator<PublicMsg> CREATOR = new Parcelable.Creator<PublicMsg>() {
		@Override
		public PublicMsg createFromParcel(Parcel source) {
			PublicMsg msg = new PublicMsg();
			msg.c = source.readString();
			msg.d = source.readString();
			return msg;
		}

		@Override
		public PublicMsg[] newArray(int size) {
			return new PublicMsg[size];
		}
	};
}
