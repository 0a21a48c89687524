/*
 * Serializes sync state, change sets, sync results and recipe bodies into protocol buffer byte
 * arrays built with the PBMessagesV2 builders. Each public method fills one message builder and
 * returns its toByteArray bytes. Private helpers share the work: revision and revisions turn
 * entity id and revision pairs into ItemRevisionPB, recipeBuilder and pictureBuilder fill the
 * fields common to both recipe encodings, and str with setIfNotNull leave absent values unset.
 * Entity UUIDs always travel as their string form. The class keeps no state, so its methods can be
 * called in any order.
 */
package com.teltevio.commons.encoding.v2;

import com.google.protobuf.ByteString;
import com.teltevio.commons.encoding.v2.PBMessagesV2.*;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.synch.SyncedRecipePicture;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.CalendarChangeSet;
import com.teltevio.commons.items.syncv2.CalendarSyncResult;
import com.teltevio.commons.items.syncv2.DeletedEntitiesChangeSet;
import com.teltevio.commons.items.syncv2.DownloadedRecipeBodyWithPics;
import com.teltevio.commons.items.syncv2.FolderTagsSyncResult;
import com.teltevio.commons.items.syncv2.FoldersTagsChangeSet;
import com.teltevio.commons.items.syncv2.GroceryListItemsChangeSet;
import com.teltevio.commons.items.syncv2.ItemsSyncResult;
import com.teltevio.commons.items.syncv2.JSonItemsChangeSet;
import com.teltevio.commons.items.syncv2.RecipeMeta;
import com.teltevio.commons.items.syncv2.RecipeSyncResult;
import com.teltevio.commons.items.syncv2.RecipesChangesSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.items.syncv2.SynchedMealRecipe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Encodes the sync entities into the protocol buffer messages of PBMessagesV2 (decoded by PBEntitiesDecoder).
 */
public class PBEntitiesEncoder {

    /** Finds and prepares the picture files of a recipe to upload. */
    public interface IImageProcessor {
        /**
         * Returns the name of a picture's file inside the pictures directory; encodeRecipe joins
         * it to picturesDir to find the file.
         */
        String generateRecipePicFileName(RecipePicture recPic);

        /**
         * Returns the file whose bytes are uploaded, either srcImage itself or a new file, which
         * encodeRecipe deletes once read.
         */
        File processImageBeforeSynch(File srcImage) throws Exception;
    }

    /**
     * The revisions sequence id goes out as its toString form, while the other four fields are
     * copied unchanged.
     */
    public static byte[] encode(AccountSyncState state) {
        return AccountSyncStatePB.newBuilder()
                .setCookId(state.getCookId())
                .setRevisionsSequenceId(state.getRevisionsSequenceId().toString())
                .setLastRevision(state.getLastRevision())
                .setFullSyncRequired(state.isFullSyncRequired())
                .setServerTimestamp(state.getServerTimeStamp())
                .build().toByteArray();
    }

    // ---- change sets ----

    public static byte[] encodeChangeSet(FoldersTagsChangeSet cs) {
        // Each folder and tag always carries its entity id and revision; the parent, title and
        // label are set only when present, so a null parent is missing from the message rather
        // than sent as text.
        FoldersTagsChangeSetPB.Builder b = FoldersTagsChangeSetPB.newBuilder().setServerTimestamp(cs._serverTimestamp);
        for (Folder f : cs._folders) {
            FolderPB.Builder fb = FolderPB.newBuilder().setEntityId(f.getEntityId().toString()).setRevision(f.getRevision());
            // str turns a null parent UUID into null, which setIfNotNull then skips.
            setIfNotNull(fb::setEntityIdParent, str(f.getEntityIdParent()));
            setIfNotNull(fb::setTitle, f.getTitle());
            b.addFolders(fb);
        }
        for (Tag t : cs._tags) {
            TagPB.Builder tb = TagPB.newBuilder().setEntityId(t.getEntityId().toString()).setRevision(t.getRevision());
            setIfNotNull(tb::setEntityIdParent, str(t.getEntityIdParent()));
            setIfNotNull(tb::setLabel, t.getLabel());
            b.addTags(tb);
        }
        return b.build().toByteArray();
    }

    public static byte[] encodeChangeSet(CalendarChangeSet cs) {
        // Meal recipes go through encodeMealRecipe, and notes are encoded inline in list order.
        CalendarChangeSetPB.Builder b = CalendarChangeSetPB.newBuilder().setServerTimestamp(cs._serverTimestamp);
        for (SynchedMealRecipe mr : cs._mealRecipes)
            b.addMealRecipes(encodeMealRecipe(mr));
        for (CalendarNote note : cs._notes) {
            CalendarNotePB.Builder nb = CalendarNotePB.newBuilder().setEntityId(note.getEntityId().toString())
                    .setRevision(note.getRevision());
            setIfNotNull(nb::setDay, str(note.getDay()));
            // Meal and note type are sent as their int getVal values and left unset when null,
            // e.g. NoteType.GUESTS is sent as 1.
            if (note.getMeal() != null)
                nb.setMeal(note.getMeal().getVal());
            if (note.getNoteType() != null)
                nb.setNoteType(note.getNoteType().getVal());
            setIfNotNull(nb::setNote, note.getNote());
            b.addNotes(nb);
        }
        return b.build().toByteArray();
    }

    /**
     * Builds one meal recipe message with id, revision and ndx always set; the recipe id, day,
     * meal, service and title are set only when not null.
     */
    private static MealRecipePB encodeMealRecipe(SynchedMealRecipe mr) {
        MealRecipePB.Builder b = MealRecipePB.newBuilder().setEntityId(mr.getEntityId().toString())
                .setRevision(mr.getRevision()).setNdx(mr.getNdx());
        setIfNotNull(b::setRecipeEntityId, str(mr.getRecipeEntityId()));
        setIfNotNull(b::setDay, str(mr.getDay()));
        if (mr.getMeal() != null)
            b.setMeal(mr.getMeal().getVal());
        if (mr.getMealService() != null)
            b.setMealService(mr.getMealService().getVal());
        setIfNotNull(b::setTitle, mr.getTitle());
        return b.build();
    }

    public static byte[] encodeChangeSet(JSonItemsChangeSet cs) {
        // Each JSON item carries id, revision and item type; its JSON data is set only when
        // present.
        JsonItemsChangeSetPB.Builder b = JsonItemsChangeSetPB.newBuilder().setServerTimestamp(cs._serverTimestamp);
        for (JsonItem item : cs._items) {
            JsonItemPB.Builder ib = JsonItemPB.newBuilder().setEntityId(item.getEntityId().toString())
                    .setRevision(item.getRevision()).setItemType(item.getItemType());
            setIfNotNull(ib::setJsonData, item.getJsonData());
            b.addItems(ib);
        }
        return b.build().toByteArray();
    }

    public static byte[] encodeChangeSet(GroceryListItemsChangeSet cs) {
        // Category, checked flag and ndx are always set; only the item text can be absent.
        GroceryListItemsChangeSetPB.Builder b = GroceryListItemsChangeSetPB.newBuilder().setServerTimestamp(cs._serverTimestamp);
        for (GroceryListItem item : cs._items) {
            GroceryListItemPB.Builder ib = GroceryListItemPB.newBuilder().setEntityId(item.getEntityId().toString())
                    .setRevision(item.getRevision()).setCategory(item.isCategory()).setChecked(item.isChecked())
                    .setNdx(item.getNdx());
            setIfNotNull(ib::setItemText, item.getItemText());
            b.addItems(ib);
        }
        return b.build().toByteArray();
    }

    /**
     * Deleted entities sent on their own carry a server timestamp of 0.
     */
    public static byte[] encodeDeletedEntities(List<DeletedEntity> deletedEntities) {
        return encodeDeletedEntities(0, deletedEntities);
    }

    public static byte[] encodeChangeSet(DeletedEntitiesChangeSet cs) {
        // Merges every list of the change set into one, in the order allLists returns them;
        // getItemsCount only sizes the new list.
        List<DeletedEntity> all = new ArrayList<>(cs.getItemsCount());
        for (List<DeletedEntity> list : cs.allLists())
            all.addAll(list);
        return encodeDeletedEntities(cs._serverTimeStamp, all);
    }

    private static byte[] encodeDeletedEntities(long serverTimestamp, List<DeletedEntity> deletedEntities) {
        // Each deleted entity carries id and revision, plus its table name when not null.
        DeletedEntitiesChangeSetPB.Builder b = DeletedEntitiesChangeSetPB.newBuilder().setServerTimestamp(serverTimestamp);
        for (DeletedEntity e : deletedEntities) {
            DeletedEntityPB.Builder eb = DeletedEntityPB.newBuilder().setEntityId(e.getEntityId().toString())
                    .setRevision(e.getRevision());
            setIfNotNull(eb::setTableName, e.getTableName());
            b.addEntities(eb);
        }
        return b.build().toByteArray();
    }

    public static byte[] encodeChangeSet(RecipesChangesSet cs) {
        // Only the id and revision of each recipe meta are sent, not the recipe bodies.
        RecipesChangeSetPB.Builder b = RecipesChangeSetPB.newBuilder().setServerTimestamp(cs._serverTimestamp);
        for (RecipeMeta meta : cs._recipeMetas)
            b.addRecipes(revision(meta.getEntityId(), meta.getRevision()));
        return b.build().toByteArray();
    }

    // ---- sync results ----

    public static byte[] encodeSyncResult(ItemsSyncResult result) {
        // Each sync result carries the last revision plus the id and revision of every synced
        // item.
        return ItemsSyncResultPB.newBuilder().setLastRevision(result.getLastRevision())
                .addAllItems(revisions(result.getSynchedItemRevisions())).build().toByteArray();
    }

    public static byte[] encodeSyncResult(FolderTagsSyncResult result) {
        return FolderTagsSyncResultPB.newBuilder().setLastRevision(result.getLastRevision())
                .addAllFolders(revisions(result.getSynchedFoldersRevisions()))
                .addAllTags(revisions(result.getSynchedTagsRevisions())).build().toByteArray();
    }

    public static byte[] encodeSyncResult(CalendarSyncResult result) {
        return CalendarSyncResultPB.newBuilder().setLastRevision(result.getLastRevision())
                .addAllMealRecipes(revisions(result.getSynchedMealRecipesRevisions()))
                .addAllNotes(revisions(result.getSynchedCalendarNotesRevisions())).build().toByteArray();
    }

    public static byte[] encodeSyncResult(RecipeSyncResult result) {
        RecipeSyncResultPB.Builder b = RecipeSyncResultPB.newBuilder().setLastRevision(result.getLastRevision())
                .addAllPictures(revisions(result.getPicturesRevisions()));
        SynchedItemRevision rcpRev = result.getRecipeRevision();
        // Without a recipe revision the recipe field stays unset, while the picture revisions are
        // still sent.
        if (rcpRev != null)
            b.setRecipe(revision(rcpRev.getEntityId(), rcpRev.getRevision()));
        return b.build().toByteArray();
    }

    /**
     * A null list gives an empty list, so addAll on the builder always gets a list.
     */
    private static List<ItemRevisionPB> revisions(List<SynchedItemRevision> revisions) {
        List<ItemRevisionPB> list = new ArrayList<>();
        if (revisions != null) {
            for (SynchedItemRevision rev : revisions)
                list.add(revision(rev.getEntityId(), rev.getRevision()));
        }
        return list;
    }

    /**
     * entityId must not be null, since toString is called on it.
     */
    private static ItemRevisionPB revision(UUID entityId, long revision) {
        return ItemRevisionPB.newBuilder().setEntityId(entityId.toString()).setRevision(revision).build();
    }

    // ---- recipe body ----

    /**
     * Encodes a recipe to upload, with the entity ids of its folder and tags and all its pictures. A recipe of the top
     * folder goes out with no folder entity id: each device has its own top folder. The file of a
     * picture having local changes is sent along, as prepared by the image processor.
     */
    public static byte[] encodeRecipe(Recipe recipe, Folder folder, List<Tag> tags, String picturesDir,
                                      IImageProcessor imageProcessor) throws Exception {
        // The folder entity id is sent only for a folder whose getIdParent() is above 0: a folder
        // with idParent 0, or a null folder, sends none, while idParent 5 sends the folder's
        // entity id.
        RecipeBodyPB.Builder b = recipeBuilder(recipe, folder != null && folder.getIdParent() > 0 ? folder.getEntityId() : null);
        for (Tag tag : tags)
            b.addTagEntityIds(tag.getEntityId().toString());
        // Main pictures come first, then embedded ones, gathered in a new list so the recipe's own
        // picture lists are left unchanged.
        List<RecipePicture> pics = new ArrayList<>(recipe.getMainPictures().getPictures());
        pics.addAll(recipe.getEmbeddedPictures().getPictures());
        for (RecipePicture pic : pics) {
            RecipePicturePB.Builder pb = pictureBuilder(pic);
            // The path is built for every picture but read only when the picture has a local
            // change and the file exists.
            File file = new File(picturesDir, imageProcessor.generateRecipePicFileName(pic));
            // Pictures without a local change or without a file are sent with their metadata and
            // no image bytes.
            if (pic.getHasLocalChange() && file.isFile()) {
                File processed = imageProcessor.processImageBeforeSynch(file);
                pb.setImage(ByteString.copyFrom(FileUtils.readFileToByteArray(processed)));
                // The processed file is deleted only when it is a separate file, so the source
                // picture stays on disk.
                if (!processed.equals(file))
                    FileUtils.deleteQuietly(processed);
            }
            b.addPictures(pb);
        }
        return b.build().toByteArray();
    }

    /** Encodes a recipe to download: its pictures carry the url of their file, or the file itself (local file). */
    public static byte[] encodeRecipe(DownloadedRecipeBodyWithPics body) throws Exception {
        // The folder id comes straight from the recipe's getIdEntityFolder, with no top folder
        // check as in the upload encoding.
        RecipeBodyPB.Builder b = recipeBuilder(body._recipe, body._recipe.getIdEntityFolder());
        for (UUID tagId : body._tagIds)
            b.addTagEntityIds(tagId.toString());
        for (SyncedRecipePicture pic : body._pics) {
            RecipePicturePB.Builder pb = pictureBuilder(pic);
            // A picture may carry a url, image bytes, both or neither, depending on which of its
            // fields are set.
            setIfNotNull(pb::setUrl, pic.getUrlFileToDownload());
            if (pic.getLocalFile() != null)
                pb.setImage(ByteString.copyFrom(FileUtils.readFileToByteArray(new File(pic.getLocalFile()))));
            b.addPictures(pb);
        }
        return b.build().toByteArray();
    }

    private static RecipeBodyPB.Builder recipeBuilder(Recipe recipe, UUID folderEntityId) {
        // Entity id, revision, rating, favorite and tried flags are always set; every other field
        // is set only when its value is not null.
        RecipeBodyPB.Builder b = RecipeBodyPB.newBuilder().setEntityId(recipe.getEntityId().toString())
                .setRevision(recipe.getRevision()).setRating(recipe.getRating()).setFavorite(recipe.isFavorite())
                .setHasBeenTried(recipe.getHasBeenTried());
        setIfNotNull(b::setFolderEntityId, str(folderEntityId));
        setIfNotNull(b::setTitle, recipe.getTitle());
        setIfNotNull(b::setPresentation, recipe.getPresentation());
        setIfNotNull(b::setContent, recipe.getRecipeContentJson());
        // The name and url of the source link are set independently, so either one can be missing.
        if (recipe.getSourceLink() != null) {
            setIfNotNull(b::setSourceLinkName, recipe.getSourceLink().getName());
            setIfNotNull(b::setSourceLinkUrl, recipe.getSourceLink().getUrl());
        }
        if (recipe.getDifficulty() != null)
            b.setDifficulty(DifficultyData.forNumber(recipe.getDifficulty().getVal()));
        setIfNotNull(b::setIdMainPicture, recipe.getIdMainPicture());
        if (recipe.getCreationDate() != null)
            b.setCreationDate(recipe.getCreationDate().getTime());
        setIfNotNull(b::setMd5Hash, str(recipe.getMd5Hash()));
        return b;
    }

    /**
     * Fills the picture fields both recipe encodings share; the date is set only when not null,
     * and the image or url are left to the caller.
     */
    private static RecipePicturePB.Builder pictureBuilder(RecipePicture pic) {
        RecipePicturePB.Builder b = RecipePicturePB.newBuilder().setEntityId(pic.getEntityId().toString())
                .setRevision(pic.getRevision()).setNdx(pic.getPicNdx()).setEmbedded(pic.isEmbedded());
        if (pic.getDate() != null)
            b.setDate(pic.getDate().getTime());
        return b;
    }

    /**
     * Null-safe toString, so that UUIDs, dates and hashes can be passed to setIfNotNull.
     */
    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Skips null because protobuf builder setters throw NullPointerException on null; the field
     * then stays unset.
     */
    private static void setIfNotNull(Consumer<String> setter, String value) {
        if (value != null)
            setter.accept(value);
    }
}
