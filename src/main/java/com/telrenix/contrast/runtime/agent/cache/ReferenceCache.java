/*
 * The backing ConcurrentHashMap always has wrappers as keys: stored keys become WeakKey or
 * StrongKey, and each lookup wraps its key in a throwaway StrongKey. Both kinds share hash and
 * equality through keyEquals, so a lookup finds a stored entry. Weak keys and values register with
 * one ReferenceQueue; put, remove and size drain it through expunge first, while get and iteration
 * just skip collected entries. Values are stored bare or as WeakValue, and value() unwraps them.
 */
package com.telrenix.contrast.runtime.agent.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map, safe for concurrent use, whose keys and values are each held weakly or strongly, with keys compared by
 * equals or, with IDENTITY_COMPARISONS, by ==. A weakly held key or value does not keep its object
 * alive; once the object is collected its entry disappears from lookups and is removed on the next
 * write or size(). Null keys and values cannot be stored.
 */
public class ReferenceCache<K, V> extends AbstractMap<K, V> {

	public enum ReferenceType { WEAK, STRONG }

	public enum Option { IDENTITY_COMPARISONS }

	/** Keys are WeakKey or StrongKey; values are the value itself or a WeakValue */
	private final ConcurrentHashMap<Object, Object> map;
	/**
	 * One queue serves both WeakKey and WeakValue, so a single drain in expunge handles both
	 * kinds.
	 */
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	private final boolean weakKeys;
	private final boolean weakValues;
	private final boolean identity;

	public ReferenceCache(int initialCapacity, float loadFactor, int concurrencyLevel, ReferenceType keyRef,
			ReferenceType valueRef, EnumSet<Option> options) {
		this.map = new ConcurrentHashMap<Object, Object>(initialCapacity, loadFactor, concurrencyLevel);
		this.weakKeys = keyRef == ReferenceType.WEAK;
		this.weakValues = valueRef == ReferenceType.WEAK;
		this.identity = options.contains(Option.IDENTITY_COMPARISONS);
	}

	/** Common face of the two key wrappers: the key, or null once collected. */
	private interface Key {
		Object key();
	}

	/**
	 * The hash is cached in each wrapper when it is created: a collected WeakKey can no longer
	 * hash its referent, yet it must still land in its bucket for expunge to remove it.
	 */
	private static int hash(Object key, boolean identity) {
		return identity ? System.identityHashCode(key) : key.hashCode();
	}

	private static boolean keyEquals(Key a, Object o, boolean identity) {
		if (a == o) {
			return true;
		}
		if (!(o instanceof Key)) {
			return false;
		}
		// A collected key equals only its own wrapper, so expunging removes exactly that entry.
		Object x = a.key();
		Object y = ((Key) o).key();
		// In identity mode a live key matches only the very same object, so new String("a") does
		// not find an entry stored under a distinct "a".
		return x != null && (identity ? x == y : x.equals(y));
	}

	/** A strongly held key; also used for every lookup. */
	private static final class StrongKey implements Key {
		private final Object key;
		private final int hash;
		private final boolean identity;

		StrongKey(Object key, boolean identity) {
			this.key = key;
			this.hash = hash(key, identity);
			this.identity = identity;
		}

		public Object key() {
			return key;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			return keyEquals(this, o, identity);
		}
	}

	private static final class WeakKey extends WeakReference<Object> implements Key {
		private final int hash;
		private final boolean identity;

		WeakKey(Object key, boolean identity, ReferenceQueue<Object> queue) {
			super(key, queue);
			this.hash = hash(key, identity);
			this.identity = identity;
		}

		public Object key() {
			return get();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			return keyEquals(this, o, identity);
		}
	}

	/** A weakly held value; remembers its (weakly held) key so its entry can be expunged. */
	private static final class WeakValue extends WeakReference<Object> {
		/**
		 * This is a separate wrapper from the map's key and matches that entry only while the key
		 * is alive; if the key is collected first, the key's own queued WeakKey removes the entry
		 * instead.
		 */
		private final Object mapKey;

		WeakValue(Object value, Object mapKey, ReferenceQueue<Object> queue) {
			super(value, queue);
			this.mapKey = mapKey;
		}
	}

	private Object lookupKey(Object key) {
		// Null is never stored, so it finds nothing.
		return key == null ? null : new StrongKey(key, identity);
	}

	private Object storeKey(Object key) {
		return weakKeys ? new WeakKey(key, identity, queue) : new StrongKey(key, identity);
	}

	private Object storeValue(Object value, Object key) {
		// The check runs before map.put does, so a null value leaves the map unchanged.
		if (value == null) {
			throw new NullPointerException();
		}
		// The value's own key wrapper is weak when keys are, so it never keeps the key alive.
		return weakValues ? new WeakValue(value, storeKey(key), queue) : value;
	}

	@SuppressWarnings("unchecked")
	private V value(Object stored) {
		return (V) (stored instanceof WeakValue ? ((WeakValue) stored).get() : stored);
	}

	/** Removes the entries whose key or value has been collected. */
	private void expunge() {
		Object ref;
		// poll never blocks, so only references already enqueued are handled. The two-argument
		// remove drops a WeakValue's entry only while it is still the mapped value, so a newer
		// value put under the same key survives.
		while ((ref = queue.poll()) != null) {
			if (ref instanceof WeakValue) {
				map.remove(((WeakValue) ref).mapKey, ref);
			} else {
				map.remove(ref);
			}
		}
	}

	@Override
	public V get(Object key) {
		Object k = lookupKey(key);
		return k == null ? null : value(map.get(k));
	}

	@Override
	public boolean containsKey(Object key) {
		// A collected weak value reads as null, so an entry still waiting for expunge counts as
		// absent.
		return get(key) != null;
	}

	@Override
	public V put(K key, V value) {
		expunge();
		return value(map.put(storeKey(key), storeValue(value, key)));
	}

	@Override
	public V remove(Object key) {
		expunge();
		Object k = lookupKey(key);
		return k == null ? null : value(map.remove(k));
	}

	@Override
	public int size() {
		expunge();
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	/** Removes every entry. */
	public void clearEntries() {
		clear();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// A live view with no state of its own; its size() expunges first, yet an iterator may
		// still yield fewer entries if referents are collected in the meantime.
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return new EntryIterator();
			}

			@Override
			public int size() {
				return ReferenceCache.this.size();
			}
		};
	}

	/** Iterates over the live entries, each a snapshot of its key and value. */
	private class EntryIterator implements Iterator<Entry<K, V>> {
		private final Iterator<Entry<Object, Object>> it = map.entrySet().iterator();
		private Entry<K, V> next;

		@SuppressWarnings("unchecked")
		public boolean hasNext() {
			// Entries whose key or value is gone are skipped; the snapshot entry holds both
			// strongly until the caller drops it, so next() never returns a half-collected entry.
			while (next == null && it.hasNext()) {
				Entry<Object, Object> e = it.next();
				K k = (K) ((Key) e.getKey()).key();
				V v = value(e.getValue());
				if (k != null && v != null) {
					next = new SimpleImmutableEntry<K, V>(k, v);
				}
			}
			return next != null;
		}

		public Entry<K, V> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Entry<K, V> e = next;
			next = null;
			return e;
		}
	}
}
