/*
 * Round-trip tests for PBEntitiesEncoder and PBEntitiesDecoder. Each test builds change sets, sync
 * results, account state or a recipe body, encodes it, decodes it again and compares the two. same
 * compares their JSON renderings, which checks every serialized field without relying on equals.
 * synced sets a revision and clears the local-change flag, so an entity looks already stored. The
 * recipe test also covers picture files: pictures with local changes pass through an
 * IImageProcessor before encoding and its output files are removed afterwards, while pictures
 * without changes carry no local file.
 */
package com.teltevio.commons.encoding.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Difficulty;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.RecipePictureList;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.synch.SyncedRecipePicture;
import com.teltevio.commons.items.syncv2.*;
import com.teltevio.commons.utils.JSon;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PBEntitiesTest
{
    @TempDir Path tmp;

    /**
     * Sets the revision and clears the local-change flag, then returns the same entity so it can
     * be built inline.
     */
    private static <T extends ClientSyncedEntity> T synced(T e, long revision) {
        e.setRevision(revision);
        e.setHasLocalChange(false);
        return e;
    }

    /**
     * Comparing JSON checks every serialized field, even on types without equals.
     */
    private static void same(Object expected, Object actual) {
        assertEquals(JSon.toJson(expected), JSon.toJson(actual));
    }

    /**
     * Pairs a random entity id with the given revision.
     */
    private static SynchedItemRevision rev(long r) { return new SynchedItemRevision(UUID.randomUUID(), r); }

    @Test
    void everyChangeSetSurvivesARoundTrip() throws Exception {
        FoldersTagsChangeSet ft = new FoldersTagsChangeSet();
        // The timestamp carries milliseconds, so the round trip must keep the trailing 123 ms.
        ft._serverTimestamp = 1700000000123L;
        Folder root = synced(new Folder(-1, "My recipes", UUID.randomUUID(), 3), 3);
        Folder child = synced(new Folder(-1, "Soups", UUID.randomUUID(), 4), 4);
        child.setEntityIdParent(root.getEntityId());
        Tag tag = synced(new Tag(-1, "Chicken", UUID.randomUUID(), 5), 5);
        // The tag's parent id matches no folder in the set, and the round trip must still keep it.
        tag.setEntityIdParent(UUID.randomUUID());
        ft._folders.addAll(List.of(root, child));
        ft._tags.add(tag);
        same(ft, PBEntitiesDecoder.decodeFoldersAndTagsChangeSet(PBEntitiesEncoder.encodeChangeSet(ft)));

        SynchedMealRecipe mr = synced(new SynchedMealRecipe(), 8);
        mr.setRecipeEntityId(UUID.randomUUID());
        // A leap day, so the date must survive encoding exactly.
        mr.setDay(LocalDate.of(2024, 2, 29));
        mr.setMeal(Meal.SUPPER);
        mr.setMealService(MealService.DESSERT);
        mr.setNdx(2);
        mr.setTitle("Crumble");
        CalendarNote note = synced(new CalendarNote(LocalDate.of(2024, 3, 1), Meal.LUNCH, CalendarNote.NoteType.GUESTS, "Ann, Bob"), 9);
        CalendarChangeSet cal = new CalendarChangeSet(List.of(mr), List.of(note));
        cal._serverTimestamp = 42;
        same(cal, PBEntitiesDecoder.decodeCalendarChangeSet(PBEntitiesEncoder.encodeChangeSet(cal)));

        JsonItem item = synced(new JsonItem(), 10);
        item.setItemType(JsonItem.ItemType.EMAIL_CONTACT.getVal());
        item.setJsonData("{\"_email\":\"a@b.c\"}");
        JSonItemsChangeSet json = new JSonItemsChangeSet(List.of(item));
        json._serverTimestamp = 43;
        same(json, PBEntitiesDecoder.decodeJsonItemsChangeSet(PBEntitiesEncoder.encodeChangeSet(json)));

        GroceryListItem cat = synced(new GroceryListItem(), 11), milk = synced(new GroceryListItem(), 12);
        cat.setItemText("Dairy");
        cat.setCategory(true);
        milk.setItemText("Milk");
        milk.setChecked(true);
        milk.setNdx(1);
        GroceryListItemsChangeSet groceries = new GroceryListItemsChangeSet(List.of(cat, milk));
        groceries._serverTimestamp = 44;
        same(groceries, PBEntitiesDecoder.decodeGroceryListItemsChangeSet(PBEntitiesEncoder.encodeChangeSet(groceries)));

        List<DeletedEntity> deleted = new ArrayList<>();
        // One deleted entity per table, with revisions 20 to 27 taken from the list size as it
        // grows.
        for (String table : List.of("FOLDERS", "TAGS", "RECIPES", "RECIPE_PICTURES", "MEALS_RECIPES", "CALENDAR_NOTES", "JSON_ITEMS", "GROCERY_LIST_ITEMS"))
            deleted.add(new DeletedEntity(UUID.randomUUID(), table, deleted.size() + 20));
        same(deleted, PBEntitiesDecoder.decodeDeletedEntities(PBEntitiesEncoder.encodeDeletedEntities(deleted)));
        DeletedEntitiesChangeSet del = new DeletedEntitiesChangeSet(45, deleted);
        DeletedEntitiesChangeSet delBack = PBEntitiesDecoder.decodeDeletedEntitiesChangeSet(PBEntitiesEncoder.encodeChangeSet(del));
        same(del, delBack);
        // The decoded change set sorts deletions into per-table lists. This list follows the table
        // names above, so entry i must hold only deleted.get(i).
        List<List<DeletedEntity>> byTable = List.of(delBack._deletedFolders, delBack._deletedTags, delBack._deletedRecipes, delBack._deletedRecipePics,
                delBack._deletedMealRecipes, delBack._deletedCalendarNotes, delBack._deletedJsonItems, delBack._deletedGroceryListItems);
        for (int i = 0; i < deleted.size(); i++)
            assertEquals(List.of(deleted.get(i).getEntityId()), byTable.get(i).stream().map(DeletedEntity::getEntityId).toList());

        RecipesChangesSet recipes = new RecipesChangesSet(46, List.of(new RecipeMeta(UUID.randomUUID(), 30), new RecipeMeta(UUID.randomUUID(), 31)));
        same(recipes, PBEntitiesDecoder.decodeRecipesChangeSet(PBEntitiesEncoder.encodeChangeSet(recipes)));
    }

    @Test
    void syncResultsAndAccountStateSurviveARoundTrip() throws Exception {
        ItemsSyncResult items = new ItemsSyncResult(50, List.of(rev(48), rev(49)));
        same(items, PBEntitiesDecoder.decodeItemsSyncResult(PBEntitiesEncoder.encodeSyncResult(items)));
        FolderTagsSyncResult ft = new FolderTagsSyncResult(51, List.of(rev(1)), List.of(rev(2), rev(3)));
        same(ft, PBEntitiesDecoder.decodeFolderAndTagsSyncResult(PBEntitiesEncoder.encodeSyncResult(ft)));
        CalendarSyncResult cal = new CalendarSyncResult(52, List.of(rev(4), rev(5)), List.of(rev(6)));
        same(cal, PBEntitiesDecoder.decodeCalendarSyncResult(PBEntitiesEncoder.encodeSyncResult(cal)));
        RecipeSyncResult rcp = new RecipeSyncResult(53, rev(7), List.of(rev(8)));
        same(rcp, PBEntitiesDecoder.decodeRecipeSyncResult(PBEntitiesEncoder.encodeSyncResult(rcp)));
        // A result without a recipe revision must decode with null there and keep its last
        // revision of 54.
        RecipeSyncResult noRecipe = PBEntitiesDecoder.decodeRecipeSyncResult(PBEntitiesEncoder.encodeSyncResult(new RecipeSyncResult(54, null, List.of())));
        assertNull(noRecipe.getRecipeRevision());
        assertEquals(54, noRecipe.getLastRevision());

        // Covers both values of the full flag.
        for (boolean full : new boolean[] {true, false}) {
            AccountSyncState state = new AccountSyncState(77, UUID.randomUUID(), 123456789012L, full, 1700000000999L);
            same(state, PBEntitiesDecoder.decode(PBEntitiesEncoder.encode(state)));
        }
    }

    @Test
    void aRecipeBodyWithItsPicturesSurvivesUploadAndDownload() throws Exception {
        Recipe recipe = synced(new Recipe(), 60);
        recipe.setTitle("Apple pie");
        recipe.setPresentation("Grandma's");
        recipe.getRecipeContent().setNotes("Serve warm");
        recipe.getRecipeContent().getIngredientList().getAllAsFlatList().add(new RecipeParagraph("4 apples", false));
        recipe.getSourceLink().setName("Site");
        recipe.getSourceLink().setUrl("http://example.org/pie");
        recipe.setDifficulty(Difficulty.DIFFICULT);
        recipe.setRating(4);
        recipe.setFavorite(true);
        recipe.setHasBeenTried(true);
        recipe.setCreationDate(new Date(1600000000321L));
        recipe.setMd5Hash(UUID.randomUUID());
        // changed and embedded keep their local-change flag and so are sent through the processor;
        // unchanged is synced at revision 61 and is not.
        RecipePicture changed = recipe.getMainPictures().addFile("ignored.jpg");
        RecipePicture unchanged = synced(recipe.getMainPictures().addFile("ignored2.jpg"), 61);
        RecipePicture embedded = recipe.getEmbeddedPictures().addFile("ignored3.jpg");
        embedded.setEmbedded(true);
        embedded.setPicNdx(5);
        recipe.setIdMainPicture(changed.getEntityId().toString());
        // The picture files are written into tmp, which is passed below as the pictures folder.
        Files.write(tmp.resolve(changed.getFileName()), new byte[] {1, 2, 3});
        Files.write(tmp.resolve(unchanged.getFileName()), new byte[] {4});
        Files.write(tmp.resolve(embedded.getFileName()), new byte[] {5, 6});
        Folder folder = new Folder(3, 1, "Desserts", UUID.randomUUID());
        List<Tag> tags = List.of(new Tag(4, 1, "Fruit", UUID.randomUUID()), new Tag(5, 1, "Quick", UUID.randomUUID()));
        List<File> processed = new ArrayList<>();
        // Keeps file names unchanged and adds 100 to the first byte, so the decoded data shows the
        // processed copy was sent: 1 becomes 101 and 5 becomes 105.
        PBEntitiesEncoder.IImageProcessor processor = new PBEntitiesEncoder.IImageProcessor() {
            public String generateRecipePicFileName(RecipePicture p) { return p.getFileName(); }
            public File processImageBeforeSynch(File src) throws Exception {
                File out = tmp.resolve("reduced-" + src.getName()).toFile();
                byte[] data = Files.readAllBytes(src.toPath());
                data[0] += 100;
                Files.write(out.toPath(), data);
                processed.add(out);
                return out;
            }
        };

        DownloadedRecipeBodyWithPics up = PBEntitiesDecoder.decodeRecipe(
                PBEntitiesEncoder.encodeRecipe(recipe, folder, tags, tmp.toString(), processor));
        assertEquals(List.of(tags.get(0).getEntityId(), tags.get(1).getEntityId()), up._tagIds);
        // Decoding writes picture data to new local files. The changed and embedded pictures come
        // back with the processed bytes, and the unchanged picture has no local file.
        assertArrayEquals(new byte[] {101, 2, 3}, Files.readAllBytes(Path.of(up._pics.get(0).getLocalFile())));
        assertNull(up._pics.get(1).getLocalFile());
        assertArrayEquals(new byte[] {105, 6}, Files.readAllBytes(Path.of(up._pics.get(2).getLocalFile())));
        assertEquals(2, processed.size());
        // The encoder deletes the processed copies after use, but the source picture in tmp stays.
        assertTrue(processed.stream().noneMatch(File::exists));
        assertTrue(tmp.resolve(changed.getFileName()).toFile().isFile());
        // Decoded pictures come without the local-change flag, so the originals are cleared before
        // the JSON comparison.
        changed.setHasLocalChange(false);
        embedded.setHasLocalChange(false);
        same(List.of(changed, unchanged, embedded), up._pics);

        // On the download side, the unchanged picture is given a URL instead of data, and
        // encodeRecipe(up) must carry it through.
        up._pics.get(1).setUrlFileToDownload("http://localhost/pics/" + unchanged.getFileName());
        DownloadedRecipeBodyWithPics down = PBEntitiesDecoder.decodeRecipe(PBEntitiesEncoder.encodeRecipe(up));
        assertEquals(up._tagIds, down._tagIds);
        assertEquals("http://localhost/pics/" + unchanged.getFileName(), down._pics.get(1).getUrlFileToDownload());
        assertArrayEquals(new byte[] {101, 2, 3}, Files.readAllBytes(Path.of(down._pics.get(0).getLocalFile())));

        // The decoded recipe holds the folder's entity id, and its pictures travel separately, so
        // the original is adjusted this way before comparison.
        recipe.setIdEntityFolder(folder.getEntityId());
        recipe.setMainPictures(new RecipePictureList());
        recipe.setEmbeddedPictures(new RecipePictureList());
        same(recipe, up._recipe);
        same(recipe, down._recipe);
        // Removes the files that decoding created; the unchanged picture at index 1 has none.
        for (SyncedRecipePicture p : List.of(up._pics.get(0), up._pics.get(2), down._pics.get(0), down._pics.get(2)))
            Files.delete(Path.of(p.getLocalFile()));
    }
}
