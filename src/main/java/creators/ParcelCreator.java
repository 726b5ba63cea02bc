/*
 * The one CREATOR used by all the sign-in message types: id picks the class in TYPES, the kinds in
 * FIELDS and the constructor in build. createFromParcel reads the object header and its size, then
 * reads each known field by kind into a slot array indexed by field id, jumps past every field
 * whatever its id, and builds the object. Nested kinds call another CREATOR, which runs this same
 * loop on the inner object.
 */
package creators;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.util.ArrayList;

import auth.AuthResultData;
import auth.ConnectionResultData;
import ipc.messages.ResultIntent;
import ipc.messages.ResultPayload;
import ipc.messages.StatusPayload;
import ipc.messages.StringListData;
import signin.SignInResultData;

/**
 * Reads back the type that its id names, in the layout that parcel.ParcelWriter writes: an object
 * header with id 20293, then one header and value per field. Absent fields stay null (0 for ints),
 * and unknown field ids are skipped.
 */
public final class ParcelCreator<T> implements Parcelable.Creator<T> {
    /**
     * TYPES, FIELDS and the cases in build are all indexed by id and must match the ids the
     * message classes pass to their CREATOR.
     */
    private static final Class<?>[] TYPES = {
        SignInResultData.class, AuthResultData.class, ConnectionResultData.class,
        ResultIntent.class, StringListData.class, StatusPayload.class, ResultPayload.class,
    };

    /**
     * The kind of each field, by type id, field 1 first: i int, s String, L String list,
     * I Intent, C ConnectionResultData, S SignInResultData, A AuthResultData.
     */
    private static final String[] FIELDS = {"ss", "iC", "is", "iiI", "Ls", "iC", "iSA"};

    private final int id;

    public ParcelCreator(int id) {
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createFromParcel(Parcel in) {
        int header = in.readInt();
        // Only the low 16 bits hold the id; the high bits hold the size or the size-follows
        // marker.
        if ((header & 0xFFFF) != 20293) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int size = readSize(in, header);
        // end is where this object's content stops; anything after it belongs to the enclosing
        // parcel.
        int end = in.dataPosition() + size;
        String kinds = FIELDS[id];
        // Slot 0 stays unused so that field ids index directly; for "iC" there are three slots,
        // and field 1 lands in fields[1].
        Object[] fields = new Object[kinds.length() + 1];
        while (in.dataPosition() < end) {
            int fieldHeader = in.readInt();
            int field = fieldHeader & 0xFFFF;
            int fieldSize = readSize(in, fieldHeader);
            int next = in.dataPosition() + fieldSize;
            // A repeated field id overwrites the earlier value, and ids outside the kinds are
            // skipped unread.
            if (field >= 1 && field <= kinds.length()) {
                fields[field] = readField(kinds.charAt(field - 1), in);
            }
            // Jumping to the recorded end, rather than trusting how far the reader went, keeps the
            // position right after strings, nested objects and skipped fields.
            in.setDataPosition(next);
        }
        // A field whose declared size runs past end leaves the position beyond it, which this
        // rejects.
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
        return (T) build(fields);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        // Creates an array of the concrete message class, so typed arrays of these messages work.
        return (T[]) Array.newInstance(TYPES[id], size);
    }

    private static int readSize(Parcel in, int header) {
        // For a short header such as 0x00040001 the size is 4, taken from the high half; the long
        // form 0xFFFF4F45 means the size is the next int.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : header >>> 16;
    }

    private static Object readField(char kind, Parcel in) {
        switch (kind) {
            case 'i': return in.readInt();
            case 's': return in.readString();
            case 'L': return in.createStringArrayList();
            case 'I': return Intent.CREATOR.createFromParcel(in);
            case 'C': return ConnectionResultData.CREATOR.createFromParcel(in);
            case 'S': return SignInResultData.CREATOR.createFromParcel(in);
            // Any other kind, which in FIELDS can only be 'A', reads an AuthResultData.
            default: return AuthResultData.CREATOR.createFromParcel(in);
        }
    }

    private Object build(Object[] f) {
        switch (id) {
            case 0: return new SignInResultData((String) f[1], (String) f[2]);
            case 1: return new AuthResultData(intOf(f[1]), (ConnectionResultData) f[2]);
            case 2: return new ConnectionResultData(intOf(f[1]), (String) f[2]);
            case 3: return new ResultIntent(intOf(f[1]), intOf(f[2]), (Intent) f[3]);
            // StringListData takes the string first, while field 1 holds the list, so the order is
            // swapped here.
            case 4: return new StringListData((String) f[2], (ArrayList<String>) f[1]);
            case 5: return new StatusPayload(intOf(f[1]), (ConnectionResultData) f[2]);
            default: return new ResultPayload(intOf(f[1]), (SignInResultData) f[2], (AuthResultData) f[3]);
        }
    }

    private static int intOf(Object value) {
        // An absent int field becomes 0.
        return value == null ? 0 : (Integer) value;
    }
}
