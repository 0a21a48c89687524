/*
 * Tests the item model in three parts: building folder and tag trees from flat parent-linked
 * lists, carrying recipe content through JSON and plain-text parsing, and tracking added, kept and
 * removed pictures in a picture list. Each test builds its own objects, so no state is shared
 * between tests.
 */
package com.teltevio.commons.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.commons.utils.JSon;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ItemsTest
{
    /**
     * Keeps the list order, so the assertions below can check both which titles appear and the
     * order they appear in.
     */
    private static List<String> titles(List<? extends SyncedEntityWithParent<?>> list) {
        return list.stream().map(SyncedEntityWithParent::getTitle).collect(Collectors.toList());
    }

    @Test
    void foldersAndTagsTreesAreBuiltFromFlatLists() {
        // Children come before their parents here, folder 5 points at a parent id (99) that no
        // folder has, 6 and 7 are each other's parent, and 8 is its own parent; the assertions
        // expect all of these to end up attached under the root.
        List<Folder> flat = List.of(
                new Folder(4, 3, "Cakes", UUID.randomUUID()),
                new Folder(2, 1, "Soups", UUID.randomUUID()),
                new Folder(5, 99, "Lost", UUID.randomUUID()),
                new Folder(1, -1, "My recipes", UUID.randomUUID()),
                new Folder(3, 1, "Desserts", UUID.randomUUID()),
                new Folder(6, 7, "Loop A", UUID.randomUUID()),
                new Folder(7, 6, "Loop B", UUID.randomUUID()),
                new Folder(8, 8, "Self", UUID.randomUUID()));
        // Builds a second model from the same Folder instances and checks the same things, so
        // whatever the first build stores on those folders must not change the second tree.
        for (int build = 0; build < 2; build++) {
            ImmutableFoldersModel model = new ImmutableFoldersModel(flat);
            Folder root = model.getRootFolder();
            assertEquals("My recipes", root.getTitle());
            assertNull(root.getParent());
            List<String> top = titles(root.getChilds());
            // Exactly one of the two loop folders is expected at the top level, with the other
            // presumably below it; which one is not fixed.
            assertTrue(top.containsAll(List.of("Lost", "Self")) && top.stream().filter(t -> t.startsWith("Loop")).count() == 1, top.toString());
            // The root's children are expected in title order, whatever order the flat list had.
            assertEquals(top.stream().sorted().collect(Collectors.toList()), top);
            assertEquals(List.of("Cakes"), titles(model.getFolder(3).getChilds()));
            // The path runs from the root down to the folder itself: 4 has parent 3, which has
            // parent 1.
            assertEquals(List.of("My recipes", "Desserts", "Cakes"), titles(model.getFolder(4).getFolderPath()));
            for (int id : new int[] {5, 6, 7, 8})
                assertSame(root, model.getFolder(id).getFolderPath().get(0));
            // With false the root level is not counted: Cakes, two levels below the root, gives 1,
            // and Desserts and the root itself give 0; with true Cakes gives 2.
            assertEquals(List.of(1, 0, 0), List.of(model.getFolder(4).getDepth(false), model.getFolder(3).getDepth(false), root.getDepth(false)));
            assertEquals(2, model.getFolder(4).getDepth(true));
            Map<UUID, Folder> byEntity = model.createLookupByEntityId();
            assertEquals(flat.size(), byEntity.size());
            // The lookup must map each entity id to the very instance passed in, with no entry
            // lost or added.
            flat.forEach(f -> assertSame(f, byEntity.get(f.getEntityId())));
        }

        // Tags are listed child first, as with the folders, and use the same tree building.
        ImmutableTagsModel tags = new ImmutableTagsModel(List.of(
                new Tag(3, 2, "Chicken", UUID.randomUUID()), new Tag(1, -1, "Tags", UUID.randomUUID()), new Tag(2, 1, "Main ingredients", UUID.randomUUID())));
        assertEquals("Tags", tags.getRootTag().getLabel());
        assertEquals(List.of("Tags", "Main ingredients", "Chicken"), titles(tags.getTag(3).getTagPath()));
        assertSame(tags.getTag(2), tags.createLookupByEntityId().get(tags.getTag(2).getEntityId()));
    }

    @Test
    void recipeContentSurvivesItsJsonAndV1TextIsReadLineByLine() {
        Recipe recipe = new Recipe();
        RecipeContent content = recipe.getRecipeContent();
        content.setPortionName("4 people");
        // Surrounding spaces, and both ';' and ',' as separators, are expected to parse to the ids
        // 3, 12 and 7.
        content.setTags(" 3; 12,7 ");
        content.setNotes("Keeps 2 days & \"freezes\"");
        content.setTimesList(TimesList.withStandardTimeFields("10 min", "1 h", null, ""));
        content.getNutrition().setNutritionCalories("300");
        // A section element is expected to become a title paragraph, ahead of the ingredient line.
        content.setIngredients(XMLIngredients.fromXML("<ingredients><section>Dough</section><ingredient>200 g flour</ingredient></ingredients>"));
        RecipeParagraph step = new RecipeParagraph("Bake", false);
        step.setIdPic(UUID.randomUUID());
        step.setImgLocalFilePath("/tmp/chosen.jpg");
        content.getInstructionsList().getAllAsFlatList().add(step);
        String json = recipe.getRecipeContentJson();

        Recipe copy = new Recipe();
        copy.setRecipeContentJson(json);
        RecipeContent back = copy.getRecipeContent();
        // The JSON written from the content that was read back must match the JSON it was read
        // from, character for character.
        assertEquals(json, JSon.toJson(back));
        assertEquals(List.of(3, 12, 7), back.getTagIds());
        assertEquals("Keeps 2 days & \"freezes\"", back.getNotes());
        assertEquals(List.of("Dough", "200 g flour"), back.getIngredientList().getAllAsFlatList().stream().map(RecipeParagraph::getText).toList());
        assertTrue(back.getIngredientList().getAllAsFlatList().get(0).isTitle());
        RecipeParagraph stepBack = back.getInstructionsList().getAllAsFlatList().get(0);
        assertEquals(step.getIdPic(), stepBack.getIdPic());
        // The picture id survives the JSON round trip, but the local file path does not.
        assertNull(stepBack.getImgLocalFilePath());
        assertTrue(back.getInstructionsList().containPicture(step.getIdPic()));
        assertEquals("1 h", back.getTimesList().getTimes().get(1).getValue());

        back.setNotes("Edited");
        // Editing the object returned by getRecipeContent shows up in the next
        // getRecipeContentJson, so the JSON is written from the live object and not kept from the
        // last set call.
        assertEquals("Edited", JSon.fromJson(copy.getRecipeContentJson(), RecipeContent.class).getNotes());
        copy.setRecipeContentJson(json);
        assertEquals(content.getNotes(), copy.getRecipeContent().getNotes());
        // Blank JSON is expected to give empty content rather than an error.
        copy.setRecipeContentJson(" ");
        assertTrue(copy.getRecipeContent().getIngredientList().getAllAsFlatList().isEmpty());

        // Text without XML tags is read line by line: the "\r\n" and "\n" breaks both split, the
        // blank line is dropped, lines are trimmed, and the '<' stays as plain text.
        assertEquals(List.of("2 eggs", "1 cup milk < 1 l"), XMLInstructions.fromXML("2 eggs\r\n\n  1 cup milk < 1 l ").getAllAsFlatList().stream().map(RecipeParagraph::getText).toList());
        assertTrue(XMLIngredients.fromXML(null).getAllAsFlatList().isEmpty());
    }

    /**
     * Gives a picture a database id and an index, to stand for one that is already stored.
     */
    private static RecipePicture saved(int id, int ndx) {
        RecipePicture pic = new RecipePicture();
        pic.setId(id);
        pic.setPicNdx(ndx);
        return pic;
    }

    @Test
    void pictureListKeepsTheGivenOrderAndTracksNewAndRemovedPictures() {
        RecipePicture a = saved(10, 0), b = saved(11, 1);
        RecipePictureList list = new RecipePictureList(List.of(a, b));
        // The two existing pictures hold indexes 0 and 1, so the new file gets index 2.
        RecipePicture added = list.addFile("/tmp/new.jpg");
        assertEquals(2, added.getPicNdx());
        assertEquals(List.of(added), list.getNewPictures());
        assertEquals(List.of(a, b), list.getUpdatedPictures());

        // Replaces the list with the given order: the first picture becomes the main one, and a,
        // which is left out, is reported as removed.
        list.setPicturesFiles(List.of(added, b));
        assertSame(added, list.getMainPic());
        assertEquals(List.of(added, b), list.getPictures());
        assertEquals(List.of(a), list.getRemovedPictures());
        assertSame(b, list.getPicture(b.getEntityId()));
    }
}
