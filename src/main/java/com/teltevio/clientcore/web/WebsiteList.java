/*
 * Indexes websites by id and turns the stored favorite ids into Website objects sorted by name,
 * ignoring case; a null favorites array is treated as empty.
 */
package com.teltevio.clientcore.web;

import com.teltevio.commons.websearch.Website;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebsiteList {

    private Map<Integer, Website> _sites;
    private int[] _favoriteSites;

    public WebsiteList(Collection<Website> sites, int[] favoriteSites) {
        if (favoriteSites == null)
            favoriteSites = new int[0];
        _favoriteSites = favoriteSites;
        setWebsiteList(sites);

    }

    /**
     * Replaces the whole index; when two sites share an id, the later one wins.
     */
    public void setWebsiteList(Collection<Website> websites) {
        _sites = new HashMap<>(websites.size());
        for (Website site : websites) {
            _sites.put(site.getId(), site);
        }
    }

    public Website getSite(int id) {
        return _sites.get(id);
    }

    /**
     * Favorite ids with no matching site are skipped, and each call builds and sorts a new list.
     */
    public Collection<Website> getFavoriteSites() {
        List<Website> favorites = new ArrayList<>(_favoriteSites.length);
        for (int ndx = 0; ndx < _favoriteSites.length; ++ndx) {
            Website site = _sites.get(_favoriteSites[ndx]);
            if (site != null)
                favorites.add(site);
        }

        Collections.sort(favorites, (s1, s2) -> s1.getName().compareToIgnoreCase(s2.getName()));
        return favorites;
    }
}
