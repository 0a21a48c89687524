/*
 * Site id and name, exposed only through getters.
 */
package com.teltevio.commons.websearch;

public class Website {
    private int _id;
    private String _name;

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }
}
