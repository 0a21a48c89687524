/*
 * Tests backing up, restoring and moving a collection through the collection manager. Each job
 * gets one Job object that serves as its progress listener, completion callback and error callback
 * at once. run empties the queue of collection-opened events and starts the job. reopened then
 * takes the next opened event, so most cases also check which collection ends up open. content
 * reduces an open collection to sorted text lines, so two collections can be compared with equals.
 * All files are written under the user.home folder.
 */
package com.teltevio.clientcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.utils.DateFormatters;
import com.teltevio.commons.utils.MonitorableTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class BackupRestoreTest
{
    /**
     * TestApp.start refuses to run unless this is a folder named home inside target, and it
     * deletes that folder before the first launch.
     */
    private static final File HOME = new File(System.getProperty("user.home"));

    @Test
    void aBackupZipsTheCollectionWithItsMetadataAndReopensIt() throws Exception {
        String dir = TestApp.openNewCollection("Backed up")._collectionDir;
        File zip = new File(HOME, "backups/backed-up.zip");

        // The backup must finish without being cancelled, and the collection it came from must be
        // open again afterwards.
        assertEquals(false, run(new Job(false), j -> manager().backupCollection(zip, j, j, j)));
        assertEquals(dir, reopened());
        // The app config remembers the folder of the last backup, not the zip file itself.
        assertEquals(zip.getParentFile().getAbsolutePath(), AppComponents.getPlatformServices().loadAppConfigValues().lastBackupDir);

        String picture = TestApp.db(() -> AppComponents.getRecipeManager().loadRecipe(1)).getIdMainPicture();
        try (ZipFile z = new ZipFile(zip)) {
            // Directory entries must exist for photos and index, and recipe 1's main picture must
            // be present both full size and as a thumbnail under tn.
            for (String name : List.of("recipes.h2.db", "photos/", "photos/" + picture + ".jpg", "photos/tn/" + picture + ".jpg", "index/"))
                assertTrue(z.getEntry(name) != null, name);
            // An index folder with only its directory entry would not pass; at least one file must
            // be inside it.
            assertTrue(z.stream().anyMatch(e -> e.getName().startsWith("index/") && !e.isDirectory()));
            String date = DateFormatters.formatLongDate(LocalDate.now(), Locale.getDefault());
            // The zip comment is the localized bak.meta text filled with the latest code version,
            // the number 2 and today's long date.
            assertEquals(MessageFormat.format(ClientCoreRes.text("bak.meta"), AppConfig.LATEST_CODE_VERSION, 2, date), z.getComment());
        }
    }

    @Test
    void aBackupRestoresIntoAnotherFolderAndOverTheCurrentCollection() throws Exception {
        String dir = TestApp.openNewCollection("Restore source")._collectionDir;
        // A folder and a tag are added so that the snapshot also covers folders and tags, not only
        // recipes.
        TestApp.db(() -> {
            AppComponents.getFolderManager().addFolder("Bread", 1);
            AppComponents.getTagManager().addNewTag(new Tag(1, "Baking", UUID.randomUUID(), 0));
            return null;
        });
        rename(1, "Backed up title");
        // The snapshot is taken after every change that the backup should contain.
        List<String> backedUp = content(dir);
        File zip = new File(HOME, "backups/restore-source.zip");
        run(new Job(false), j -> manager().backupCollection(zip, j, j, j));
        // Consumes the event that follows the backup, so the restore below starts from a known
        // open collection.
        reopened();

        String copy = new File(HOME, "collections/Restored copy").getAbsolutePath();
        // Restoring into a folder that does not hold a collection yet must open that folder.
        assertEquals(false, run(new Job(false), j -> manager().restoreBackup(zip, copy, j, j, j)));
        assertEquals(copy, reopened());
        // Because content includes picture ids and whether each thumbnail file exists, this also
        // checks that the photos were restored.
        assertEquals(backedUp, content(copy));

        // Switches back to the source collection, so the restore below goes over the open
        // collection.
        TestApp.open(dir);
        rename(1, "Changed after the backup");
        TestApp.db(() -> { AppComponents.getFolderManager().addFolder("Later", 1); return null; });
        // Guards the final check: if the later changes left content unchanged, the equality after
        // the restore would prove nothing.
        assertNotEquals(backedUp, content(dir));
        assertEquals(false, run(new Job(false), j -> manager().restoreBackup(zip, dir, j, j, j)));
        assertEquals(dir, reopened());
        assertEquals(backedUp, content(dir));
        // No recipes.h2.db.old file may remain in the folder after restoring over it.
        assertFalse(new File(dir, "recipes.h2.db.old").exists());
    }

    @Test
    void anInvalidBackupIsRefusedAndTheCollectionStaysOpen() throws Exception {
        String dir = TestApp.openNewCollection("Kept open")._collectionDir;
        // The first zip has no database entry; the second has one entry whose path climbs out of
        // the target folder.
        File noDb = zip("no-db.zip", "photos/tn/a.jpg", "index/segments_1");
        File escaping = zip("escaping.zip", "recipes.h2.db", "../escaped.txt");

        for (File bad : List.of(noDb, escaping)) {
            Object result = run(new Job(false), j -> manager().restoreBackup(bad, dir, j, j, j));
            // Each bad zip must fail through onFail with InvalidBackupException while the same
            // collection stays open with its two recipes.
            assertInstanceOf(CollectionManager.InvalidBackupException.class, result, bad.getName());
            assertEquals(dir, manager().getCurrentCollectionDir());
            assertEquals(2, TestApp.db(() -> AppComponents.getRecipeManager().getAllRecipes()).size());
        }
        // The ../escaped.txt entry would land in the collection's parent folder, so that file must
        // not exist.
        assertFalse(new File(dir).getParentFile().toPath().resolve("escaped.txt").toFile().exists());
    }

    @Test
    void aMoveReopensTheCollectionInItsNewFolder() throws Exception {
        String dir = TestApp.openNewCollection("To move")._collectionDir;
        List<String> before = content(dir);
        String dest = new File(HOME, "moved/Moved").getAbsolutePath();

        assertEquals(false, run(new Job(false), j -> manager().moveCollection(new File(dest), j, j, j)));
        assertEquals(dest, reopened());
        assertEquals(before, content(dest));
        // The old folder must no longer hold the database after the move.
        assertFalse(new File(dir, "recipes.h2.db").exists());
    }

    @Test
    void aCancelledBackupOrMoveReopensTheOriginalCollection() throws Exception {
        String dir = TestApp.openNewCollection("Cancelled")._collectionDir;
        List<String> before = content(dir);
        File zip = new File(HOME, "cancelled/backup.zip");
        File dest = new File(HOME, "cancelled/Moved");

        // Job(true) cancels on the first progress report, so run returns true.
        assertEquals(true, run(new Job(true), j -> manager().backupCollection(zip, j, j, j)));
        assertEquals(dir, reopened());
        // The target folder must exist but be empty, with no partial zip left behind.
        assertEquals(0, zip.getParentFile().list().length);

        assertEquals(true, run(new Job(true), j -> manager().moveCollection(dest, j, j, j)));
        assertEquals(dir, reopened());
        // A cancelled move must not leave the destination folder behind.
        assertFalse(dest.exists());
        assertEquals(before, content(dir));
    }

    @Test
    void aCollectionThatLostItsPhotosFolderIsNeitherBackedUpNorMoved() throws Exception {
        String dir = TestApp.openNewCollection("Lost photos")._collectionDir;
        // The photos folder is removed from the open collection.
        FileUtils.deleteDirectory(new File(dir, "photos"));
        File lost = new File(HOME, "lost");

        for (Start start : List.<Start>of(j -> manager().backupCollection(new File(lost, "backup.zip"), j, j, j),
                j -> manager().moveCollection(new File(lost, "Moved"), j, j, j))) {
            // Both jobs must fail with a RuntimeException, and the same collection must stay
            // current.
            assertInstanceOf(RuntimeException.class, run(new Job(false), start));
            assertEquals(dir, manager().getCurrentCollectionDir());
        }
        // Neither failed job may create the lost folder.
        assertFalse(lost.exists());
    }

    private static ICollectionManager manager() { return AppComponents.getCollectionManager(); }

    /**
     * end completes with a Boolean on completion or with the Exception on failure; a
     * CompletableFuture keeps only the first value it gets.
     */
    private static class Job implements MonitorableTask.IProgressListener, MonitorableTask.ICompletedCallback, MonitorableTask.IErrorCallback
    {
        final CompletableFuture<Object> end = new CompletableFuture<>();
        final boolean cancel;

        Job(boolean cancel) { this.cancel = cancel; }

        /**
         * Cancelling happens only if the task reports progress at least once.
         */
        @Override public void onProgress(float progress, String message, MonitorableTask task) { if (cancel) task.cancel(); }
        @Override public void onCompleted(boolean wasCancelled) { end.complete(wasCancelled); }
        @Override public void onFail(Exception error) { end.complete(error); }
    }

    private interface Start { void run(Job job) throws Exception; }

    // Runs a collection manager job; returns wasCancelled, or the error it failed with.
    private static Object run(Job job, Start start) throws Exception {
        // Clearing the queue first stops reopened from taking an event left over from an earlier
        // open.
        TestApp.clearOpened();
        start.run(job);
        // If nothing arrives within 60 seconds, get throws a TimeoutException and the test fails.
        return job.end.get(60, TimeUnit.SECONDS);
    }

    /**
     * Fails the test with the event's own error message if the open did not succeed.
     */
    private static String reopened() throws Exception {
        AppEvents.CollectionOpenedEvent event = TestApp.nextOpened();
        assertTrue(event._success, event._errorMessage);
        return event._collectionDir;
    }

    private static void rename(int id, String title) throws Exception {
        Recipe recipe = TestApp.db(() -> AppComponents.getRecipeManager().loadRecipe(id));
        recipe.setTitle(title);
        // Only the load runs inside a TestApp.db session; the save is called directly.
        AppComponents.getRecipeManager().saveRecipe(recipe, false);
    }

    // Recipes with their folder, tags and picture files, then folders and tags of the open collection.
    private static List<String> content(String dir) throws Exception {
        return TestApp.db(() -> {
            // Folders and tags are loaded first, so that the lookups below see the collection now
            // open.
            AppComponents.getFolderManager().loadFolders(false);
            AppComponents.getTagManager().loadTags(false);
            List<String> lines = new ArrayList<>();
            for (Recipe r : AppComponents.getRecipeManager().getAllRecipes()) {
                Recipe recipe = AppComponents.getRecipeManager().loadRecipe(r.getId());
                // A line reads like "<title> in <folder title> #<tag>" followed by, for each
                // picture, its id and whether its thumbnail is a file.
                StringBuilder line = new StringBuilder(recipe.getTitle() + " in " + AppComponents.getFolderManager().getFolder(recipe.getIdFolder()).getTitle());
                AppComponents.getTagManager().getTags(recipe.getRecipeContent().getTagIds()).stream().map(t -> " #" + t.getLabel()).sorted().forEach(line::append);
                for (RecipePicture pic : recipe.getMainPictures().getPictures())
                    line.append(" ").append(pic.getEntityId()).append(new File(dir, "photos/tn/" + pic.getEntityId() + ".jpg").isFile());
                lines.add(line.toString());
            }
            addTitles(lines, AppComponents.getFolderManager().getRootFolder().getChilds(), "folder ");
            addTitles(lines, AppComponents.getTagManager().getRootTag().getChilds(), "tag ");
            // Sorting makes the result independent of recipe order and of the tree walk.
            Collections.sort(lines);
            return lines;
        });
    }

    /**
     * Walks the tree depth first and adds every descendant with the same prefix; an item that is
     * not a Folder is cast to Tag.
     */
    private static void addTitles(List<String> lines, List<?> items, String prefix) {
        for (Object item : items) {
            lines.add(prefix + (item instanceof Folder f ? f.getTitle() : ((Tag) item).getLabel()));
            addTitles(lines, item instanceof Folder f ? f.getChilds() : ((Tag) item).getChilds(), prefix);
        }
    }

    /**
     * Builds a small zip under bad-backups in which each named entry holds the single byte 1.
     */
    private static File zip(String name, String... entries) throws Exception {
        File file = new File(HOME, "bad-backups/" + name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file;
    }
}
