/*
 * A serializable record of a display name and an integer sort order. toString shows the name, and
 * getId returns the sort order as the identifier.
 */
package com.eldetor.wearcastslibrary;

import java.io.Serializable;

public class Category implements Serializable
{
   private int sortOrder;
   private String name;

   public int getSortOrder()
   {
      return sortOrder;
   }

   public String getName()
   {
      return name;
   }

   public void setSortOrder(int sortOrder)
   {
      this.sortOrder = sortOrder;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return getName();
   }

   /** A playlist's id is its sort order. */
   public int getId()
   {
      return getSortOrder();
   }
}
