package ipc.messages;

import parcel.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import parcelable.ParcelableBase;

import creators.ParcelCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable holding an optional list of strings and a text value. RemoteStub reads it for
 * transaction code 9. When writing, the list becomes field 1 in its own nested block only if it is
 * non-null; a null list leaves field 1 out entirely. The text is always written as field 2.
 */
public final class StringListData extends ParcelableBase {
    public static final Parcelable.Creator<StringListData> CREATOR;
    public final List<String> strings;
    public final String text;

    /**
     * Arguments arrive text first and list second, the reverse of their field ids.
     */
    public StringListData(String text, ArrayList<String> strings) {
        this.strings = strings;
        this.text = text;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int startPos = ParcelWriter.beginHeader(parcel, 20293);
        if (strings != null) {
            // The nested block for field 1 is closed right after the list, so it covers only the
            // list's data.
            int valuesStart = ParcelWriter.beginHeader(parcel, 1);
            parcel.writeStringList(strings);
            ParcelWriter.endHeader(parcel, valuesStart);
        }
        ParcelWriter.writeString(parcel, 2, this.text);
        ParcelWriter.endHeader(parcel, startPos);
    }

    static {
        CREATOR = new ParcelCreator(4);
    }
}
