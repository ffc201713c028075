/*
 * A named group holding an untyped list of items. The name is trimmed when set, so a null name
 * throws.
 */
package com.eldetor.wearcastslibrary;

import java.util.List;

public final class FeedGroup
{
   private String groupName;
   private List items;

   public String getGroupName()
   {
      return groupName;
   }

   public List getItems()
   {
      return items;
   }

   public void setGroupName(String groupName)
   {
      this.groupName = groupName.trim();
   }

   public void setItems(List items)
   {
      this.items = items;
   }
}
