/*
 * Static lookup point that hands the rest of the client core its shared services, managers, DAOs,
 * search models and event buses, resolved by type from two PicoContainer instances. setContainer
 * must run before any getter, because both container fields start null and every container-backed
 * getter dereferences one of them. Most getters ask the main container; getCollectionConfig,
 * createDbTaskSession and createV1ToV2Updater ask the second container instead. Three DAO getters
 * skip both containers and take a MyBatis mapper from MyBatis.getSession(). The class holds no
 * other state, so every call resolves again from the current container or session.
 */
package com.teltevio.clientcore;

import com.teltevio.clientcore.calendar.ICalendarManager;
import com.teltevio.clientcore.calendar.IMealMenuManager;
import com.teltevio.clientcore.data.ICalendarDAO;
import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.IGroceryListItemsDAO;
import com.teltevio.clientcore.data.IJsonItemsDAO;
import com.teltevio.clientcore.data.IRecentEmailsDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ISqlSession;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.IConfigDAO;
import com.teltevio.clientcore.data.ibatis.MyBatis;
import com.teltevio.clientcore.friends.FriendsInvitesManager;
import com.teltevio.clientcore.friends.FriendsRecipeSearchModel;
import com.teltevio.clientcore.friends.IFriendsEventBus;
import com.teltevio.clientcore.friends.IFriendsModuleRPC;
import com.teltevio.clientcore.friends.IFriendsRecipesSearchClient;
import com.teltevio.clientcore.grocery.IGroceryListManager;
import com.teltevio.clientcore.indexer.IRecipeIndexer;
import com.teltevio.clientcore.indexer.IRecipeSearcher;
import com.teltevio.clientcore.indexer.IReindexer;
import com.teltevio.clientcore.indexer.ISearchClient;
import com.teltevio.clientcore.indexer.RecipeSearchModel;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.IPictureManager;
import com.teltevio.clientcore.rcpbrowser.IRcpBrowserEventBus;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.ITagManager;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.clientcore.services.IContactsManager;
import com.teltevio.clientcore.services.IEmailSender;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.services.ILicenceManager;
import com.teltevio.clientcore.synch.IAccountManager;
import com.teltevio.clientcore.synch.ISyncService;
import com.teltevio.clientcore.updater.IV1ToV2Updater;
import com.teltevio.clientcore.web.IWebModuleEventBus;
import com.teltevio.clientcore.web.IWebSearchClient;
import com.teltevio.clientcore.web.WebAutoImporter;
import com.teltevio.clientcore.web.WebRecipeSearchModel;

import org.picocontainer.DefaultPicoContainer;

public class AppComponents {

    /**
     * Main container behind most getters. It is protected, so subclasses can assign it directly
     * instead of going through setContainer.
     */
    protected static DefaultPicoContainer _container;
    /**
     * Second container, read only by getCollectionConfig, createDbTaskSession and
     * createV1ToV2Updater. It is private and set only through setContainer.
     */
    private static DefaultPicoContainer _noCacheContainer;

    /**
     * Replaces both containers at once. Passing null for either leaves the getters that read it
     * throwing NullPointerException on their next call.
     */
    public static void setContainer(DefaultPicoContainer container, DefaultPicoContainer noCacheContainer) {
        _container = container;
        _noCacheContainer = noCacheContainer;
    }
    /**
     * Exposes only the main container. The second container has no public getter.
     */
    public static DefaultPicoContainer getContainer(){
        return _container;
    }

    /**
     * Looks up the component by its interface type in the main container, the same pattern most
     * getters below follow.
     */
    public static IPlatformSpecificServices getPlatformServices() {
        return _container.getComponent(IPlatformSpecificServices.class);
    }
    public static IAppEventBus getAppEventBus() { return _container.getComponent(IAppEventBus.class); }
    public static IRcpBrowserEventBus getRcpBrowserEventBus() { return _container.getComponent(IRcpBrowserEventBus.class); }
    public static IFriendsEventBus getFriendsEventBus() { return _container.getComponent(IFriendsEventBus.class); }
    public static IApplication getApplication() { return _container.getComponent(IApplication.class); }
    public static ITransactionManager getTransactionManager() { return _container.getComponent(ITransactionManager.class); }
    /**
     * Resolved from the second container rather than the main one, so this getter follows whatever
     * registration that container has for the collection configuration.
     */
    public static ICollectionConfig getCollectionConfig() {
        return _noCacheContainer.getComponent(ICollectionConfig.class); }

    public static IFolderManager getFolderManager() { return _container.getComponent(IFolderManager.class);}
    public static IRecipeManager getRecipeManager() { return _container.getComponent(IRecipeManager.class);}
    public static ITagManager getTagManager() { return _container.getComponent(ITagManager.class);}
    public static ICalendarManager getCalendarManager() { return _container.getComponent(ICalendarManager.class);}
    public static IMealMenuManager getMealMenuManager() { return _container.getComponent(IMealMenuManager.class);}
    public static ISearchClient getSearchClient() { return _container.getComponent(ISearchClient.class);}
    public static IRecipeIndexer getRecipeIndexer() { return _container.getComponent(IRecipeIndexer.class);}
    public static IReindexer getReindexer() { return _container.getComponent(IReindexer.class);}
    public static IEmailSender getEmailSender() { return _container.getComponent(IEmailSender.class);}
    public static RecipeSearchModel getRecipeSearchModel() { return _container.getComponent(RecipeSearchModel.class);}
    public static FriendsRecipeSearchModel getFriendsRecipeSearchModel() { return _container.getComponent(FriendsRecipeSearchModel.class);}
    public static IFolderDAO getFolderDAO() { return _container.getComponent(IFolderDAO.class); }
    public static IRecipeDAO getRecipeDAO() { return _container.getComponent(IRecipeDAO.class); }
    public static IGroceryListManager getGroceryListManager() { return _container.getComponent(IGroceryListManager.class); }
    public static IRecentEmailsDAO getRecentEmailsDAO() { return _container.getComponent(IRecentEmailsDAO.class); }
    public static IRecipePicturesDAO getRecipePicturesDAO() { return _container.getComponent(IRecipePicturesDAO.class); }
    public static IDeletedEntitiesDAO getDeletedEntitiesDAO() { return _container.getComponent(IDeletedEntitiesDAO.class); }
    /**
     * Takes the mapper from the current MyBatis session, not from a container, so the DAO is tied
     * to that session. The next two getters work the same way.
     */
    public static ICalendarDAO getCalendarDAO() { return MyBatis.getSession().getMapper(ICalendarDAO.class); }
    public static IJsonItemsDAO getJsonItemsDAO() { return MyBatis.getSession().getMapper(IJsonItemsDAO.class); }
    public static IGroceryListItemsDAO getGroceryListItemsDAO() { return MyBatis.getSession().getMapper(IGroceryListItemsDAO.class); }
    public static ILicenceManager getLicenceManager() {return (ILicenceManager)_container.getComponent(ILicenceManager.class);}
    public static AppServerSession getAppServerSession() { return _container.getComponent(AppServerSession.class); }
    public static IFriendsRecipesSearchClient getFriendsRecipesSearchClient() { return _container.getComponent(IFriendsRecipesSearchClient.class); }
    public static IFriendsModuleRPC getFriendsModuleWebClient() { return _container.getComponent(IFriendsModuleRPC.class); }
    public static FriendsInvitesManager getFriendsInvitesManager() { return _container.getComponent(FriendsInvitesManager.class); }
    public static IRecipeSearcher getRecipeSearcher() { return _container.getComponent(IRecipeSearcher.class); }
    public static IConfigDAO getConfigDAO() { return _container.getComponent(IConfigDAO.class); }
    public static IErrorHandler getErrorHandler() { return _container.getComponent(IErrorHandler.class); }
    public static ICollectionManager getCollectionManager() { return _container.getComponent(ICollectionManager.class); }
    public static ISyncService getSynchService() { return _container.getComponent(ISyncService.class); }
    public static IAccountManager getAccountManager() { return _container.getComponent(IAccountManager.class); }
    public static IPictureManager getPictureManager() { return _container.getComponent(IPictureManager.class); }
    /**
     * Named create rather than get because it resolves an ISqlSession from the second container.
     * The caller gets whatever instance that container's registration yields.
     */
    public static ISqlSession createDbTaskSession() { return _noCacheContainer.getComponent(ISqlSession.class);  }
    public static IHttpClient getHttpClient() { return _container.getComponent(IHttpClient.class); }
    public static IWebModuleEventBus getWebModuleEventBus() {return _container.getComponent(IWebModuleEventBus.class);}
    public static WebRecipeSearchModel getWebRecipesSearchModel() { return _container.getComponent(WebRecipeSearchModel.class); }
    public static IWebSearchClient getWebSearchClient() { return _container.getComponent(IWebSearchClient.class); }
    public static WebAutoImporter getWebAutoImporter() { return _container.getComponent(WebAutoImporter.class); }
    public static IContactsManager getContactsManager() { return _container.getComponent(IContactsManager.class); }
    public static ITagsDAO getTagsDAO() {return _container.getComponent(ITagsDAO.class);}
    /**
     * Resolves the V1-to-V2 updater from the second container, the same way as
     * createDbTaskSession.
     */
    public static IV1ToV2Updater createV1ToV2Updater() {return _noCacheContainer.getComponent(IV1ToV2Updater.class);}
}
