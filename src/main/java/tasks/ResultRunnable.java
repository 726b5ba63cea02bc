/*
 * Runs on whatever thread it is posted to and passes the payload it was built with, null included,
 * to the stub's consumer.
 */
package tasks;

import dispatch.ResultDispatcherStub;
import ipc.messages.ResultPayload;

/** Hands a sign-in result to the consumer that the stub's caller supplied. */
public final class ResultRunnable implements Runnable {
    private final ResultDispatcherStub stub;
    private final ResultPayload payload;

    // id and the flag name the call site; delivery is the same for each.
    public ResultRunnable(ResultDispatcherStub stub, ResultPayload payload, int id, boolean flag) {
        this.stub = stub;
        this.payload = payload;
    }

    @Override
    public void run() {
        stub.consumer.accept(payload);
    }
}
