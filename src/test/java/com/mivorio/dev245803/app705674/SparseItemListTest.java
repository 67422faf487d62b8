/*
 * Plain JVM tests for SparseItemList, with no Android runtime. Reading an unwritten slot gives
 * null, and writes at negative indexes or at or past the capacity are dropped. toString lists
 * slots from 0 up to the highest written index, and equality and hash codes follow the stored
 * items.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SparseItemListTest {

    /**
     * Minimal IndexedItem whose toString is its name, so the list's string form can be checked as
     * plain text.
     */
    private static final class Item implements IndexedItem {
        private final String name;

        Item(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void storesSparselyAndGrowsToTheHighestWrittenIndex() {
        SparseItemList list = new SparseItemList(4);
        assertNull(list.getItem(0));
        Item a = new Item("a");
        Item b = new Item("b");
        list.setItem(0, a);
        list.setItem(2, b);
        assertSame(a, list.getItem(0));
        assertNull(list.getItem(1));
        assertSame(b, list.getItem(2));
        // Slot 1 shows as null because the string runs to the highest written index, 2, not to the
        // capacity of 4, which would add a "3:null" entry.
        assertEquals(SparseItemList.class.getName() + "{0:a, 1:null, 2:b}", list.toString());
    }

    @Test
    public void dropsWritesOutsideItsCapacity() {
        SparseItemList list = new SparseItemList(2);
        list.setItem(2, new Item("c"));
        list.setItem(-1, new Item("d"));
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        // Both writes were dropped, so nothing was stored and the braces are empty.
        assertEquals(SparseItemList.class.getName() + "{}", list.toString());
    }

    @Test
    public void comparesByContent() {
        Item a = new Item("a");
        SparseItemList one = new SparseItemList(3);
        SparseItemList two = new SparseItemList(3);
        one.setItem(1, a);
        two.setItem(1, a);
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        // An extra item at slot 0 makes the lists unequal even though slot 1 still matches.
        two.setItem(0, a);
        assertNotEquals(one, two);
    }
}
