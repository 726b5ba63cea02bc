/*
 * Holds an error code and message, written as one object in the ParcelWriter layout; ParcelCreator
 * id 2, with kinds "is", reads them back.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;
import parcel.ParcelWriter;
import parcelable.ParcelableBase;

/** The outcome of connecting to the sign-in service. */
public final class ConnectionResultData extends ParcelableBase {
    public static final Parcelable.Creator<ConnectionResultData> CREATOR = new ParcelCreator<>(2);
    public final int errorCode;
    public final String message;

    public ConnectionResultData(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(errorCode);
        // A null message writes no field and reads back as null, while an absent error code would
        // read back as 0.
        ParcelWriter.writeString(parcel, 2, message);
        ParcelWriter.endHeader(parcel, startPos);
    }
}
