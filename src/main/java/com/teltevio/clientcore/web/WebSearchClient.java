/*
 * Runs web recipe searches on one daemon worker thread and publishes each decoded result as an
 * event on the bus. search, and the subscribed model-change handler, only store the newest query
 * in a single slot guarded by a monitor and wake the worker. The worker takes and clears that
 * slot, so queries posted while one is running overwrite each other and only the latest is sent.
 * Query starts are spaced at least 500 ms apart. Each query is posted as JSON and the binary reply
 * is decoded into a WebQueryResult. init starts the worker and seeds the first search from the
 * shared search model.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.utils.OKHttpClient;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.websearch.WebRecipe;
import com.teltevio.commons.websearch.WebRecipeSearchQuery;
import com.google.common.eventbus.Subscribe;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSearchClient implements IWebSearchClient {

    public static class OnSearchResultReceivedEvent implements IWebModuleEvent {
        public WebQueryResult _queryResult;

        public OnSearchResultReceivedEvent(WebQueryResult queryResult) {
            _queryResult = queryResult;
        }
    }

    private IHttpClient _httpClient;
    private IWebModuleEventBus _eventBus;
    private Thread _thread;
    private WebQueryResult _lastResult;
    private WebRecipeSearchQuery _pendingQuery;
    /**
     * Guards _pendingQuery and is the object the worker waits on and setPendingQuery notifies.
     */
    private final Object _waitSearchMonitor;
    private final Logger _logger = LoggerFactory.getLogger(getClass());
    private long _previousQueryStartTime;
    private long THROTTLE_MS = 500;

    public WebSearchClient(IHttpClient httpClient, IWebModuleEventBus eventBus) {
        _httpClient = httpClient;
        _eventBus = eventBus;
        // Registration lets the @Subscribe handler below receive model change events from the
        // moment of construction.
        _eventBus.register(this);
        _waitSearchMonitor = new Object();
    }

    @Override
    public void init() {
        // The null check keeps repeated init calls from starting a second worker or a second
        // initial search.
        if (_thread == null) {
            _thread = new Thread(this, "WebSearchClient");
            _thread.setDaemon(true);
            _thread.start();

            search(AppComponents.getWebRecipesSearchModel().toQuery());
        }
    }

    @Subscribe
    public void onSearchModelChange(WebRecipeSearchModel.WebSearchModelChangeEvent event) {
        search(event._searchModel.toQuery());
    }

    @Override
    public void search(WebRecipeSearchQuery query) {
        setPendingQuery(query);
    }

    @Override
    public void setFirstResult(WebQueryResult result) {
        _lastResult = result;
        _eventBus.post(new OnSearchResultReceivedEvent(_lastResult));
    }

    @Override
    public void run() {
        for (;;) {
            synchronized (_waitSearchMonitor) {
                try {
                    // When a query is already pending the worker skips waiting and goes straight
                    // on. An interrupt only ends the wait, and the loop carries on.
                    if (_pendingQuery == null) {
                        _waitSearchMonitor.wait();
                    }
                } catch (InterruptedException e) {
                }
            }

            // Keep at least THROTTLE_MS between the start of two queries
            final long elapsedMs = (System.nanoTime() - _previousQueryStartTime) / 1000000L;
            // Example: if the previous query started 200 ms ago, the worker sleeps 300 ms before
            // starting the next.
            if (elapsedMs < THROTTLE_MS) {
                try {
                    Thread.sleep(THROTTLE_MS - elapsedMs);
                } catch (InterruptedException e) {
                }
            }
            _previousQueryStartTime = System.nanoTime();
            try {
                // getPendingQuery empties the slot, so a query stored while this one runs is
                // picked up on the next pass without waiting.
                _lastResult = executeQuery(getPendingQuery());
                _eventBus.post(new OnSearchResultReceivedEvent(_lastResult));
            } catch (Exception e) {
                _logger.error(e.getMessage(), e);
            }
        }
    }

    private WebQueryResult executeQuery(WebRecipeSearchQuery query) throws Exception {
        RequestBody body = OKHttpClient.createJsonRequestBody(query);
        ByteArrayResponse response = _httpClient.callBinWebApi("/webapi/search_web_recipes", body);
        if (response._statusCode == 200) {
            return deserialize(response._data);
        } else {
            throw new RuntimeException(response.getMessage());
        }
    }

    private WebRecipeSearchQuery getPendingQuery() {
        WebRecipeSearchQuery query;

        synchronized (_waitSearchMonitor) {
            query = _pendingQuery;
            _pendingQuery = null;
        }
        return query;
    }

    private void setPendingQuery(WebRecipeSearchQuery pendingQuery) {
        try {
            synchronized (_waitSearchMonitor) {
                _pendingQuery = pendingQuery;
                _waitSearchMonitor.notifyAll();
            }
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }
    }

    // Binary layout (version 2): header, ids, site ids, has-pic bitset, optional site facets, titles, urls
    private WebQueryResult deserialize(byte[] responseData) {
        // ByteBuffer reads big-endian by default, so every int and short below is big-endian; the
        // first byte must be the version 2.
        ByteBuffer buffer = ByteBuffer.wrap(responseData);
        byte version = buffer.get();
        if (version != 2) {
            throw new RuntimeException("unexpected version encoding");
        }

        // The header is three ints: the number of recipes in this page, the total match count, and
        // the start index of the page.
        final int nbrResult = buffer.getInt();
        final int grandTotal = buffer.getInt();
        final int fromNdx = buffer.getInt();
        ArrayList<WebRecipe> recipes = new ArrayList<>(nbrResult);
        // Fields are stored column by column: all ids first, then all site ids, nbrResult ints
        // each, matched to recipes by position.
        for (int i = 0; i < nbrResult; i++) {
            WebRecipe recipe = new WebRecipe();
            recipe.setId(buffer.getInt());
            recipes.add(recipe);
        }

        for (int i = 0; i < nbrResult; i++) {
            recipes.get(i).setIdSite(buffer.getInt());
        }

        final int nbrBytesHasPic = buffer.getInt();
        byte[] hasPicsBytes = new byte[nbrBytesHasPic];
        buffer.get(hasPicsBytes);
        // BitSet.valueOf numbers bits from the low bit of byte 0, so recipe 9 reads bit 1 of byte
        // 1. Bits past the supplied bytes read as false.
        BitSet hasPicBitset = BitSet.valueOf(hasPicsBytes);
        for (int i = 0; i < nbrResult; i++) {
            recipes.get(i).setHasPic(hasPicBitset.get(i));
        }

        // Any flag value other than 1 means no facets; the result then holds an empty list, never
        // null.
        final boolean includeFacet = buffer.get() == 1;
        List<WebQueryResult.WebsiteFacet> recipeInSitesCount = null;
        if (includeFacet) {
            // Each facet is a site id followed by the number of matching recipes on that site.
            final int nbrSite = buffer.getInt();
            recipeInSitesCount = new ArrayList<>(nbrSite);
            for (short i = 0; i < nbrSite; i++) {
                final int siteId = buffer.getInt();
                final int  recipeCount = buffer.getInt();
                recipeInSitesCount.add(new WebQueryResult.WebsiteFacet(siteId, recipeCount));
            }
        } else {
            recipeInSitesCount = new ArrayList<>(0);
        }

        for (int i = 0; i < nbrResult; i++) {
            // Each title is a 2-byte length followed by that many UTF-8 bytes; urls follow in the
            // same form after all titles.
            final short length = buffer.getShort();
            byte data[] = new byte[length];
            buffer.get(data);
            recipes.get(i).setTitle(new String(data, StandardCharsets.UTF_8));
        }

        for (int i = 0; i < nbrResult; i++) {
            final short length = buffer.getShort();
            byte data[] = new byte[length];
            buffer.get(data);
            recipes.get(i).setUrl(new String(data, StandardCharsets.UTF_8));
        }

        return new WebQueryResult(fromNdx, grandTotal, recipes, recipeInSitesCount);
    }
}
