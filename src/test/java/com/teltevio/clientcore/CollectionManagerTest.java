/*
 * Tests opening and creating collections: the first launch with its sample recipes, reopening at
 * the next launch, refusal of a folder that already holds a collection, error codes for incomplete
 * folders, the lock file check, and collection settings surviving a reopen. TestApp performs the
 * opens and waits for the matching collection-opened events.
 */
package com.teltevio.clientcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.clientcore.CollectionManager.CollectionErrorCodes;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipePicture;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class CollectionManagerTest
{
    private static ICollectionManager manager() { return AppComponents.getCollectionManager(); }

    @Test
    void theFirstLaunchCreatesMyRecipesWithItsSamplesAndTheNextLaunchReopensIt() throws Exception {
        // start runs the launch only once per test run, after deleting the test home, so
        // firstLaunchEvent is the launch that created the first collection.
        TestApp.start();
        AppEvents.CollectionOpenedEvent first = TestApp.firstLaunchEvent;
        assertTrue(first._success && first._newCollection, first._errorMessage);
        File storage = AppConfig.get().platform().getAppPrivateStorageDirectory();
        // On first launch, the collection is a folder named My recipes in the app's private
        // storage.
        assertEquals(new File(storage, "My recipes").getPath(), first._collectionDir);

        TestApp.open(first._collectionDir);
        // Opening a collection records its path, and openCollectionAtLaunch uses that path to
        // reopen it as an existing collection.
        assertEquals(first._collectionDir, AppComponents.getPlatformServices().loadAppConfigValues().lastCollectionOpenedPath);
        // Cleared so that nextOpened returns the event from openCollectionAtLaunch and not an
        // older one.
        TestApp.clearOpened();
        manager().openCollectionAtLaunch();
        AppEvents.CollectionOpenedEvent second = TestApp.nextOpened();
        assertTrue(second._success, second._errorMessage);
        assertFalse(second._newCollection);
        assertEquals(first._collectionDir, second._collectionDir);

        // Recipes 1 and 2 are the samples; each main picture id must match getIdMainPicture and
        // have both a full-size and a thumbnail file.
        for (int id : new int[] {1, 2}) {
            Recipe recipe = TestApp.db(() -> AppComponents.getRecipeManager().loadRecipe(id));
            RecipePicture picture = recipe.getMainPictures().getMainPic();
            assertEquals(picture.getEntityId().toString(), recipe.getIdMainPicture());
            assertTrue(new File(first._collectionDir, "photos/" + picture.getEntityId() + ".jpg").isFile());
            assertTrue(new File(first._collectionDir, "photos/tn/" + picture.getEntityId() + ".jpg").isFile());
        }
    }

    @Test
    void createNewCollectionOpensANewOneAndRefusesAFolderHoldingOne() throws Exception {
        AppEvents.CollectionOpenedEvent event = TestApp.openNewCollection("Created");
        assertTrue(event._newCollection);
        assertEquals(event._collectionDir, manager().getCurrentCollectionDir());
        assertTrue(new File(event._collectionDir, "recipes.h2.db").isFile());
        assertEquals(2, TestApp.db(() -> AppComponents.getRecipeManager().getAllRecipes()).size());

        TestApp.clearOpened();
        // Creating a collection with the same name in the same parent folder returns false and
        // leaves the current collection open.
        assertFalse(manager().createNewCollection("Created", new File(event._collectionDir).getParentFile()));
        assertEquals(event._collectionDir, manager().getCurrentCollectionDir());
    }

    @Test
    void openingAnIncompleteFolderReportsWhatIsMissing() throws Exception {
        TestApp.start();
        // Covers three cases: a folder that does not exist, a folder without a database, and a
        // folder with a database but no photos folder.
        File base = new File(System.getProperty("user.home"), "incomplete");
        File noDb = new File(base, "no db"), noPhotos = new File(base, "no photos");
        new File(noDb, "photos/tn").mkdirs();
        new File(noDb, "index").mkdirs();
        new File(noPhotos, "index").mkdirs();
        // An empty database file is enough for the database check, so the missing photos folder is
        // the error reported.
        FileUtils.writeStringToFile(new File(noPhotos, "recipes.h2.db"), "", StandardCharsets.UTF_8);

        assertEquals(CollectionErrorCodes.FolderDoesNotExist, failedOpen(new File(base, "missing")));
        assertEquals(CollectionErrorCodes.DatabaseMissing, failedOpen(noDb));
        assertEquals(CollectionErrorCodes.PhotosDirMissing, failedOpen(noPhotos));
    }

    @Test
    void aFolderLockedByAnotherComputerIsRefused() throws Exception {
        String locked = TestApp.openNewCollection("Locked")._collectionDir;
        // Opening a second collection moves away from the one whose lock file is overwritten next.
        TestApp.openNewCollection("Not locked");
        File lockFile = new File(locked, "rcpcollection.lock");
        FileUtils.writeStringToFile(lockFile, "kitchen-laptop", StandardCharsets.UTF_8);

        AppEvents.CollectionOpenedEvent event = TestApp.open(locked);
        assertEquals(CollectionErrorCodes.LockFailed, event._errorCode);
        // The refusal names the host that holds the lock, and it leaves no collection open.
        assertTrue(event._errorMessage.contains("kitchen-laptop"), event._errorMessage);
        assertFalse(manager().isCollectionOpen());

        // A lock file that holds this device's own host name does not block the open.
        FileUtils.writeStringToFile(lockFile, AppComponents.getPlatformServices().getDeviceHostName(), StandardCharsets.UTF_8);
        assertTrue(TestApp.open(locked)._success);
    }

    @Test
    void collectionSettingsAreKeptInTheOpenCollection() throws Exception {
        String dir = TestApp.openNewCollection("Settings")._collectionDir;
        ICollectionConfig config = AppComponents.getCollectionConfig();
        TestApp.db(() -> {
            config.set("SYNC_EMAIL", "a@example.com");
            // The second value overwrites the first under the same key.
            config.set("SYNC_EMAIL", "b@example.com");
            config.setLong("SYNC_LAST_SERVER_TIMESTAMP", 1234567890123L);
            return null;
        });
        // Reopening the folder shows that the values are read back from the collection.
        TestApp.open(dir);
        assertEquals("b@example.com", config.get("SYNC_EMAIL"));
        assertEquals(1234567890123L, config.getLong("SYNC_LAST_SERVER_TIMESTAMP", 0));
        // A key that was never set returns the given default.
        assertEquals(7, config.getLong("SYNC_ID", 7));
        config.delete("SYNC_EMAIL");
        assertNull(config.get("SYNC_EMAIL"));
    }

    /**
     * Returns the error code of an open that must fail.
     */
    private static CollectionErrorCodes failedOpen(File dir) throws Exception {
        AppEvents.CollectionOpenedEvent event = TestApp.open(dir.getPath());
        assertFalse(event._success);
        return event._errorCode;
    }
}
