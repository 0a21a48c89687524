/*
 * Loads and saves the grocery list items and the grocery category set through the DAOs provided by
 * AppComponents. Each database step runs through SqlExecutor with a success callback and, for some
 * operations, an error callback. Saving items and clearing the list post grocery list events on
 * the app event bus. When either save fails, a generic error is shown and false is passed to the
 * caller's callback.
 */
package com.teltevio.clientcore.grocery;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.data.IGroceryListItemsDAO;
import com.teltevio.clientcore.data.IJsonItemsDAO;
import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.commons.items.GroceriesCategories;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSon;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroceryListManager implements IGroceryListManager {

    /**
     * Loads the list from DB.
     */
    @Override
    public void loadGroceryListItems(final ICallback<List<GroceryListItem>> callback) {
        SqlExecutor.run(
                () -> AppComponents.getGroceryListItemsDAO().loadGroceryListItems(),
                callback::call);
    }

    /**
     * Persists all items in the DB.
     */
    @Override
    public void saveGroceryListItems(final List<GroceryListItem> items, final ICallback<Boolean> callback) {
        SqlExecutor.runTransaction(() -> {
            IGroceryListItemsDAO dao = AppComponents.getGroceryListItemsDAO();
            for (GroceryListItem item : items) {
                // Blank text marks an item for removal: an existing one is deleted and a new one
                // is never inserted, while non-blank items are updated or added by entity id.
                boolean isBlank = StringUtils.isBlank(item.getItemText());
                if (dao.itemExists(item.getEntityId())) {
                    if (isBlank) {
                        dao.deleteItem(item.getEntityId());
                    } else {
                        dao.updateItem(item);
                    }
                } else {
                    if (!isBlank) {
                        dao.addItem(item);
                    }
                }
            }
            // Posted inside the transaction with the whole input list, blank items included,
            // before true is returned to the success path.
            AppComponents.getAppEventBus().post(new GroceryListEvents.GroceryListItemsSavedEvent(items));
            return true;
        }, callback::call, exception -> handleExceptionCallback(exception, callback));
    }

    @Override
    public void loadCategories(final ICallback<GroceriesCategories> callback) {
        SqlExecutor.run(() -> {
            JsonItem item = AppComponents.getJsonItemsDAO().getItem(GroceriesCategories.GROCERY_LIST_CATEG_ENTITY_ID);
            // The stored categories are used when present; otherwise the default set is returned
            // and nothing is written.
            if (item != null) return JSon.fromJson(item.getJsonData(), GroceriesCategories.class);
            return GroceriesCategories.createDefault();
        }, callback::call,
                exception -> AppComponents.getErrorHandler().showErrorMessage(ClientCoreRes.text("grocerylistdao.err.loadcategs"), exception));
    }

    @Override
    public void saveCategories(String categories, final ICallback<Boolean> callback) {
        SqlExecutor.runTransaction(() -> {
            GroceriesCategories groceriesCategories = new GroceriesCategories(categories);
            JsonItem item = new JsonItem(groceriesCategories, JsonItem.ItemType.GROCERY_LIST_CATEG);
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();
            // The categories are stored as a single JSON item, checked under the fixed categories
            // entity id, and updated when it exists or added otherwise.
            if (dao.itemExists(GroceriesCategories.GROCERY_LIST_CATEG_ENTITY_ID)) {
                AppComponents.getJsonItemsDAO().updateItem(item);
            } else {
                AppComponents.getJsonItemsDAO().addItem(item);
            }
            return true;
        }, callback::call, exception -> handleExceptionCallback(exception, callback));
    }

    @Override
    public void clearGroceryList() {
        SqlExecutor.runTransaction(
                () -> {
                    AppComponents.getGroceryListItemsDAO().clear();
                    // The cleared event is posted from the success handler after the transaction
                    // returns; no error handler is passed.
                    return null;
                },
                (result) -> AppComponents.getAppEventBus().post(new GroceryListEvents.GroceryListClearedEvent())
        );
    }

    /**
     * Shared failure path for both saves: it shows the error to the user, then passes false so the
     * caller still gets a result.
     */
    private void handleExceptionCallback(Exception e, ICallback<Boolean> callback) {
        AppComponents.getErrorHandler().showGenericErrorMessage(e);
        callback.call(false);
    }
}
