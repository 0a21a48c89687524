/*
 * Runs two-way synchronization of the local collection with the server account on a background
 * thread and reports progress and results through the app event bus. A start first logs in
 * asynchronously, then a worker thread fetches the account sync state, checks it against the
 * stored account and revision sequence, pulls each entity kind from the server, pushes local
 * changes back, and stores the server timestamp. A TaskState guarded by a ReentrantLock tracks
 * IDLE, IN_PROGRESS and PAUSED, and waiters block on a condition until the state returns to IDLE.
 * Cancellation is a volatile flag checked only at progress checkpoints.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.CollectionConfig;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger;
import com.teltevio.clientcore.data.ibatis.MyBatis;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.clientcore.utils.OKHttpClient;
import com.teltevio.clientcore.utils.TaskState;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.items.AccountCredentials;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.google.common.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.RequestBody;

public class SyncService implements ISyncService {

	/**
	 * Holds the running state and last result; every state change goes through updateRunningState
	 * so idle waiters are signalled.
	 */
	private final TaskState _syncTaskState;
	private final ReentrantLock _lock;
	private final Condition _idleCondition;
	/**
	 * Set only on the worker thread for the length of one sync and cleared in its finally block.
	 */
	private AccountSyncState _accountSyncState;
	private IAppEventBus _appEventBus = AppComponents.getAppEventBus();
	/**
	 * Volatile because stopSynch writes it from caller or event threads while the worker thread
	 * reads it in onProgress.
	 */
	private volatile boolean _cancelRequest = false;

	public SyncService() {
		// Registering makes this instance receive the app lifecycle events below and its own
		// SyncCompletedEvent posts.
		_appEventBus.register(this);
		_syncTaskState = new TaskState();
		_lock = new ReentrantLock();
		_idleCondition = _lock.newCondition();
	}

	@Override
	public void startSynch() {
		startSyncSession(false);
	}

	@Override
	public void stopSynch() {
		// The flag is set only while a sync is running; a stale flag is also cleared by
		// startSyncSession before each new run.
		if(isRunning()) {
			_cancelRequest = true;
		}
	}

	@Override
	public boolean isRunning() {
		return _syncTaskState.getRunningState() == TaskState.RunningState.IN_PROGRESS;
	}

	@Override
	public boolean isCancelling() {
		return _cancelRequest;
	}
	@Override
	public void waitForSyncTermination(boolean interrupt, boolean pause) {
		_lock.lock();
		try {
			// Loops because a wakeup does not guarantee IDLE. With interrupt set, cancellation is
			// requested again on each wakeup. PAUSED also keeps this loop waiting, since only IDLE
			// ends it.
			while (_syncTaskState.getRunningState() != TaskState.RunningState.IDLE) {
				if(interrupt) {
					stopSynch();
				}
				_idleCondition.await();
			}
			// A PAUSED state makes startSyncSession refuse new runs until reactivateService
			// returns the state to IDLE.
			if (pause){
				updateRunningState(TaskState.RunningState.PAUSED);
			}
		}
		catch (Exception e) {
			Logger.error(e);
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		finally {
			_lock.unlock();
		}
	}

	@Override
	public void reactivateService() {
		if (_syncTaskState.getRunningState() == TaskState.RunningState.PAUSED) {
			updateRunningState(TaskState.RunningState.IDLE);
		}
	}

	/**
	 * Pause and resume leave a running sync untouched; only stop, quit and collection close
	 * request cancellation.
	 */
	@Override
	@Subscribe
	public void onAppPause(AppEvents.AppPauseEvent pauseEvent) {

	}

	@Override
	@Subscribe
	public void onAppStop(AppEvents.AppStopEvent stopEvent) {
		stopSynch();
	}

	@Override
	@Subscribe
	public void onAppResume(AppEvents.AppResumeEvent resumeEvent) {

	}

	@Override
	@Subscribe
	public void onBeforeApplicationQuit(AppEvents.OnBeforeApplicationQuitEvent quitEvent) {
		stopSynch();
	}

	@Subscribe
	public void onCollectionAboutToCloseEvent(AppEvents.CollectionAboutToCloseEvent event) {
		stopSynch();
	}

	@Subscribe
	public void onSyncCompletedEvent(SyncEvents.SyncCompletedEvent event) {

		// Each completion event maps to a last result: no error is SUCCESS, SYNCH_CANCELLED is
		// INTERRUPTED, and anything else is ERROR. The state then returns to IDLE, which may
		// already be the case.
		if (event.getError() == null) {
			_syncTaskState.setLastResult(TaskState.TaskResult.SUCCESS);
		}
		else if (event.getError() == SyncEvents.SynchError.SYNCH_CANCELLED) {
			_syncTaskState.setLastResult(TaskState.TaskResult.INTERRUPTED);
		}
		else {
			_syncTaskState.setLastResult(TaskState.TaskResult.ERROR);
		}
		updateRunningState(TaskState.RunningState.IDLE);
	}

	private void updateRunningState(TaskState.RunningState runningState) {
		// This check runs before taking the lock; the lock is reentrant, so calls made while
		// startSyncSession holds it do not deadlock.
		if (_syncTaskState.getRunningState() == runningState) {
			return;
		}

		try {
			_lock.lock();

			_syncTaskState.setRunningState(runningState);
			if (runningState == TaskState.RunningState.IDLE) {
				_idleCondition.signalAll();
			}
		} finally {
			_lock.unlock();
		}
	}

	private void startSyncSession(boolean silentMode) {

		try {
			_lock.lock();

			// The check and the switch to IN_PROGRESS happen under one lock hold, so two
			// concurrent starts cannot both proceed.
			if (_syncTaskState.getRunningState() == TaskState.RunningState.IN_PROGRESS ||
				_syncTaskState.getRunningState() == TaskState.RunningState.PAUSED) {
				return;
			}
			_cancelRequest = false;
			updateRunningState(TaskState.RunningState.IN_PROGRESS);
		} finally {
			_lock.unlock();
		}

		try {
			// Login is asynchronous. True starts the worker thread, false clears credentials, and
			// an exception reports a generic failure. Each failure path sets IDLE itself.
			AppComponents.getAppServerSession().loginUser(
				loggedIn -> {
					if (loggedIn) {
						syncCollection(silentMode);
					} else {
						handleLoginFailure(silentMode);
					}
				},
				exception -> handleFailure(silentMode, exception)
			);
		} catch (AppServerSession.NoCredentialsException e) {
			// The state is not reset here; with silentMode false the posted event reaches
			// onSyncCompletedEvent, which sets IDLE.
			if (!silentMode) {
				_appEventBus.post(new SyncEvents.SyncCompletedEvent(false, SyncEvents.SynchError.SYNCH_CREDENTIALS_REQUESTED));
			}
		}
	}

	private void syncCollection(boolean silentMode) {

		Thread synchronizeThread = new Thread(()-> {

			boolean completed = false;

			try {
				// Marks writes made during the sync for the change and delete triggers; the
				// finally block clears both marks even on failure.
				UpdateLocalChangeTrigger.setIsSyncServiceThread(true);
				DeletedEntitiesTrigger.setIsSyncServiceThread(true);

				_appEventBus.post(new SyncEvents.SyncStartingEvent());

				_accountSyncState = getAccountSynchStateFromServer();

				// A false result means a completion event was already posted, so the thread just
				// returns and the finally block sets IDLE.
				if (!validateAccountSyncState(silentMode)) {
					return;
				}

				EntitySynchronizer foldersAndTagsSyncher = new FoldersTagsSynchronizer();
				EntitySynchronizer deletedEntitiesSyncher = new DeletedEntitiesSynchronizer();
				EntitySynchronizer rcpSyncher = new RecipesSynchronizer();
				EntitySynchronizer jsonItemsSyncher = new JsonItemsSynchronizer();
				EntitySynchronizer calendarSyncher = new CalendarSynchronizer();
				EntitySynchronizer groceryListItemsSynchronizer = new GroceryListItemsSynchronizer();

				// Each onProgress call is also a cancellation point: a pending stop throws
				// CancelledException here and skips all later steps, including commitSyncState.
				onProgress(2);

				// Server to client sync
				foldersAndTagsSyncher.syncFromServer(_accountSyncState);
				onProgress(5);
				rcpSyncher.syncFromServer(_accountSyncState);
				onProgress(40);
				calendarSyncher.syncFromServer(_accountSyncState);
				onProgress(43);
				jsonItemsSyncher.syncFromServer(_accountSyncState);
				onProgress(46);
				groceryListItemsSynchronizer.syncFromServer(_accountSyncState);
				onProgress(50);
				// delete entities sync must be last in 'from server'
				deletedEntitiesSyncher.syncFromServer(_accountSyncState);

				if(_accountSyncState.isRequireFullReindex()) {
					AppComponents.getReindexer().reindexRecipes(null);
				}

				// client to server sync
				foldersAndTagsSyncher.syncToServer();
				onProgress(55);
				rcpSyncher.syncToServer();
				onProgress(90);
				calendarSyncher.syncToServer();
				onProgress(93);
				jsonItemsSyncher.syncToServer();
				onProgress(96);
				groceryListItemsSynchronizer.syncToServer();
				onProgress(99);
				deletedEntitiesSyncher.syncToServer();
				// The timestamp is stored only after every push succeeds, so a failed or cancelled
				// run makes the next request reuse the previous lastSyncTime.
				commitSyncState(_accountSyncState);

				completed = true;

			}
			catch (EntitySynchronizer.NotInSyncException ex) {
				Logger.info("Synchro has been interrupted. Cause: NotInSyncException. " + ex.getMessage());
				// Always handled as silent, so the error is logged and no message box appears,
				// whatever silentMode was.
				handleFailure(true, ex); // we pass true to log the error instead of showing the message box.
			}
			catch (CancelledException ignored) {
				// User has cancelled the sync.
				_appEventBus.post(new SyncEvents.SyncCompletedEvent(silentMode, SyncEvents.SynchError.SYNCH_CANCELLED));
			}
			catch (Exception ex) {
				handleFailure(silentMode, ex);
			}
			finally {
				UpdateLocalChangeTrigger.setIsSyncServiceThread(false);
				DeletedEntitiesTrigger.setIsSyncServiceThread(false);
				_accountSyncState = null;
				// The state becomes IDLE before the completion events are posted, so waiters can
				// wake before listeners see success.
				updateRunningState(TaskState.RunningState.IDLE);

				if (completed ) {
					fireSynchCompleted(silentMode);
				}
			}
		}, "Synchronization Service");

		synchronizeThread.start();
	}

	private boolean validateAccountSyncState(boolean silentMode) throws Exception {

		String collectionSyncAccountId = AppComponents.getCollectionConfig().get(CollectionConfig.SYNC_ID);
		String syncRevSequenceId = AppComponents.getCollectionConfig().get(CollectionConfig.SYNC_REV_SEQUENCE_ID);

		// There are three cases. With no stored account, the collection adopts this one. With a
		// stored account that differs from the server's cook id, for example "42" against 7, the
		// run stops and a switch confirmation is requested. With a matching account but a
		// different revision sequence, local sync metadata is reset and rewritten before
		// continuing.
		if (collectionSyncAccountId == null) {
			updateCollectionSyncData(); // If it's a newly created collection, we accept to update the data and sync using the new account.
			return true;
		}
		else if (!collectionSyncAccountId.equals(String.valueOf(_accountSyncState.getCookId()))) {
			// If the collection had been synced with another account before we ask the user to confirm his wish to continue with the new account.
			_appEventBus.post(new SyncEvents.SyncCompletedEvent(silentMode, SyncEvents.SynchError.NEED_ACCOUNT_SWITCH_CONFIRMATION));
			return false;
		}
		else if (!syncRevSequenceId.equals(_accountSyncState.getRevisionsSequenceId().toString())) {
			// If the server revision sequence has changed, we reset the local revisions.
			resetLocalSyncMetaData();
			updateCollectionSyncData();
		}

		return true;
	}

	@Override
	public void resetLocalSyncMetaData() throws Exception {

		// Marks every synced row as locally changed with revision -1 so the next push resends
		// everything. It also deletes config rows whose key matches 'SYNC_%', where the SQL
		// underscore matches any single character.
		final String resetSqlScript =
			"update folders set local_change = 1, revision = -1;\n" +
			"update tags set local_change = 1, revision = -1;\n"+
			"update recipes set local_change = 1, revision = -1;\n" +
			"update recipe_pictures set local_change = 1, revision = -1;\n" +
			"update meals_recipes set local_change = 1, revision = -1;\n" +
			"update json_items set local_change = 1, revision = -1;\n" +
			"update calendar_notes set local_change = 1, revision = -1;\n" +
			"update deleted_entities set local_change = 1, revision = -1;\n" +
			"update grocery_list_items set local_change = 1, revision = -1;\n" +
			"delete from config where conf_key like 'SYNC_%';\n";

		try {
			// The trigger is turned off for this thread only while the script runs, and the
			// finally block turns it back on even if the script throws.
			UpdateLocalChangeTrigger.disableTriggerForThread(true);
			MyBatis.executeScript(resetSqlScript);
		} finally {
			UpdateLocalChangeTrigger.disableTriggerForThread(false);
		}
	}

	private void updateCollectionSyncData() throws Exception {
		// The three keys are written inside one auto-commit session. String.valueOf turns a null
		// email into the text "null".
		try (ITransactionManager.DBTransaction tx = AppComponents.getTransactionManager().openAutoCommitSession()) {

			AppComponents.getCollectionConfig().set(CollectionConfig.SYNC_ID, String.valueOf(_accountSyncState.getCookId()));
			AppComponents.getCollectionConfig().set(CollectionConfig.SYNC_REV_SEQUENCE_ID, _accountSyncState.getRevisionsSequenceId().toString());

			AccountCredentials currentAccount = AppConfig.getConfigValues().synchCredentials;
			AppComponents.getCollectionConfig().set(CollectionConfig.SYNC_EMAIL, String.valueOf(currentAccount.getEmail()));
		}
	}

	private void commitSyncState(AccountSyncState accountSyncState) throws Exception {
		try (ITransactionManager.DBTransaction tx = AppComponents.getTransactionManager().openAutoCommitSession()) {

			AppComponents.getCollectionConfig().setLong(CollectionConfig.SYNC_LAST_SERVER_TIMESTAMP, accountSyncState.getServerTimeStamp());
		}
	}

	private AccountSyncState getAccountSynchStateFromServer() throws Exception {

		// With no stored timestamp, 0 is sent as lastSyncTime, as on a first sync or after a reset
		// that removed the key.
		final long serverTimestamp = AppComponents.getCollectionConfig().getLong(CollectionConfig.SYNC_LAST_SERVER_TIMESTAMP, 0L);

		HashMap<String, String> params = new HashMap<>(1);
		params.put("lastSyncTime", String.valueOf(serverTimestamp));
		RequestBody reqBody = OKHttpClient.createRequestBody(params);

		ByteArrayResponse response = AppComponents.getHttpClient().callBinWebApi("/swebapi/sync/get_account_sync_state", reqBody);

		validateResponse(response);

		// The body is decoded only after validateResponse has confirmed status 200.
		return PBEntitiesDecoder.decode(response._data);
	}

	private void validateResponse(ByteArrayResponse response) throws UnexpectedServerResponse {
		// Any status other than 200, including other 2xx codes, becomes an
		// UnexpectedServerResponse that the worker reports as a generic failure.
		if (response._statusCode != HttpURLConnection.HTTP_OK)
			throw new UnexpectedServerResponse(response);
	}

	private void handleLoginFailure(boolean silentMode) {
		updateRunningState(TaskState.RunningState.IDLE);
		// Rejected credentials are removed, so a later start goes down the NoCredentialsException
		// path until new ones are supplied.
		AppComponents.getAccountManager().removeCredentials();
		_appEventBus.post(new SyncEvents.SyncCompletedEvent(silentMode, SyncEvents.SynchError.AUTHENTICATION_FAILED));
	}

	private void handleFailure(boolean silentMode, Exception e) {
		updateRunningState(TaskState.RunningState.IDLE);
		// Silent runs only log the exception, while interactive runs show it to the user. Both
		// then post SYNCH_GENERIC_ERROR, which onSyncCompletedEvent records as ERROR.
		if(silentMode) {
			Logger.error(e);
		}
		else {
			AppComponents.getErrorHandler().showGenericErrorMessage(e);
		}

		_appEventBus.post(new SyncEvents.SyncCompletedEvent(silentMode,SyncEvents.SynchError.SYNCH_GENERIC_ERROR));
	}

	private void onProgress(int percent) throws CancelledException {
		// The cancel flag is checked before posting, so a cancelled step never reports its
		// percentage.
		if (_cancelRequest )
			throw new CancelledException();

		_appEventBus.post(new SyncEvents.SyncProgressEvent(ClientCoreRes.text("synchclienthttp.synch_in_progress"),percent));
	}

	private void fireSynchCompleted(boolean silentMode) {
		// The 100% progress event is posted before the error-free completion event, which
		// onSyncCompletedEvent turns into SUCCESS.
		_appEventBus.post(new SyncEvents.SyncProgressEvent(ClientCoreRes.text("synchclient.synchdone"), 100));
		_appEventBus.post(new SyncEvents.SyncCompletedEvent(silentMode));
	}
}
