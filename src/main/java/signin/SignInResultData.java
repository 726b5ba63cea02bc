/*
 * Writes an account name and an ID token as string fields 1 and 2 inside one object header;
 * ParcelCreator id 0, with kinds "ss", reads them back. A null string is left out of the parcel
 * and reads back as null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;
import parcel.ParcelWriter;
import parcelable.ParcelableBase;

/** The signed-in account that a sign-in result carries. */
public final class SignInResultData extends ParcelableBase {
    public static final Parcelable.Creator<SignInResultData> CREATOR = new ParcelCreator<>(0);
    public final String accountName;
    public final String idToken;

    public SignInResultData(String accountName, String idToken) {
        this.accountName = accountName;
        this.idToken = idToken;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, accountName);
        ParcelWriter.writeString(parcel, 2, idToken);
        ParcelWriter.endHeader(parcel, startPos);
    }
}
