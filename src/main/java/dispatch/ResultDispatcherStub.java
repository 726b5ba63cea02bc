/*
 * Keeps the handler and the consumer that sign-in results go to; ResultRunnable reads the consumer
 * when it runs.
 */
package dispatch;

import android.os.Handler;

import java.util.function.Consumer;

import ipc.messages.RemoteStub;
import ipc.messages.ResultPayload;

/** The sign-in callbacks binder: a result (code 8) goes to the caller's consumer on the handler's thread. */
public class ResultDispatcherStub extends RemoteStub {
    public static final String DESCRIPTOR = "ipc.messages.ISignInCallbacks";

    public final Handler handler;
    public final Consumer<ResultPayload> consumer;

    public ResultDispatcherStub(Handler handler, Consumer<ResultPayload> consumer) {
        super(DESCRIPTOR, 0);
        this.handler = handler;
        this.consumer = consumer;
    }
}
