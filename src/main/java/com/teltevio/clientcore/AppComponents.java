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

    protected static DefaultPicoContainer _container;
    private static DefaultPicoContainer _noCacheContainer;

    public static void setContainer(DefaultPicoContainer container, DefaultPicoContainer noCacheContainer) {
        _container = container;
        _noCacheContainer = noCacheContainer;
    }
    public static DefaultPicoContainer getContainer(){
        return _container;
    }

    public static IPlatformSpecificServices getPlatformServices() {
        return (IPlatformSpecificServices) _container.getComponent(IPlatformSpecificServices.class);
    }
    public static IAppEventBus getAppEventBus() { return (IAppEventBus) _container.getComponent(IAppEventBus.class); }
    public static IRcpBrowserEventBus getRcpBrowserEventBus() { return (IRcpBrowserEventBus) _container.getComponent(IRcpBrowserEventBus.class); }
    public static IFriendsEventBus getFriendsEventBus() { return (IFriendsEventBus) _container.getComponent(IFriendsEventBus.class); }
    public static IApplication getApplication() { return (IApplication)_container.getComponent(IApplication.class); }
    public static ITransactionManager getTransactionManager() { return (ITransactionManager)_container.getComponent(ITransactionManager.class); }
    public static ICollectionConfig getCollectionConfig() {
        return (ICollectionConfig)_noCacheContainer.getComponent(ICollectionConfig.class); }

    public static IFolderManager getFolderManager() { return (IFolderManager)_container.getComponent(IFolderManager.class);}
    public static IRecipeManager getRecipeManager() { return (IRecipeManager)_container.getComponent(IRecipeManager.class);}
    public static ITagManager getTagManager() { return (ITagManager)_container.getComponent(ITagManager.class);}
    public static ICalendarManager getCalendarManager() { return (ICalendarManager)_container.getComponent(ICalendarManager.class);}
    public static IMealMenuManager getMealMenuManager() { return (IMealMenuManager)_container.getComponent(IMealMenuManager.class);}
    public static ISearchClient getSearchClient() { return (ISearchClient)_container.getComponent(ISearchClient.class);}
    public static IRecipeIndexer getRecipeIndexer() { return (IRecipeIndexer)_container.getComponent(IRecipeIndexer.class);}
    public static IReindexer getReindexer() { return (IReindexer)_container.getComponent(IReindexer.class);}
    public static IEmailSender getEmailSender() { return (IEmailSender)_container.getComponent(IEmailSender.class);}
    public static RecipeSearchModel getRecipeSearchModel() { return (RecipeSearchModel)_container.getComponent(RecipeSearchModel.class);}
    public static FriendsRecipeSearchModel getFriendsRecipeSearchModel() { return (FriendsRecipeSearchModel)_container.getComponent(FriendsRecipeSearchModel.class);}
    public static IFolderDAO getFolderDAO() { return (IFolderDAO)_container.getComponent(IFolderDAO.class); }
    public static IRecipeDAO getRecipeDAO() { return (IRecipeDAO)_container.getComponent(IRecipeDAO.class); }
    public static IGroceryListManager getGroceryListManager() { return (IGroceryListManager)_container.getComponent(IGroceryListManager.class); }
    public static IRecentEmailsDAO getRecentEmailsDAO() { return (IRecentEmailsDAO)_container.getComponent(IRecentEmailsDAO.class); }
    public static IRecipePicturesDAO getRecipePicturesDAO() { return (IRecipePicturesDAO)_container.getComponent(IRecipePicturesDAO.class); }
    public static IDeletedEntitiesDAO getDeletedEntitiesDAO() { return (IDeletedEntitiesDAO)_container.getComponent(IDeletedEntitiesDAO.class); }
    public static ICalendarDAO getCalendarDAO() { return (ICalendarDAO)MyBatis.getSession().getMapper(ICalendarDAO.class); }
    public static IJsonItemsDAO getJsonItemsDAO() { return (IJsonItemsDAO)MyBatis.getSession().getMapper(IJsonItemsDAO.class); }
    public static IGroceryListItemsDAO getGroceryListItemsDAO() { return (IGroceryListItemsDAO)MyBatis.getSession().getMapper(IGroceryListItemsDAO.class); }
    public static ILicenceManager getLicenceManager() {return (ILicenceManager)_container.getComponent(ILicenceManager.class);}
    public static AppServerSession getAppServerSession() { return (AppServerSession)_container.getComponent(AppServerSession.class); }
    public static IFriendsRecipesSearchClient getFriendsRecipesSearchClient() { return (IFriendsRecipesSearchClient)_container.getComponent(IFriendsRecipesSearchClient.class); }
    public static IFriendsModuleRPC getFriendsModuleWebClient() { return (IFriendsModuleRPC)_container.getComponent(IFriendsModuleRPC.class); }
    public static FriendsInvitesManager getFriendsInvitesManager() { return (FriendsInvitesManager)_container.getComponent(FriendsInvitesManager.class); }
    public static IRecipeSearcher getRecipeSearcher() { return (IRecipeSearcher)_container.getComponent(IRecipeSearcher.class); }
    public static IConfigDAO getConfigDAO() { return (IConfigDAO)_container.getComponent(IConfigDAO.class); }
    public static IErrorHandler getErrorHandler() { return (IErrorHandler)_container.getComponent(IErrorHandler.class); }
    public static ICollectionManager getCollectionManager() { return (ICollectionManager)_container.getComponent(ICollectionManager.class); }
    public static ISyncService getSynchService() { return (ISyncService)_container.getComponent(ISyncService.class); }
    public static IAccountManager getAccountManager() { return (IAccountManager)_container.getComponent(IAccountManager.class); }
    public static IPictureManager getPictureManager() { return (IPictureManager)_container.getComponent(IPictureManager.class); }
    public static ISqlSession createDbTaskSession() { return (ISqlSession)_noCacheContainer.getComponent(ISqlSession.class);  }
    public static IHttpClient getHttpClient() { return (IHttpClient)_container.getComponent(IHttpClient.class); }
    public static IWebModuleEventBus getWebModuleEventBus() {return (IWebModuleEventBus)_container.getComponent(IWebModuleEventBus.class);}
    public static WebRecipeSearchModel getWebRecipesSearchModel() { return (WebRecipeSearchModel)_container.getComponent(WebRecipeSearchModel.class); }
    public static IWebSearchClient getWebSearchClient() { return (IWebSearchClient)_container.getComponent(IWebSearchClient.class); }
    public static WebAutoImporter getWebAutoImporter() { return (WebAutoImporter)_container.getComponent(WebAutoImporter.class); }
    public static IContactsManager getContactsManager() { return (IContactsManager)_container.getComponent(IContactsManager.class); }
    public static ITagsDAO getTagsDAO() {return (ITagsDAO)_container.getComponent(ITagsDAO.class);}
    public static IV1ToV2Updater createV1ToV2Updater() {return (IV1ToV2Updater)_noCacheContainer.getComponent(IV1ToV2Updater.class);}
}
