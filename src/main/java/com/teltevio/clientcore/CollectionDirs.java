/*
 * Turns one collection base directory into the paths of its index directory, photos directory,
 * thumbnails subdirectory and database file. The constructor works these paths out once through
 * the static helpers and keeps them in fields, so the instance getters return fixed strings. The
 * static helpers let callers get the same paths for any directory without building an instance.
 * Directory paths end with a separator, so callers can append a name to them directly.
 */
package com.teltevio.clientcore;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class CollectionDirs
{
    private String _currentCollectionDirectory; // base directory of collection
    private String _recipePicturesDir;
    private String _recipeThumbsDir;
    private String _indexDir;

    static final String NDX_DIR_NAME = "index";// name of directory containing the index
    static final String PHOTOS_DIR_NAME = "photos";
    static final String THUMBNAIL_DIR_NAME = "tn";
    /**
     * Full database file name that getDbFile appends. DATABASE_FILENAME_NO_EXT is the same base
     * name without the extension part.
     */
    static final String DATABASE_FILENAME = "recipes.h2.db";
    public static final String DATABASE_FILENAME_NO_EXT = "recipes";

    /**
     * The pictures path is computed first because the thumbnails path is built from it. All four
     * fields are set here and never change afterwards.
     */
    public CollectionDirs(String collectionDir)
    {
        _currentCollectionDirectory = collectionDir;
        _recipePicturesDir = getRecipePicturesDir(_currentCollectionDirectory);
        // The pictures path already ends in a separator, so only the thumbnail name and a trailing
        // separator are added. For example, "/c" gives "/c/photos/" and then "/c/photos/tn/" when
        // the separator is "/".
        _recipeThumbsDir = _recipePicturesDir + THUMBNAIL_DIR_NAME + AppConfig.FILE_SEP;
        _indexDir = getIndexationDir(_currentCollectionDirectory);
    }

    // ------------------------------------------------------------------------------------

    public String getCollectionDir()
    {
        return _currentCollectionDirectory;
    }

    // ------------------------------------------------------------------------------------

    public final String getIndexationDir()
    {
        return _indexDir;
    }

    // ------------------------------------------------------------------------------------

    public final String getRecipePicturesDir()
    {
        return _recipePicturesDir;
    }

    // ------------------------------------------------------------------------------------

    public File getPictureFile(String fileName)
    {
        return new File(_recipePicturesDir + AppConfig.FILE_SEP + fileName);
    }

    // ------------------------------------------------------------------------------------

    public final String getRecipeThumbsDir()
    {
        return _recipeThumbsDir;
    }

    // ------------------------------------------------------------------------------------


    public static String getIndexationDir(String collectionDir)
    {
        // FilenameUtils.normalize removes doubled separators and dot segments and keeps the
        // trailing separator. For example, "/c/" becomes "/c//index/" and then "/c/index/".
        return FilenameUtils.normalize(collectionDir + AppConfig.FILE_SEP + NDX_DIR_NAME + AppConfig.FILE_SEP);
    }

    // ------------------------------------------------------------------------------------

    public static String getRecipePicturesDir(String collectionDir)
    {
        return FilenameUtils.normalize(collectionDir + AppConfig.FILE_SEP + PHOTOS_DIR_NAME + AppConfig.FILE_SEP);
    }

    // ------------------------------------------------------------------------------------

    public static String getRecipeThumbnailsDir(String collectionDir)
    {
        return getRecipePicturesDir(collectionDir) + THUMBNAIL_DIR_NAME + AppConfig.FILE_SEP;
    }

    // ------------------------------------------------------------------------------------

    public static String getDbFile(String collectionDir)
    {
        // No trailing separator is added, because the result names a file rather than a directory.
        return FilenameUtils.normalize(collectionDir + AppConfig.FILE_SEP + DATABASE_FILENAME);
    }
}
