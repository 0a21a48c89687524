/*
 * Performs the conversion as a fixed sequence: check the V1 database file, pick a free sibling
 * folder name and create it, copy the database and pictures to their V2 locations, create the
 * remaining subfolders, then add any missing thumbnails. The new folder is recorded in _newDir as
 * soon as it exists. rollbackUpgrade can then close a database opened there and delete the folder
 * after any later step fails, but only on the same instance.
 */
package com.teltevio.clientcore.updater;

import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.CollectionManager;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.ibatis.MyBatis;
import com.teltevio.clientcore.rcpbrowser.PictureManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.ibatis.datasource.pooled.PooledDataSource;

/**
 * Converts a V1 collection (ndx/, rcppics/, database/) into a new V2 collection folder beside it.
 * The V1 folder is only read; the database migration itself is done afterwards by MigrationScript.
 */
public class V1ToV2Updater implements IV1ToV2Updater {
    static final String V1_PICTURES_DIR = "rcppics";
    static final String V1_DATABASE_DIR = "database";
    static final String THUMB_PREFIX = "tn200_";

    private File _newDir;

    @Override
    public Path convertToNewV2Collection(File v1Dir) throws Exception {
        // The V1 database is expected under the database folder with the collection database name
        // and a .h2.db extension. If it is missing, nothing is created and a FileNotFoundException
        // names the path.
        File v1Db = new File(new File(v1Dir, V1_DATABASE_DIR), CollectionDirs.DATABASE_FILENAME_NO_EXT + ".h2.db");
        if (!v1Db.isFile())
            throw new FileNotFoundException(v1Db.getAbsolutePath());

        // Example: for a V1 folder named Recipes, the candidates are "Recipes V2", then "Recipes
        // V2 (2)", "Recipes V2 (3)" and so on until one does not exist.
        File newDir = new File(v1Dir.getAbsoluteFile().getParentFile(), v1Dir.getName() + " V2");
        for (int i = 2; newDir.exists(); i++)
            newDir = new File(v1Dir.getAbsoluteFile().getParentFile(), v1Dir.getName() + " V2 (" + i + ")");
        if (!newDir.mkdir())
            throw new IllegalStateException("Could not create " + newDir.getAbsolutePath());
        // The folder is recorded only after mkdir succeeds, so rollbackUpgrade never deletes a
        // folder this method did not create.
        _newDir = newDir;

        String dir = newDir.getAbsolutePath();
        FileUtils.copyFile(v1Db, new File(CollectionDirs.getDbFile(dir)));
        File photosDir = new File(CollectionDirs.getRecipePicturesDir(dir));
        // A missing rcppics folder makes copyDirectory throw; since _newDir is already set,
        // rollbackUpgrade can still remove the partial folder.
        FileUtils.copyDirectory(new File(v1Dir, V1_PICTURES_DIR), photosDir);
        CollectionManager.createCollectionSubDirs(dir);
        // Thumbnails are made after the subfolders exist, because they are written straight into
        // the thumbnails folder without creating it.
        createMissingThumbnails(photosDir, new File(CollectionDirs.getRecipeThumbnailsDir(dir)));
        return newDir.toPath().toAbsolutePath();
    }

    // V2MigrationScripts.processPicturesNames renames photos/tn/tn200_<file> along with photos/<file>.
    private static void createMissingThumbnails(File photosDir, File thumbsDir) {
        // listFiles returns null when the folder can't be listed, and then no thumbnails are made;
        // the filter skips subfolders.
        File[] pictures = photosDir.listFiles(File::isFile);
        if (pictures == null)
            return;
        for (File picture : pictures) {
            File thumb = new File(thumbsDir, THUMB_PREFIX + picture.getName());
            // Thumbnails carried over from V1 are kept, so only pictures without one are decoded.
            if (thumb.exists())
                continue;
            try {
                BufferedImage image = ImageIO.read(picture);
                // ImageIO.read returns null for a format it can't decode, and such a picture gets
                // no thumbnail.
                if (image != null)
                    ImageIO.write(PictureManager.squareThumbnail(image), "jpg", thumb);
            } catch (Exception e) {
                Logger.error("Could not create the thumbnail of " + picture.getAbsolutePath(), e);
            }
        }
    }

    @Override
    public void rollbackUpgrade() {
        if (_newDir == null)
            return;
        closeDatabaseIn(_newDir);
        try {
            FileUtils.deleteDirectory(_newDir);
            // _newDir is cleared only when the delete succeeds, so the log line below can still
            // name the folder and a later call retries.
            _newDir = null;
        } catch (Exception e) {
            Logger.error("Could not remove the unfinished V2 collection " + _newDir.getAbsolutePath(), e);
        }
    }

    // H2 would recreate its lock file (and the folder) if the migrated database were left open.
    private static void closeDatabaseIn(File dir) {
        // With no session factory there is no data source to close.
        if (MyBatis.getSessionFactory() == null)
            return;
        // Only a pooled data source whose URL contains the new folder's absolute path is closed,
        // so a database open elsewhere is left alone; the test is a plain substring match.
        if (MyBatis.getSessionFactory().getConfiguration().getEnvironment().getDataSource() instanceof PooledDataSource ds
                && ds.getUrl().contains(dir.getAbsolutePath()))
            ds.forceCloseAll();
    }
}
