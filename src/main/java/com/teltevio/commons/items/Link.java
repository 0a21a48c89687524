/*
 * Name and URL of a link, held as plain strings with no check on the URL's form.
 */
package com.teltevio.commons.items;

public class Link {
    private String _name;
    private String _url;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
