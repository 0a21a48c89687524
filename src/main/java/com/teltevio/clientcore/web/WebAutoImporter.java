/*
 * Imports a recipe from a web URL by posting it to a binary web API and decoding the protobuf
 * reply into a Recipe. At most one import runs at a time, and the pending call is kept so cancel()
 * can abort it. Each accepted import ends with exactly one callback, carrying the decoded recipe
 * or null on failure or cancellation.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.synch.ProtobufCodec;
import com.teltevio.commons.encoding.v2.PBMessagesV2;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.utils.ICallback;

import okhttp3.Call;

public class WebAutoImporter {

    private IHttpClient _httpClient;
    private transient Call _importInProgress;

    public WebAutoImporter(IHttpClient httpClient) {
        _httpClient = httpClient;
    }

    public void autoImport(String url, ICallback<Recipe> callback) {
        // A request made while another is pending is dropped silently, and its callback is never
        // invoked.
        if (_importInProgress != null) return;
        _importInProgress = _httpClient.callBinWebApiAsync("/webapi/auto_import_recipe_v2", url, (response) -> {
            // cancel() nulls the pending call, so a late response after cancellation reports null
            // instead of a recipe.
            if (_importInProgress == null || _importInProgress.isCanceled())  {
                callback.call(null);
                return;
            }

            Recipe recipe = null;

            // A non-200 status or an empty body skips decoding, and a parse failure is logged, so
            // either way the callback receives null.
            if (response._statusCode == 200 && response._data != null && response._data.length > 0) {
                try {
                    PBMessagesV2.AutoImportedWebRecipe data = PBMessagesV2.AutoImportedWebRecipe.parseFrom(response._data);
                    recipe = ProtobufCodec.decodeAutoImportedRecipe(data);
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else {
                Logger.error(response.getMessage());
            }
            // Cleared before the callback runs so the callback itself can start another import.
            _importInProgress = null;
            callback.call(recipe);
        });
    }

    public void cancel() {
        if (_importInProgress != null) {
            _importInProgress.cancel();
            // Clearing this lets the next autoImport be accepted right away.
            _importInProgress = null;
        }
    }
}
