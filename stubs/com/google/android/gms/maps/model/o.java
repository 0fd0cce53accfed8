/* Stand-in for Google Maps' map tile (shrunk name o): its size and image bytes, sent through a Binder as a Parcelable. */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class o implements Parcelable {
    public final int width;
    public final int height;
    public final byte[] data;

    public o(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeByteArray(data);
    }

    public static final Creator<o> CREATOR = new Creator<o>() {
        @Override
        public o createFromParcel(Parcel in) {
            return new o(in.readInt(), in.readInt(), in.createByteArray());
        }

        @Override
        public o[] newArray(int size) {
            return new o[size];
        }
    };
}
