/*
 * Data holder for one recipe found by a web search: its id, the id of its source site, whether it
 * has a picture, and its title and URL. All of these are read and written through plain accessors.
 */
package com.teltevio.commons.websearch;

public class WebRecipe {
    private int _id;
    private int _idSite;
    private boolean _hasPic;
    private String _title;
    private String _url;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getIdSite() {
        return _idSite;
    }

    public void setIdSite(int idSite) {
        _idSite = idSite;
    }

    public boolean getHasPic() {
        return _hasPic;
    }

    public void setHasPic(boolean hasPic) {
        _hasPic = hasPic;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
