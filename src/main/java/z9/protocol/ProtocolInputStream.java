/*
 * A pull-style packet source: callers loop on read until it returns null.
 */
package z9.protocol;

/** Reads one protocol packet per call; null at end of input. */
public interface ProtocolInputStream<T> {
    T read() throws Exception;
}
