/*
 * Turns protocol buffer byte arrays from the sync protocol into client entities, change sets and
 * sync results. Each public method parses one message type and copies its fields; every entity
 * goes through synced for its id and revision. String fields checked with has... become null when
 * absent, while numeric and boolean fields take the protobuf defaults. parseFrom reports malformed
 * bytes as an IOException, but a malformed id, date or enum value throws an unchecked exception
 * instead.
 */
package com.teltevio.commons.encoding.v2;

import com.teltevio.commons.encoding.v2.PBMessagesV2.*;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Difficulty;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.Link;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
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
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Decodes the protocol buffer messages written by PBEntitiesEncoder. Decoded entities carry the revision of the
 * sender and no local change.
 */
public class PBEntitiesDecoder {

    /**
     * The revisions sequence id must be UUID text; anything else makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public static AccountSyncState decode(byte[] data) throws IOException {
        AccountSyncStatePB pb = AccountSyncStatePB.parseFrom(data);
        return new AccountSyncState(pb.getCookId(), UUID.fromString(pb.getRevisionsSequenceId()), pb.getLastRevision(),
                pb.getFullSyncRequired(), pb.getServerTimestamp());
    }

    // ---- change sets ----

    public static FoldersTagsChangeSet decodeFoldersAndTagsChangeSet(byte[] data) throws IOException {
        // Folders and tags arrive in one message and keep their separate lists. An absent parent
        // id becomes a null parent, and each entity's id and revision come from the message.
        FoldersTagsChangeSetPB pb = FoldersTagsChangeSetPB.parseFrom(data);
        FoldersTagsChangeSet cs = new FoldersTagsChangeSet();
        cs._serverTimestamp = pb.getServerTimestamp();
        for (FolderPB fpb : pb.getFoldersList()) {
            Folder f = synced(new Folder(), fpb.getEntityId(), fpb.getRevision());
            f.setEntityIdParent(fpb.hasEntityIdParent() ? UUID.fromString(fpb.getEntityIdParent()) : null);
            f.setTitle(fpb.hasTitle() ? fpb.getTitle() : null);
            cs._folders.add(f);
        }
        for (TagPB tpb : pb.getTagsList()) {
            Tag t = synced(new Tag(), tpb.getEntityId(), tpb.getRevision());
            t.setEntityIdParent(tpb.hasEntityIdParent() ? UUID.fromString(tpb.getEntityIdParent()) : null);
            t.setLabel(tpb.hasLabel() ? tpb.getLabel() : null);
            cs._tags.add(t);
        }
        return cs;
    }

    public static CalendarChangeSet decodeCalendarChangeSet(byte[] data) throws IOException {
        CalendarChangeSetPB pb = CalendarChangeSetPB.parseFrom(data);
        List<SynchedMealRecipe> mealRecipes = new ArrayList<>(pb.getMealRecipesCount());
        for (MealRecipePB mpb : pb.getMealRecipesList()) {
            SynchedMealRecipe mr = synced(new SynchedMealRecipe(), mpb.getEntityId(), mpb.getRevision());
            mr.setRecipeEntityId(mpb.hasRecipeEntityId() ? UUID.fromString(mpb.getRecipeEntityId()) : null);
            // Days travel as ISO-8601 text read with LocalDate.parse; a malformed string throws
            // DateTimeParseException, which is not an IOException.
            mr.setDay(mpb.hasDay() ? LocalDate.parse(mpb.getDay()) : null);
            mr.setMeal(mpb.hasMeal() ? Meal.fromValue(mpb.getMeal()) : null);
            mr.setMealService(mpb.hasMealService() ? MealService.fromValue(mpb.getMealService()) : null);
            // ndx has no presence check, so an absent value reads as 0.
            mr.setNdx(mpb.getNdx());
            mr.setTitle(mpb.hasTitle() ? mpb.getTitle() : null);
            mealRecipes.add(mr);
        }
        List<CalendarNote> notes = new ArrayList<>(pb.getNotesCount());
        for (CalendarNotePB npb : pb.getNotesList()) {
            CalendarNote note = synced(new CalendarNote(), npb.getEntityId(), npb.getRevision());
            note.setDay(npb.hasDay() ? LocalDate.parse(npb.getDay()) : null);
            note.setMeal(npb.hasMeal() ? Meal.fromValue(npb.getMeal()) : null);
            note.setNoteType(npb.hasNoteType() ? CalendarNote.NoteType.fromValue(npb.getNoteType()) : null);
            note.setNote(npb.hasNote() ? npb.getNote() : null);
            notes.add(note);
        }
        // The server timestamp is set on the change set after it is built from the two lists.
        CalendarChangeSet cs = new CalendarChangeSet(mealRecipes, notes);
        cs._serverTimestamp = pb.getServerTimestamp();
        return cs;
    }

    public static JSonItemsChangeSet decodeJsonItemsChangeSet(byte[] data) throws IOException {
        JsonItemsChangeSetPB pb = JsonItemsChangeSetPB.parseFrom(data);
        List<JsonItem> items = new ArrayList<>(pb.getItemsCount());
        for (JsonItemPB ipb : pb.getItemsList()) {
            JsonItem item = synced(new JsonItem(), ipb.getEntityId(), ipb.getRevision());
            // The item type is copied without a presence check and so defaults when absent, while
            // JSON data becomes null.
            item.setItemType(ipb.getItemType());
            item.setJsonData(ipb.hasJsonData() ? ipb.getJsonData() : null);
            items.add(item);
        }
        JSonItemsChangeSet cs = new JSonItemsChangeSet(items);
        cs._serverTimestamp = pb.getServerTimestamp();
        return cs;
    }

    public static GroceryListItemsChangeSet decodeGroceryListItemsChangeSet(byte[] data) throws IOException {
        GroceryListItemsChangeSetPB pb = GroceryListItemsChangeSetPB.parseFrom(data);
        List<GroceryListItem> items = new ArrayList<>(pb.getItemsCount());
        for (GroceryListItemPB ipb : pb.getItemsList()) {
            GroceryListItem item = synced(new GroceryListItem(), ipb.getEntityId(), ipb.getRevision());
            item.setItemText(ipb.hasItemText() ? ipb.getItemText() : null);
            // Category, checked state and ndx have no presence check: an absent value reads as 0
            // or false.
            item.setCategory(ipb.getCategory());
            item.setChecked(ipb.getChecked());
            item.setNdx(ipb.getNdx());
            items.add(item);
        }
        GroceryListItemsChangeSet cs = new GroceryListItemsChangeSet(items);
        cs._serverTimestamp = pb.getServerTimestamp();
        return cs;
    }

    public static DeletedEntitiesChangeSet decodeDeletedEntitiesChangeSet(byte[] data) throws IOException {
        DeletedEntitiesChangeSetPB pb = DeletedEntitiesChangeSetPB.parseFrom(data);
        return new DeletedEntitiesChangeSet(pb.getServerTimestamp(), decodeDeletedEntities(pb));
    }

    public static List<DeletedEntity> decodeDeletedEntities(byte[] data) throws IOException {
        // Parses the same message type as decodeDeletedEntitiesChangeSet but returns only the
        // entity list, without the server timestamp.
        return decodeDeletedEntities(DeletedEntitiesChangeSetPB.parseFrom(data));
    }

    private static List<DeletedEntity> decodeDeletedEntities(DeletedEntitiesChangeSetPB pb) {
        List<DeletedEntity> entities = new ArrayList<>(pb.getEntitiesCount());
        for (DeletedEntityPB epb : pb.getEntitiesList())
            entities.add(new DeletedEntity(UUID.fromString(epb.getEntityId()),
                    epb.hasTableName() ? epb.getTableName() : null, epb.getRevision()));
        return entities;
    }

    public static RecipesChangesSet decodeRecipesChangeSet(byte[] data) throws IOException {
        RecipesChangeSetPB pb = RecipesChangeSetPB.parseFrom(data);
        // This change set lists only the id and revision of each changed recipe; recipe bodies
        // come through decodeRecipe.
        List<RecipeMeta> metas = new ArrayList<>(pb.getRecipesCount());
        for (ItemRevisionPB rpb : pb.getRecipesList())
            metas.add(new RecipeMeta(UUID.fromString(rpb.getEntityId()), rpb.getRevision()));
        return new RecipesChangesSet(pb.getServerTimestamp(), metas);
    }

    // ---- sync results ----

    public static ItemsSyncResult decodeItemsSyncResult(byte[] data) throws IOException {
        ItemsSyncResultPB pb = ItemsSyncResultPB.parseFrom(data);
        // Each sync result pairs the server's last revision with the new revision of every item
        // the server accepted.
        return new ItemsSyncResult(pb.getLastRevision(), revisions(pb.getItemsList()));
    }

    public static FolderTagsSyncResult decodeFolderAndTagsSyncResult(byte[] data) throws IOException {
        FolderTagsSyncResultPB pb = FolderTagsSyncResultPB.parseFrom(data);
        return new FolderTagsSyncResult(pb.getLastRevision(), revisions(pb.getFoldersList()), revisions(pb.getTagsList()));
    }

    public static CalendarSyncResult decodeCalendarSyncResult(byte[] data) throws IOException {
        CalendarSyncResultPB pb = CalendarSyncResultPB.parseFrom(data);
        return new CalendarSyncResult(pb.getLastRevision(), revisions(pb.getMealRecipesList()), revisions(pb.getNotesList()));
    }

    public static RecipeSyncResult decodeRecipeSyncResult(byte[] data) throws IOException {
        RecipeSyncResultPB pb = RecipeSyncResultPB.parseFrom(data);
        // A result without a recipe revision gives null, while its picture list may still hold
        // entries.
        return new RecipeSyncResult(pb.getLastRevision(), pb.hasRecipe() ? revision(pb.getRecipe()) : null,
                revisions(pb.getPicturesList()));
    }

    /**
     * The list is sized to the input and keeps its order, so revisions line up with the message's
     * item order.
     */
    private static List<SynchedItemRevision> revisions(List<ItemRevisionPB> pbs) {
        List<SynchedItemRevision> list = new ArrayList<>(pbs.size());
        for (ItemRevisionPB pb : pbs)
            list.add(revision(pb));
        return list;
    }

    private static SynchedItemRevision revision(ItemRevisionPB pb) {
        return new SynchedItemRevision(UUID.fromString(pb.getEntityId()), pb.getRevision());
    }

    // ---- recipe body ----

    /**
     * Decodes a recipe body, uploaded or downloaded. The file of a picture sent along is written to a temporary
     * file: its local file.
     */
    public static DownloadedRecipeBodyWithPics decodeRecipe(byte[] data) throws IOException {
        RecipeBodyPB pb = RecipeBodyPB.parseFrom(data);
        // The recipe body goes through the same synced helper as the other entities.
        Recipe recipe = synced(new Recipe(), pb.getEntityId(), pb.getRevision());
        recipe.setIdEntityFolder(pb.hasFolderEntityId() ? UUID.fromString(pb.getFolderEntityId()) : null);
        recipe.setTitle(pb.hasTitle() ? pb.getTitle() : null);
        recipe.setPresentation(pb.hasPresentation() ? pb.getPresentation() : null);
        recipe.setRecipeContentJson(pb.hasContent() ? pb.getContent() : null);
        // A Link is always created, so a decoded recipe never has a null source link, only null
        // name and url inside it.
        Link link = new Link();
        link.setName(pb.hasSourceLinkName() ? pb.getSourceLinkName() : null);
        link.setUrl(pb.hasSourceLinkUrl() ? pb.getSourceLinkUrl() : null);
        recipe.setSourceLink(link);
        // The protobuf enum's number is mapped through Difficulty.fromValue, the same int value
        // the database handler stores.
        recipe.setDifficulty(Difficulty.fromValue(pb.getDifficulty().getNumber()));
        recipe.setRating(pb.getRating());
        recipe.setFavorite(pb.getFavorite());
        recipe.setHasBeenTried(pb.getHasBeenTried());
        recipe.setIdMainPicture(pb.hasIdMainPicture() ? pb.getIdMainPicture() : null);
        // Dates travel as epoch milliseconds and are turned into a Date; an absent date becomes
        // null.
        recipe.setCreationDate(pb.hasCreationDate() ? new Date(pb.getCreationDate()) : null);
        // The MD5 hash is carried as UUID text and must parse as one.
        recipe.setMd5Hash(pb.hasMd5Hash() ? UUID.fromString(pb.getMd5Hash()) : null);

        List<UUID> tagIds = new ArrayList<>(pb.getTagEntityIdsCount());
        for (String tagId : pb.getTagEntityIdsList())
            tagIds.add(UUID.fromString(tagId));

        List<SyncedRecipePicture> pics = new ArrayList<>(pb.getPicturesCount());
        for (RecipePicturePB ppb : pb.getPicturesList()) {
            SyncedRecipePicture pic = synced(new SyncedRecipePicture(), ppb.getEntityId(), ppb.getRevision());
            pic.setPicNdx(ppb.getNdx());
            pic.setEmbedded(ppb.getEmbedded());
            pic.setDate(ppb.hasDate() ? new Date(ppb.getDate()) : null);
            pic.setUrlFileToDownload(ppb.hasUrl() ? ppb.getUrl() : null);
            // A picture without image bytes keeps no local file and relies on its download URL.
            // The temporary file is not deleted here.
            if (ppb.hasImage()) {
                File file = File.createTempFile("cdr_", ".jpg");
                FileUtils.writeByteArrayToFile(file, ppb.getImage().toByteArray());
                pic.setLocalFile(file.getAbsolutePath());
            }
            pics.add(pic);
        }
        return new DownloadedRecipeBodyWithPics(recipe, tagIds, pics);
    }

    /**
     * Sets the entity id from its text form and the sender's revision, clears the local-change
     * flag, and returns the same object so callers can build and set up an entity in one
     * expression.
     */
    private static <T extends ClientSyncedEntity> T synced(T entity, String entityId, long revision) {
        entity.setEntityId(UUID.fromString(entityId));
        entity.setRevision(revision);
        entity.setHasLocalChange(false);
        return entity;
    }
}
