/*
 * A one-method callback, which MainActivity sets as a lambda that passes received bytes to Dart.
 */
package events;

/** Receives the bytes that the mesh server forwards from a peer. */
public interface Listener {
    void onDataReceived(byte[] data);
}
