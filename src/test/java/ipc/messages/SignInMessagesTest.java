/*
 * Checks that the message classes survive a trip through an Android Parcel, and that
 * ResultDispatcherStub decodes binder transactions by their code. roundTrip writes a value,
 * rewinds the parcel and reads the value back with the class's CREATOR. It fails if any bytes stay
 * unread, so a field that is written but never read breaks the test. call builds transaction input
 * the way a binder proxy would: the interface token first, then each argument behind a non-null
 * flag. The stub hands delivered results to a main-looper Handler, so they appear only after that
 * looper is idled.
 */
package ipc.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import auth.AuthResultData;
import auth.ConnectionResultData;
import dispatch.ResultDispatcherStub;
import signin.SignInResultData;

@RunWith(RobolectricTestRunner.class)
public class SignInMessagesTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without this rewind the creator
        // would read past everything written.
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        return back;
    }

    @Test
    public void resultIntentRoundTrips() {
        Intent intent = new Intent("mesh.SIGNED_IN").putExtra("account", "a@example.org");
        ResultIntent back = roundTrip(new ResultIntent(2, 40, intent), ResultIntent.CREATOR);
        assertEquals(2, back.statusCode);
        assertEquals(40, back.requestCode);
        assertEquals("mesh.SIGNED_IN", back.data.getAction());
        assertEquals("a@example.org", back.data.getStringExtra("account"));
        // A null Intent must come back as null data, with nothing left unread in the parcel.
        assertNull(roundTrip(new ResultIntent(0, 0, null), ResultIntent.CREATOR).data);
    }

    @Test
    public void resultPayloadRoundTripsWithNestedResults() {
        ResultPayload back = roundTrip(new ResultPayload(1, new SignInResultData("a@example.org", null),
            new AuthResultData(3, new ConnectionResultData(4, "resolution needed"))), ResultPayload.CREATOR);
        assertEquals(1, back.version);
        assertEquals("a@example.org", back.signInResult.accountName);
        assertNull(back.signInResult.idToken);
        assertEquals(3, back.authResult.version);
        assertEquals(4, back.authResult.connectionResult.errorCode);
        assertEquals("resolution needed", back.authResult.connectionResult.message);
    }

    @Test
    public void statusPayloadRoundTrips() {
        StatusPayload back = roundTrip(new StatusPayload(8, new ConnectionResultData(7, null)), StatusPayload.CREATOR);
        assertEquals(8, back.errorCode);
        assertEquals(7, back.connectionResult.errorCode);
        assertNull(roundTrip(new StatusPayload(8, null), StatusPayload.CREATOR).connectionResult);
    }

    @Test
    public void stringListDataKeepsNullsAbsent() {
        StringListData back = roundTrip(new StringListData("scopes", new ArrayList<>(Arrays.asList("email", "profile"))), StringListData.CREATOR);
        assertEquals("scopes", back.text);
        assertEquals(Arrays.asList("email", "profile"), back.strings);
        // Null text and a null list must both come back as null, not as an empty string or an
        // empty list.
        StringListData empty = roundTrip(new StringListData(null, null), StringListData.CREATOR);
        assertNull(empty.text);
        assertNull(empty.strings);
    }

    private static Parcel call(Parcelable... arguments) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ResultDispatcherStub.DESCRIPTOR);
        for (Parcelable argument : arguments) {
            // AIDL-generated code reads 1 before a non-null parcelable; 0 would mean null.
            data.writeInt(1);
            argument.writeToParcel(data, 0);
        }
        return data;
    }

    @Test
    public void stubDeliversResultsAndChecksEachTransaction() throws Exception {
        List<ResultPayload> delivered = new ArrayList<>();
        ResultDispatcherStub stub = new ResultDispatcherStub(new Handler(Looper.getMainLooper()), delivered::add);
        Parcel reply = Parcel.obtain();

        assertTrue(stub.transact(8, call(new ResultPayload(5, null, null)), reply, 0));
        // Delivery is posted to the Handler, so nothing arrives before the main looper runs.
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, delivered.get(0).version);
        reply.readException();

        Parcel statusAndNoAccount = call(new Status(0));
        // Code 7 reads a second argument after the Status; this 0 flag passes that argument as
        // null.
        statusAndNoAccount.writeInt(0);
        assertTrue(stub.transact(7, statusAndNoAccount, Parcel.obtain(), 0));

        Parcel unknownReply = Parcel.obtain();
        // Code 5 is not handled: transact returns false and leaves the reply empty.
        assertFalse(stub.transact(5, call(), unknownReply, 0));
        assertEquals(0, unknownReply.dataSize());

        Parcel leftover = call(new Status(0));
        // Code 6 never reads this trailing int; the stub reports the leftover through the reply
        // rather than throwing from transact.
        leftover.writeInt(42);
        Parcel leftoverReply = Parcel.obtain();
        stub.transact(6, leftover, leftoverReply, 0);
        assertThrows(BadParcelableException.class, leftoverReply::readException);
    }
}
