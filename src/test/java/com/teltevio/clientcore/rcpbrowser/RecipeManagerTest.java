package com.teltevio.clientcore.rcpbrowser;

import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.IngredientList;
import com.teltevio.commons.items.InstructionsList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeManagerTest {
    static IRecipeManager mgr;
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

    static String jpg(String name, int w, int h) throws Exception {
        File f = tmp.resolve(name + ".jpg").toFile();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    static Recipe newRecipe(String title, String... steps) {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(folderA);
        List<RecipeParagraph> ps = new ArrayList<>();
        for (String s : steps)
            ps.add(new RecipeParagraph(s, false));
        r.getRecipeContent().setInstructions(new InstructionsList(ps));
        r.getRecipeContent().setIngredients(new IngredientList(new ArrayList<>(List.of(new RecipeParagraph("2 eggs", false)))));
        return r;
    }

    static Recipe load(int id) throws Exception {
        return db(() -> mgr.loadRecipe(id));
    }

    static List<File> files(RecipePicture p) {
        CollectionDirs d = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        return List.of(new File(d.getRecipePicturesDir(), p.getEntityId() + ".jpg"), new File(d.getRecipeThumbsDir(), p.getEntityId() + ".jpg"));
    }

    static void assertFiles(boolean exist, List<RecipePicture> pics) {
        for (RecipePicture p : pics)
            for (File f : files(p))
                assertEquals(exist, f.isFile(), f.getPath());
    }

    static List<UUID> ids(List<RecipePicture> pics) {
        return pics.stream().map(RecipePicture::getEntityId).collect(Collectors.toList());
    }

    @Test
    void saveEditListRateMoveDelete() throws Exception {
        Recipe r = newRecipe("Zucchini bread", "Mix.", "Bake 50 min.");
        mgr.saveRecipe(r, false);
        assertTrue(r.getId() > 0);

        Recipe loaded = load(r.getId());
        assertEquals("2 eggs", loaded.getRecipeContent().getIngredientList().getAllAsFlatList().get(0).getText());
        assertEquals("Bake 50 min.", loaded.getRecipeContent().getInstructionsList().getAllAsFlatList().get(1).getText());
        loaded.setTitle("Apple pie");
        mgr.saveRecipe(loaded, false);
        mgr.updateRecipeRating(loaded, 4);
        mgr.updateRecipeToggles(loaded, true, true);
        mgr.moveRecipesIntoFolder(List.of(r.getId()), folderB);

        loaded = load(r.getId());
        assertEquals("Apple pie", loaded.getTitle());
        assertEquals(4, loaded.getRating());
        assertTrue(loaded.isFavorite() && loaded.getHasBeenTried());
        assertEquals(folderB, loaded.getIdFolder());
        assertEquals("Apple pie", mgr.getRecipeForList(r.getId()).getTitle());
        List<String> titles = db(() -> mgr.getRecipeList(true)).stream().map(RecipeForList::getTitle).collect(Collectors.toList());
        assertEquals("Apple pie", titles.get(0));
        assertEquals(titles.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()), titles);

        mgr.deleteRecipe(loaded, true);
        assertFalse(db(() -> mgr.recipeExists(r.getId())));
        assertNull(load(r.getId()));
    }

    @Test
    void picturesSavedLoadedAndDeletedWithRecipeOrFolder() throws Exception {
        for (int sample : new int[] { 1, 2 })
            assertFiles(true, load(sample).getMainPictures().getPictures());

        for (boolean byFolder : new boolean[] { false, true }) {
            Recipe r = newRecipe("With pictures", "Slice.", "Serve.");
            if (byFolder) {
                db(() -> { AppComponents.getFolderManager().addFolder("Pics", folderA); return null; });
                r.setIdFolder(AppComponents.getFolderManager().getFolder(folderA).getChilds().stream()
                        .filter(f -> f.getTitle().equals("Pics")).findFirst().get().getId());
            }
            RecipePicture first = r.getMainPictures().addFile(jpg("a", 640, 480));
            RecipePicture second = r.getMainPictures().addFile(jpg("b", 300, 600));
            r.getRecipeContent().getInstructionsList().getAllAsFlatList().get(1).setImgLocalFilePath(jpg("c", 100, 100));
            mgr.saveRecipe(r, false);

            Recipe loaded = load(r.getId());
            List<RecipePicture> main = loaded.getMainPictures().getPictures();
            List<RecipePicture> embedded = loaded.getEmbeddedPictures().getPictures();
            assertEquals(List.of(first.getEntityId(), second.getEntityId()), ids(main));
            assertEquals(first.getEntityId().toString(), loaded.getIdMainPicture());
            assertEquals(1, embedded.size());
            assertTrue(embedded.get(0).isEmbedded());
            assertEquals(embedded.get(0).getEntityId(), loaded.getRecipeContent().getInstructionsList().getAllAsFlatList().get(1).getIdPic());
            assertFiles(true, main);
            assertFiles(true, embedded);

            if (byFolder)
                AppComponents.getFolderManager().deleteFolder(loaded.getIdFolder());
            else
                mgr.deleteRecipe(loaded, true);
            assertFiles(false, main);
            assertFiles(false, embedded);
            assertTrue(db(() -> AppComponents.getRecipePicturesDAO().getRecipePictures(r.getId())).isEmpty());
        }
    }

    @Test
    void pictureRules() throws Exception {
        Recipe r = newRecipe("Rules", "One.", "Two.", "Three.");
        RecipePicture p1 = r.getMainPictures().addFile(jpg("r1", 50, 40));
        RecipePicture p2 = r.getMainPictures().addFile(jpg("r2", 40, 50));
        RecipePicture p3 = r.getMainPictures().addFile(jpg("r3", 60, 60));
        List<RecipeParagraph> steps = r.getRecipeContent().getInstructionsList().getAllAsFlatList();
        steps.get(0).setImgLocalFilePath(jpg("e1", 30, 30));
        steps.get(2).setImgLocalFilePath(jpg("e2", 30, 30));
        mgr.saveRecipe(r, false);
        UUID e1 = steps.get(0).getIdPic(), e2 = steps.get(2).getIdPic();
        assertNotNull(e1);
        assertNotEquals(e1, e2);

        // reorder and remove main pictures, move an embedded picture and drop the other
        Recipe loaded = load(r.getId());
        List<RecipePicture> main = loaded.getMainPictures().getPictures();
        RecipePicture l3 = main.get(2), l1 = main.get(0), l2 = main.get(1);
        l3.setPicNdx(0);
        l1.setPicNdx(1);
        loaded.getMainPictures().setPicturesFiles(List.of(l3, l1));
        List<RecipeParagraph> ps = loaded.getRecipeContent().getInstructionsList().getAllAsFlatList();
        ps.add(0, ps.remove(2));
        ps.remove(1);
        mgr.saveRecipe(loaded, false);

        Recipe again = load(r.getId());
        assertEquals(List.of(p3.getEntityId(), p1.getEntityId()), ids(again.getMainPictures().getPictures()));
        assertEquals(p3.getEntityId().toString(), again.getIdMainPicture());
        assertEquals(p3.getEntityId().toString(), db(() -> mgr.getRecipeList()).stream()
                .filter(x -> x.getId() == r.getId()).findFirst().get().getIdMainPicture());
        assertFiles(false, List.of(l2));
        List<RecipePicture> emb = again.getEmbeddedPictures().getPictures();
        assertEquals(List.of(e2), ids(emb));
        assertEquals(0, emb.get(0).getPicNdx());
        assertEquals(e2, again.getRecipeContent().getInstructionsList().getAllAsFlatList().get(0).getIdPic());
        assertFiles(false, List.of(p2));
        RecipePicture gone = new RecipePicture();
        gone.setEntityId(e1);
        assertFiles(false, List.of(gone));

        again.getMainPictures().setPicturesFiles(List.of());
        mgr.saveRecipe(again, false);
        assertNull(load(r.getId()).getIdMainPicture());
        assertFiles(false, List.of(p1, p3));
    }

    @Test
    void syncedDeletionIsRecordedAndLocalEditMarked() throws Exception {
        Recipe r = newRecipe("Synced", "Stir.");
        RecipePicture pic = r.getMainPictures().addFile(jpg("s", 20, 20));
        mgr.saveRecipe(r, false);
        Recipe local = newRecipe("Never synced");
        mgr.saveRecipe(local, false);
        db(() -> {
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            try {
                AppComponents.getRecipeDAO().sync_updateRevision(new SynchedItemRevision(r.getEntityId(), 7));
                AppComponents.getRecipePicturesDAO().sync_updateRevision(new SynchedItemRevision(pic.getEntityId(), 7));
            } finally {
                UpdateLocalChangeTrigger.disableTriggerForThread(false);
            }
            return null;
        });
        Recipe synced = load(r.getId());
        assertFalse(synced.getHasLocalChange());
        assertEquals(7, synced.getRevision());

        synced.setPresentation("changed");
        mgr.saveRecipe(synced, false);
        assertTrue(load(r.getId()).getHasLocalChange());

        mgr.deleteRecipe(load(r.getId()), true);
        mgr.deleteRecipe(load(local.getId()), true);
        db(() -> {
            var dao = AppComponents.getDeletedEntitiesDAO();
            assertEquals("RECIPES", dao.sync_getDeletedEntity(r.getEntityId()).getTableName());
            assertEquals("RECIPE_PICTURES", dao.sync_getDeletedEntity(pic.getEntityId()).getTableName());
            assertFalse(dao.isDeleted(local.getEntityId()));
            return null;
        });
    }
}
