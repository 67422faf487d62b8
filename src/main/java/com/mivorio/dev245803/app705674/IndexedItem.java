package com.mivorio.dev245803.app705674;

/**
 * An item that an IndexedItemStore holds at an index.
 */
public interface IndexedItem
{
}
