package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The main or the embedded pictures of a recipe, in order, with the changes to save: pictures not yet in the
 * database (id -1) are new, the others are updated, and the removed ones are kept until the recipe is saved.
 */
public class RecipePictureList {
    private List<RecipePicture> _pictures = new ArrayList<>();
    private transient List<RecipePicture> _removed = new ArrayList<>();

    public RecipePictureList() {
    }

    public RecipePictureList(List<RecipePicture> pictures) {
        setPicturesFiles(pictures);
    }

    public List<RecipePicture> getPictures() {
        return _pictures;
    }

    /** Replaces the pictures (and their order): saved pictures left out will be removed. */
    public void setPicturesFiles(List<RecipePicture> pictures) {
        for (RecipePicture pic : _pictures) {
            if (!pictures.contains(pic))
                markRemoved(pic);
        }
        _pictures = new ArrayList<>(pictures);
    }

    public RecipePicture addFile(String localFilePath) {
        RecipePicture pic = new RecipePicture();
        pic.setLocalFile(localFilePath);
        pic.setDate(new Date());
        pic.setPicNdx(_pictures.size());
        _pictures.add(pic);
        return pic;
    }

    private void markRemoved(RecipePicture pic) {
        if (pic.getId() != -1)
            getRemovedPictures().add(pic);
    }

    public List<RecipePicture> getNewPictures() {
        return _pictures.stream().filter(p -> p.getId() == -1).collect(Collectors.toList());
    }

    public List<RecipePicture> getUpdatedPictures() {
        return _pictures.stream().filter(p -> p.getId() != -1).collect(Collectors.toList());
    }

    public List<RecipePicture> getRemovedPictures() {
        if (_removed == null)
            _removed = new ArrayList<>();
        return _removed;
    }

    public RecipePicture getMainPic() {
        return _pictures.isEmpty() ? null : _pictures.get(0);
    }

    public RecipePicture getPicture(UUID entityId) {
        for (RecipePicture pic : _pictures) {
            if (pic.getEntityId().equals(entityId))
                return pic;
        }
        return null;
    }
}
