package ipc.messages;

import auth.ConnectionResultData;

import parcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import parcelable.ParcelableBase;

import creators.ParcelCreator;

/**
 * Parcelable pairing an integer error code with connection result data. writeToParcel writes the
 * code as int field 1 and the result as nested field 2 inside one header block. It is read back
 * through a ParcelCreator built with 5.
 */
public final class StatusPayload extends ParcelableBase {
    public static final Parcelable.Creator<StatusPayload> CREATOR;
    public final int errorCode;
    public final ConnectionResultData connectionResult;

    public StatusPayload(int errorCode, ConnectionResultData connectionResult) {
        this.errorCode = errorCode;
        this.connectionResult = connectionResult;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.errorCode);
        // The nested result is written after the int, in the same order as the field ids.
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags);
        ParcelWriter.endHeader(parcel, startPos);
    }

    static {
        CREATOR = new ParcelCreator(5);
    }
}
