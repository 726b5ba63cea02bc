/*
 * Holds a version and the nested connection outcome, and writes them as one object in the
 * ParcelWriter layout. CREATOR reads them back through ParcelCreator id 1, whose kinds "iC" must
 * match fields 1 and 2 here.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;
import parcel.ParcelWriter;
import parcelable.ParcelableBase;

/** The authorization part of a sign-in result, with the connection outcome behind it. */
public final class AuthResultData extends ParcelableBase {
    public static final Parcelable.Creator<AuthResultData> CREATOR = new ParcelCreator<>(1);
    public final int version;
    public final ConnectionResultData connectionResult;

    public AuthResultData(int version, ConnectionResultData connectionResult) {
        this.version = version;
        this.connectionResult = connectionResult;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        // The int field always has the short header with size 4. Field 2 is left out when
        // connectionResult is null and then reads back as null.
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeParcelable(parcel, 2, connectionResult, flags);
        ParcelWriter.endHeader(parcel, startPos);
    }
}
