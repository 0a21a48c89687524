/*
 * Event types posted on the web module bus, each carrying one immutable value. They cover a
 * location change, a loading state, a ready flag, a received search result, a selected recipe and
 * a home page JSON message.
 */
package com.teltevio.clientcore.web;

import com.teltevio.commons.items.IRecipeForList;

public class WebModuleEvents {

    public static class LocationChangedEvent implements IWebModuleEvent {
        public final String url;

        public LocationChangedEvent(String url) {
            this.url = url;
        }
    }

    public static class DocumentLoadingEvent implements  IWebModuleEvent {

        public final boolean _isLoading;

        public DocumentLoadingEvent(boolean isLoading) {
            _isLoading = isLoading;
        }
    }

    public static class DocumentReadyEvent implements  IWebModuleEvent {

        /**
         * Unlike the other events, this field is neither final nor wrapped in a getter, so a
         * receiver can change it after posting.
         */
        public boolean _docReady;
        public DocumentReadyEvent(boolean docReady) {
            _docReady = docReady;
        }
    }

    public static class SearchResultReceivedEvent implements IWebModuleEvent {

        private final WebQueryResult _result;

        public SearchResultReceivedEvent(WebQueryResult result) {
            _result = result;
        }

        public WebQueryResult getResult() {
            return _result;
        }
    }

    public static class RecipeSelectedEvent implements IWebModuleEvent {

        private final IRecipeForList _selectedRecipe;

        public RecipeSelectedEvent(IRecipeForList selectedRecipe) {
            _selectedRecipe = selectedRecipe;
        }

        public IRecipeForList getSelectedRecipe() {
            return _selectedRecipe;
        }
    }

    /**
     * The message is stored as an opaque string, and no JSON parsing happens here.
     */
    public static class WebSearchHomePageEvent implements IWebModuleEvent {

        private final String _jsonMessage;

        public WebSearchHomePageEvent(String jsonMessage) {
            _jsonMessage = jsonMessage;
        }

        public String getJsonMessage() {
            return _jsonMessage;
        }
    }
}
