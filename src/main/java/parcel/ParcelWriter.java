/*
 * The sized form works by reserving a slot and filling it in later: beginHeader returns where the
 * content starts, the caller writes the content, and endHeader measures from that start and writes
 * the length into the reserved int. Begin and end calls must pair in nesting order, as
 * writeParcelable and writeString pair them around each value.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes the field layout that creators.ParcelCreator reads back. A field header is one int: the
 * field id in the low 16 bits and the field's byte size in the high 16 bits. A size of 0xFFFF
 * means the size follows in a second int; beginHeader writes that form with a size slot that
 * endHeader fills in. A whole object is such a field with id 20293.
 */
public final class ParcelWriter {
    private static final int SIZE_FOLLOWS = 0xFFFF0000;

    private ParcelWriter() {}

    /** Writes a header whose size is filled in by endHeader; returns where the content starts. */
    public static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(SIZE_FOLLOWS | id);
        // A placeholder for the size, just before the returned position; this is why endHeader
        // seeks to start - 4.
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void endHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        // If the content ran from 20 to 52, this stores 32, and the position then returns to 52 so
        // writing carries on after the field.
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        // 0xFFFF and up cannot fit the 16-bit slot, and 0xFFFF itself would read as the marker, so
        // both use the long form.
        if (size >= 0xFFFF) {
            parcel.writeInt(SIZE_FOLLOWS | id);
            parcel.writeInt(size);
        } else {
            // Field 1 with size 4 gives 0x00040001.
            parcel.writeInt((size << 16) | id);
        }
    }

    /** A null value writes no field. */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) return;
        int start = beginHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        endHeader(parcel, start);
    }

    /** A null value writes no field. */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) return;
        int start = beginHeader(parcel, id);
        parcel.writeString(value);
        endHeader(parcel, start);
    }
}
