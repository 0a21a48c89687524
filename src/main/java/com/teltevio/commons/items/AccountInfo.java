/*
 * Holds a public name through a plain getter and setter; it is null until set.
 */
package com.teltevio.commons.items;

public class AccountInfo {
    private String _publicName;

    public String getPublicName() {
        return _publicName;
    }

    public void setPublicName(String publicName) {
        _publicName = publicName;
    }
}
