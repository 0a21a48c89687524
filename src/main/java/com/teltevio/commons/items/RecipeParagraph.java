package com.teltevio.commons.items;

import java.util.UUID;

/** A line of an ingredient list or of the instructions: plain text or a section title, optionally with a picture. */
public class RecipeParagraph {
    private String _text;
    private boolean _title;
    private UUID _idPic;
    private transient String _imgLocalFilePath;

    public RecipeParagraph(String text, boolean title) {
        _text = text;
        _title = title;
    }

    public String getText() {
        return _text;
    }

    public boolean isTitle() {
        return _title;
    }

    /** Entity id of the embedded RecipePicture shown with this paragraph. */
    public UUID getIdPic() {
        return _idPic;
    }

    public void setIdPic(UUID idPic) {
        _idPic = idPic;
    }

    /** A picture file chosen by the user and not yet saved as an embedded RecipePicture. */
    public String getImgLocalFilePath() {
        return _imgLocalFilePath;
    }

    public void setImgLocalFilePath(String imgLocalFilePath) {
        _imgLocalFilePath = imgLocalFilePath;
    }
}
