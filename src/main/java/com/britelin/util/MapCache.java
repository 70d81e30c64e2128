/*
 * A hash table of items keyed by factory identity plus an int key, with a per-item hold count and
 * a doubly linked unused list of cached items whose count has fallen to zero, oldest first. get
 * and find return items held; unlock moves an item to the unused list at zero and trims that list
 * once it grows past the bucket count; the remove methods take items out and call the factory's
 * notifyRemove. Where both monitors are taken, lock is taken before this: lock serializes creation
 * and removal callbacks, and this guards the table, lists and counters. size counts held items,
 * while count() walks every bucket.
 */
package com.britelin.util;

import java.util.ArrayList;

public class MapCache {

	public static final int MIN_BUCKETS = 5;
	public static final int DEFAULT_BUCKETS = 247;

	public static abstract class CacheItem {

		/**
		 * Number of outstanding holds; 0 means a cached item sits in the unused list.
		 */
		private int lockCount;
		private boolean cached;

		protected final ItemFactory factory;
		protected int key;

		protected CacheItem(final ItemFactory factory, final int key) {
			this.factory = factory;
			this.key = key;
		}

		public final int getKey() {
			return key;
		}

		public final ItemFactory getFactory() {
			return factory;
		}

		/**
		 * next chains items within one bucket; freePrev and freeNext link the unused list and are
		 * null while the item is not in it.
		 */
		private CacheItem next, freePrev, freeNext;

		private final int computeHash() {
			// Mixes the key with the factory's identity hash and clears the sign bit so the
			// remainder by bucketCount is a valid index; get and find compute the same value
			// inline, so all three must stay identical.
			return (key ^ System.identityHashCode(factory)) & 0x7ffffff;
		}

		private final void notifyRemoved(final MapCache a) {
			factory.notifyRemove(a, this);
		}

	}

	public final synchronized boolean isCached(final CacheItem a) {
		return a.cached;
	}

	public final synchronized boolean isLocked(final CacheItem a) {
		return a.lockCount > 0;
	}

	//
	// Support classes
	//

	public static class CacheException extends RuntimeException {
		CacheException(final String k) {
			super(k);
		}

	}

	static final CacheException createException(final String k) {
		return new CacheException(k);
	}

	static final CacheException createExceptionFor(final String k, final Object o) {
		return new CacheException(k + o);
	}

	//
	// Interfaces
	//

	public interface ItemFactory {

		CacheItem notifyCreate(final MapCache cache, final int key);

		void notifyRemove(final MapCache cache, final CacheItem item);

	}

	public interface ItemVisitor {
		void visit(final MapCache cache, final CacheItem item);
	}

	//
	// Table
	//

	private CacheItem[] buckets;
	private int bucketCount;

	private int unusedCount;
	private int size;

	private CacheItem unusedHead, unusedTail;

	/**
	 * Outer monitor held across notifyCreate and notifyRemove calls, so creation and removal
	 * callbacks do not overlap; taken before this.
	 */
	final Object lock = new Object();

	// remove item from linked list
	private final void removeFromBucket(final CacheItem item) {

		// Uses the current bucketCount; resize rehashes every item, so the index still matches
		// after a resize.
		final int index = item.computeHash() % bucketCount;

		CacheItem current = buckets[index], previousItem = null, n;

		while (current != null) {

			n = current.next;

			if (current == item) {

				if (previousItem == null)
					buckets[index] = n;
				else
					previousItem.next = n;

				current.next = null;

				return;

			}

			previousItem = current;
			current = n;

		}

		throw createExceptionFor("Item not found in table: ", item);

	}

	// remove from free item list
	private final void removeFromUnused(final CacheItem k) {

		// Tests the count before decrementing: if k was the only unused item both ends are
		// cleared, otherwise its neighbours are relinked around it.
		if (unusedCount-- == 1) {

			unusedTail = null;
			unusedHead = null;

		} else {

			final CacheItem n = k.freeNext;

			if (k == unusedHead) {

				unusedHead = n;

			} else {

				final CacheItem p = k.freePrev;

				p.freeNext = n;

				if (n == null)
					unusedTail = p;
				else
					n.freePrev = p;

			}

		}

		k.freeNext = null;
		k.freePrev = null;

	}

	/**
	 * Add new item to cache
	 */
	public final void add(final CacheItem b) {

		// Computed before taking the monitor, as it depends only on the key and the factory's
		// identity.
		final int d = b.computeHash();

		synchronized (this) {

			if (b.cached)
				throw createExceptionFor("Still cached: ", b);

			final int index = d % bucketCount;

			CacheItem k = buckets[index];

			while (k != null) {

				// Duplicates are matched by factory identity plus key, the same test get and find
				// use.
				if (b.factory == k.factory) {
					if (b.key == k.key)
						throw createExceptionFor("Duplicate exists:", k);
				}

				k = k.next;

			}

			b.next = buckets[index];

			buckets[index] = b;

			b.cached = true;
			// A newly added item starts with one hold owned by the caller and is not put in the
			// unused list, so it must later be unlocked or removed.
			b.lockCount = 1;

			size++;

		}

	}

	/**
	 * Remove item and notify factory
	 */
	public final void remove(final CacheItem b) {

		synchronized (lock) {

			synchronized (this) {

				if (b.cached == false) {
					System.err.println("MapCache: Item not cached: " + b);
					throw createExceptionFor("Item not cached: ", b);
				}

				// Only the sole holder may remove; an item with count 1 is not in the unused list,
				// so only its bucket link is undone.
				if (b.lockCount != 1)
					throw createException("Item lock state illegal: " + b + " - " + b.lockCount);

				removeFromBucket(b);

				b.lockCount = 0;
				b.cached = false;

				size--;

			}

			b.notifyRemoved(this);

		}

	}

	/**
	 * Try to remove item
	 */
	public final boolean tryRemove(final CacheItem b) {

		synchronized (lock) {

			synchronized (this) {

				if (b.cached == false)
					return false;

				// Only unheld items are taken; they sit in the unused list, hence both unlinks,
				// and size is left alone since it counts held items.
				if (b.lockCount > 0)
					return false;

				removeFromBucket(b);
				removeFromUnused(b);

				b.cached = false;

			}

			b.notifyRemoved(this);

			return true;

		}

	}

	/**
	 * Remove all unlocked items
	 */
	public final void evictUnused() {

		synchronized (lock) {

			while (true) {

				final CacheItem k;

				synchronized (this) {

					k = unusedHead;

					if (k == null)
						break;

					// Drains the unused list from its oldest end, one item per pass, releasing
					// this for each notifyRemoved call.
					k.cached = false;

					removeFromBucket(k);
					removeFromUnused(k);

				}

				k.notifyRemoved(this);

			}

		}

	}

	/**
	 * Remove all unlocked items of the given factory (of all factories if null)
	 * 
	 * @param factory
	 * @return Number of item that could not be removed because of prior locks.
	 */
	public final int removeFor(final Object factory) {

		synchronized (lock) {

			int remaining = 0;

			CacheItem removed = null;

			synchronized (this) {

				for (int a = 0; a < bucketCount; a++) {

					CacheItem k = buckets[a], previous = null, next;

					while (k != null) {

						next = k.next;

						if (factory == null || factory == k.factory) {

							// Held matching items stay and are counted; three matching items with
							// one held removes two and returns 1.
							if (k.lockCount == 0) {

								removeFromUnused(k);
								k.cached = false;

								// prepend to output list
								k.next = removed;
								removed = k;

								// previous stays at the last kept item, so the unlinked item is
								// skipped without advancing it.
								if (previous == null)
									buckets[a] = next;
								else
									previous.next = next;

							} else {
								remaining++;
								previous = k;
							}

						} else
							previous = k;

						k = next;

					}

				}

			}

			// Removed items are chained through next in reverse scan order, and notifyRemove is
			// called for each after this is released.
			while (removed != null) {

				removed.notifyRemoved(this);

				final CacheItem next = removed.next;
				removed.next = null; // decouple
				removed = next;

			}

			return remaining;

		}

	}

	/**
	 * Increase the lock count of an already locked item
	 */
	public final void lock(final CacheItem k) {

		synchronized (this) {

			if (k.lockCount == 0)
				throw createExceptionFor("Item not locked: ", k);
			// Only adds a hold to an item already held; a zero count would mean the item is in the
			// unused list.
			k.lockCount++;

		}

	}

	/**
	 * Unlock item. Items no longer locked are kept in the unused list.
	 */
	public final void unlock(final CacheItem k) {

		synchronized (this) {

			if (k.cached == false)
				throw createExceptionFor("Item not cached: ", k);

			if (k.lockCount == 0)
				throw createExceptionFor("Item not locked: ", k);

			// Post-decrement: an item held twice drops to 1 and returns; only the last release
			// appends it to the unused tail and lowers size.
			if (k.lockCount-- > 1)
				return;

			if (unusedCount++ == 0) {

				unusedHead = k;
				unusedTail = k;

			} else {

				k.freeNext = null;
				k.freePrev = unusedTail;

				unusedTail.freeNext = k;
				unusedTail = k;

			}

			size--;

		}

		// enforce size limit when over capacity
		if (unusedCount + 8 > bucketCount) {

			// The test above reads unusedCount without the monitor as a pre-check; this loop
			// rechecks under this and evicts the oldest unused items until unusedCount is at most
			// bucketCount, so 250 unused with 247 buckets evicts three.
			synchronized (lock) {

				while (true) {

					final CacheItem m;

					synchronized (this) {

						// loop to bound
						if (unusedCount <= bucketCount)
							break;

						m = unusedHead;

						m.cached = false;

						removeFromBucket(m);
						removeFromUnused(m);

					}

					m.notifyRemoved(this);

				}

			}

		}

	}

	//
	// Find
	//

	/**
	 * Get existing or create new item.
	 */
	public final CacheItem get(final ItemFactory factory, final int key) {

		// Same value as computeHash for this factory and key.
		final int k = (key ^ System.identityHashCode(factory)) & 0x7ffffff;

		CacheItem b;

		// try to find cached item
		synchronized (this) {

			final int index = k % bucketCount;

			b = buckets[index];

			while (b != null) {

				if (b.factory == factory) {

					if (b.key == key) {

						// Going from 0 to 1 hold takes the item off the unused list and counts it
						// in size again.
						if (b.lockCount++ == 0) {
							removeFromUnused(b);
							size++;
						}

						hits++;

						return b;

					}

				}

				b = b.next;

			}

		}

		// nothing in cache; must create
		synchronized (lock) {

			// Searched again because another thread may have created the item between the first
			// search and taking lock; creation runs under lock, so notifyCreate calls never
			// overlap.
			synchronized (this) {

				// check again under the creation lock
				final int index = k % bucketCount;

				b = buckets[index];

				while (b != null) {

					if (b.factory == factory) {

						if (b.key == key) {

							if (b.lockCount++ == 0) {
								removeFromUnused(b);
								size++;
							}

							hits++;

							return b;

						}

					}

					b = b.next;

				}

			}

			// Called under lock but not this; a null result leaves the table unchanged and is
			// returned as is.
			b = factory.notifyCreate(this, key);

			if (b == null)
				return null;

			synchronized (this) {

				misses++;

				// Recomputed because resize may have changed bucketCount while this was released.
				final int index = k % bucketCount;

				b.next = buckets[index];
				buckets[index] = b;

				b.cached = true;
				b.lockCount = 1;

				size++;

			}

		}

		return b;

	}

	/**
	 * Get stored item, if any. The returned item is locked.
	 */
	public final CacheItem find(final ItemFactory factory, final int key) {

		// Same lookup as get but never creates; a found item gains a hold the caller must release
		// with unlock.
		final int k = (key ^ System.identityHashCode(factory)) & 0x7ffffff;

		synchronized (this) {

			final int index = k % bucketCount;

			CacheItem b = buckets[index];

			while (b != null) {

				if (b.factory == factory) {

					if (b.key == key) {

						if (b.lockCount++ == 0) {

							removeFromUnused(b);

							size++;

						}

						hits++;

						return b;

					}
				}

				b = b.next;

			}

		}

		return null;

	}

	public final void forEach(final ItemVisitor a) {
		forEachMatching(a, null);
	}

	public final void forEachMatching(final ItemVisitor a, final Object factory) {

		ArrayList m = new ArrayList();

		synchronized (lock) {

			synchronized (this) {

				for (int i = 0; i < bucketCount; i++) {

					CacheItem b = buckets[i];

					while (b != null) {

						if (factory == null || factory == b.factory) {

							m.add(b);

							// Each matched item gains a hold so tryRemove, removeFor and eviction
							// skip it while it is visited outside the monitors.
							if (b.lockCount++ == 0) {

								removeFromUnused(b);
								size++;

							}

						}

						b = b.next;

					}

				}

			}

		}

		int count = m.size();

		// Visits in reverse collection order, then drops the added hold; an item no longer cached
		// is skipped, and one reaching zero rejoins the unused tail.
		while (count-- > 0) {

			final CacheItem b = (CacheItem) m.get(count);

			a.visit(this, b);

			synchronized (this) {

				if (b.cached) {

					if (b.lockCount-- == 1) {

						size--;

						if (unusedTail == null) {

							unusedHead = b;
							unusedTail = b;

						} else {

							b.freeNext = null;
							b.freePrev = unusedTail;

							unusedTail.freeNext = b;
							unusedTail = b;

						}

						unusedCount++;

					}

				}

			}

		}

	}

	public final void forEachAll(final ItemVisitor b) {

		ArrayList a = new ArrayList();

		synchronized (lock) {

			synchronized (this) {

				for (int i = 0; i < bucketCount; i++) {

					CacheItem m = buckets[i];

					while (m != null) {

						// Unlike forEachMatching, items gain no hold, so they may be removed
						// before or during their visit.
						a.add(m);

						m = m.next;

					}

				}

			}

		}

		int count = a.size();

		while (count-- > 0) {

			b.visit(this, (CacheItem) a.get(count));

		}

	}

	/**
	 * Resize cache
	 */
	public final synchronized void resize(final int n) {

		// Sizes below MIN_BUCKETS become MIN_BUCKETS; every item is rehashed into the new array,
		// while unused list links and hold counts stay as they are.
		final int k = Math.max(MIN_BUCKETS, n);

		if (bucketCount == k)
			return;

		final CacheItem[] newBuckets = new CacheItem[k];

		for (int i = 0; i < bucketCount; i++) {

			CacheItem b = buckets[i], next;

			while (b != null) {

				final int hash = b.computeHash();

				next = b.next;

				b.next = newBuckets[hash % k];

				newBuckets[hash % k] = b;

				b = next;

			}

		}

		buckets = newBuckets;

		bucketCount = k;

	}

	public final synchronized long getHits() {
		return hits;
	}

	public final synchronized long getMisses() {
		return misses;
	}

	public final synchronized int getSize() {
		return size;
	}

	public final synchronized int getBucketCount() {
		return bucketCount;
	}

	public final synchronized int getUnusedCount() {
		return unusedCount;
	}

	/**
	 * Walks all buckets, so it counts held and unused items, unlike getSize which counts held
	 * ones.
	 */
	public final synchronized int count() {

		int n = 0;

		for (int i = 0; i < bucketCount; i++) {

			CacheItem b = buckets[i];

			while (b != null) {

				n++;
				b = b.next;

			}

		}

		return n;

	}

	/**
	 * Updated under this: hits count lookups that found an item, misses count created items placed
	 * in the table.
	 */
	long hits, misses;

	//
	// Control
	//

	public MapCache() {
		this(DEFAULT_BUCKETS);
	}

	public MapCache(final int initialSize) {

		// Requests below MIN_BUCKETS are raised, so the remainder taken in every lookup never
		// divides by zero.
		bucketCount = Math.max(MIN_BUCKETS, initialSize);
		buckets = new CacheItem[bucketCount];

	}

}
