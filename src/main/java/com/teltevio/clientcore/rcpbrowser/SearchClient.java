/*
 * Runs recipe searches on one background daemon thread and posts each result on the browser event
 * bus. Callers and subscribers only drop a query into a single pending slot guarded by a monitor,
 * and a newer query overwrites one not yet taken, so only the latest runs. The thread waits on the
 * monitor, keeps query starts at least 50 ms apart, takes and clears the slot, and runs the query
 * unless collection events have disabled searching.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.indexer.IRecipeSearcher;
import com.teltevio.clientcore.indexer.ISearchClient;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.clientcore.indexer.RecipeQueryResult;
import com.teltevio.clientcore.indexer.RecipeSearchModel;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchClient implements ISearchClient, Runnable {

    private final IRecipeSearcher _searcher;
    private final IRcpBrowserEventBus _rcpBrowserEventBus;
    private final Thread _thread;
    private final Object _waitSearchMonitor;
    private RecipeQuery _pendingRecipeQuery;

    public static class OnSearchResultReceivedEvent implements IRcpBrowserEvent {

        public RecipeQueryResult _queryResult;

        public OnSearchResultReceivedEvent(RecipeQueryResult queryResult) {
            _queryResult = queryResult;
        }

    }

    public static class OnSourcesFilterLoaded implements IRcpBrowserEvent {
        private List<String> _sources;

        public OnSourcesFilterLoaded(List<String> sources) {
            _sources = sources;
        }

        public List<String> getSources() {
            return _sources;
        }

    }

    private final Logger _logger = LoggerFactory.getLogger(this.getClass());
    private RecipeQueryResult _lastResult;
    private long _previousQueryStartTime;
    // En millisec.
    private static final long THROTTLE_MS = 50;
    /**
     * Set when a collection closes or fails to open; while set, taken queries are dropped without
     * running.
     */
    private boolean _disable;

    /**
     * Registers with both buses and starts the worker inside the constructor; as a daemon thread
     * it does not keep the JVM alive.
     */
    public SearchClient(IRecipeSearcher searcher,
            IRcpBrowserEventBus eventBus,

            IAppEventBus appEventBus) {
        _searcher = searcher;
        _rcpBrowserEventBus = eventBus;
        _searcher.setSourceListLoadedListener(sources -> _rcpBrowserEventBus
                .post(new OnSourcesFilterLoaded(sources)));

        _waitSearchMonitor = new Object();
        _rcpBrowserEventBus.register(this);

        appEventBus.register(this);

        _thread = new Thread(this, "SearchClient");
        _thread.setDaemon(true);
        _thread.start();
    }

    @Subscribe
    public void onRecipeSearchModelChange(RecipeSearchModel.RecipeSearchModelChangedEvent event) {
        search(event._model.toQuery());
    }

    @Subscribe
    public void onCollectionClosed(AppEvents.CollectionClosedEvent event) {
        _disable = true;
    }

    @Subscribe
    public void onCollectionOpened(AppEvents.CollectionOpenedEvent event) {
        _disable = !event._success;
    }

    @Override
    public void search(RecipeQuery query) {
        setPendingRecipeQuery(query);
    }

    /**
     * Does nothing before the first result; otherwise reissues that result's own query object with
     * its refresh flag set.
     */
    @Override
    public void relaunchLastQuery() {
        if (_lastResult != null) {
            _lastResult.getQuery().setRefresh(true);
            setPendingRecipeQuery(_lastResult.getQuery());
        }

    }

    @Override
    public void run() {
        for (;;) {
            synchronized (_waitSearchMonitor) {
                while (_pendingRecipeQuery == null) {
                    try {
                        _waitSearchMonitor.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // If the previous query started 20 ms ago the thread sleeps 30 ms, and a query posted
            // during that sleep replaces the pending one before it is taken.
            long elapsedMs = ((System.nanoTime() - _previousQueryStartTime) / 1000000);
            if (elapsedMs < THROTTLE_MS) {
                try {
                    Thread.sleep(THROTTLE_MS - elapsedMs);
                } catch (InterruptedException e) {
                }
            }
            // Taking the query clears the slot under the monitor, so the next loop blocks until
            // another query is posted.
            RecipeQuery pendingQuery = getPendingRecipeQuery();
            if (!_disable) {
                // le setup du query
                _previousQueryStartTime = System.nanoTime();
                _lastResult = _searcher
                        .executeRecipeQuery(pendingQuery);
                _rcpBrowserEventBus
                        .post(new OnSearchResultReceivedEvent(_lastResult));
            }
        }
    }

    private RecipeQuery getPendingRecipeQuery() {
        RecipeQuery query = null;
        synchronized (_waitSearchMonitor) {
            query = _pendingRecipeQuery;
            _pendingRecipeQuery = null;
        }
        return query;
    }

    private void setPendingRecipeQuery(RecipeQuery pendingRecipeQuery) {
        try {
            synchronized (_waitSearchMonitor) {
                _pendingRecipeQuery = pendingRecipeQuery;
                _waitSearchMonitor.notifyAll();
            }

        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }
    }

}
