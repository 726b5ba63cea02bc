/*
 * Reads what a binder proxy wrote: readParcelable takes one argument at a time, and checkEnd runs
 * after all of them.
 */
package binder;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads transaction arguments as an interface's proxy writes them. */
public final class ParcelReader {
    private ParcelReader() {}

    /** An argument is a presence int, then the value when that int is not 0; null when absent. */
    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /** Fails when the sender wrote more than the transaction read. */
    public static void checkEnd(Parcel parcel) {
        // dataAvail counts the bytes after the current position, so this works only once every
        // argument has been read; exactly consumed data passes.
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
