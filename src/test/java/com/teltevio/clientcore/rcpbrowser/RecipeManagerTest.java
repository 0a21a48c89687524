/*
 * Tests the recipe manager on a new collection: saving and reloading content, editing title,
 * rating, toggles and folder, list order, and deletion. The picture tests write small JPEG files
 * into a temporary directory and attach them as main or step pictures. They check ordering, the
 * main-picture id, the embedded ids, and the files in the collection's picture and thumbnail
 * directories after saves and deletions. The last test fakes a synced revision with the change
 * trigger off, then checks that edits mark local changes and that deleting synced items is
 * recorded. All tests share the collection and the two top-level folders found at start.
 */
package com.teltevio.clientcore.rcpbrowser;

import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.items.*;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeManagerTest {
    static IRecipeManager mgr;
    /**
     * The first two top-level folders of the new collection; the collection must come with at
     * least two.
     */
    static int folderA, folderB;
    @TempDir static Path tmp;

    @BeforeAll
    static void open() throws Exception {
        TestApp.openNewCollection("tdata-recipes");
        mgr = AppComponents.getRecipeManager();
        List<Folder> top = AppComponents.getFolderManager().getRootFolder().getChilds();
        folderA = top.get(0).getId();
        folderB = top.get(1).getId();
    }

    /**
     * Writes a blank JPEG whose width is 64 plus the name length (e.g. "bb" gives 66×48) and
     * returns its absolute path. A reused name overwrites the earlier file.
     */
    static String jpg(String name) throws Exception {
        File f = tmp.resolve(name + ".jpg").toFile();
        ImageIO.write(new BufferedImage(64 + name.length(), 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /**
     * Builds an unsaved recipe in folderA with one instruction paragraph per step and a single "2
     * eggs" ingredient.
     */
    static Recipe newRecipe(String title, String... steps) {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(folderA);
        r.getRecipeContent().setInstructions(new InstructionsList(Stream.of(steps).map(s -> new RecipeParagraph(s, false)).collect(Collectors.toList())));
        r.getRecipeContent().setIngredients(new IngredientList(List.of(new RecipeParagraph("2 eggs", false))));
        return r;
    }

    static Recipe load(int id) throws Exception {
        return db(() -> mgr.loadRecipe(id));
    }

    /**
     * For each picture id, checks whether <id>.jpg exists in both the full-size and thumbnail
     * directories; the failure message names the directory and id.
     */
    static void assertFiles(boolean exist, List<UUID> pics) {
        CollectionDirs d = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        for (UUID p : pics)
            for (String dir : List.of(d.getRecipePicturesDir(), d.getRecipeThumbsDir()))
                assertEquals(exist, new File(dir, p + ".jpg").isFile(), dir + p);
    }

    static List<UUID> ids(RecipePictureList pics) {
        return pics.getPictures().stream().map(RecipePicture::getEntityId).collect(Collectors.toList());
    }

    /**
     * Tests reorder and remove paragraphs in this list directly and expect the next save to see
     * those changes.
     */
    static List<RecipeParagraph> steps(Recipe r) {
        return r.getRecipeContent().getInstructionsList().getAllAsFlatList();
    }

    @Test
    void saveEditListRateMoveDelete() throws Exception {
        Recipe r = newRecipe("Zucchini bread", "Mix.", "Bake 50 min.");
        // saveRecipe assigns the id that the loads below use.
        mgr.saveRecipe(r, false);
        Recipe loaded = load(r.getId());
        // Checks the first ingredient and the second step in one string: "2 eggs" followed by
        // "Bake 50 min.".
        assertEquals("2 eggs Bake 50 min.", loaded.getRecipeContent().getIngredientList().getAllAsFlatList().get(0).getText()
                + " " + steps(loaded).get(1).getText());

        loaded.setTitle("Apple pie");
        mgr.saveRecipe(loaded, false);
        mgr.updateRecipeRating(loaded, 4);
        mgr.updateRecipeToggles(loaded, true, true);
        mgr.moveRecipesIntoFolder(List.of(r.getId()), folderB);
        loaded = load(r.getId());
        assertEquals(List.of("Apple pie", "4", "true", "true", "" + folderB), List.of(loaded.getTitle(), "" + loaded.getRating(),
                "" + loaded.isFavorite(), "" + loaded.getHasBeenTried(), "" + loaded.getIdFolder()));
        // The list must be ordered by the default-locale Collator on titles, with the renamed
        // recipe first.
        List<String> titles = db(() -> mgr.getRecipeList(true)).stream().map(RecipeForList::getTitle).collect(Collectors.toList());
        assertEquals("Apple pie", titles.get(0));
        assertEquals(titles.stream().sorted(java.text.Collator.getInstance()).collect(Collectors.toList()), titles);

        mgr.deleteRecipe(loaded, true);
        assertFalse(db(() -> mgr.recipeExists(r.getId())));
    }

    @Test
    void picturesSavedLoadedAndDeletedWithRecipeOrFolder() throws Exception {
        // Recipes with ids 1 and 2 must exist in the new collection, each with one main picture on
        // disk.
        for (int sample : new int[] { 1, 2 }) {
            List<UUID> pics = ids(load(sample).getMainPictures());
            assertEquals(1, pics.size());
            assertFiles(true, pics);
        }
        // Runs twice. The first pass deletes the recipe directly; the second puts it in a new
        // "Pics" subfolder of folderA and deletes that folder instead. Both must remove the
        // picture files and rows.
        for (boolean byFolder : new boolean[] { false, true }) {
            Recipe r = newRecipe("With pictures", "Slice.", "Serve.");
            if (byFolder) {
                db(() -> { AppComponents.getFolderManager().addFolder("Pics", folderA); return null; });
                List<Folder> childs = AppComponents.getFolderManager().getFolder(folderA).getChilds();
                // The newly added folder is taken as the last child of folderA.
                r.setIdFolder(childs.get(childs.size() - 1).getId());
            }
            RecipePicture first = r.getMainPictures().addFile(jpg("a"));
            RecipePicture second = r.getMainPictures().addFile(jpg("bb"));
            // The second step gets an embedded picture, kept apart from the main pictures.
            steps(r).get(1).setImgLocalFilePath(jpg("c"));
            mgr.saveRecipe(r, false);

            Recipe loaded = load(r.getId());
            List<UUID> all = new ArrayList<>(ids(loaded.getMainPictures()));
            assertEquals(List.of(first.getEntityId(), second.getEntityId()), all);
            // The main picture id is the first main picture's UUID as a string.
            assertEquals(first.getEntityId().toString(), loaded.getIdMainPicture());
            assertEquals(List.of(steps(loaded).get(1).getIdPic()), ids(loaded.getEmbeddedPictures()));
            all.addAll(ids(loaded.getEmbeddedPictures()));
            assertFiles(true, all);

            if (byFolder)
                AppComponents.getFolderManager().deleteFolder(loaded.getIdFolder());
            else
                mgr.deleteRecipe(loaded, true);
            assertFiles(false, all);
            assertTrue(db(() -> AppComponents.getRecipePicturesDAO().getRecipePictures(r.getId())).isEmpty());
        }
    }

    @Test
    void pictureOrderMainPictureAndEmbeddedIds() throws Exception {
        Recipe r = newRecipe("Rules", "One.", "Two.", "Three.");
        RecipePicture p1 = r.getMainPictures().addFile(jpg("r1")), p2 = r.getMainPictures().addFile(jpg("r2")),
                p3 = r.getMainPictures().addFile(jpg("r3"));
        steps(r).get(0).setImgLocalFilePath(jpg("e1"));
        steps(r).get(2).setImgLocalFilePath(jpg("e2"));
        mgr.saveRecipe(r, false);
        UUID e1 = steps(r).get(0).getIdPic(), e2 = steps(r).get(2).getIdPic();
        assertTrue(e1 != null && e2 != null && !e1.equals(e2));

        Recipe loaded = load(r.getId());
        RecipePicture l1 = loaded.getMainPictures().getPictures().get(0), l3 = loaded.getMainPictures().getPictures().get(2);
        // Keeps only the third and first main pictures, in that order, dropping the second.
        loaded.getMainPictures().setPicturesFiles(List.of(l3, l1));
        List<RecipeParagraph> ps = steps(loaded);
        // Moves step Three to the front, giving Three, One, Two, then drops One with its picture
        // e1, leaving Three, Two.
        ps.add(0, ps.remove(2));
        ps.remove(1);
        mgr.saveRecipe(loaded, false);

        Recipe again = load(r.getId());
        assertEquals(List.of(p3.getEntityId(), p1.getEntityId()), ids(again.getMainPictures()));
        assertEquals(p3.getEntityId().toString(), again.getIdMainPicture());
        assertEquals(List.of(e2), ids(again.getEmbeddedPictures()));
        // e2 now belongs to the paragraph at index 0, so its stored picture index must follow it.
        assertEquals(0, again.getEmbeddedPictures().getPicture(e2).getPicNdx());
        assertEquals(e2, steps(again).get(0).getIdPic());
        // Pictures removed from the recipe must lose their files on save.
        assertFiles(false, List.of(p2.getEntityId(), e1));

        // With no main pictures left, the main picture id must become null.
        again.getMainPictures().setPicturesFiles(List.of());
        mgr.saveRecipe(again, false);
        assertNull(load(r.getId()).getIdMainPicture());
        assertFiles(false, List.of(p1.getEntityId(), p3.getEntityId()));
    }

    @Test
    void syncedDeletionIsRecordedAndLocalEditMarked() throws Exception {
        Recipe r = newRecipe("Synced", "Stir.");
        RecipePicture pic = r.getMainPictures().addFile(jpg("s"));
        mgr.saveRecipe(r, false);
        Recipe local = newRecipe("Never synced");
        mgr.saveRecipe(local, false);
        // Setting revision 7 directly must not count as a local change, so the trigger is off for
        // this thread. The finally block turns it back on so later saves on this thread are
        // tracked again.
        UpdateLocalChangeTrigger.disableTriggerForThread(true);
        try {
            db(() -> { AppComponents.getRecipeDAO().sync_updateRevision(new SynchedItemRevision(r.getEntityId(), 7)); return null; });
            db(() -> { AppComponents.getRecipePicturesDAO().sync_updateRevision(new SynchedItemRevision(pic.getEntityId(), 7)); return null; });
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
        Recipe synced = load(r.getId());
        assertTrue(!synced.getHasLocalChange() && synced.getRevision() == 7);
        synced.setPresentation("changed");
        // An ordinary save after the fake sync must set the local-change flag.
        mgr.saveRecipe(synced, false);
        assertTrue(load(r.getId()).getHasLocalChange());

        // Deleting items that carry a synced revision records them as deleted entities, with their
        // table names, including the picture. The never-synced recipe leaves no such record.
        mgr.deleteRecipe(load(r.getId()), true);
        mgr.deleteRecipe(load(local.getId()), true);
        var dao = AppComponents.getDeletedEntitiesDAO();
        assertEquals("RECIPES", db(() -> dao.sync_getDeletedEntity(r.getEntityId())).getTableName());
        assertEquals("RECIPE_PICTURES", db(() -> dao.sync_getDeletedEntity(pic.getEntityId())).getTableName());
        assertFalse(db(() -> dao.isDeleted(local.getEntityId())));
    }
}
