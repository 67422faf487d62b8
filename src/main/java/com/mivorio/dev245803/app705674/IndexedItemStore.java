package com.mivorio.dev245803.app705674;

/**
 * Index-addressed storage of IndexedItem values.
 */
public interface IndexedItemStore
{
   /**
    * Gets the item from the specified index.
    * 
    * @param idx The index.
    * @return The item.
    */
   public IndexedItem getItem(int idx);

   /**
    * Sets the item from the specified index.
    * 
    * @param idx The index.
    * @param itm The item to set.
    */
   public void setItem(int idx, IndexedItem itm);
   
}
