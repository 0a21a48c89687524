package com.teltevio.commons.websearch;

public class Website {
    private int _id;
    private String _name;
    private String _url;

    public Website() {
    }

    public Website(int id, String name, String url) {
        _id = id;
        _name = name;
        _url = url;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getUrl() {
        return _url;
    }
}
