/*
 * Checks that opening a V1 collection builds a converted V2 collection in a sibling folder and
 * leaves every V1 file byte-for-byte unchanged. It then checks the recipes, folders, tags,
 * pictures, calendar and search index that the conversion produces. Each test first builds a V1
 * collection with createV1Collection, which runs an SQL resource script against an H2 PageStore
 * database and writes a JPEG picture and an index stub. snapshot hashes the whole folder, so each
 * test can compare the folder before and after. open switches the application language around
 * TestApp.open so that tag labels follow that language, and database reads are wrapped in
 * TestApp.db.
 */
package com.teltevio.clientcore.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.calendar.CalendarContent;
import com.teltevio.clientcore.calendar.DateRange;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.Tag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.h2.tools.RunScript;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class V1UpgradeTest
{
    @Test
    void opensAV1CollectionAsAMigratedV2CollectionBesideIt() throws Exception {
        // A null extra script means the V1 resource script runs unchanged.
        File v1 = createV1Collection("Family cookbook", null);
        // Taken before opening, so the comparison below proves the conversion wrote nothing into
        // the V1 folder, not even a lock or temporary file.
        Map<String, String> v1Files = snapshot(v1);

        AppEvents.CollectionOpenedEvent event = open(v1, "en");

        assertTrue(event._success, event._errorMessage);
        // The converted folder sits beside the V1 one and takes its name plus " V2".
        File v2 = new File(v1.getParentFile(), "Family cookbook V2");
        assertEquals(v2.getPath(), event._collectionDir);
        assertEquals(v1Files, snapshot(v1));
        assertTrue(new File(v2, "rcpcollection.lock").isFile());
        TestApp.db(() -> {
            assertEquals("2.2.1", AppComponents.getConfigDAO().getConfig("VERSION"));
            Recipe crumble = AppComponents.getRecipeManager().loadRecipe(1);
            assertEquals("Apple crumble", crumble.getTitle());
            // texts prefixes title paragraphs with "#", so "#Filling" and "#Topping" are section
            // headings kept from V1 and the other entries are plain ingredients.
            assertEquals(List.of("#Filling", "4 apples", "200 g rhubarb", "#Topping", "100 g butter", "150 g flour"),
                    texts(crumble.getRecipeContent().getIngredientList().getAllAsFlatList()));
            assertEquals(List.of("Slice the apples and the rhubarb.", "Rub the butter into the flour and sprinkle it over the fruit.", "Bake 40 minutes at 180 C."),
                    texts(crumble.getRecipeContent().getInstructionsList().getAllAsFlatList()));
            // strip() removes surrounding whitespace before the comparison; the "&" and the kept
            // line break show that entities are decoded and line structure survives the note
            // cleanup.
            assertEquals("Serve warm with cream.\nKeeps 2 days & freezes well.", crumble.getRecipeContent().getNotes().strip());
            assertEquals("Desserts", AppComponents.getFolderManager().getFolder(crumble.getIdFolder()).getTitle());
            assertEquals(Set.of("Apples", "Quick"), tagLabels(crumble));

            // The main picture id must equal the picture's entity id. The file is renamed to that
            // id, with a thumbnail under photos/tn, and the V1 name crumble.jpg no longer appears
            // in photos.
            RecipePicture picture = crumble.getMainPictures().getMainPic();
            assertEquals(picture.getEntityId().toString(), crumble.getIdMainPicture());
            assertTrue(new File(v2, "photos/" + picture.getEntityId() + ".jpg").isFile());
            assertTrue(new File(v2, "photos/tn/" + picture.getEntityId() + ".jpg").isFile());
            assertFalse(new File(v2, "photos/crumble.jpg").exists());

            Recipe soup = AppComponents.getRecipeManager().loadRecipe(2);
            assertEquals("Leek soup", soup.getTitle());
            assertEquals(List.of("3 leeks", "2 potatoes", "1 l water"), texts(soup.getRecipeContent().getIngredientList().getAllAsFlatList()));
            assertEquals("Blend until smooth.", soup.getRecipeContent().getNotes());
            assertEquals("Soupes", AppComponents.getFolderManager().getFolder(soup.getIdFolder()).getTitle());
            assertEquals(Set.of("Vegetables"), tagLabels(soup));
            return null;
        });

        // The range starts, ends and centres on the same day. Loading is asynchronous, so the
        // callback completes a future that the test waits on for up to 30 seconds.
        LocalDate day = LocalDate.of(2024, 3, 15);
        CompletableFuture<CalendarContent> calendar = new CompletableFuture<>();
        AppComponents.getCalendarManager().loadCalendarContent(new DateRange(day, day, day), calendar::complete);
        List<MealRecipe> supper = calendar.get(30, TimeUnit.SECONDS).getDayContent(day).getRecipesByMeal(Meal.SUPPER);
        assertEquals(1, supper.size());
        assertEquals(2, supper.get(0).getIdRecipe());
        assertEquals(MealService.MAIN_COURSE, supper.get(0).getMealService());

        // Each word appears in only one recipe's ingredients, so each search must return exactly
        // that recipe id from the rebuilt index.
        assertEquals(List.of(1), search("rhubarb"));
        assertEquals(List.of(2), search("leek"));
    }

    @Test
    void aConversionThatFailsLeavesNoNewFolder() throws Exception {
        // Dropping a column that the V1 schema has makes the conversion fail part way.
        File v1 = createV1Collection("Damaged cookbook", "ALTER TABLE RECIPES DROP COLUMN BLOGGED;");
        Map<String, String> v1Files = snapshot(v1);

        AppEvents.CollectionOpenedEvent event = TestApp.open(v1.getPath());

        assertFalse(event._success);
        Thread.sleep(2000); // an H2 database left open would write its lock file again
        // After the failure no partial V2 folder may remain, and the V1 files must match the
        // earlier snapshot.
        assertFalse(new File(v1.getParentFile(), "Damaged cookbook V2").exists());
        assertEquals(v1Files, snapshot(v1));
    }

    @Test
    void theNewFolderNameIsUnique() throws Exception {
        File v1 = createV1Collection("Taken", null);
        // Occupying "Taken V2" forces the updater to take the next free name, "Taken V2 (2)".
        new File(v1.getParentFile(), "Taken V2").mkdir();
        V1ToV2Updater updater = new V1ToV2Updater();

        // The updater is called directly instead of through open, so the files can be checked
        // before rollbackUpgrade removes them.
        File v2 = updater.convertToNewV2Collection(v1).toFile();

        assertEquals("Taken V2 (2)", v2.getName());
        assertTrue(new File(v2, "recipes.h2.db").isFile());
        // After this step alone the thumbnail still has the V1 file name with a tn200_ prefix,
        // unlike the entity-id names that appear after a full open.
        assertTrue(new File(v2, "photos/tn/tn200_crumble.jpg").isFile());
        assertTrue(new File(v2, "index").isDirectory());
        updater.rollbackUpgrade();
        assertFalse(v2.exists());
    }

    @Test
    void picturesWithoutAFileAreDroppedAndTheFirstPictureIsTheMainOne() throws Exception {
        // Recipe 1 gets a second picture, side.jpg at index 1, whose file is written below. Recipe
        // 2 gets lost.jpg, which has no file.
        File v1 = createV1Collection("Pictures", "INSERT INTO RECIPE_PICTURES (CIDRECIPE, FILENAME, PICNDX) VALUES (1, 'side.jpg', 1), (2, 'lost.jpg', 0);");
        writeJpeg(new File(v1, "rcppics/side.jpg"), Color.GREEN);

        assertTrue(TestApp.open(v1.getPath())._success);

        TestApp.db(() -> {
            Recipe crumble = AppComponents.getRecipeManager().loadRecipe(1);
            List<RecipePicture> pictures = crumble.getMainPictures().getPictures();
            // The script's crumble.jpg plus side.jpg make two pictures; the one at index 0 becomes
            // the main picture.
            assertEquals(2, pictures.size());
            assertEquals(pictures.get(0).getEntityId().toString(), crumble.getIdMainPicture());
            assertEquals(0, pictures.get(0).getPicNdx());
            Recipe soup = AppComponents.getRecipeManager().loadRecipe(2);
            // lost.jpg had no file, so it is dropped, leaving the soup with no pictures and a null
            // main picture id.
            assertTrue(soup.getMainPictures().getPictures().isEmpty());
            assertNull(soup.getIdMainPicture());
            return null;
        });

        // Here the index 0 picture is the missing one. Once it is dropped, kept.jpg from index 1
        // is first and must become the main picture.
        File kept = createV1Collection("Pictures kept", "INSERT INTO RECIPE_PICTURES (CIDRECIPE, FILENAME, PICNDX) VALUES (2, 'lost.jpg', 0), (2, 'kept.jpg', 1);");
        writeJpeg(new File(kept, "rcppics/kept.jpg"), Color.BLUE);
        assertTrue(TestApp.open(kept.getPath())._success);
        TestApp.db(() -> {
            Recipe soup = AppComponents.getRecipeManager().loadRecipe(2);
            assertEquals(soup.getMainPictures().getPictures().get(0).getEntityId().toString(), soup.getIdMainPicture());
            return null;
        });
    }

    @Test
    void tagsTakeTheLabelsOfTheApplicationLanguage() throws Exception {
        File v1 = createV1Collection("Livre de recettes", null);
        // The same V1 data opened in French yields French labels for the same two tags.
        assertTrue(open(v1, "fr")._success);
        TestApp.db(() -> {
            assertEquals(Set.of("Pommes", "Rapide"), tagLabels(AppComponents.getRecipeManager().loadRecipe(1)));
            return null;
        });
    }

    @Test
    void theMigratedCollectionTakesEditsAndDeletions() throws Exception {
        assertTrue(TestApp.open(createV1Collection("Edited", null).getPath())._success);

        Recipe crumble = TestApp.db(() -> AppComponents.getRecipeManager().loadRecipe(1));
        crumble.setTitle("Apple and rhubarb crumble");
        // Renaming recipe 1 and deleting recipe 2 must leave exactly one recipe, with the new
        // title.
        AppComponents.getRecipeManager().saveRecipe(crumble, false);
        AppComponents.getRecipeManager().deleteRecipe(TestApp.db(() -> AppComponents.getRecipeManager().loadRecipe(2)), false);

        List<Recipe> recipes = TestApp.db(() -> AppComponents.getRecipeManager().getAllRecipes());
        assertEquals(List.of("Apple and rhubarb crumble"), recipes.stream().map(Recipe::getTitle).collect(Collectors.toList()));
    }

    @Test
    void notesLoseTheirHtmlButKeepTheirLines() {
        // prettyPrint(false) stops jsoup from re-indenting or wrapping the text it outputs.
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        // Tags are removed, <br> becomes a newline and &amp; is decoded to "&".
        assertEquals("Whisk the eggs.\nAdd 2 cups & stir.", V2MigrationScripts.notesCleaner(settings, "<b>Whisk</b> the eggs.<br>Add 2 cups &amp; stir."));
        // Four newlines collapse to a single blank line, and runs of spaces collapse to one space.
        assertEquals("Line one\n\nLine two with spaces", V2MigrationScripts.notesCleaner(settings, "Line one\n\n\n\nLine two  with   spaces"));
    }

    // A V1 collection as the V1 application left it: ndx/, rcppics/ with one picture and database/recipes.h2.db (H2 PageStore).
    static File createV1Collection(String name, String moreSql) throws Exception {
        TestApp.start();
        // The folder is deleted first, so files from an earlier run never leak into the snapshot
        // or the conversion.
        File dir = new File(System.getProperty("user.home"), "v1/" + name).getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        FileUtils.writeStringToFile(new File(dir, "ndx/segments_1"), "V1 index", StandardCharsets.UTF_8);
        writeJpeg(new File(dir, "rcppics/crumble.jpg"), Color.ORANGE);
        String url = "jdbc:h2:" + new File(dir, "database/recipes").getPath() + ";MV_STORE=FALSE";
        String sql = IOUtils.toString(V1UpgradeTest.class.getResourceAsStream("/v1/v1_collection.sql"), StandardCharsets.UTF_8);
        // moreSql is spliced in just before the "-- V1 triggers" marker, so extra rows and ALTERs
        // run before the triggers exist. A null moreSql becomes "", and the script runs as
        // written.
        int triggers = sql.indexOf("-- V1 triggers");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            RunScript.execute(con, new StringReader(sql.substring(0, triggers) + StringUtils.defaultString(moreSql) + sql.substring(triggers)));
        }
        return dir;
    }

    /**
     * Writes a solid 320x240 JPEG and creates the parent folders first, so rcppics/ need not
     * exist.
     */
    static void writeJpeg(File file, Color color) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    /**
     * Maps each path, relative to dir, to the SHA-1 hex of its content, or to "dir" for a folder.
     * Two snapshots are equal only when the same paths hold the same bytes. The TreeMap keeps
     * assertion messages sorted.
     */
    static Map<String, String> snapshot(File dir) throws Exception {
        Map<String, String> files = new TreeMap<>();
        for (File f : FileUtils.listFilesAndDirs(dir, TrueFileFilter.TRUE, TrueFileFilter.TRUE)) {
            String hash = f.isFile() ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))) : "dir";
            files.put(dir.toPath().relativize(f.toPath()).toString(), hash);
        }
        return files;
    }

    static List<String> texts(List<RecipeParagraph> paragraphs) {
        return paragraphs.stream().map(p -> (p.isTitle() ? "#" : "") + p.getText()).collect(Collectors.toList());
    }

    /**
     * Returned as a set, so the comparison ignores tag order.
     */
    static Set<String> tagLabels(Recipe recipe) {
        return AppComponents.getTagManager().getTags(recipe.getRecipeContent().getTagIds()).stream().map(Tag::getLabel).collect(Collectors.toSet());
    }

    // The migration keeps the tag labels of the application language.
    static AppEvents.CollectionOpenedEvent open(File v1, String language) throws Exception {
        TestApp.start();
        // The previous language is restored in finally, even when open throws, so later tests see
        // the original setting.
        String previous = AppConfig.getConfigValues().appLanguage;
        AppConfig.getConfigValues().appLanguage = language;
        try {
            return TestApp.open(v1.getPath());
        } finally {
            AppConfig.getConfigValues().appLanguage = previous;
        }
    }

    static List<Integer> search(String keywords) throws Exception {
        // The list lookup is loaded before querying, and the recipe ids are returned in the order
        // the searcher gives them.
        TestApp.db(() -> {
            AppComponents.getRecipeManager().loadRecipeForListLookup();
            return null;
        });
        RecipeQuery query = new RecipeQuery();
        query.setKeywords(keywords);
        return AppComponents.getRecipeSearcher().executeRecipeQuery(query).getRecipes().stream().map(r -> r.getId()).collect(Collectors.toList());
    }
}
