/*
 * Stores each value as its serialized bytes in a concurrent map, with an optional System.nanoTime
 * deadline per entry. Every read treats an expired entry as absent. A get that meets one removes
 * it, getAndRemove takes it out, and each set with a ttl sweeps the whole map. Every get
 * deserializes anew, so two reads give two distinct objects. Single-key atomicity comes from the
 * map's own remove and compute.
 */
package z9.drivers.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The in-process {@link DistributedCache}. Each value is held as its Java serialization, written
 * on set and read back on get, so callers always work on copies. Thread-safe.
 */
public class LocalSerializingCacheImpl implements DistributedCache {

    private static final class Entry {
        final byte[] bytes;
        /** System.nanoTime() deadline; only read when expires is true. */
        final long expiresAtNanos;
        final boolean expires;

        Entry(byte[] bytes, boolean expires, long expiresAtNanos) {
            this.bytes = bytes;
            this.expires = expires;
            this.expiresAtNanos = expiresAtNanos;
        }

        boolean isExpired(long nowNanos) {
            // The difference form stays right even if nanoTime wraps past Long.MAX_VALUE. A
            // difference of 0 counts as expired, so a ttl of 0 seconds is already expired by the
            // next read, and a negative ttl likewise.
            return expires && nowNanos - expiresAtNanos >= 0;
        }
    }

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    public LocalSerializingCacheImpl() {
    }

    @Override
    public Object get(String key) throws InvalidClassException {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.nanoTime())) {
            // Removes only if the key still maps to this same Entry, so a value set in between is
            // kept.
            entries.remove(key, entry);
            return null;
        }
        return deserialize(entry.bytes);
    }

    @Override
    public void set(String key, Object value) {
        entries.put(key, new Entry(serialize(value), false, 0L));
    }

    @Override
    public void set(String key, Object value, int ttlSeconds) {
        long now = System.nanoTime();
        // Entries that expire are dropped here once past their time, whether read again or not.
        entries.values().removeIf(e -> e.isExpired(now));
        entries.put(key, new Entry(serialize(value), true, now + TimeUnit.SECONDS.toNanos(ttlSeconds)));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    @Override
    public Object getAndRemove(String key) throws InvalidClassException {
        // Removing before the expiry check takes out an expired entry as well. Of several racing
        // callers, only one receives a live entry.
        Entry entry = entries.remove(key);
        if (entry == null || entry.isExpired(System.nanoTime())) {
            return null;
        }
        return deserialize(entry.bytes);
    }

    @Override
    public void append(String key, List<?> values) {
        entries.compute(key, (k, entry) -> {
            ArrayList<Object> list = new ArrayList<>();
            if (entry != null && !entry.isExpired(System.nanoTime())) {
                try {
                    // A stored value that is not a List makes the cast throw ClassCastException.
                    // The exception leaves compute without changing the old entry.
                    list.addAll((List<?>) deserialize(entry.bytes));
                } catch (InvalidClassException e) {
                    throw new UncheckedIOException(e);
                }
            }
            list.addAll(values);
            return new Entry(serialize(list), false, 0L);
        });
    }

    private static byte[] serialize(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * InvalidClassException, the one checked type that get and getAndRemove declare, is caught
     * first and passed on. Other stream errors become UncheckedIOException, and an unknown class
     * becomes IllegalStateException.
     */
    private static Object deserialize(byte[] bytes) throws InvalidClassException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (InvalidClassException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
