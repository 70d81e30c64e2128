/*
 * Keeps entries in a doubly linked chain from least recently added at head to most recently added
 * at tail, bounded by maxSize. add links a new entry or moves a linked one to the tail, and once
 * size passes maxSize it unlinks the head. Removal, clear and eviction call the entry's onRemoved
 * only after leaving the synchronized block. forEach and clear copy entries into an array under
 * the monitor and then work on the copy.
 */
package com.britelin.util;

public class LruList {

	public static final int MIN_CAPACITY = 5;
	public static final int DEFAULT_CAPACITY = 247;

	public static abstract class LruEntry {

		private LruEntry next, prev;
		/**
		 * Set only by add and cleared by remove, clear and eviction; it tells a fresh entry from
		 * one that only needs moving to the tail.
		 */
		private boolean linked;

		protected LruEntry() {
		}

		protected abstract void onRemoved(final LruList l);

	}

	public interface EntryVisitor {
		void visit(final LruList l, final LruEntry e);
	}

	private int maxSize;
	private int size;

	private LruEntry head, tail;

	public final synchronized boolean isLinked(final LruEntry e) {
		return e.linked;
	}

	/**
	 * Add entry to LRU
	 */
	public final void add(final LruEntry e) {

		LruEntry a = null;

		synchronized (this) {

			if (e.linked) {

				if (e == tail)
					return;

				if (e == head) {

					head = e.next;

				} else {

					e.next.prev = e.prev;

					e.prev.next = e.next;

				}

				e.next = null;
				e.prev = tail;

				tail.next = e;
				tail = e;

			} else {

				e.linked = true;

				if (tail == null) {

					head = e;
					tail = e;

				} else {

					e.prev = tail;

					tail.next = e;
					tail = e;

				}

				size++;

			}

			// A move leaves size unchanged; with maxSize 5 and five entries, adding a sixth fresh
			// entry makes size 6 and unlinks the head.
			if (size <= maxSize)
				return;

			// evict head
			a = head;

			a.linked = false;

			head = a.next;

			a.next = a.prev = null;

			size--;

		}

		// Every other path returns inside the block, so this runs after an eviction, calling
		// onRemoved outside the monitor.
		if (a != null)
			a.onRemoved(this);

	}

	/**
	 * Remove entry from LRU
	 */
	public final void remove(final LruEntry a) {

		synchronized (this) {

			if (a.linked == false)
				return;

			a.linked = false;

			if (a == head) {

				if (a == tail) {

					tail = null;
					head = null;

				} else {

					head = a.next;

				}

			} else {

				a.prev.next = a.next;

				if (a == tail)
					tail = a.prev;
				else
					a.next.prev = a.prev;

			}

			a.next = a.prev = null;

			size--;

		}

		a.onRemoved(this);

	}

	/**
	 * Clear and remove all entries
	 */
	public final void clear() {

		LruEntry i;
		final LruEntry[] a;

		synchronized (this) {

			i = head;
			a = new LruEntry[size];

			// The chain is taken apart under the monitor, so an add meanwhile links an entry anew.
			for (int c = 0; c < a.length; c++) {

				a[c] = i;

				i.linked = false;

				i = i.next;

			}

			size = 0;

			head = tail = null;

		}

		for (int c = 0; c < a.length; c++)
			a[c].onRemoved(this);

	}

	/**
	 * Iterate over entries
	 */
	public final void forEach(final EntryVisitor v) {

		final LruEntry[] a;

		synchronized (this) {

			a = new LruEntry[size];

			int k = 0;

			LruEntry e = tail;

			// Walks back from the tail, so a[0] is the newest entry; the visit loop below runs
			// from the end of the array, giving oldest-first order.
			while (k < size) {

				a[k++] = e;

				e = e.prev;

			}

		}

		int k = a.length;

		while (k-- > 0)
			v.visit(this, a[k]);

	}

	public final synchronized void setMaxSize(final int k) {
		// Values below MIN_CAPACITY are raised to it, so 2 becomes 5; a lower bound takes effect
		// on a later add, not at once.
		maxSize = Math.max(MIN_CAPACITY, k);
	}

	public final synchronized int getMaxSize() {
		return maxSize;
	}

	public final synchronized int getSize() {
		return size;
	}

	public LruList() {
		this(DEFAULT_CAPACITY);
	}

	public LruList(final int initialCapacity) {
		maxSize = Math.max(MIN_CAPACITY, initialCapacity);
	}
}
