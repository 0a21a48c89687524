/*
 * Enumerates sync entity groups in declaration order, which matters: each group names its config
 * key and can list the groups declared ahead of it.
 */
package com.teltevio.clientcore.synch;

import java.util.ArrayList;
import java.util.List;

public enum SyncEntityGroups {
  
  FOLDERS_TAGS,
  RECIPES,
  CALENDAR,
  JSON_ITEMS,
  GROCERY_LIST_ITEMS,
  DELETED_ENTITIES;
  
  private static final SyncEntityGroups[] _values = values();
  
  public String getConfigKey() {
    // For example, RECIPES yields SYNC_SERVER_REV_RECIPES.
    return "SYNC_SERVER_REV_" + name();
  }
  
  public List<SyncEntityGroups>getGroupsBeforeMe() {
    List<SyncEntityGroups> groups = new ArrayList<>(_values.length);
    for (SyncEntityGroups item : _values){
      if (item.ordinal() < ordinal())
        groups.add(item);
    }
    
    return groups;
  }

}
