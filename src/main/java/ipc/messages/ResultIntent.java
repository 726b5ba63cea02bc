package ipc.messages;

import parcel.ParcelWriter;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcelable.ParcelableBase;

import creators.ParcelCreator;

/**
 * Parcelable carrying a status code, a request code and an Intent. writeToParcel opens a header
 * block, writes the two ints as fields 1 and 2, and writes the Intent as nested field 3. It then
 * closes the block with the start position beginHeader returned.
 */
public final class ResultIntent extends ParcelableBase {
    public static final Parcelable.Creator<ResultIntent> CREATOR;
    public final int statusCode;
    public final int requestCode;
    public final Intent data;

    public ResultIntent(int statusCode, int requestCode, Intent data) {
        this.statusCode = statusCode;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The same 20293 is passed to beginHeader by every message class in this package.
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(statusCode);
        ParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(requestCode);
        // Field ids 1 to 3 label each value in the parcel, so renumbering them changes the layout
        // that readers of this parcel see.
        ParcelWriter.writeParcelable(parcel, 3, data, flags);
        ParcelWriter.endHeader(parcel, startPos);
    }

    static {
        // Each message class here builds its CREATOR from ParcelCreator with a different number: 3
        // here, and 6, 5 and 4 in the others.
        CREATOR = new ParcelCreator(3);
    }
}
