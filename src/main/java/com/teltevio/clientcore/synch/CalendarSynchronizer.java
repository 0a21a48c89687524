/*
 * Keeps the calendar's meal recipes and notes in step between the local database and the server in
 * both directions. syncFromServer downloads the change set between the stored group revision and
 * the account's last revision, applies each item in its own transaction, queues local-only items
 * for upload on a full sync, and then advances the revision. syncToServer sends every locally
 * changed item as one gzip-compressed change set and writes back the revisions the server returns.
 * The accessors and transaction manager come from AppComponents and the base class.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.data.ICalendarDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.CalendarChangeSet;
import com.teltevio.commons.items.syncv2.CalendarSyncResult;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.items.syncv2.SynchedMealRecipe;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CalendarSynchronizer extends EntitySynchronizer {

  /**
   * The account state is stored in the shared field before the revision window is read. Each item
   * is applied separately, so one failing item aborts the rest of the pass.
   */
  @Override
  void syncFromServer(AccountSyncState accountSyncState) throws Exception {

    //Get data from server
    _accountSyncState = accountSyncState;
    long fromRev = getFromRev(SyncEntityGroups.CALENDAR);
    long toRev = _accountSyncState.getLastRevision();

    // Returning here skips the download and leaves the stored revision as it is.
    if (noSyncNeeded(fromRev)) return;

    byte[] data = downloadChangeSet("/swebapi/sync/get_calendar_data", fromRev, toRev);

    CalendarChangeSet cs = PBEntitiesDecoder.decodeCalendarChangeSet(data);
    // The server timestamp from the change set is carried back into the shared account state.
    _accountSyncState.setServerTimeStamp(cs._serverTimestamp);

    //Sync calendar locally
    boolean localChange = false;
    for(SynchedMealRecipe item : cs._mealRecipes) {
      // The sync call comes before the OR so that it runs for every item; written the other way
      // round, short-circuiting would skip all items after the first change.
      localChange = syncMealRecipeLocally(item) || localChange;
    }
    for(CalendarNote note : cs._notes) {
      localChange = syncCalendarNoteLocally(note) || localChange;
    }

    markItemsToUploadOnFullSync(cs);
    // The revision only advances after every item has applied without throwing, so a failure makes
    // the next run fetch the same window again.
    updateEntityRevisionNumber(SyncEntityGroups.CALENDAR, toRev);
    if(localChange) {
      AppComponents.getAppEventBus().post(new SyncEvents.CalendarSynchedFromServerEvent());
    }
  }

  /**
   * Returns true only when the server copy was judged newer and was written locally, inside a
   * transaction that commits just for this item.
   */
  private boolean syncMealRecipeLocally(SynchedMealRecipe mealRecipe) throws Exception {

    boolean localChange = false;

    //Get data from local database
    try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {

      ICalendarDAO dao = AppComponents.getCalendarDAO();
      IRecipeDAO rcpDao = AppComponents.getRecipeDAO();

      // The local recipe id is needed both for the timeslot conflict lookup and for a newly added
      // meal recipe.
      int idRecipe = rcpDao.getIdFromEntityId(mealRecipe.getRecipeEntityId());
      MealRecipe localMealRecipe = dao.sync_getMealRecipe(mealRecipe.getEntityId());
      // The DAO's mark-modified method is passed in so that the inherited check can flag the local
      // row.
      ItemSyncState itemSyncState = getItemSyncState(localMealRecipe, mealRecipe.getEntityId(), mealRecipe.getRevision(), dao::sync_markMealRecipeModified);
      if (itemSyncState == ItemSyncState.NEWER_ON_SERVER) {

        localChange = true;

        MealRecipe conflictMealRecipe = dao.getMealRecipe(mealRecipe.getDay(), mealRecipe.getMeal(), idRecipe);
        //Check for a conflict: item exists locally on the same timeslot but with a different entityId
        if (conflictMealRecipe != null && (localMealRecipe==null || !conflictMealRecipe.getEntityId().equals(localMealRecipe.getEntityId()))) {
          try {
            //Disable trigger so it is not set as dirty
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            //Delete the conflicting item
            dao.sync_deleteMealRecipe(conflictMealRecipe.getEntityId());
          }
          finally {
            // Re-enabling happens in finally so that a failed delete cannot leave later writes on
            // this thread untracked.
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
          }
        }
        if (localMealRecipe == null) { //Add item
          mealRecipe.setIdRecipe(idRecipe);
          dao.sync_addMealRecipe(mealRecipe);
        } else { //Update item
          dao.sync_updateMealRecipe(mealRecipe);
        }
      }
      // This line is reached only without an exception; otherwise closing the resource ends the
      // transaction without committing.
      transaction.commit();
    }
    return localChange;
  }

  /**
   * Like the meal recipe case, except that a conflicting note in the same day, meal and type is
   * merged into the server note instead of being lost.
   */
  private boolean syncCalendarNoteLocally(CalendarNote note) throws Exception {

    boolean localChange = false;

    //Get data from local database
    try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {

      ICalendarDAO dao = AppComponents.getCalendarDAO();
      CalendarNote localNote = dao.getNote(note.getEntityId());
      ItemSyncState itemSyncState = getItemSyncState(localNote, note.getEntityId(), note.getRevision(), dao::sync_markCalendarNoteModified);
      if (itemSyncState == ItemSyncState.NEWER_ON_SERVER) {

        localChange = true;

        CalendarNote conflictedNote = dao.getNoteInMeal(note.getDay(), note.getMeal(), note.getNoteType());
        boolean textMerged = false;
        //Check for a conflict: item exists locally on the same timeslot but with a different entityId
        if (conflictedNote != null && (localNote==null || !conflictedNote.getEntityId().equals(localNote.getEntityId()))) {
          //Concatenate notes
          textMerged = true;
          // Example: local "buy milk" and server "bring bread" become "buy milk bring bread", with
          // the local text first.
          note.setNote(conflictedNote.getNote() + " " + note.getNote());
          try {
            //Disable trigger so it is not set as dirty
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            //Delete the conflicting item
            dao.deleteCalendarNote(conflictedNote.getEntityId());
          }
          finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
          }
        }
        if (localNote == null) { //Add item
          dao.sync_addCalendarNote(note);
        } else { //Update item
          dao.sync_updateCalendarNote(note);
        }
        // The merged text exists only on this device, so the note is flagged explicitly to send
        // the combined text back on the next upload.
        if(textMerged) {
          try {
            //Disable trigger so it is not set as dirty
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            //Mark modified to be uploaded on next sync
            dao.sync_markCalendarNoteModified(note.getEntityId());
          }
          finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
          }
        }
      }
      transaction.commit();
    }
    return localChange;
  }

  /**
   * Runs only on a full sync. It uses the whole downloaded change set to find local items the
   * server did not list.
   */
  private void markItemsToUploadOnFullSync(CalendarChangeSet cs) throws Exception {

    if(!isFullSync()) {
      return;
    }

    //Mark local items that were not on server to be uploaded
    Set<UUID> entitiesOnServer = new HashSet<>(cs.getItemsCount());
    for(SynchedMealRecipe item : cs._mealRecipes) {
      entitiesOnServer.add(item.getEntityId());
    }
    for(CalendarNote item : cs._notes) {
      entitiesOnServer.add(item.getEntityId());
    }

    try {
      try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
        //Disable trigger so it is not set as dirty
        UpdateLocalChangeTrigger.disableTriggerForThread(true);
        ICalendarDAO dao = AppComponents.getCalendarDAO();

        // Only items not already flagged are checked. Those missing from the server's set are
        // flagged so that syncToServer uploads them.
        List<UUID> idsToMark = dao.sync_getMealsRecipesIdsNotLocallyChanged();
        for(UUID id : idsToMark) {
          if(!entitiesOnServer.contains(id)) {
            dao.sync_markMealRecipeModified(id);
          }
        }

        idsToMark = dao.sync_getCalendarNotesIdsNotLocallyChanged();
        for(UUID id : idsToMark) {
          if(!entitiesOnServer.contains(id)) {
            dao.sync_markCalendarNoteModified(id);
          }
        }

        transaction.commit();
      }
    }
    finally {
      // The outer finally restores the trigger even if opening the transaction or committing
      // fails.
      UpdateLocalChangeTrigger.disableTriggerForThread(false);
    }
  }

  @Override
  void syncToServer() throws Exception {

    List<SynchedMealRecipe> recipes;
    List<CalendarNote> notes;

    // Loading only reads, so an auto-commit session is enough.
    try(ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
      recipes = AppComponents.getCalendarDAO().sync_loadChangedMealRecipes();
      notes = AppComponents.getCalendarDAO().sync_loadChangedCalendarNotes();
    }

    // With nothing changed locally, no request is sent.
    if(recipes.size() == 0 && notes.size() == 0) {
      return;
    }

    CalendarChangeSet cs = new CalendarChangeSet(recipes, notes);
    byte[] data = PBEntitiesEncoder.encodeChangeSet(cs);
    data = GZipUtil.compress(data);

    // The payload is encoded and then gzip-compressed. The response body is decompressed the same
    // way before decoding.
    ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_calendar_data", "changeset", data);
    if(response._statusCode != 200) {
      // On any status other than 200, no local revision is written.
      throw new UnexpectedServerResponse(response);
    }

    data = GZipUtil.decompress(response._data);
    CalendarSyncResult results = PBEntitiesDecoder.decodeCalendarSyncResult(data);

    try(ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
      ICalendarDAO dao = AppComponents.getCalendarDAO();

      // Each revision the server returns is stored on its matching meal recipe or note.
      for(SynchedItemRevision rev : results.getSynchedMealRecipesRevisions()) {
        dao.sync_updateMealRecipeRevision(rev);
      }
      for(SynchedItemRevision rev : results.getSynchedCalendarNotesRevisions()) {
        dao.sync_updateCalendarNoteRevision(rev);
      }

      transaction.commit();
    }

    // The group revision is updated from the results together with the number of items that were
    // sent.
    updateEntityRevisionNumber(SyncEntityGroups.CALENDAR, results, cs.getItemsCount());
  }
}
