/*
 * Holds a friend's id, name and folders, and answers whether a folder id is among those folders.
 */
package com.teltevio.commons.friends;

import com.teltevio.commons.items.Folder;

import java.util.ArrayList;
import java.util.List;

public class Friend {
    private int _id;
    private String _name;
    private List<Folder> _folders = new ArrayList<>();

    public Friend() {
    }

    public Friend(int id, String name, List<Folder> folders) {
        _id = id;
        _name = name;
        _folders = folders;
    }

    public int getId() {
        return _id;
    }

    /**
     * Scans the folders comparing getId() with idFolder; a null folder list, possible through the
     * three-argument constructor, gives false.
     */
    public boolean ownFolder(int idFolder) {
        if (_folders == null)
            return false;
        for (Folder folder : _folders) {
            if (folder.getId() == idFolder)
                return true;
        }
        return false;
    }
}
