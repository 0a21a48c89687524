/*
 * Plain data holder with no logic: the text, the heading flag, the checked flag and the index are
 * each set and read only through their accessors, and no rule here ties one to another or bounds
 * the index.
 */
package com.teltevio.commons.items;

/** A line of the grocery list: an item to buy or a category heading. */
public class GroceryListItem extends ClientSyncedEntity {
    private String _itemText;
    private boolean _category;
    private boolean _checked;
    private int _ndx;

    public String getItemText() {
        return _itemText;
    }

    public void setItemText(String itemText) {
        _itemText = itemText;
    }

    public boolean isCategory() {
        return _category;
    }

    public void setCategory(boolean category) {
        _category = category;
    }

    public boolean isChecked() {
        return _checked;
    }

    public void setChecked(boolean checked) {
        _checked = checked;
    }

    public int getNdx() {
        return _ndx;
    }

    public void setNdx(int ndx) {
        _ndx = ndx;
    }
}
