/*
 * Declares what callers of a shared cache may rely on, as LocalSerializingCacheImpl keeps it. get
 * and getAndRemove return null for an absent key, an expired key and a stored null alike, so these
 * cases can't be told apart. Each set chooses its own expiry. append always leaves its list
 * without expiry, even when the earlier value had one. Only the two read methods declare
 * InvalidClassException, for a stored form that no longer matches the class now loaded.
 */
package z9.drivers.redis;

import java.io.InvalidClassException;
import java.util.List;

/**
 * A key-value cache of Java-serializable values, shared by every store that is handed it. Values
 * are copies: changing an object after set, or one returned by get, does not change the cache.
 */
public interface DistributedCache {

    /**
     * The value under key, or null when absent or expired.
     *
     * @throws InvalidClassException when the stored value no longer deserializes to its class
     */
    Object get(String key) throws InvalidClassException;

    /** Stores value under key with no expiry, replacing any earlier value. */
    void set(String key, Object value);

    /** Stores value under key for ttlSeconds, replacing any earlier value. */
    void set(String key, Object value, int ttlSeconds);

    void remove(String key);

    /**
     * Removes the value under key and returns it, or null when absent or expired, in one step, so
     * no other caller can read it in between.
     *
     * @throws InvalidClassException when the removed value no longer deserializes to its class
     */
    Object getAndRemove(String key) throws InvalidClassException;

    /**
     * Adds values at the end of the list stored under key, with no expiry, in one step, so no
     * other caller's values are lost. An absent or expired key starts a new list.
     */
    void append(String key, List<?> values);
}
