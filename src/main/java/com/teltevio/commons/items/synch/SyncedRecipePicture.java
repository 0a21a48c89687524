/*
 * Extends a recipe picture with the URL its file must be downloaded from, kept in one settable
 * field.
 */
package com.teltevio.commons.items.synch;

import com.teltevio.commons.items.RecipePicture;

public class SyncedRecipePicture extends RecipePicture {
    private String _urlFileToDownload;

    public String getUrlFileToDownload() {
        return _urlFileToDownload;
    }

    public void setUrlFileToDownload(String urlFileToDownload) {
        _urlFileToDownload = urlFileToDownload;
    }
}
