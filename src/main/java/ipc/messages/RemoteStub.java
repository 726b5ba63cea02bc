package ipc.messages;

import dispatch.ResultDispatcherStub;

import tasks.ResultRunnable;

import binder.ParcelReader;
import binder.StubBase;

import signin.SignInResultData;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Binder stub base that decodes incoming transactions by code. Each known code reads its expected
 * parcelables in a fixed order and calls checkEnd. A no-exception reply is then written and true
 * returned. Unknown codes return false and write no reply. Only code 8 acts on what it reads: it
 * posts the result payload to a ResultDispatcherStub's handler.
 */
public abstract class RemoteStub extends StubBase {
    public RemoteStub(String descriptor, int code) {
        super(descriptor, code);
    }

    @Override
    public final boolean onTransact(int transactionCode, Parcel data, Parcel reply) {
        // Except for code 8, payloads are only read from the parcel and then ignored.
        switch (transactionCode) {
            // Code 3 expects a sign-in result followed by a ResultIntent, read in that order.
            case 3: {
                ParcelReader.readParcelable(data, SignInResultData.CREATOR);
                ParcelReader.readParcelable(data, ResultIntent.CREATOR);
                ParcelReader.checkEnd(data);
                break;
            }
            case 4: {
                ParcelReader.readParcelable(data, Status.CREATOR);
                ParcelReader.checkEnd(data);
                break;
            }
            case 6: {
                ParcelReader.readParcelable(data, Status.CREATOR);
                ParcelReader.checkEnd(data);
                break;
            }
            case 7: {
                ParcelReader.readParcelable(data, Status.CREATOR);
                ParcelReader.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelReader.checkEnd(data);
                break;
            }
            case 8: {
                ResultPayload payload = ParcelReader.readParcelable(data, ResultPayload.CREATOR);
                ParcelReader.checkEnd(data);
                // Code 8 must only reach a ResultDispatcherStub instance; any other subclass makes
                // this cast throw ClassCastException.
                ResultDispatcherStub stub = (ResultDispatcherStub) this;
                // The payload is handled later on the stub's handler, not inside this binder call,
                // so the reply below is sent before it is processed.
                stub.handler.post(new ResultRunnable(stub, payload, 2, false));
                break;
            }
            case 9: {
                ParcelReader.readParcelable(data, StringListData.CREATOR);
                ParcelReader.checkEnd(data);
                break;
            }
            default:
                return false;
        }
        // Reached only for recognised codes, once their data has been read and checked.
        reply.writeNoException();
        return true;
    }
}
