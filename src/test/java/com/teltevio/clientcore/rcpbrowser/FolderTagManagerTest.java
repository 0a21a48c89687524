package com.teltevio.clientcore.rcpbrowser;

import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.Tag;

import java.util.List;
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

    static int addFolder(String title, int parent) throws Exception {
        db(() -> { fm.addFolder(title, parent); return null; });
        return fm.getFolder(parent).getChilds().stream().filter(f -> f.getTitle().equals(title)).findFirst().get().getId();
    }

    static List<Integer> recipesIn(int folderId) {
        RecipeQuery q = new RecipeQuery();
        q.setFolderId(folderId);
        return AppComponents.getRecipeSearcher().executeRecipeQuery(q).getRecipes().stream().map(RecipeForList::getId).collect(Collectors.toList());
    }

    @Test
    void foldersAddRenameMoveDeleteWithRecipes() throws Exception {
        db(() -> { fm.loadFolders(false); return null; });
        int root = fm.getRootFolder().getId();
        int breads = addFolder("Breads", root);
        int sweet = addFolder("Sweet", breads);
        int cakes = addFolder("Cakes", root);
        Recipe r = new Recipe();
        r.setTitle("Brioche");
        r.setIdFolder(sweet);
        AppComponents.getRecipeManager().saveRecipe(r, false);
        assertEquals(List.of(r.getId()), recipesIn(breads));

        fm.updateFolder(breads, "Loaves", root);
        fm.updateFolder(sweet, "Sweet", cakes);
        fm.updateFolder(cakes, "Cakes", cakes);
        db(() -> { fm.loadFolders(false); return null; });
        assertEquals("Loaves", fm.getFolder(breads).getTitle());
        assertEquals(cakes, fm.getFolder(sweet).getParent().getId());
        assertEquals(root, fm.getFolder(cakes).getIdParent());
        assertEquals(List.of(r.getId()), recipesIn(cakes));
        assertEquals(List.of(), recipesIn(breads));

        fm.deleteFolder(cakes);
        assertNull(fm.getFolder(cakes));
        db(() -> { fm.loadFolders(false); return null; });
        assertNull(fm.getFolder(sweet));
        assertNotNull(fm.getFolder(breads));
        assertFalse(db(() -> AppComponents.getRecipeManager().recipeExists(r.getId())));
        assertEquals(List.of(), recipesIn(-1).stream().filter(id -> id == r.getId()).collect(Collectors.toList()));
    }

    @Test
    void tagsAddEditDelete() throws Exception {
        db(() -> { tm.loadTags(false); return null; });
        Tag root = tm.getRootTag();
        Tag seasons = new Tag(root.getId(), "Seasons", java.util.UUID.randomUUID(), -1);
        Tag summer = new Tag(-1, "Summer", java.util.UUID.randomUUID(), -1);
        db(() -> {
            tm.addNewTag(seasons);
            summer.setIdParent(seasons.getId());
            tm.addNewTag(summer);
            tm.loadTags(false);
            return null;
        });
        assertEquals(List.of("Summer"), tm.getTag(seasons.getId()).getChilds().stream().map(Tag::getLabel).collect(Collectors.toList()));

        int other = root.getChilds().get(0).getId();
        db(() -> {
            tm.updateTag(summer.getId(), "Hot summer", other);
            tm.updateTag(root.getId(), "Renamed root", other);
            tm.loadTags(false);
            return null;
        });
        assertEquals("Hot summer", tm.getTag(summer.getId()).getLabel());
        assertEquals(other, tm.getTag(summer.getId()).getParent().getId());
        assertNull(tm.getRootTag().getParent());
        assertEquals(root.getLabel(), tm.getRootTag().getLabel());

        db(() -> {
            tm.updateTag(summer.getId(), "Hot summer", seasons.getId());
            tm.loadTags(false);
            tm.deleteTag(seasons.getId());
            tm.deleteTag(tm.getRootTag().getId());
            tm.loadTags(false);
            return null;
        });
        assertNull(tm.getTag(seasons.getId()));
        assertNull(tm.getTag(summer.getId()));
        assertNotNull(tm.getRootTag());
        assertEquals(root.getChilds().size(), tm.getRootTag().getChilds().size());
    }
}
