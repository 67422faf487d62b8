package com.mivorio.dev245803.app705674;

import java.util.Arrays;

/**
 * Instances of this class are fixed-size objects that extend the behavior of a
 * dense array to achieve the storage of indexed items in a sparse manner.
 */
public final class SparseItemList implements IndexedItemStore
{
    /**
     * One past the highest index holding a non-null item.
     */
    private int size;

    /**
     * The array of items.
     */
    private IndexedItem[] items;

    /**
     * The capacity.
     */
    private int capacity;

    public SparseItemList()
    {
        this(10);
    }

    /**
     * Storage is allocated lazily on the first write within capacity.
     */
    public SparseItemList(int cap)
    {
        capacity = cap;
    }


    @Override
    public final IndexedItem getItem(int index)
    {
        // Reads at or past size, negative indexes, or before any write return null.
        return (index >= 0) && (index < size) && (items != null) ? items[index] : null;
    }

    @Override
    public final void setItem(int index, final IndexedItem item)
    {
        // Writes outside 0 to capacity-1 are dropped silently; the array never grows.
        if ((index >= 0) && (index < capacity))
        {
            if (items == null)
            {
                items = new IndexedItem[capacity];
            }
            items[index] = item;
            // Writing null never shrinks size, so a trailing cleared slot still counts toward
            // size.
            if ((item != null) && (index >= size))
            {
                size = index + 1;
            }
        }
    }

    @Override
    public final boolean equals(final Object obj)
    {
        // Equal when size and every array slot match, including slots at or past size.
        return obj == this ? true : obj == null ? false :
                !(getClass().equals(obj.getClass())) ? false :
                        !(EqualityUtils.equal(size, ((SparseItemList) obj).size) && Arrays.equals(items, ((SparseItemList) obj).items)) ? false :
                                true;
    }

    @Override
    public final int hashCode()
    {
        return HashUtils.combine(size + 851, items);
    }

    @Override
    public final String toString()
    {
        String s = getClass().getName() + "{";

        // Example: items at 0 and 2 print as "{0:a, 1:null, 2:b}" after the class name.
        for (int i = 0; i < size; i++)
        {
            if (i > 0)
            {
                s += ", ";
            }
            if (items[i] == null)
            {
                s += i + ":null";
            }
            else
            {
                s += i + ":" + items[i].toString();
            }
        }

        return s + "}";
    }

}
