package ipc.messages;

import auth.AuthResultData;

import signin.SignInResultData;

import parcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import parcelable.ParcelableBase;

import creators.ParcelCreator;

/**
 * Parcelable bundling a version number with a sign-in result and an auth result. RemoteStub reads
 * it for transaction code 8 and passes it to a ResultRunnable. writeToParcel writes the version as
 * int field 1 and the two results as nested fields 2 and 3.
 */
public final class ResultPayload extends ParcelableBase {
    public static final Parcelable.Creator<ResultPayload> CREATOR;
    public final int version;
    public final SignInResultData signInResult;
    public final AuthResultData authResult;

    public ResultPayload(int version, SignInResultData signInResult, AuthResultData authResult) {
        this.version = version;
        this.signInResult = signInResult;
        this.authResult = authResult;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // endHeader receives the position returned here, so the pair must enclose every field
        // written for this object.
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.signInResult, flags);
        ParcelWriter.writeParcelable(parcel, 3, this.authResult, flags);
        ParcelWriter.endHeader(parcel, startPos);
    }

    static {
        CREATOR = new ParcelCreator(6);
    }
}
