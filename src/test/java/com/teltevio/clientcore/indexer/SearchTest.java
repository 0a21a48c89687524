/*
 * Drives the recipe search index through RecipeSearchModel on a new collection holding four
 * recipes in a small folder and tag tree. Searches run asynchronously: the model is changed on the
 * FX thread, and results, change flags and the source list come back as events on the recipe
 * browser bus, collected into queues and a field. find ties these together by waiting for the
 * result whose query matches the model's. Tests run in the given order and share state: the fifth
 * adds two recipes and reopens collections, and the sixth edits, moves and deletes the originals.
 */
package com.teltevio.clientcore.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.SearchClient;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.IngredientList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.items.Tag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SearchTest
{
    private static final LinkedBlockingQueue<RecipeQueryResult> results = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<Integer> changes = new LinkedBlockingQueue<>();
    /**
     * Written by the bus handler and read by the test thread.
     */
    private static volatile List<String> sources;
    private static RecipeSearchModel model;
    private static IRecipeManager rm;
    private static IFolderManager fm;
    private static String dir;
    /**
     * Ids built in createRecipes: Baking holds Bread, Mains and Soups sit under the root, Spices
     * holds Cumin, and Veggie sits under the root tag.
     */
    private static int baking, bread, mains, soups, spices, cumin, veggie;
    /**
     * Kept so the last test can edit, move and delete them.
     */
    private static Recipe pie, rye, curry, soup;

    @BeforeAll
    static void createRecipes() throws Exception {
        // The directory is kept so the fifth test can reopen this collection.
        dir = TestApp.openNewCollection("Search test")._collectionDir;
        model = AppComponents.getRecipeSearchModel();
        rm = AppComponents.getRecipeManager();
        fm = AppComponents.getFolderManager();
        AppComponents.getRcpBrowserEventBus().register(new Object() {
            @Subscribe public void onResult(SearchClient.OnSearchResultReceivedEvent e) { results.add(e._queryResult); }
            @Subscribe public void onSources(SearchClient.OnSourcesFilterLoaded e) { sources = e.getSources(); }
            @Subscribe public void onChange(RecipeSearchModel.RecipeSearchModelChangedEvent e) { changes.add(e._changeFlags); }
        });
        // Removes the recipes the new collection starts with, so every count below comes from the
        // four recipes made here.
        for (Recipe sample : TestApp.db(rm::getAllRecipes))
            rm.deleteRecipe(sample, true);
        TestApp.db(() -> {
            int root = fm.getRootFolder().getId(), rootTag = AppComponents.getTagManager().getRootTag().getId();
            baking = folder("Baking", root);
            bread = folder("Bread", baking);
            mains = folder("Mains", root);
            soups = folder("Soups", root);
            spices = tag("Spices", rootTag);
            cumin = tag("Cumin", spices);
            veggie = tag("Veggie", rootTag);
            // Tags are reloaded so recipe() can resolve the new ids through getTags.
            AppComponents.getTagManager().loadTags(true);
            return null;
        });
        // Data behind the expectations: pie is favourite and tried, by Grandma, rating 3, 2020,
        // Veggie; rye has a picture, rating 5, 2022, Cumin; curry is tried, by Grandma, rating 1,
        // 2021, Cumin and Veggie; the soup has no source or tags, rating 0, 2023.
        pie = recipe("Apple pie", baking, "Grandma", 3, 2020, "6 apples, serve with bread", veggie);
        pie.setFavorite(true);
        pie.setHasBeenTried(true);
        rye = recipe("Rye bread", bread, "Bakery book", 5, 2022, "500 g rye flour", cumin);
        File img = File.createTempFile("rye", ".png");
        img.deleteOnExit();
        // A blank 64 by 48 PNG is enough to give the rye bread a picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", img);
        rye.getMainPictures().addFile(img.getPath());
        curry = recipe("Spicy chicken curry", mains, "Grandma", 1, 2021, "chicken, serve with rice", cumin, veggie);
        curry.setHasBeenTried(true);
        soup = recipe("Épinards velouté", soups, null, 0, 2023, "spinach, add one apple at the end");
        for (Recipe r : List.of(pie, rye, curry, soup))
            rm.saveRecipe(r, false);
    }

    @Test
    @Order(1)
    void findsTheRecipesMadeThroughTheManagerFromTheSearchModel() throws Exception {
        RecipeQueryResult hits = find(m -> m.setKeywords("apple"));
        // A keyword search is sorted by relevance; apple hits the pie by its title and the soup by
        // its ingredient text.
        assertEquals(RecipeSortFields.Relevance, hits.getQuery().getSort());
        assertEquals(List.of("Apple pie", "Épinards velouté"), titles(hits));

        RecipeQueryResult all = find(m -> m.reset(true));
        // With no criteria titles come alphabetically, É sorted as if it were E, and both totals
        // are four.
        assertEquals(List.of("Apple pie", "Épinards velouté", "Rye bread", "Spicy chicken curry"), titles(all));
        assertEquals(4, all.getGrandTotal());
        assertEquals(4, all.getTotalNbrRecipes());
    }

    @Test
    @Order(2)
    void filtersByKeywordsFolderTagsSourceAndToggles() throws Exception {
        // Matching ignores case and accents, as with EPINARDS, and accepts prefixes such as curr.
        assertEquals(List.of("Épinards velouté"), find("EPINARDS"));
        assertEquals(List.of("Spicy chicken curry"), find("curr"));
        // Every word must match: chicken and rice both occur in the curry, while no recipe holds
        // both chicken and apple.
        assertEquals(List.of("Spicy chicken curry"), find("chicken rice"));
        assertEquals(List.of(), find("chicken apple"));
        // Tag names are searched too: Cumin tags the rye bread and the curry.
        assertEquals(List.of("Rye bread", "Spicy chicken curry"), find("cumin"));

        // A folder includes its subfolders, so Baking also yields the rye bread from Bread;
        // likewise Spices covers recipes tagged Cumin.
        assertEquals(List.of("Apple pie", "Rye bread"), titles(find(m -> m.setFolderId(baking))));
        assertEquals(List.of("Rye bread"), titles(find(m -> m.setFolderId(bread))));
        assertEquals(List.of("Rye bread", "Spicy chicken curry"), titles(find(m -> m.setTags(List.of(spices)))));
        // Several tags must all be present: only the curry has both Cumin and Veggie.
        assertEquals(List.of("Spicy chicken curry"), titles(find(m -> m.setTags(List.of(cumin, veggie)))));
        assertEquals(List.of("Apple pie", "Spicy chicken curry"), titles(find(m -> m.setSource("Grandma"))));
        assertEquals(List.of("Apple pie"), titles(find(m -> m.setFavorite(true))));
        assertEquals(List.of("Rye bread"), titles(find(m -> m.setWithPics(true))));
        // By these results the fourth toggle keeps tried recipes and the third the untried ones.
        assertEquals(List.of("Apple pie", "Spicy chicken curry"), titles(find(m -> m.setToggles(false, false, false, true))));
        assertEquals(List.of("Épinards velouté", "Rye bread"), titles(find(m -> m.setToggles(false, false, true, false))));
        assertEquals(List.of("Apple pie"), titles(find(m -> {
            m.setKeywords("apple");
            m.setFolderId(baking);
        })));
    }

    @Test
    @Order(3)
    void countsByFolderTagSourceAndToggles() throws Exception {
        RecipeQueryResult all = find(m -> m.reset(true));
        // Counts in the order root, Baking, Bread, Mains, Soups, each folder including its
        // subfolders, so Baking 2 is pie plus rye; Spices counts its Cumin recipes, and the soup's
        // null source is neither counted nor listed.
        assertEquals(List.of(4, 2, 1, 1, 1), folderCounts(all));
        assertEquals(List.of(2, 2, 2), List.of(all.getNbrRecipesInTag(spices), all.getNbrRecipesInTag(cumin), all.getNbrRecipesInTag(veggie)));
        assertEquals(List.of(2, 1), List.of(all.getNbrRecipesInSource("Grandma"), all.getNbrRecipesInSource("Bakery book")));
        assertEquals(List.of(1, 2, 2), List.of(all.getNbrWithPics(), all.getNbrTried(), all.getNbrNotTried()));
        assertEquals(List.of("Bakery book", "Grandma"), sources);

        RecipeQueryResult triedInBaking = find(m -> {
            m.setFolderId(baking);
            m.setToggles(false, false, false, true);
        });
        assertEquals(List.of("Apple pie"), titles(triedInBaking));
        // Only the pie passes, so the total is 1 out of a grand total of 4.
        assertEquals(List.of(1, 4), List.of(triedInBaking.getTotalNbrRecipes(), triedInBaking.getGrandTotal()));
        // Each facet ignores its own criterion and keeps the others: folder counts drop Baking but
        // keep the tried toggle (root 2 is pie and curry), tag and source counts keep both (spices
        // 0, veggie 1 for the pie), and tried counts keep Baking but not the toggle (pie tried,
        // rye untried).
        assertEquals(List.of(2, 1, 0, 1, 0), folderCounts(triedInBaking));
        assertEquals(List.of(0, 1), List.of(triedInBaking.getNbrRecipesInTag(spices), triedInBaking.getNbrRecipesInTag(veggie)));
        assertEquals(List.of(1, 0), List.of(triedInBaking.getNbrRecipesInSource("Grandma"), triedInBaking.getNbrRecipesInSource("Bakery book")));
        assertEquals(List.of(0, 1, 1), List.of(triedInBaking.getNbrWithPics(), triedInBaking.getNbrTried(), triedInBaking.getNbrNotTried()));
    }

    @Test
    @Order(4)
    void sortsByTitleDateRatingAndRelevance() throws Exception {
        // Creation date sorts newest first, 2023 down to 2020; rating sorts 5, 3, 1, 0.
        assertEquals(List.of("Épinards velouté", "Rye bread", "Spicy chicken curry", "Apple pie"),
                titles(find(m -> m.setSortField(RecipeSortFields.CreationDate))));
        assertEquals(List.of("Rye bread", "Apple pie", "Spicy chicken curry", "Épinards velouté"),
                titles(find(m -> m.setSortField(RecipeSortFields.Rating))));
        // By relevance the title hit rye comes before the pie, which mentions bread only in its
        // ingredients; sorting by title reverses them.
        assertEquals(List.of("Rye bread", "Apple pie"), find("bread"));
        assertEquals(List.of("Apple pie", "Rye bread"), titles(find(m -> {
            m.setKeywords("bread");
            m.setSortField(RecipeSortFields.Title);
        })));

        // The flags are read right after clearing the keywords, inside the same FX call: with a
        // folder still selected, dropping the keywords switches the sort from relevance to title
        // and sets SORT_CHANGED.
        int keywordsCleared = TestApp.onFx(() -> {
            model.reset(false);
            model.setFolderId(baking);
            model.setKeywords("bread");
            changes.clear();
            model.setKeywords(null);
            return changes.poll();
        });
        assertEquals(RecipeSearchModel.SORT_CHANGED, keywordsCleared & RecipeSearchModel.SORT_CHANGED);
        assertEquals(RecipeSortFields.Title, model.getSortField());
    }

    @Test
    @Order(5)
    void reindexingAndReopeningRebuildTheSameResults() throws Exception {
        // Five searches whose results and counts must survive reopening and reindexing; each has a
        // criterion that Borscht and Goulash, untried in Soups with no source, fail, so adding
        // them leaves the snapshot equal.
        List<Object> before = snapshot();
        addUnindexed("Borscht", "beets");
        // A recipe saved only in the database is not found until the index is rebuilt.
        assertEquals(List.of(), find("borscht"));

        TestApp.openNewCollection("Search test other");
        RecipeQueryResult other = find(m -> m.reset(true));
        // The other collection's grand total matches its own recipe list and lacks the pie, so
        // each collection has its own index.
        assertEquals(TestApp.db(() -> rm.getRecipeList().size()), other.getGrandTotal());
        assertFalse(titles(other).contains("Apple pie"));

        assertTrue(TestApp.open(dir)._success);
        assertEquals(before, snapshot());
        // Reopening alone does not rebuild the index.
        assertEquals(List.of(), find("borscht"));

        AppComponents.getReindexer().reindexRecipes(null);
        assertEquals(before, snapshot());
        assertEquals(List.of("Borscht"), find("borscht"));

        addUnindexed("Goulash", "paprika");
        // With this flag set, opening the collection reindexes it, so Goulash becomes findable,
        // and clears the flag.
        AppConfig.getConfigValues().reindexOnNextLaunch = true;
        assertTrue(TestApp.open(dir)._success);
        assertFalse(AppConfig.getConfigValues().reindexOnNextLaunch);
        assertEquals(before, snapshot());
        assertEquals(List.of("Goulash"), find("goulash"));
    }

    @Test
    @Order(6)
    void findsEditedMovedAndDeletedRecipesAccordingly() throws Exception {
        Recipe lamb = TestApp.db(() -> rm.loadRecipe(curry.getId()));
        lamb.setTitle("Spicy lamb curry");
        lamb.setFavorite(true);
        lamb.getRecipeContent().setIngredients(new IngredientList(List.of(new RecipeParagraph("lamb, serve with rice", false))));
        rm.saveRecipe(lamb, false);
        // After the edit the old word is gone from the index and the new one is found; the new
        // favourite flag counts as well.
        assertEquals(List.of(), find("chicken"));
        assertEquals(List.of("Spicy lamb curry"), find("lamb"));
        assertEquals(List.of("Apple pie", "Spicy lamb curry"), titles(find(m -> m.setFavorite(true))));

        // Moving the soup into Bread puts it under Baking through the subfolder and takes it out
        // of Soups.
        rm.moveRecipesIntoFolder(List.of(soup.getId()), bread);
        assertEquals(List.of("Apple pie", "Épinards velouté", "Rye bread"), titles(find(m -> m.setFolderId(baking))));
        assertFalse(titles(find(m -> m.setFolderId(soups))).contains("Épinards velouté"));

        // Moving the Bread folder under Mains carries rye and soup along, leaving Baking with only
        // the pie.
        fm.updateFolder(bread, "Bread", mains);
        assertEquals(List.of("Épinards velouté", "Rye bread", "Spicy lamb curry"), titles(find(m -> m.setFolderId(mains))));
        assertEquals(List.of("Apple pie"), titles(find(m -> m.setFolderId(baking))));

        rm.deleteRecipe(pie, true);
        assertEquals(List.of("Épinards velouté"), find("apple"));

        // Deleting Mains removes the recipes in it and in the moved Bread folder; the index then
        // matches the database list, ignoring order, and none of the four originals remain.
        fm.deleteFolder(mains);
        RecipeQueryResult all = find(m -> m.reset(true));
        List<String> left = TestApp.db(() -> rm.getRecipeList().stream().map(RecipeForList::getTitle).toList());
        assertEquals(new TreeSet<>(left), new TreeSet<>(titles(all)));
        assertEquals(left.size(), all.getGrandTotal());
        assertTrue(Collections.disjoint(titles(all), List.of("Apple pie", "Épinards velouté", "Rye bread", "Spicy lamb curry")));
    }

    private static int folder(String title, int parent) throws Exception {
        Folder f = new Folder(parent, title);
        fm.addFolder(f);
        return f.getId();
    }

    private static int tag(String label, int parent) throws Exception {
        Tag t = new Tag(parent, label, UUID.randomUUID(), -1);
        AppComponents.getTagManager().addNewTag(t);
        return t.getId();
    }

    /**
     * The creation date is 1 January of the year, month 0 being January for GregorianCalendar;
     * tags are resolved through the tag manager, so they must be loaded first.
     */
    private static Recipe recipe(String title, int folder, String source, int rating, int year, String text, Integer... tags) {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(folder);
        r.getSourceLink().setName(source);
        r.setRating(rating);
        r.setCreationDate(new GregorianCalendar(year, 0, 1).getTime());
        r.getRecipeContent().setIngredients(new IngredientList(List.of(new RecipeParagraph(text, false))));
        r.getRecipeContent().setTags(AppComponents.getTagManager().getTags(List.of(tags)));
        return r;
    }

    // Saved the way a sync saves a recipe: in the database only, the index to be rebuilt.
    private static void addUnindexed(String title, String text) throws Exception {
        TestApp.db(() -> {
            rm.synch_addRecipe(recipe(title, soups, null, 0, 2019, text));
            rm.loadRecipeForListLookup();
            return null;
        });
    }

    /**
     * The order matches the lists asserted in countsByFolderTagSourceAndToggles.
     */
    private static List<Integer> folderCounts(RecipeQueryResult r) {
        return List.of(r.getNbrRecipesInFolder(fm.getRootFolder().getId()), r.getNbrRecipesInFolder(baking),
                r.getNbrRecipesInFolder(bread), r.getNbrRecipesInFolder(mains), r.getNbrRecipesInFolder(soups));
    }

    private static List<Object> snapshot() throws Exception {
        List<Consumer<RecipeSearchModel>> searches = List.of(m -> m.setKeywords("apple"), m -> m.setFolderId(baking),
                m -> m.setTags(List.of(spices)), m -> m.setSource("Grandma"), m -> {
                    m.setFavorite(true);
                    m.setSortField(RecipeSortFields.Rating);
                });
        List<Object> snapshot = new ArrayList<>();
        for (Consumer<RecipeSearchModel> search : searches) {
            RecipeQueryResult r = find(search);
            snapshot.add(List.of(titles(r), r.getNbrRecipesInFolder(baking), r.getNbrRecipesInFolder(bread),
                    r.getNbrRecipesInTag(spices), r.getNbrRecipesInTag(veggie), r.getNbrRecipesInSource("Grandma"),
                    r.getNbrRecipesInSource("Bakery book"), r.getNbrWithPics(), r.getNbrTried(), r.getNbrNotTried()));
        }
        return snapshot;
    }

    private static List<String> find(String keywords) throws Exception {
        return titles(find(m -> m.setKeywords(keywords)));
    }

    // Changes the model on the FX thread, from no criteria, and returns the result of the search it fires.
    private static RecipeQueryResult find(Consumer<RecipeSearchModel> change) throws Exception {
        // Cleared so only results fired by this change are examined.
        results.clear();
        List<Object> wanted = TestApp.onFx(() -> {
            model.reset(false);
            change.accept(model);
            return key(model.toQuery());
        });
        RecipeQueryResult found = null;
        // Waits up to 60 seconds for the first result, then keeps draining with 300 ms windows and
        // keeps the last one whose query key matches, since the reset and the change can each fire
        // a search; it stops at the first empty window.
        for (RecipeQueryResult r; (r = results.poll(found == null ? 60_000 : 300, TimeUnit.MILLISECONDS)) != null; ) {
            if (key(r.getQuery()).equals(wanted))
                found = r;
        }
        assertNotNull(found, "No search result for " + wanted);
        assertTrue(found.wasSuccessful(), String.valueOf(found.getException()));
        return found;
    }

    private static List<Object> key(RecipeQuery q) {
        // Arrays.asList accepts nulls, such as cleared keywords or source, where List.of would
        // throw; the tags go into a TreeSet so their order does not matter.
        return Arrays.asList(q.getKeywords(), q.getFolderId(), new TreeSet<>(q.getTags()), q.getSource(), q.getFavorites(),
                q.getTried(), q.getNotTried(), q.getWithPics(), q.getSort());
    }

    private static List<String> titles(RecipeQueryResult r) {
        return r.getRecipes().stream().map(RecipeForList::getTitle).toList();
    }
}
