/*
 * Exercises the folder and tag managers on a freshly opened test collection that both tests share.
 * The folder test builds a small tree and saves a recipe into it. It then renames, moves and
 * deletes folders, checking both the reloaded folder tree and what a folder-filtered recipe search
 * returns. The tag test adds a parent and a child tag, then edits, moves and deletes them. It
 * expects the root tag's label and children to survive attempts to rename and delete it.
 */
package com.teltevio.clientcore.rcpbrowser;

import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.commons.items.*;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FolderTagManagerTest {
    static IFolderManager fm;
    static ITagManager tm;

    @BeforeAll
    static void open() throws Exception {
        TestApp.openNewCollection("tdata-folders-tags");
        fm = AppComponents.getFolderManager();
        tm = AppComponents.getTagManager();
    }

    /**
     * Returns the new folder's id by finding its title among the parent's children, so titles must
     * be unique under one parent; findFirst().get() throws if the folder is not there.
     */
    static int addFolder(String title, int parent) throws Exception {
        db(() -> { fm.addFolder(title, parent); return null; });
        return fm.getFolder(parent).getChilds().stream().filter(f -> f.getTitle().equals(title)).findFirst().get().getId();
    }

    /**
     * Collects the recipe ids the searcher returns for a folder filter. The first assertion shows
     * the filter also covers subfolders: a recipe in Sweet is listed for Breads.
     */
    static List<Integer> recipesIn(int folderId) {
        RecipeQuery q = new RecipeQuery();
        q.setFolderId(folderId);
        return AppComponents.getRecipeSearcher().executeRecipeQuery(q).getRecipes().stream().map(RecipeForList::getId).collect(Collectors.toList());
    }

    @Test
    void foldersAddRenameMoveDeleteWithRecipes() throws Exception {
        db(() -> { fm.loadFolders(false); return null; });
        int root = fm.getRootFolder().getId();
        // Builds root → Breads → Sweet and root → Cakes.
        int breads = addFolder("Breads", root), sweet = addFolder("Sweet", breads), cakes = addFolder("Cakes", root);
        Recipe r = new Recipe();
        r.setTitle("Brioche");
        r.setIdFolder(sweet);
        AppComponents.getRecipeManager().saveRecipe(r, false);
        assertEquals(List.of(r.getId()), recipesIn(breads));

        fm.updateFolder(breads, "Loaves", root);
        fm.updateFolder(sweet, "Sweet", cakes);
        // Asks for Cakes to become its own parent; the parent check below expects it to stay under
        // the root.
        fm.updateFolder(cakes, "Cakes", cakes);
        db(() -> { fm.loadFolders(false); return null; });
        assertEquals("Loaves", fm.getFolder(breads).getTitle());
        assertEquals(cakes, fm.getFolder(sweet).getParent().getId());
        assertEquals(root, fm.getFolder(cakes).getIdParent());
        // Once Sweet has moved under Cakes, its recipe follows it out of the Breads results.
        assertEquals(List.of(r.getId()), recipesIn(cakes));
        assertEquals(List.of(), recipesIn(breads));

        // Deleting Cakes must take its subfolder Sweet and the recipe inside with it, while Breads
        // stays.
        fm.deleteFolder(cakes);
        db(() -> { fm.loadFolders(false); return null; });
        assertNull(fm.getFolder(cakes));
        assertNull(fm.getFolder(sweet));
        assertNotNull(fm.getFolder(breads));
        assertFalse(db(() -> AppComponents.getRecipeManager().recipeExists(r.getId())));
        assertFalse(recipesIn(-1).contains(r.getId()));
    }

    @Test
    void tagsAddEditDelete() throws Exception {
        db(() -> { tm.loadTags(false); return null; });
        Tag root = tm.getRootTag();
        // Needs at least one existing child under the root tag of a new collection.
        int other = root.getChilds().get(0).getId();
        // Summer starts with parent -1 because Seasons has no id until addNewTag stores one; its
        // parent is set just before it is added.
        Tag seasons = new Tag(root.getId(), "Seasons", UUID.randomUUID(), -1), summer = new Tag(-1, "Summer", UUID.randomUUID(), -1);
        db(() -> {
            tm.addNewTag(seasons);
            summer.setIdParent(seasons.getId());
            tm.addNewTag(summer);
            tm.loadTags(false);
            return null;
        });
        assertEquals("Seasons/Summer", tm.getTag(summer.getId()).getParent().getLabel() + "/" + tm.getTag(summer.getId()).getLabel());

        db(() -> {
            tm.updateTag(summer.getId(), "Hot summer", other);
            // Tries to rename and move the root tag; the root is expected to keep its label.
            tm.updateTag(root.getId(), "Renamed root", other);
            tm.loadTags(false);
            return null;
        });
        assertEquals(other + "/Hot summer", tm.getTag(summer.getId()).getParent().getId() + "/" + tm.getTag(summer.getId()).getLabel());
        assertEquals(root.getLabel(), tm.getRootTag().getLabel());

        db(() -> {
            tm.updateTag(summer.getId(), "Hot summer", seasons.getId());
            tm.loadTags(false);
            // Summer is put back under Seasons first, so deleting Seasons must also remove Summer.
            // Deleting the root afterwards must leave as many root children as the tree loaded at
            // the start.
            tm.deleteTag(seasons.getId());
            tm.deleteTag(tm.getRootTag().getId());
            tm.loadTags(false);
            return null;
        });
        assertNull(tm.getTag(seasons.getId()));
        assertNull(tm.getTag(summer.getId()));
        assertEquals(root.getChilds().size(), tm.getRootTag().getChilds().size());
    }
}
