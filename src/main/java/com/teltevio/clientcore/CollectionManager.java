/*
 * Opens, creates, closes, moves, backs up and restores a recipe collection directory, with one
 * collection open at a time. Opening runs on a worker thread: it closes the current collection,
 * validates or creates the folder, takes a host-named file lock on desktop, may convert a V1
 * layout to V2, initialises MyBatis, then migrates and reindexes or seeds sample recipes. The
 * outcome is posted as a CollectionOpenedEvent, which is held in _pendingEvent until
 * ApplicationReadyEvent arrives. Move, backup and restore each close the collection, run a
 * MonitorableTask and reopen a collection through the same asynchronous path. CollectionFileFilter
 * decides which files count as collection content for listing, moving and restore rollback.
 */
package com.teltevio.clientcore;

import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.clientcore.data.SqlTask;
import com.teltevio.clientcore.data.ibatis.MyBatis;
import com.teltevio.clientcore.updater.IV1ToV2Updater;
import com.teltevio.clientcore.updater.MigrationScript;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.utils.DateFormatters;
import com.teltevio.commons.utils.DirUtils;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.MonitorableTask;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lock state is static and shared by every instance, while the open collection and event buffering
 * are per instance.
 */
public class CollectionManager implements ICollectionManager {

  /**
   * Non-null only while a collection is open; isCollectionOpen, getCurrentCollectionDir and
   * closeCollection all key off it.
   */
  private CollectionDirs _currentCollectionInfo;

  /**
   * The OS lock on rcpcollection.lock, set by tryLock in lockCollection; unlockCollection treats
   * non-null as "locked" and clears only this field, leaving the file and channel fields as they
   * were.
   */
  private static FileLock _lock;
  private static File _lockedFile;
  private static FileChannel _lockedFileChannel;

  /**
   * Until ApplicationReadyEvent arrives, opened events are stored rather than posted and
   * CollectionOpeningEvent is not posted at all.
   */
  private boolean _mainAppReady;
  /**
   * Holds only the latest opened event fired before the app was ready; a second one overwrites the
   * first.
   */
  private AppEvents.CollectionOpenedEvent _pendingEvent;
  private String _lastCollectionOpeningProgressMessage = "";

  //==========================================================================================

  public static enum CollectionErrorCodes {
    /**
     * Each name is also a resource key suffix: "CollectionErrorCodes." + name gives the localized
     * text, formatted with the directory as its argument.
     */
    DatabaseMissing,
    PhotosDirMissing,
    IndexDirMissing,
    FolderDoesNotExist,
    WrongVersion,
    LockFailed,
    UnknownError,
    UserDeclinedToUpgrade
  }

  /**
   * Carries an error code and a user-facing message from the open thread into the failed
   * CollectionOpenedEvent.
   */
  private static class CollectionOpenException extends Exception {

    private CollectionErrorCodes _errorCode;
    private String _userMessage;

    /**
     * Leaves both the error code and user message null.
     */
    private CollectionOpenException() {

    }

    /**
     * Sets only the exception message; the caller must fill _errorCode and _userMessage, as
     * createIsLockedException does.
     */
    private CollectionOpenException(String message) {
      super(message);
    }

    /**
     * The localized text is a MessageFormat pattern that receives the directory, and the user
     * message is the same text as the exception message.
     */
    CollectionOpenException(CollectionErrorCodes errorCode, String dir) {
      super(MessageFormat.format(ClientCoreRes.text("CollectionErrorCodes." + errorCode.name()), dir));
      _errorCode = errorCode;
      _userMessage = getMessage();
    }

    /**
     * explainMessage is the already-localized text returned by lockCollection; it is formatted
     * again with the directory so it may also reference it.
     */
    static CollectionOpenException createIsLockedException(String explainMessage, String dir) {
      String message = MessageFormat.format(explainMessage, dir);
      CollectionOpenException ex = new CollectionOpenException(message);
      ex._errorCode = CollectionErrorCodes.LockFailed;
      ex._userMessage = message;
      return ex;
    }

    public CollectionErrorCodes getErrorCode() {
      return _errorCode;
    }

    public String getUserMessage() {
      return _userMessage;
    }
  }

//===========================================================================================


  private static String lockCollection(String dir) {

    // Returns null when the lock is held or locking is skipped (mobile platform, or missing
    // directory), otherwise a localized reason. The lock file stores the host name of the machine
    // that opened the collection: a file naming another host is refused, while one naming this
    // host, such as one left after a crash, is reused.
    if (AppConfig.get().platform().isMobile())
      return null;

    File userDir = new File(dir);
    if (!userDir.exists())
      return null;


    // Cleared first so the null check after the try reflects only this attempt's tryLock.
    _lockedFile = null;
    _lock = null;

    try {
      _lockedFile = new File(dir + AppConfig.FILE_SEP + "rcpcollection.lock");
      if (_lockedFile.exists()) {
        String lockedFileContent = FileUtils.readFileToString(_lockedFile, StandardCharsets.UTF_8);
        // Exact comparison with the current host name; the file normally holds just the name
        // written below, so a leftover file from this machine matches.
        boolean itWasThisComputer = lockedFileContent.equals(AppComponents.getPlatformServices().getDeviceHostName());
        if (!itWasThisComputer) {
          // Non-empty content naming another host puts that name into the message; empty content
          // gives a message without it.
          if (StringUtils.isNotEmpty(lockedFileContent)) {
            return ClientCoreRes.text("collectionmanager.error.in_use1") + lockedFileContent + ClientCoreRes.text("collectionmanager.error.in_use2");
          }
          return ClientCoreRes.text("collectionmanager.error.in_use3");
        }
      } else {
        _lockedFile.createNewFile();
      }

      _lockedFileChannel = new RandomAccessFile(_lockedFile, "rw").getChannel();
      // tryLock returns null when another process holds the lock and throws if this JVM already
      // holds an overlapping one; both leave _lock null and lead to the in_use4 message.
      _lock = _lockedFileChannel.tryLock();

      // The host name is written at the channel's start and flushed with force(false), which syncs
      // content but not metadata, so other machines reading the file see who holds it.
      _lockedFileChannel.force(false);
      _lockedFileChannel.write(ByteBuffer.wrap(AppComponents.getPlatformServices().getDeviceHostName().getBytes()));
      _lockedFileChannel.force(false);


    } catch (Exception e) {
      // Any failure, including reading the file or writing the name, is only logged; whether _lock
      // was set decides the outcome.
      Logger.error("lockInstanceFile failed.", e);
    }

    if (_lock == null) {
      IOUtils.closeQuietly(_lockedFileChannel);
      return ClientCoreRes.text("collectionmanager.error.in_use4");
    }

    return null;
  }


  /**
   * Each of the three release steps has its own try so a failure in one is logged and the rest
   * still run; the lock file is deleted so a later open on another host is not refused.
   */
  public static void unlockCollection() {
    if (AppConfig.get().platform().isMobile())
      return;

    if (_lock != null) {
      try {
        _lock.release();
      } catch (IOException e) {
        Logger.error("releaseLock failed.", e);
      }

      try {
        _lockedFileChannel.close();
      } catch (IOException e) {
        Logger.error("close lock channel failed.", e);
      }

      try {
        _lockedFile.delete();
      } catch (Exception e) {
        Logger.error("delete Lock failed.", e);
      }

      _lock = null;
    }
  }


  //==========================================================================================

  public CollectionManager() {
    // Registering on the Guava event bus lets the @Subscribe methods below receive ready and
    // progress events, including the progress events this class posts itself.
    _mainAppReady = false;
    AppComponents.getAppEventBus().register(this);
  }

  //==========================================================================================

  @Override
  public String getLastCollectionOpeningProgressMessage() {
    return _lastCollectionOpeningProgressMessage;
  }

  //==========================================================================================

  @Subscribe
  public synchronized void onMainAppReady(AppEvents.ApplicationReadyEvent event) {
    // Synchronized with fireCollectionOpenedSignal so an opened event is either posted directly or
    // stored and flushed here, never lost between the flag check and the store.
    _mainAppReady = true;
    if (_pendingEvent != null) {
      AppComponents.getAppEventBus().post(_pendingEvent);
      _pendingEvent = null;
    }
  }

  /**
   * Receives the progress events posted by fireCollectionOpeningProgressMessage and caches the
   * text for getLastCollectionOpeningProgressMessage.
   */
  @Subscribe
  public void onCollectionOpeningProgress(AppEvents.CollectionOpeningProgressEvent event) {
    _lastCollectionOpeningProgressMessage = event._userMessage;
  }

  //==========================================================================================

  private static CollectionErrorCodes validateCollection(String collectionDir) {

    // Returns null when valid. A V1 layout passes outright because openCollectionAsynch converts
    // it; otherwise the checks run in order and the first missing item is reported, e.g. a folder
    // with a database but neither photos nor index dir yields PhotosDirMissing.
    if (isV1Collection(collectionDir))
      return null;

    File file = new File(collectionDir);
    if (!file.isDirectory())
      return CollectionErrorCodes.FolderDoesNotExist;

    String dbFilePath = CollectionDirs.getDbFile(collectionDir);
    file = new File(dbFilePath);
    if (!file.exists())
      return CollectionErrorCodes.DatabaseMissing;

    String photospath = CollectionDirs.getRecipePicturesDir(collectionDir);
    file = new File(photospath);
    if (!file.exists())
      return CollectionErrorCodes.PhotosDirMissing;

    String indexpath = CollectionDirs.getIndexationDir(collectionDir);
    file = new File(indexpath);
    if (!file.exists())
      return CollectionErrorCodes.IndexDirMissing;

    return null;
  }

  //==========================================================================================

  private static boolean isV1Collection(String collectionDir) {
    // V1 is recognised by three fixed subdirectory names; its database is a directory, whereas V2
    // uses a single database file.
    File ndxDir = new File(collectionDir + AppConfig.FILE_SEP + "ndx");
    File picsDir = new File(collectionDir + AppConfig.FILE_SEP + "rcppics");
    File dbDir = new File(collectionDir + AppConfig.FILE_SEP + "database");

    return ndxDir.isDirectory() && picsDir.isDirectory() && dbDir.isDirectory();
  }



  /**
   * Requires the index and photos directories plus the database file; createNewCollection,
   * moveCollection and backupCollection use it.
   */
  private static boolean isV2Collection(String collectionDir) {
    File ndxDir = new File(collectionDir + AppConfig.FILE_SEP + CollectionDirs.NDX_DIR_NAME);
    File picsDir = new File(collectionDir + AppConfig.FILE_SEP + CollectionDirs.PHOTOS_DIR_NAME);
    File dbFile = new File(collectionDir, CollectionDirs.DATABASE_FILENAME);
    return ndxDir.isDirectory() && picsDir.isDirectory() && dbFile.exists();
  }

  //==========================================================================================

  public static void createCollectionSubDirs(String collectionDir) throws Exception {

    // Only directories are created here; the database file is not.
    String photospath = CollectionDirs.getRecipePicturesDir(collectionDir);
    DirUtils.createDirIfNotExist(photospath);

    // Built by string concatenation, so the thumbnails folder lands inside the photos dir only if
    // getRecipePicturesDir returns a path ending with a separator.
    String tnPath = photospath + CollectionDirs.THUMBNAIL_DIR_NAME;
    DirUtils.createDirIfNotExist(tnPath);


    String indexpath = CollectionDirs.getIndexationDir(collectionDir);
    DirUtils.createDirIfNotExist(indexpath);
  }

  //==========================================================================================


  @Override
  public void openExistingCollection(String dir) {
    // Returns before the collection is open; the result arrives later as a CollectionOpenedEvent.
    openCollectionAsynch(dir, false);
  }


  //==========================================================================================


  @Override
  public void openCollectionAtLaunch() {

    boolean createNewCollection = false;

    // With no recorded last path the default location is opened in create mode, so a missing
    // folder is created instead of failing with FolderDoesNotExist.
    String collectionDir = AppConfig.getConfigValues().lastCollectionOpenedPath;

    if (StringUtils.isBlank(collectionDir)) {

      collectionDir = AppConfig.getDefaultCollectionLocation();

      createNewCollection = true;
    }

    openCollectionAsynch(collectionDir, createNewCollection);
  }

  //==========================================================================================

  private void openCollectionAsynch(String argDir, boolean createNew) {

    // Posted on the caller's thread, before the worker starts.
    fireCollectionOpeningProgressMessage(ClientCoreRes.text("openprogress.open1"));

    // Closing, locking, conversion, database init and migration all run on this thread; callers
    // learn the result only through events.
    Thread t = new Thread(() -> {

      // Reassigned after a V1 conversion so the final event and lock use the directory actually
      // opened.
      String dir = argDir;
      File directory = new File(dir);
      IV1ToV2Updater toV2Updater = null;
      boolean newCollection = createNew;

      boolean success = false;
      boolean hasBeenLocked = false;
      CollectionOpenException exception = null;


      try {

        // The previous collection is closed first, which also releases its lock, so reopening the
        // same folder does not fail on its own lock.
        if (_currentCollectionInfo != null)
          closeCollection();

        // mkdir creates only the last path element, so the parent must already exist.
        if (!directory.exists()) {
          if (!createNew)
            throw new CollectionOpenException(CollectionErrorCodes.FolderDoesNotExist, dir);

          directory.mkdir();
          createCollectionSubDirs(dir);
        } else {

          // In create mode an existing folder skips validation; whether it gets a new database is
          // decided later by MyBatis.init.
          if (!createNew) {

            CollectionErrorCodes errorCode = validateCollection(dir);
            if (errorCode != null)
              throw new CollectionOpenException(errorCode, dir);

            if (isV1Collection(dir)) {
              toV2Updater = AppComponents.createV1ToV2Updater();
            }
          }
        }

        // Unlike the opened event, this one is not buffered when the app is not yet ready.
        if (_mainAppReady)
          AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningEvent());

        // The lock is taken before any database access so two machines cannot open the same
        // folder.
        String errorMsg = lockCollection(dir);
        if (errorMsg != null)
          throw CollectionOpenException.createIsLockedException(errorMsg, dir);

        hasBeenLocked = true;


        // The V1 folder's lock is released before conversion and a new lock is taken on the
        // returned V2 path. A null result means the user declined; the updater is cleared first so
        // the failure path does not call rollbackUpgrade.
        if (toV2Updater != null) {
          unlockCollection();
          hasBeenLocked = false;

          Path newV2Collection = toV2Updater.convertToNewV2Collection(directory);
          if (newV2Collection == null) {
            toV2Updater = null;
            throw new CollectionOpenException(CollectionErrorCodes.UserDeclinedToUpgrade, dir);
          }

          dir = newV2Collection.toAbsolutePath().toString();
          errorMsg = lockCollection(dir);
          if (errorMsg != null)
            throw CollectionOpenException.createIsLockedException(errorMsg, dir);
          hasBeenLocked = true;
        }

        // From here isCollectionOpen is true; the failure path resets it to null.
        _currentCollectionInfo = new CollectionDirs(dir);

        // A true result makes the database new and leads to seeding; false leads to a version
        // check and migration.
        newCollection = MyBatis.init(dir);
        if (newCollection) {

          setupNewCollection();

        } else {

          // A database written by a newer app version is refused before any migration touches it.
          if (MigrationScript.isDatabaseVersionGreaterThanAppCode()) {
            throw new CollectionOpenException(CollectionErrorCodes.WrongVersion, dir);
          }

          MigrationScript.updradeToLatestVersion(dir);

          AppConfigValues configValues = AppConfig.getConfigValues();
          // Reindexing is triggered either by the persisted flag or by the migration.
          boolean reindexNeeded = configValues.reindexOnNextLaunch || MigrationScript.reindexationNeeded();

          if (reindexNeeded) {

            try {
              AppComponents.getReindexer().reindexRecipes((current, total) -> System.out.println(current + " " + total));
            } catch (Exception e) {
              // Reindex failure goes to the error handler's showErrorMessageAndTerminate.
              AppComponents.getErrorHandler().showErrorMessageAndTerminate(ClientCoreRes.text("migrationscript.errupdate"), e);
            } finally {
              // The persisted flag is cleared in finally, whether reindexing succeeded or failed,
              // so it is not repeated on the next launch.
              if (configValues.reindexOnNextLaunch) {
                configValues.reindexOnNextLaunch = false;
                AppConfig.commitConfigValues();
              }
            }
          }
        }

        // The path is recorded as last opened and recent only after initialisation succeeded.
        updateLastOpenedCollection();


        // Collection opened OK
        success = true;

        // success is set before this call, so an exception thrown here no longer triggers the
        // unlock and rollback in finally.
        fireCollectionOpenedSignal(dir, newCollection, true, null, null);


      } catch (CollectionOpenException openException) {
        // Open errors keep their code and message for the event; any other exception becomes
        // UnknownError below.
        Logger.error(openException);
        exception = openException;

      } catch (Exception e) {
        Logger.error(e);

      } finally {
        //  An error occured when opening the collection
        if (!success) {

          // Undoes in order: the lock if held, the V1 upgrade if an updater exists, then the open
          // state. The updater is also non-null when failure happened before conversion, for
          // example a lock failure, so rollbackUpgrade runs in that case too.
          if (hasBeenLocked) {
            unlockCollection();
          }

          if (toV2Updater != null) {
            try {
              toV2Updater.rollbackUpgrade();
            } catch (Exception e) {
              Logger.error(e);
            }
          }

          _currentCollectionInfo = null;

          if (exception != null) {
            fireCollectionOpenedSignal(dir, newCollection, false, exception._errorCode, exception.getUserMessage());
          } else {

            // Other Exception, notify the user

            fireCollectionOpenedSignal(dir, newCollection, false, CollectionErrorCodes.UnknownError,
                MessageFormat.format(ClientCoreRes.text("CollectionErrorCodes.UnknownError"), dir));
          }
        }
      }

    } , "openCollectionThread");

    t.start();
  }

  //==========================================================================================
  private void setupNewCollection() {

    // Creates the index, reads every recipe present in the new database, attaches a bundled
    // picture to each and saves it. Any exception is logged and stops the remaining recipes; the
    // collection still opens.
    try  {

      AppComponents.getRecipeIndexer().createNewIndex();

      List<Recipe> sampleRecipes;

      // Folders, tags and recipes are loaded in an auto-commit session that is closed before the
      // saves below.
      try (ITransactionManager.DBTransaction transaction = AppComponents.getTransactionManager().openAutoCommitSession()) {
        AppComponents.getFolderManager().loadFolders(false);
        AppComponents.getTagManager().loadTags(false);

        sampleRecipes = AppComponents.getRecipeManager().getAllRecipes();
      }

      for (Recipe recipe : sampleRecipes) {

        // The classpath image is keyed by recipe id, e.g. id 3 reads "/samples/3.jpg"; a missing
        // image gives a null stream, the copy fails and the outer catch stops the loop.
        String sampleImg = "/samples/" + recipe.getId() + ".jpg";
        // A randomly named temp file that only has to live until saveRecipe takes it; deleteOnExit
        // removes it when the JVM stops.
        File tempImg = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
        tempImg.deleteOnExit();

        try (InputStream imgInputStream = getClass().getResourceAsStream(sampleImg); FileOutputStream o = new FileOutputStream(tempImg)) {
          IOUtils.copy(imgInputStream, o);
        }

        recipe.getMainPictures().addFile(tempImg.getAbsolutePath());

        AppComponents.getRecipeManager().saveRecipe(recipe, true);
      }
    } catch (Exception e) {
      Logger.error("Failed to deploy samples recipe pictures.", e);
    }
  }

  //==========================================================================================

  @Override
  public boolean createNewCollection(String name, File parentDir) {

    // A folder that already holds a collection of either layout is refused; true only means
    // opening has started.
    String dir =  FilenameUtils.concat(parentDir.getAbsolutePath(), name);

    if (isV2Collection(dir) || isV1Collection(dir))
      return false;

    openCollectionAsynch(dir, true);

    return true;
  }

  //==========================================================================================
  @Override
  public void moveCollection(File destDir, MonitorableTask.IProgressListener progressListener, MonitorableTask.ICompletedCallback callback, MonitorableTask.IErrorCallback errorCallback) {

    // Precondition failures are reported through errorCallback and the method returns without
    // closing anything.
    if (!isCollectionOpen()) {
      errorCallback.onFail(new RuntimeException(ClientCoreRes.text("collectionmanager.not_open")));
      return;
    }

    String sourceDirPath = getCurrentCollectionDir();
    File sourceDir = new File(sourceDirPath);

    if (!isV2Collection(sourceDirPath)) {
      errorCallback.onFail(new RuntimeException("Le dossier ne contient pas une collection de recettes."));
      return;
    }

    try {

      // Closing releases the database, index and lock before files are moved.
      closeCollection();

      // Only collection files and directories are moved; other files in the source folder stay
      // behind.
      CollectionFileFilter fileFilter = new CollectionFileFilter(sourceDir.toPath());

      MonitorableTask task = DirUtils.createMoveDirTask(
                                      sourceDir,
                                      destDir,
                                      fileFilter,
                                      progressListener,
                                      wasCancelled -> {
                                        // A finished move reopens at the destination and a
                                        // cancelled one at the source, before the caller's
                                        // callback runs; the reopen itself is asynchronous.
                                        if (!wasCancelled) {
                                          openExistingCollection(destDir.getAbsolutePath());
                                        } else {
                                          openExistingCollection(sourceDir.getAbsolutePath());
                                        }
                                        callback.onCompleted(wasCancelled);
                                        },
                                      error -> {
                                        // On task error the source collection is reopened before
                                        // the error is reported.
                                        openExistingCollection(sourceDir.getAbsolutePath());
                                        errorCallback.onFail(error);
                                        }
      );

      task.start();

    } catch (Exception e) {
      // Covers failures in closing or creating the task; the source is reopened only if it ended
      // up closed.
      errorCallback.onFail(e);

      if (!isCollectionOpen())
        openExistingCollection(sourceDirPath);
    }
  }

  //==========================================================================================

  @Override
  public void backupCollection(File backupFile, MonitorableTask.IProgressListener progressListener, MonitorableTask.ICompletedCallback callback, MonitorableTask.IErrorCallback errorCallback) {

    if (!isCollectionOpen()) {
      errorCallback.onFail(new RuntimeException(ClientCoreRes.text("collectionmanager.not_open")));
      return;
    }

    String dir = getCurrentCollectionDir();
    File collectionDir = new File(dir);

    if (!isV2Collection(dir)) {
      errorCallback.onFail(new RuntimeException("Le dossier ne contient pas une collection de recettes."));
      return;
    }

    try {

      // The recipe count is read while the database is still open; the meta text combines the code
      // version, this count and today's date formatted for the default locale.
      int recipeCount = SqlExecutor.execTask( new SqlTask<Integer>(() -> AppComponents.getRecipeDAO().getRecipeCount() ));
      String date = DateFormatters.formatLongDate(LocalDate.now(), Locale.getDefault());
      String meta = MessageFormat.format(ClientCoreRes.text("bak.meta"), AppConfig.LATEST_CODE_VERSION, recipeCount, date);

      // Closed before listing and zipping so the database and index files are no longer in use.
      closeCollection();

      ArrayList<Path> filesToSave = getCollectionFiles(dir);

      // Always reopens the collection; the backup's parent folder is saved as lastBackupDir only
      // when success is true.
      ICallback<Boolean> afterBackupCallback = success -> {
                                                          openExistingCollection(collectionDir.getAbsolutePath());

                                                          if (success) {
                                                            Path folderBackup = backupFile.toPath().getParent();
                                                            AppConfig.getConfigValues().lastBackupDir = folderBackup.toAbsolutePath().toString();
                                                            AppConfig.commitConfigValues();
                                                          }
                                                        };



      DirUtils.ZipDirTask task = DirUtils.createZipDirTask(
                                      collectionDir,
                                      backupFile,
                                      meta,
                                      filesToSave,
                                      progressListener,
                                      wasCancelled -> {
                                                        // A cancelled backup counts as unsuccessful, so
                                                        // lastBackupDir stays unchanged.
                                                        afterBackupCallback.call(!wasCancelled);
                                                        callback.onCompleted(wasCancelled);
                                                     },
                                      error -> {
                                                  afterBackupCallback.call(false);
                                                  errorCallback.onFail(error);
                                               }
      );

      task.start();

    } catch (Exception e) {
      // Failures before the task starts are reported, and the collection is reopened if it had
      // already been closed.
      errorCallback.onFail(e);
      if (!isCollectionOpen())
        openExistingCollection(dir);
    }
  }

  //==========================================================================================



  @Override
  public void restoreBackup(File backupFile,
                            String restoreInDir,
                            MonitorableTask.IProgressListener progressListener,
                            MonitorableTask.ICompletedCallback callback,
                            MonitorableTask.IErrorCallback errorCallback) {

    // Zip entries are checked before anything is closed, so an invalid backup leaves the current
    // collection open.
    try {
      List<Path> filesToDelete = new ArrayList<>();
      List<Path> unzippedFiles = new ArrayList<>();

      ZipFile zipFile = new ZipFile(backupFile);
      // Remembered before closing so a failed restore can reopen it.
      String currentCollectionDir = getCurrentCollectionDir();

      Path restoreIntoPath = new File(restoreInDir).toPath();
      Path restoreRootPath = restoreIntoPath.toAbsolutePath().normalize();
      List fileHeaders = zipFile.getFileHeaders();

      boolean dbFound = false;
      for (Object h : fileHeaders) {
        FileHeader header = (FileHeader) h;
        // The database must be an entry at the zip root; its name is compared case-insensitively,
        // so a copy inside a subfolder does not count.
        if (StringUtils.equalsIgnoreCase(header.getFileName(), CollectionDirs.DATABASE_FILENAME)) {
          dbFound = true;
        }
        Path p = restoreIntoPath.resolve(header.getFileName());
        // Rejects entries that resolve outside the restore folder after normalization, e.g. "../x"
        // restored into /a/c becomes /a/x, which does not start with /a/c.
        if (!p.toAbsolutePath().normalize().startsWith(restoreRootPath))
          throw new InvalidBackupException();
        unzippedFiles.add(p);
      }

      if (!dbFound)
        throw new InvalidBackupException();


      closeCollection();




      // Existing collection files are renamed aside with this suffix during the restore.
      final String oldFilesExt = ".old";

      // Deletes extracted collection files first, then strips the suffix from the renamed ones,
      // e.g. "recipes.h2.db.old" back to "recipes.h2.db". Deleting first matters: Files.move fails
      // when the target already exists.
      Runnable rollbackRestore = () -> {
        try {
          CollectionFileFilter fileFilter = new CollectionFileFilter(restoreIntoPath);

          // The filter keeps rollback from deleting extracted files outside the collection's known
          // locations.
          for (Path f : unzippedFiles) {
            if (!Files.isDirectory(f) && fileFilter.accept(f)) {
              Files.deleteIfExists(f);
            }
          }

          changeFileNames(filesToDelete, path -> {
            String fileName = path.getFileName().toString();
            fileName = fileName.substring(0,fileName.length() - oldFilesExt.length());
            return path.resolveSibling(fileName);
          });

        } catch (IOException e1) {
          Logger.error(e1);
        }
      };


      MonitorableTask restoreTask = new MonitorableTask() {
        @Override
        public void run() {
          try {

            // Only an existing V2 collection in the target folder is set aside; its files are
            // renamed rather than deleted so rollback can restore them.
            if (isV2Collection(restoreInDir)) {

              List<Path> oldCollectionFiles = getCollectionFiles(restoreInDir);
              List<Path> renamedFiles = changeFileNames(oldCollectionFiles, path -> {
                String fileName = path.getFileName().toString() + oldFilesExt;
                return path.resolveSibling(fileName);
              });

              filesToDelete.addAll(renamedFiles);
            }

            // zip4j extracts on its own thread; the loop polls every 25 ms, turns percent into a
            // 0–1 fraction (40 becomes 0.4) and forwards cancellation to zip4j.
            zipFile.setRunInThread(true);
            zipFile.extractAll(restoreInDir);

            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
            while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
              if (progressListener != null)
                progressListener.onProgress(progressMonitor.getPercentDone() / 100.0f, "", this);

              Thread.sleep(25);

              if (_cancel)
                progressMonitor.cancelAllTasks();
            }

            // An extraction error is rethrown so the catch below rolls back and reports it.
            if (progressMonitor.getResult()== ProgressMonitor.RESULT_ERROR) {

              if (progressMonitor.getException() != null)
                throw new Exception(progressMonitor.getException());
              else
                throw new Exception("unkown error");
            }

            // A cancelled restore rolls back; otherwise the set-aside files are deleted.
            if (_cancel) {
              rollbackRestore.run();
            } else {
              // content is restored, delete old files
              for (Path oldFile : filesToDelete) {
                Files.deleteIfExists(oldFile);
              }
            }

            callback.onCompleted(_cancel);

            // The restore folder is reopened even after cancellation, since rollback put the old
            // files back there.
            openExistingCollection(restoreInDir);

          } catch (Exception e) {

            // On failure the restore is rolled back and the previously open collection is reopened
            // rather than the restore folder.
            rollbackRestore.run();

            errorCallback.onFail(e);

            // re-open old collection
            if (currentCollectionDir != null) {
              openExistingCollection(currentCollectionDir);
            }
          }
        }
      };

      restoreTask.start();

    } catch (Exception e) {
      // Covers errors reading the zip, an invalid backup and failures while closing, all raised
      // before the task starts.
      errorCallback.onFail(e);
    }
  }

  //==========================================================================================

  private ArrayList<Path> getCollectionFiles(String dir) throws IOException {
    // Walks the whole tree and collects regular files the filter accepts; directories are never
    // added to the result.
    Path collectionPath = new File(dir).toPath();

    CollectionFileFilter fileFilter = new CollectionFileFilter(collectionPath);
    ArrayList<Path> files = new ArrayList<>();
    Files.walkFileTree(collectionPath, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (fileFilter.accept(file)) {
          files.add(file);
        }
        return super.visitFile(file, attrs);
      }
    });
    return files;
  }


  //==========================================================================================

  private synchronized void fireCollectionOpenedSignal(String dir,
                                          boolean newCollection,
                                          boolean success,
                                          CollectionErrorCodes errorCode,
                                          String errorMsg) {

    // Synchronized with onMainAppReady so events fired before readiness are buffered and flushed
    // there.
    AppEvents.CollectionOpenedEvent event = new AppEvents.CollectionOpenedEvent(dir, newCollection, success, errorCode, errorMsg);

    if (_mainAppReady)
      AppComponents.getAppEventBus().post(event);
    else
      _pendingEvent = event;
  }

  //==========================================================================================

  private void fireCollectionOpeningProgressMessage(String message) {
    AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(message));
  }

  //==========================================================================================

  private void closeCollection() {

    // A no-op when nothing is open. Listeners are notified and sync is awaited before the index,
    // searcher and database close; any closing error goes to the error handler's
    // showErrorMessageAndTerminate.
    if (_currentCollectionInfo == null)
      return;

    AppComponents.getAppEventBus().post(new AppEvents.CollectionAboutToCloseEvent());

    AppComponents.getSynchService().waitForSyncTermination(false, false);
    AppComponents.getApplication().doCollectionClosingMaintenance();

    try {
      AppComponents.getRecipeIndexer().beginIndexationTransaction();
      AppComponents.getRecipeIndexer().close();
      AppComponents.getRecipeIndexer().endIndexationTransaction();
      AppComponents.getRecipeSearcher().close();
      MyBatis.closeDatabase();

    } catch (Exception e) {
      AppComponents.getErrorHandler().showErrorMessageAndTerminate(ClientCoreRes.text("collectionmanager.error_while_closing"), e);
    }


    // Cleared only after shutdown, so isCollectionOpen stays true while about-to-close listeners
    // run.
    _currentCollectionInfo = null;

    // The lock is released only after the database is closed.
    unlockCollection();

    AppComponents.getAppEventBus().post(new AppEvents.CollectionClosedEvent());
  }

  //==========================================================================================

  @Override
  public void updateLastOpenedCollection() {

    // Moves the current folder to the front of the recents list and commits only on change, e.g.
    // [B, A] with current A becomes [A, B]; a folder not yet listed is inserted first.
    if (_currentCollectionInfo == null)
      return;

    boolean configUpdated = false;

    String currentCollectionDir = _currentCollectionInfo.getCollectionDir();

    if (!currentCollectionDir.equals(AppConfig.getConfigValues().lastCollectionOpenedPath)) {
      AppConfig.getConfigValues().lastCollectionOpenedPath = currentCollectionDir;
      configUpdated = true;
    }

    List<String> recentCollections =  AppConfig.getConfigValues().recentCollectionsPath;

    if (recentCollections.size() > 0) {
      if (!recentCollections.get(0).equals(currentCollectionDir)) {
        recentCollections.remove(currentCollectionDir);
        recentCollections.add(0, currentCollectionDir);
        configUpdated = true;
      }
    } else {

      recentCollections.add(currentCollectionDir);
      configUpdated = true;
    }

    if (configUpdated) {
      AppConfig.commitConfigValues();
    }
  }


  //==========================================================================================

  private static List<Path> changeFileNames(List<Path> files, Function<Path, Path> renamer) throws IOException {
    // Directories are skipped; each file is moved to the renamer's path without replacing an
    // existing target, so a clash throws and files renamed earlier stay renamed.
    List<Path> renamedPaths = new ArrayList<>(files.size());
    for (Path p : files) {
      if (!Files.isDirectory(p)) {
        Path f = renamer.apply(p);
        renamedPaths.add( Files.move(p, f) );
      }
    }
    return renamedPaths;
  }

  //==========================================================================================

  public static boolean doesDirContainCollection(String dir) {
    // Uses validateCollection, so a V1 layout also counts as a collection.
    if (StringUtils.isBlank(dir))
      return false;

    CollectionErrorCodes error = validateCollection(dir);
    return (error == null);
  }

  //==========================================================================================

  @Override
  public boolean isCollectionOpen() {
    return (_currentCollectionInfo != null);
  }

  //==========================================================================================

  @Override
  public String getCurrentCollectionDir() {
    if (_currentCollectionInfo == null)
      return null;
    return _currentCollectionInfo.getCollectionDir();
  }

  @Override
  public CollectionDirs getCurrentCollectionDirs() {
    // Returns null when no collection is open.
    return _currentCollectionInfo;
  }

  //=============================================================================================================

  public static class BackupOfV1FailedException extends Exception {
    public BackupOfV1FailedException(String message) {
      super(message);
    }

    public BackupOfV1FailedException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Thrown by restoreBackup when the zip lacks a root database or has an entry resolving outside
   * the restore folder.
   */
  public static class InvalidBackupException extends Exception {

  }

  public static class NotEnoughDiskSpaceException extends Exception {

  }

  //=============================================================================================================


  public static class CollectionFileFilter implements DirectoryStream.Filter<Path> {

    /**
     * The root, index, photos and thumbnail directories, compared as absolute paths.
     */
    private final List<Path> _collectionDirs = new ArrayList<>(4);
    private final List<String> _rootDirAcceptedFileNamesPrefix ;
    private final Path _collectionRootDir;

    public CollectionFileFilter(Path collectionDir) {
      // Made absolute because accept compares it with absolute entry paths.
      _collectionRootDir = collectionDir.toAbsolutePath();
      Path picDir = _collectionRootDir.resolve(CollectionDirs.PHOTOS_DIR_NAME);

      _collectionDirs.add(_collectionRootDir);
      _collectionDirs.add(_collectionRootDir.resolve(CollectionDirs.NDX_DIR_NAME));
      _collectionDirs.add(picDir);
      _collectionDirs.add(picDir.resolve(CollectionDirs.THUMBNAIL_DIR_NAME));

      // Accepted names are any name that start with these  :
      // ex  : recipes.h2.db       recipes.txt       rcpcollection.lock
      _rootDirAcceptedFileNamesPrefix = new ArrayList<>();
      // Any root file whose name starts with "recipes." or "rcpcollection.lock" is accepted, as
      // the examples above show.
      _rootDirAcceptedFileNamesPrefix.add("recipes.");
      _rootDirAcceptedFileNamesPrefix.add("rcpcollection.lock");
    }

    @Override
    public boolean accept(Path entry) throws IOException {
      // A directory is accepted only if it is one of the four known ones. A file in the root
      // passes by name prefix, and any other file only if its parent is one of them, so
      // "<photos>/<thumbnails>/a.jpg" passes while a file one level deeper does not.
      entry = entry.toAbsolutePath();

      // Checks the real file system, so a path that does not exist is judged as a file.
      if (Files.isDirectory(entry)) {
        return _collectionDirs.contains(entry);
      } else {

        // Files in the root dir are accepted only by their name prefix
        Path folder = entry.getParent();
        if (folder.equals(_collectionRootDir)) {

          String fileName = entry.getFileName().toString();

          boolean accept = false;
          for (String acceptedPrefix : _rootDirAcceptedFileNamesPrefix) {
            if (StringUtils.startsWith(fileName, acceptedPrefix)) {
              accept = true;
              break;
            }
          }

          return accept;

        } else {
          // Other files are accepted only inside the collection sub dirs
          return _collectionDirs.contains(folder);
        }
      }
    }
  }

}
