/*
 * Wires the client library into two PicoContainers, starts it, opens the launch collection and
 * prints what was loaded. buildContainer registers the long-lived services and
 * buildNoCacheContainer the per-use ones. start hands both containers to AppComponents and
 * initialises logging, configuration and JavaFX. It then requests several services up front and
 * subscribes to CollectionOpenedEvent before asking the collection manager to open. main turns the
 * callback into a CompletableFuture and blocks on it, so folders, tags and recipes are read only
 * after the opened event. The nested classes supply the IApplication, IErrorHandler and
 * ILicenceManager that the container resolves.
 */
package com.teltevio.example;

import com.google.common.eventbus.Subscribe;
import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.AppEventBus2;
import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.CollectionConfig;
import com.teltevio.clientcore.CollectionManager;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.IApplication;
import com.teltevio.clientcore.ICollectionConfig;
import com.teltevio.clientcore.ICollectionManager;
import com.teltevio.clientcore.IErrorHandler;
import com.teltevio.clientcore.IPlatformSpecificServices;
import com.teltevio.clientcore.InvalidLicenceException;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.PlatformFactory;
import com.teltevio.clientcore.calendar.CalendarManager;
import com.teltevio.clientcore.calendar.ICalendarManager;
import com.teltevio.clientcore.calendar.IMealMenuManager;
import com.teltevio.clientcore.calendar.MealMenuManager;
import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.IRecentEmailsDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ISqlSession;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.ConfigDAO;
import com.teltevio.clientcore.data.ibatis.DeletedEntitiesDAO;
import com.teltevio.clientcore.data.ibatis.FolderDAO;
import com.teltevio.clientcore.data.ibatis.IConfigDAO;
import com.teltevio.clientcore.data.ibatis.MyBatisTaskSession;
import com.teltevio.clientcore.data.ibatis.MyBatisTransactionManager;
import com.teltevio.clientcore.data.ibatis.RecentEmailsDAO;
import com.teltevio.clientcore.data.ibatis.RecipeDAO;
import com.teltevio.clientcore.data.ibatis.RecipePicturesDAO;
import com.teltevio.clientcore.data.ibatis.TagsDAO;
import com.teltevio.clientcore.friends.FriendsEventBus;
import com.teltevio.clientcore.friends.FriendsInvitesManager;
import com.teltevio.clientcore.friends.FriendsModuleWebClient;
import com.teltevio.clientcore.friends.FriendsRecipeSearchModel;
import com.teltevio.clientcore.friends.FriendsRecipesSearchClient;
import com.teltevio.clientcore.friends.IFriendsEventBus;
import com.teltevio.clientcore.friends.IFriendsModuleRPC;
import com.teltevio.clientcore.friends.IFriendsRecipesSearchClient;
import com.teltevio.clientcore.grocery.GroceryListManager;
import com.teltevio.clientcore.grocery.IGroceryListManager;
import com.teltevio.clientcore.indexer.IRecipeIndexer;
import com.teltevio.clientcore.indexer.IRecipeSearcher;
import com.teltevio.clientcore.indexer.IReindexer;
import com.teltevio.clientcore.indexer.ISearchClient;
import com.teltevio.clientcore.indexer.LuceneRecipeIndexer;
import com.teltevio.clientcore.indexer.RecipeSearchModel;
import com.teltevio.clientcore.rcpbrowser.FolderManager;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.IPictureManager;
import com.teltevio.clientcore.rcpbrowser.IRcpBrowserEventBus;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.ITagManager;
import com.teltevio.clientcore.rcpbrowser.PictureManager;
import com.teltevio.clientcore.rcpbrowser.RcpBrowserEventBus;
import com.teltevio.clientcore.rcpbrowser.RecipeManager;
import com.teltevio.clientcore.rcpbrowser.SearchClient;
import com.teltevio.clientcore.rcpbrowser.TagManager;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.clientcore.services.ContactsManager;
import com.teltevio.clientcore.services.EmailSender;
import com.teltevio.clientcore.services.IContactsManager;
import com.teltevio.clientcore.services.IEmailSender;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.services.ILicenceManager;
import com.teltevio.clientcore.synch.AccountManager;
import com.teltevio.clientcore.synch.IAccountManager;
import com.teltevio.clientcore.synch.ISyncService;
import com.teltevio.clientcore.synch.SyncService;
import com.teltevio.clientcore.updater.IV1ToV2Updater;
import com.teltevio.clientcore.updater.V1ToV2Updater;
import com.teltevio.clientcore.utils.OKHttpClient;
import com.teltevio.clientcore.web.IWebModuleEventBus;
import com.teltevio.clientcore.web.IWebSearchClient;
import com.teltevio.clientcore.web.WebAutoImporter;
import com.teltevio.clientcore.web.WebModuleEventBus;
import com.teltevio.clientcore.web.WebRecipeSearchModel;
import com.teltevio.clientcore.web.WebSearchClient;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.utils.ICallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.behaviors.Caching;

// The caller's part: what the desktop application does to set the library going.
public class ExampleApp
{
    /**
     * The Caching behaviour makes each key resolve to one shared instance, built on first request,
     * with its constructor dependencies resolved from the other registrations. Keys bound to a
     * class are built by the container. The two bound to ready objects, the platform services and
     * the indexer, are used as given.
     */
    public static DefaultPicoContainer buildContainer() {
        DefaultPicoContainer c = new DefaultPicoContainer(new Caching());
        c.addComponent(IPlatformSpecificServices.class, PlatformFactory.getPlatformServices());
        c.addComponent(IAppEventBus.class, AppEventBus2.class);
        c.addComponent(IRcpBrowserEventBus.class, RcpBrowserEventBus.class);
        c.addComponent(IFriendsEventBus.class, FriendsEventBus.class);
        c.addComponent(IWebModuleEventBus.class, WebModuleEventBus.class);
        c.addComponent(IApplication.class, ExampleApplication.class);
        c.addComponent(IErrorHandler.class, ExampleErrorHandler.class);
        c.addComponent(ILicenceManager.class, ExampleLicenceManager.class);
        c.addComponent(ITransactionManager.class, MyBatisTransactionManager.class);
        c.addComponent(IFolderDAO.class, FolderDAO.class);
        c.addComponent(IRecipeDAO.class, RecipeDAO.class);
        c.addComponent(ITagsDAO.class, TagsDAO.class);
        c.addComponent(IRecipePicturesDAO.class, RecipePicturesDAO.class);
        c.addComponent(IRecentEmailsDAO.class, RecentEmailsDAO.class);
        c.addComponent(IDeletedEntitiesDAO.class, DeletedEntitiesDAO.class);
        c.addComponent(IConfigDAO.class, ConfigDAO.class);
        // One LuceneRecipeIndexer object is registered under three interfaces, so indexing,
        // reindexing and searching all act on the same instance instead of three separate ones.
        LuceneRecipeIndexer indexer = new LuceneRecipeIndexer();
        c.addComponent(IRecipeIndexer.class, indexer);
        c.addComponent(IReindexer.class, indexer);
        c.addComponent(IRecipeSearcher.class, indexer);
        c.addComponent(IPictureManager.class, PictureManager.class);
        c.addComponent(IFolderManager.class, FolderManager.class);
        c.addComponent(IRecipeManager.class, RecipeManager.class);
        c.addComponent(ITagManager.class, TagManager.class);
        c.addComponent(ICalendarManager.class, CalendarManager.class);
        c.addComponent(IMealMenuManager.class, MealMenuManager.class);
        c.addComponent(IGroceryListManager.class, GroceryListManager.class);
        c.addComponent(IContactsManager.class, ContactsManager.class);
        c.addComponent(ISearchClient.class, SearchClient.class);
        c.addComponent(RecipeSearchModel.class);
        c.addComponent(ICollectionManager.class, CollectionManager.class);
        c.addComponent(IHttpClient.class, OKHttpClient.class);
        c.addComponent(AppServerSession.class);
        c.addComponent(IAccountManager.class, AccountManager.class);
        c.addComponent(ISyncService.class, SyncService.class);
        c.addComponent(IEmailSender.class, EmailSender.class);
        c.addComponent(IFriendsModuleRPC.class, FriendsModuleWebClient.class);
        c.addComponent(FriendsInvitesManager.class);
        c.addComponent(FriendsRecipeSearchModel.class);
        c.addComponent(IFriendsRecipesSearchClient.class, FriendsRecipesSearchClient.class);
        c.addComponent(WebRecipeSearchModel.class);
        c.addComponent(IWebSearchClient.class, WebSearchClient.class);
        c.addComponent(WebAutoImporter.class);
        return c;
    }

    /**
     * Without Caching, every request for these keys builds a new instance. This matters for
     * V1ToV2Updater, which keeps the folder it created in a field: rollbackUpgrade only has an
     * effect on the same object that ran the conversion, so a caller must hold on to that instance
     * rather than request it again.
     */
    public static DefaultPicoContainer buildNoCacheContainer() {
        DefaultPicoContainer c = new DefaultPicoContainer();
        c.addComponent(ICollectionConfig.class, CollectionConfig.class);
        c.addComponent(ISqlSession.class, MyBatisTaskSession.class);
        c.addComponent(IV1ToV2Updater.class, V1ToV2Updater.class);
        return c;
    }

    // Starts the library and opens the collection at launch; onOpened gets the CollectionOpenedEvent
    // after the folders, tags and recipe list are loaded.
    public static void start(ICallback<AppEvents.CollectionOpenedEvent> onOpened) {
        // The containers go in first, ahead of every AppComponents lookup below.
        AppComponents.setContainer(buildContainer(), buildNoCacheContainer());
        Logger.init();
        AppConfig.init();
        // Platform.startup starts the JavaFX runtime without an Application subclass; it may be
        // called only once per JVM, and a second call throws IllegalStateException.
        Platform.startup(() -> {});

        // These lookups discard their results; they are made so the caching container builds the
        // search, server session, sync and friends components now, before the collection opens.
        // The two search clients are then cast to the concrete classes buildContainer binds them
        // to, in order to call init.
        AppComponents.getSearchClient();
        AppComponents.getRecipeSearchModel();
        AppComponents.getAppServerSession();
        AppComponents.getSynchService();
        AppComponents.getFriendsInvitesManager();
        ((FriendsRecipesSearchClient) AppComponents.getFriendsRecipesSearchClient()).init();
        ((WebSearchClient) AppComponents.getWebSearchClient()).init();

        // The subscriber is registered before openCollectionAtLaunch, so it is in place when the
        // opened event is posted. Guava's EventBus delivers to methods marked @Subscribe whose
        // single parameter matches the posted event's type.
        AppComponents.getAppEventBus().register(new Object() {
            @Subscribe
            public void onCollectionOpened(AppEvents.CollectionOpenedEvent event) {
                // Folders, tags and the recipe lookup are loaded only after a successful open; a
                // failed open goes straight to the callback with _success false.
                if (event._success) {
                    // The three loads share one auto-commit session closed by try-with-resources.
                    // Any exception is logged and not rethrown, and the callback below still runs
                    // with the same event.
                    try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openAutoCommitSession()) {
                        AppComponents.getFolderManager().loadFolders(true);
                        AppComponents.getTagManager().loadTags(true);
                        AppComponents.getRecipeManager().loadRecipeForListLookup();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                // A null callback is allowed and is simply skipped.
                if (onOpened != null)
                    onOpened.call(event);
            }
        });
        AppComponents.getCollectionManager().openCollectionAtLaunch();
        AppComponents.getAppEventBus().post(new AppEvents.ApplicationReadyEvent());
    }

    public static void main(String[] args) throws Exception {
        // The future is completed by opened::complete when onCollectionOpened hands it the event,
        // which bridges the callback into a blocking wait.
        CompletableFuture<AppEvents.CollectionOpenedEvent> opened = new CompletableFuture<>();
        start(opened::complete);
        // get throws TimeoutException if no opened event arrives within 120 seconds, and main ends
        // with that exception.
        AppEvents.CollectionOpenedEvent event = opened.get(120, TimeUnit.SECONDS);
        // A failed open prints the directory and the error message, then exits with status 1.
        if (!event._success) {
            System.out.println("Could not open " + event._collectionDir + ": " + event._errorMessage);
            System.exit(1);
        }
        System.out.println("Opened collection: " + event._collectionDir + (event._newCollection ? " (new)" : ""));
        // Only the direct children of the root folder and the root tag are counted, not the nested
        // ones.
        System.out.println("Folders: " + AppComponents.getFolderManager().getRootFolder().getChilds().size()
                + " at the top level, tags: " + AppComponents.getTagManager().getRootTag().getChilds().size());
        // The recipe list is read inside its own auto-commit session, just as the loads in start
        // are.
        try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openAutoCommitSession()) {
            for (RecipeForList recipe : AppComponents.getRecipeManager().getRecipeList(true))
                System.out.println(" - " + recipe.getTitle());
        }
        // The exit is explicit, with status 0, so the process ends even while threads started by
        // start, such as the JavaFX toolkit's, are still alive.
        System.exit(0);
    }

    /**
     * Forwards pause, stop and resume to the app event bus as events, and allows quitting only
     * while the sync service is not running; onStart and doCollectionClosingMaintenance do
     * nothing.
     */
    public static class ExampleApplication implements IApplication
    {
        @Override public void onStart() { }
        @Override public void onPause() { AppComponents.getAppEventBus().post(new AppEvents.AppPauseEvent()); }
        @Override public void onStop() { AppComponents.getAppEventBus().post(new AppEvents.AppStopEvent()); }
        @Override public void onResume() { AppComponents.getAppEventBus().post(new AppEvents.AppResumeEvent()); }
        @Override public boolean quitApplication() { return !AppComponents.getSynchService().isRunning(); }
        @Override public void doCollectionClosingMaintenance() { }
    }

    /**
     * Every method ends in showErrorMessage, which prints the message to standard error and writes
     * a log entry only when an exception is given. The generic variants use the fixed message
     * "Error", and the terminate variants behave exactly like the plain ones.
     */
    public static class ExampleErrorHandler implements IErrorHandler
    {
        @Override public void showErrorMessageAndTerminate(String message, Exception e) { showErrorMessage(message, e); }
        @Override public void showGenericErrorMessageAndTerminate(Exception e) { showErrorMessage("Error", e); }
        @Override public void showGenericErrorMessage(Exception e) { showErrorMessage("Error", e); }
        @Override public void showErrorMessageAndTerminate(String message) { showErrorMessage(message, null); }
        @Override public void showErrorMessage(String message, Exception e) {
            System.err.println(message);
            if (e != null)
                Logger.error(message, e);
        }
    }

    // Stand-in for the desktop application's licence manager: the software is never registered and every key is refused.
    public static class ExampleLicenceManager implements ILicenceManager
    {
        @Override public void init() { }
        @Override public boolean isRegistered() { return false; }
        @Override public boolean isTrialExpired() { return false; }
        @Override public String getLicencedTo() { return null; }
        @Override public long getTrialDaysRemaining() { return 30; }
        @Override public RegistrationSuccess registerSoftware(String userName, String email) throws Exception {
            throw new InvalidLicenceException("Licence", "This build cannot register the software.");
        }
        @Override public String getLicenceStatusMsg() { return "Trial"; }
        @Override public String getTrialModeMessage() { return "Trial"; }
        /**
         * onError runs at once on the calling thread, and callback is never called.
         */
        @Override public void resendKey(String email, ICallback<Boolean> callback, Runnable onError) { onError.run(); }
    }
}
