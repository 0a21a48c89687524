/*
 * Runs friend-recipe searches on one background daemon thread and sends only the most recent
 * request. search, relaunchLastQuery and search model change events put a query into a one-slot
 * pending field guarded by _waitSearchMonitor and wake the thread. run takes that query, keeps
 * query starts at least THROTTLE_MS apart, calls the search web API through executeQuery and posts
 * each non-null result as an OnSearchResultReceivedEvent on the friends event bus. Queries are
 * executed only after init has started the thread.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.commons.friends.FriendsRecipeQueryResult;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.utils.JSon;
import com.teltevio.commons.utils.JSonRPCResult;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendsRecipesSearchClient implements IFriendsRecipesSearchClient {

    /**
     * Carries a result together with the query that produced it, so listeners can tell which
     * request the result answers.
     */
    public static class OnSearchResultReceivedEvent implements IFriendsEvent {
        public FriendsRecipeQueryResult _queryResult;
        public FriendsRecipeQuery _query;

        public OnSearchResultReceivedEvent(FriendsRecipeQuery query, FriendsRecipeQueryResult queryResult) {
            _queryResult = queryResult;
            _query = query;
        }
    }

    private IHttpClient _httpClient;
    private IFriendsEventBus _eventBus;
    private Thread _thread;
    private final Object _waitSearchMonitor;
    private FriendsRecipeQuery _pendingQuery;
    private FriendsRecipeQuery _lastExecutedQuery;
    private final Logger _logger = LoggerFactory.getLogger(getClass());
    private FriendsRecipeQueryResult _lastResult;
    private long _previousQueryStartTime;
    /**
     * Minimum gap, in milliseconds, between the starts of two consecutive queries.
     */
    private long THROTTLE_MS = 500;

    public FriendsRecipesSearchClient(IHttpClient httpClient, IFriendsEventBus eventBus) {
        _httpClient = httpClient;
        _eventBus = eventBus;
        // Registering here lets the bus deliver search model change events to the @Subscribe
        // handler onSearchModelChange.
        _eventBus.register(this);
        _waitSearchMonitor = new Object();
    }

    @Override
    public void init() {
        // The null check means repeated calls start only one worker, and the daemon flag keeps the
        // thread from holding up JVM shutdown.
        if (_thread == null) {
            _thread = new Thread(this, "FriendsRecipesSearchClient");
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    @Subscribe
    public void onSearchModelChange(FriendsRecipeSearchModel.FriendsRecipeSearchModelChangeEvent event) {
        search(event._searchModel.toFriendsRecipeQuery());
    }

    @Override
    public void search(FriendsRecipeQuery query) {
        // Overwrites any query still waiting, so when several requests arrive before the worker
        // takes one, only the latest is executed.
        setPendingQuery(query);
    }

    @Override
    public void relaunchLastQuery() {
        // The worker sets _lastExecutedQuery after each query it sends, so this queues that same
        // query again, for example to refresh the results.
        if (_lastExecutedQuery != null) {
            setPendingQuery(_lastExecutedQuery);
        }
    }

    @Override
    public void setFirstResult(FriendsRecipeQueryResult result) {
        _lastResult = result;
        // Posts the given result paired with a query built from fixed default values, without
        // calling the server.
        _eventBus.post(new OnSearchResultReceivedEvent(new FriendsRecipeQuery(-1, new ArrayList<>(0), 0, "", RecipeSortFields.Title), _lastResult));
    }

    @Override
    public void run() {

        AppServerSession serverSession = AppComponents.getAppServerSession();
        FriendsRecipeQuery q;

        while (true) {

            // Waits only when no query is pending; setPendingQuery notifies this monitor after
            // storing one.
            synchronized (_waitSearchMonitor) {
                try {
                    if (_pendingQuery == null) {
                        _waitSearchMonitor.wait();
                    }
                } catch (InterruptedException e) {
                }
            }

            // anti flood throttle
            long elapsedMs = (System.nanoTime() - _previousQueryStartTime) / 1000000;
            // Example: if the previous query started 200 ms ago, the thread sleeps 300 ms before
            // sending this one.
            if (elapsedMs < THROTTLE_MS) {
                try {
                    Thread.sleep(THROTTLE_MS - elapsedMs);
                } catch (InterruptedException e) {
                }
            }
            _previousQueryStartTime = System.nanoTime();

            try {

                if (!serverSession.isLogguedIn()) {
                    // While logged out, the pending query is taken and dropped, so it is not sent
                    // after login unless it is requested again.
                    q = getPendingQuery();
                } else {
                    q = getPendingQuery();

                    _lastResult = executeQuery(q);
                    // Recorded even when the call fails and returns null, so relaunchLastQuery can
                    // retry it.
                    _lastExecutedQuery = q;

                    if (_lastResult != null) {
                        _eventBus.post(new OnSearchResultReceivedEvent(q, _lastResult));
                    }
                }

            } catch (Exception e) {
                // Logging and continuing keeps the worker loop alive after any query that fails.
                _logger.error(e.getMessage(), e);
            }
        }
    }

    private FriendsRecipeQueryResult executeQuery(FriendsRecipeQuery query) throws Exception {
        FriendsRecipeQueryResult result = null;
        HashMap<String, String> params = new HashMap<>();
        // The friend id, start index, app language and sort code are always sent; folder path and
        // keywords are sent only when not null.
        params.put("idFriend", String.valueOf(query.getSelectedFriend()));
        params.put("fromNdx", String.valueOf(query.getFromNdx()));
        params.put("lang", AppConfig.getConfigValues().appLanguage);
        params.put("sort", String.valueOf(query.getSort().getVal()));

        if (query.getFolderPathAsString() != null) params.put("folderPath", query.getFolderPathAsString());
        if (query.getKeywords() != null) params.put("keywords", query.getKeywords());

        JSonRPCResult rpcResult = _httpClient.callWebApi("/swebapi/search_relations_recipes", params);
        // On an RPC failure the method returns null, and run then posts no event.
        if (rpcResult.isSuccess()) {

            result = JSon.fromJson(rpcResult.getJson(), FriendsRecipeQueryResult.class);
        }
        return result;
    }

    private FriendsRecipeQuery getPendingQuery() {
        FriendsRecipeQuery query = null;
        // Reading and clearing the slot under the same monitor that setPendingQuery uses means a
        // query stored at the same moment is either taken now or left pending, never lost or taken
        // twice.
        synchronized (_waitSearchMonitor) {
            query = _pendingQuery;
            _pendingQuery = null;
        }
        return query;
    }

    private void setPendingQuery(FriendsRecipeQuery pendingQuery) {
        try {
            synchronized (_waitSearchMonitor) {
                _pendingQuery = pendingQuery;
                _waitSearchMonitor.notifyAll();
            }
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }
    }
}
