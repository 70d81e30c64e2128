/*
 * Tests LruList, MapCache, StringUtil and WeakDictionary. Entry and Factory record each removal
 * callback in a list, so a test can check which entries were evicted or removed, and in what
 * order.
 */
package com.britelin.util;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class CachesTest {

    static class Entry extends LruList.LruEntry {
        final String name;
        final ArrayList removed;
        Entry(String name, ArrayList removed) {
            this.name = name;
            this.removed = removed;
        }
        protected void onRemoved(LruList l) {
            removed.add(name);
        }
    }

    /**
     * Capacity is 5. e0 to e4 fill the list.
     */
    @Test
    public void lruListEvictsTheLeastRecentlyAdded() {
        ArrayList removed = new ArrayList();
        LruList list = new LruList(5);
        Entry[] e = new Entry[7];
        for (int i = 0; i < 5; i++) list.add(e[i] = new Entry("e" + i, removed));
        // Adding e0 again makes it the most recent, so e1 is the oldest when e5 pushes the size
        // past 5 and is the one evicted.
        list.add(e[0]);
        list.add(e[5] = new Entry("e5", removed));
        assertEquals("[e1]", removed.toString());
        list.remove(e[2]);
        assertFalse(list.isLinked(e[2]));
        // Five entries after e5 are added, then one removed, leaves 4.
        assertEquals(4, list.getSize());
    }

    static class Item extends MapCache.CacheItem {
        Item(MapCache.ItemFactory f, int key) {
            super(f, key);
        }
    }

    static class Factory implements MapCache.ItemFactory {
        final ArrayList removed = new ArrayList();
        /**
         * A negative key gives null, which makes cache.get return null.
         */
        public MapCache.CacheItem notifyCreate(MapCache cache, int key) {
            return key < 0 ? null : new Item(this, key);
        }
        public void notifyRemove(MapCache cache, MapCache.CacheItem item) {
            removed.add(new Integer(item.getKey()));
        }
    }

    @Test
    public void mapCacheLocksEvictsAndCounts() {
        // Each get locks the item. a is fetched twice and locked once, three locks in all. After
        // two unlocks it stays locked and tryRemove refuses it, and the third unlock frees it.
        MapCache cache = new MapCache(5);
        Factory f = new Factory(), other = new Factory();
        // The first get is a miss that creates the item. The second is a hit that returns the same
        // object.
        MapCache.CacheItem a = cache.get(f, 1);
        assertSame(a, cache.get(f, 1));
        assertEquals(1, cache.getMisses());
        assertEquals(1, cache.getHits());
        assertNull(cache.get(f, -1));
        cache.lock(a);
        cache.unlock(a);
        cache.unlock(a);
        assertTrue(cache.isLocked(a));
        assertFalse(cache.tryRemove(a));
        cache.unlock(a);
        assertTrue(cache.tryRemove(a));
        assertFalse(cache.isCached(a));

        // a mistaken lock and a second unlock change nothing
        MapCache.CacheItem u = cache.get(f, 3);
        // u is locked once by get, so this single unlock frees it.
        cache.unlock(u);
        try {
            // lock throws for an item that is not locked; a free item has to be fetched again with
            // get. The second unlock throws as well, and neither call changes the lock state.
            cache.lock(u);
            fail();
        } catch (MapCache.CacheException e) {
        }
        assertFalse(cache.isLocked(u));
        try {
            cache.unlock(u);
            fail();
        } catch (MapCache.CacheException e) {
        }
        // get locks u again, and evictUnused keeps a locked item.
        assertSame(u, cache.get(f, 3));
        assertTrue(cache.isLocked(u));
        cache.evictUnused();
        assertTrue(cache.isCached(u));
        cache.unlock(u);
        assertTrue(cache.tryRemove(u));

        // Items are keyed by factory and key, so key 2 gives separate items for f and other. find
        // does not create anything, and u is gone.
        MapCache.CacheItem b = cache.get(f, 2), c = cache.get(other, 2);
        assertNull(cache.find(f, 3));
        try {
            // A second item with the same factory and key is refused.
            cache.add(new Item(f, 2));
            fail();
        } catch (MapCache.CacheException e) {
        }
        assertEquals(1, cache.removeFor(f));
        cache.remove(b);
        cache.unlock(c);
        assertEquals(0, cache.removeFor(other));
        // removed items may be cached again
        cache.add(c);
        // add leaves c locked; otherwise this unlock would throw, as the second unlock of u did.
        cache.unlock(c);
        final ArrayList seen = new ArrayList();
        cache.forEach(new MapCache.ItemVisitor() {
            public void visit(MapCache m, MapCache.CacheItem item) {
                seen.add(new Integer(item.getKey()));
            }
        });
        assertEquals("[2]", seen.toString());
        cache.evictUnused();
        assertEquals(0, cache.count());
        // f recorded 1 from tryRemove(a), 3 from tryRemove(u) and 2 when b was removed. c's
        // eviction goes to other's list.
        assertEquals("[1, 3, 2]", f.removed.toString());

        // After shrinking to 50, adding 100 free items keeps the unused count at 50 or below.
        cache.resize(50);
        for (int i = 0; i < 100; i++) cache.unlock(cache.get(f, 100 + i));
        assertTrue(cache.getUnusedCount() <= 50);
    }

    @Test
    public void stringsAndWeakDictionary() {
        // padLeft pads with spaces to the width and leaves a longer string untruncated.
        // replaceFirst, replaceLast and replaceAll work on substrings.
        assertEquals("  123", StringUtil.padLeft("123", 5));
        assertEquals("12345", StringUtil.padLeft("12345", 3, '0'));
        assertEquals("acbbde", StringUtil.replaceFirst("abbbde", "b", "c"));
        assertEquals("abbcde", StringUtil.replaceLast("abbbde", "b", "c"));
        assertEquals("accde", StringUtil.replaceAll("abbde", "b", "c"));
        // With true, split drops the empty part between the two commas.
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a,,b", ",", true));
        assertEquals("1;x", StringUtil.join(new Object[] {new Integer(1), "x"}, ';'));
        assertEquals("a.b", StringUtil.joinWithSeparator("a", "b", '.'));
        assertEquals("b", StringUtil.joinWithSeparator("", "b", '.'));

        // put returns the previous value, null for a new key, and remove returns the value it took
        // out.
        WeakDictionary d = new WeakDictionary();
        String v1 = "one", v2 = "two";
        assertNull(d.put("k", v1));
        assertSame(v1, d.put("k", v2));
        assertSame(v2, d.get("k"));
        assertSame(v2, d.remove("k"));
        assertTrue(d.isEmpty());
    }
}
