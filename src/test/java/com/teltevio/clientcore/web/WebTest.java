/*
 * Tests the web recipe search model and the web auto-importer against the server started by
 * TestApp.startServer and a new collection. Search results arrive as events on the web module
 * event bus. The listener registered in start queues them, and search applies a model change on
 * the FX thread, then drains the queue and keeps the last result. A local HttpServer serves one
 * recipe page with schema.org JSON-LD and its image, so auto-import runs without outside sites.
 * The model is static and shared, so each search test first sets the site ids, keywords and sort
 * it depends on.
 */
package com.teltevio.clientcore.web;

import static com.teltevio.clientcore.TestApp.db;
import static com.teltevio.clientcore.TestApp.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.TestApp;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.websearch.WebRecipe;
import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebTest {
    /**
     * Filled on the event bus delivery thread and read by the test thread; the queue is unbounded
     * and thread-safe.
     */
    static final LinkedBlockingQueue<WebQueryResult> results = new LinkedBlockingQueue<>();
    static WebRecipeSearchModel model;
    static HttpServer site;
    static byte[] jpg;

    @BeforeAll
    static void start() throws Exception {
        TestApp.startServer();
        TestApp.openNewCollection("tweb-import");
        model = AppComponents.getWebRecipesSearchModel();
        // The anonymous subscriber is registered once for the whole class and stays registered.
        AppComponents.getWebModuleEventBus().register(new Object() {
            @Subscribe
            public void onResult(WebSearchClient.OnSearchResultReceivedEvent e) { results.add(e._queryResult); }
        });

        // A black 40x30 JPEG, served as the page's picture.
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", img);
        jpg = img.toByteArray();
        // The JSON-LD gives an image path relative to the page, "/img/plum.jpg", which must be
        // resolved against this server's host and port.
        String page = "<html><head><title>Plum cake | Test kitchen</title><script type=\"application/ld+json\">"
                + "{\"@context\":\"https://schema.org\",\"@type\":\"Recipe\",\"name\":\"Plum cake\",\"description\":\"A soft cake.\","
                + "\"image\":\"/img/plum.jpg\",\"recipeIngredient\":[\"6 plums\",\"200 g flour\"],"
                + "\"recipeInstructions\":[{\"@type\":\"HowToStep\",\"text\":\"Slice the plums.\"},{\"@type\":\"HowToStep\",\"text\":\"Bake 40 min.\"}]}"
                + "</script></head><body><h1>Plum cake</h1></body></html>";
        // Port 0 lets the system pick a free port, which is read back later from getAddress().
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            // Only /img/plum.jpg returns the image; every other path, including /plum-cake,
            // returns the HTML page.
            boolean isImg = ex.getRequestURI().getPath().equals("/img/plum.jpg");
            byte[] body = isImg ? jpg : page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", isImg ? "image/jpeg" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
    }

    @AfterAll
    static void stop() {
        site.stop(0);
    }

    // The last result the client posts after the action (it throttles and keeps only the latest query).
    static WebQueryResult search(Runnable action) throws Exception {
        // Clears results left over from an earlier search, so they cannot be taken as this one's.
        results.clear();
        onFx(() -> { action.run(); return null; });
        // The first result may take up to 30 seconds. After that, results are taken for as long as
        // each arrives within 1.5 seconds. For example, setSiteIds followed by setKeywords can
        // post two results, and only the second is returned.
        WebQueryResult last = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(last, "no OnSearchResultReceivedEvent");
        for (WebQueryResult r; (r = results.poll(1500, TimeUnit.MILLISECONDS)) != null; )
            last = r;
        return last;
    }

    static List<String> titles(WebQueryResult r) {
        // Slots for recipes not loaded yet are null and map to null, so the positions still match
        // the result list.
        return r.getRecipes().stream().map(w -> w == null ? null : w.getTitle()).collect(Collectors.toList());
    }

    @Test
    void keywordsGiveMatchingRecipesTotalAndSiteCounts() throws Exception {
        // Clearing the site filter before the keywords makes the counts span all sites.
        WebQueryResult r = search(() -> { model.setSiteIds(null); model.setKeywords("chocolat"); });
        assertEquals(RecipeSortFields.Relevance, model.getSortField());
        assertEquals(5, r.getTotalRecipesFound());
        assertEquals(List.of("Gâteau au chocolat", "Mousse au chocolat noir", "Chocolate mousse", "Chocolate chip cookies",
                "Chocolate avocado pudding"), titles(r));
        WebRecipe first = r.getRecipes().get(0);
        assertEquals(List.of(19, 2, true, "https://cuisinedumarche.example/recette/gateau-chocolat"),
                List.of(first.getId(), first.getIdSite(), first.getHasPic(), first.getUrl()));
        // Facets map site id to hit count. They stay the same after filtering to site 2 below, so
        // they are counted over all sites.
        assertEquals(Map.of(1, 2, 2, 2, 3, 1), r.getWebSitesFacetsLookup());

        r = search(() -> model.setSiteIds(new int[] { 2 }));
        assertEquals(List.of("Gâteau au chocolat", "Mousse au chocolat noir"), titles(r));
        assertEquals(Map.of(1, 2, 2, 2, 3, 1), r.getWebSitesFacetsLookup());
    }

    @Test
    void titleSortChosenWithoutKeywordsIsKept() throws Exception {
        // Title sort is chosen explicitly with no keywords.
        WebQueryResult r = search(() -> { model.setSiteIds(null); model.setKeywords(null); model.setSortField(RecipeSortFields.Title); });
        assertEquals(RecipeSortFields.Title, model.getSortField());
        assertEquals(List.of("Apple and oat muffins", "Apple crumble", "Banana bread"), titles(r).subList(0, 3));
        // Typing keywords switches to Relevance, and clearing them brings back the Title sort the
        // user chose.
        search(() -> model.setKeywords("lemon"));
        assertEquals(RecipeSortFields.Relevance, model.getSortField());
        r = search(() -> model.setKeywords(""));
        assertEquals(RecipeSortFields.Title, model.getSortField());
        assertEquals("Apple and oat muffins", r.getRecipes().get(0).getTitle());

        // When Relevance was chosen with keywords, clearing the keywords falls back to
        // CreationDate instead.
        search(() -> { model.setKeywords("lemon"); model.setSortField(RecipeSortFields.Relevance); });
        search(() -> model.setKeywords(null));
        assertEquals(RecipeSortFields.CreationDate, model.getSortField());
    }

    @Test
    void nextPageMergesIntoFirst() throws Exception {
        // The list is sized to the total of 30, but only the first 20 are filled; slot 20 onward
        // is null until the next page arrives.
        WebQueryResult first = search(() -> { model.setSiteIds(null); model.setKeywords(null); model.setSortField(RecipeSortFields.CreationDate); });
        assertEquals(30, first.getTotalRecipesFound());
        assertEquals(30, first.getRecipes().size());
        assertNull(first.getRecipes().get(20));
        assertEquals(3, first.getWebsitesFacets().size());
        // Asking from index 20 loads the remaining 10 as a partial result.
        WebQueryResult page = search(() -> model.setFromNdx(20));
        assertEquals(20, page.fromNdx());
        assertEquals(10, page.getRecipes().size());
        // A partial result cannot take another merged into it; only the first-page result can.
        assertThrows(UnsupportedOperationException.class, () -> page.mergePartialResult(page));

        // The merge fills slots 20 to 29 with the page's recipes, leaving 30 distinct ids.
        first.mergePartialResult(page);
        assertTrue(first.wasAppended());
        assertEquals(page.getRecipes(), first.getRecipes().subList(20, 30));
        assertEquals(30, first.getRecipes().stream().map(WebRecipe::getId).distinct().count());
        assertEquals(20, first.findRecipeNdx(page.getRecipes().get(0).getId()));
        assertEquals("Carrot cake", first.getRecipes().get(0).getTitle());
    }

    /**
     * Runs the import on the FX thread and completes the future from its callback; the callback
     * gives null when the import fails.
     */
    static Recipe autoImport(String url) throws Exception {
        CompletableFuture<Recipe> done = new CompletableFuture<>();
        onFx(() -> { AppComponents.getWebAutoImporter().autoImport(url, done::complete); return null; });
        return done.get(60, TimeUnit.SECONDS);
    }

    @Test
    void autoImportReadsRecipePageAndSavesIt() throws Exception {
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/plum-cake";
        Recipe r = autoImport(url);
        assertNotNull(r);
        // The imported recipe has no folder, so it is placed in the root's first child folder
        // before saving.
        r.setIdFolder(AppComponents.getFolderManager().getRootFolder().getChilds().get(0).getId());
        AppComponents.getRecipeManager().saveRecipe(r, false);

        Recipe saved = db(() -> AppComponents.getRecipeManager().loadRecipe(r.getId()));
        assertEquals("Plum cake", saved.getTitle());
        assertEquals("A soft cake.", saved.getPresentation());
        assertEquals(List.of("6 plums", "200 g flour"), saved.getRecipeContent().getIngredientList().getAllAsFlatList()
                .stream().map(RecipeParagraph::getText).collect(Collectors.toList()));
        assertEquals(List.of("Slice the plums.", "Bake 40 min."), saved.getRecipeContent().getInstructionsList().getAllAsFlatList()
                .stream().map(RecipeParagraph::getText).collect(Collectors.toList()));
        assertEquals(url, saved.getSourceLink().getUrl());
        RecipePicture pic = saved.getMainPictures().getMainPic();
        assertNotNull(pic);
        CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        assertTrue(new File(dirs.getRecipePicturesDir(), pic.getEntityId() + ".jpg").isFile());

        int closedPort;
        // A socket is bound to a free port and closed right away, leaving a port nothing listens
        // on, so the import fails and yields null.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNull(autoImport("http://127.0.0.1:" + closedPort + "/plum-cake"));
    }
}
