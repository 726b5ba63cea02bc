/*
 * All subclasses report describeContents 0 and so supply only writeToParcel.
 */
package parcelable;

import android.os.Parcelable;

/** Base of the sign-in messages: none of them carries file descriptors. */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
