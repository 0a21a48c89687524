/*
 * Checks the grocery list, its categories, email contacts and recent emails on a new local
 * collection opened once for the class. Helpers adapt the managers' callback styles to
 * TestApp.await: ok for Boolean results, run for Runnable completions, and texts renders the
 * loaded list for comparison.
 */
package com.teltevio.clientcore.grocery;

import static com.teltevio.clientcore.TestApp.await;
import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.data.IRecentEmailsDAO;
import com.teltevio.clientcore.services.IContactsManager;
import com.teltevio.commons.items.*;
import com.teltevio.commons.utils.ICallback;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroceryContactsTest {
    static IGroceryListManager groceries;
    static IContactsManager contacts;

    @BeforeAll
    static void open() throws Exception {
        TestApp.openNewCollection("tdata-grocery");
        groceries = AppComponents.getGroceryListManager();
        contacts = AppComponents.getContactsManager();
    }

    static boolean ok(Consumer<ICallback<Boolean>> call) throws Exception {
        return await(call);
    }

    /**
     * The Runnable completion is turned into a Void result by calling the callback with null.
     */
    static void run(Consumer<Runnable> call) throws Exception {
        TestApp.<Void>await(cb -> call.accept(() -> cb.call(null)));
    }

    static GroceryListItem item(String text, int ndx, boolean categ) {
        GroceryListItem i = new GroceryListItem();
        i.setItemText(text);
        i.setNdx(ndx);
        i.setCategory(categ);
        return i;
    }

    /**
     * Renders each loaded item with a # prefix for a category and a + suffix when checked, so
     * order and flags are compared in a single list.
     */
    static List<String> texts() throws Exception {
        return TestApp.<List<GroceryListItem>>await(groceries::loadGroceryListItems).stream().map(i -> (i.isCategory() ? "#" : "") + i.getItemText() + (i.isChecked() ? "+" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void groceryListSavedClearedAndCategories() throws Exception {
        GroceryListItem dairy = item("Dairy", 0, true), milk = item("Milk", 1, false), blank = item(" ", 2, false);
        // Items are saved out of order and come back sorted by ndx; the whitespace-only item is
        // not returned.
        assertTrue(ok(cb -> groceries.saveGroceryListItems(List.of(item("Eggs", 2, false), milk, dairy, blank), cb)));
        assertEquals(List.of("#Dairy", "Milk", "Eggs"), texts());

        milk.setChecked(true);
        dairy.setItemText("");
        // Only the emptied Dairy and the checked Milk are saved again: Eggs stays, so the save
        // does not replace the whole list, while the category with empty text is gone.
        assertTrue(ok(cb -> groceries.saveGroceryListItems(List.of(dairy, milk), cb)));
        assertEquals(List.of("Milk+", "Eggs"), texts());

        groceries.clearGroceryList();
        assertEquals(List.of(), texts());

        String defaults = await(groceries::loadCategories).getCategories();
        // The default categories span several lines and contain no pipe character.
        assertTrue(defaults.lines().count() > 1 && !defaults.contains("|"), defaults);
        // Each value, one with a newline and one single line, must load back exactly as saved.
        for (String categs : new String[] { "Fruits\nDairy", "Bakery" }) {
            assertTrue(ok(cb -> groceries.saveCategories(categs, cb)));
            assertEquals(categs, TestApp.<GroceriesCategories>await(groceries::loadCategories).getCategories());
        }
    }

    @Test
    void contactsAndRecentEmails() throws Exception {
        EmailContact ann = new EmailContact();
        ann.setName("Ann");
        ann.setEmail("ann@example.com");
        run(cb -> contacts.addContact(ann, cb));
        ann.setEmail("ann@example.org");
        // The same object is updated with a new email; the list then holds one entry with the same
        // entity id, so the update edits the contact rather than adding another.
        run(cb -> contacts.updateContact(ann, cb));
        List<EmailContact> list = await(contacts::getContactList);
        assertEquals(List.of("Ann ann@example.org"), list.stream().map(c -> c.getName() + " " + c.getEmail()).collect(Collectors.toList()));
        assertEquals(ann.getEntityId(), list.get(0).getEntityId());

        contacts.deleteContact(ann.getEntityId());
        assertEquals(List.of(), await(contacts::getContactList));

        IRecentEmailsDAO recent = AppComponents.getRecentEmailsDAO();
        // Inserting bob twice leaves one bob entry; results are sorted because their order is not
        // checked.
        assertEquals(List.of("ann@example.com", "bob@example.com"), db(() -> {
            recent.insertRecentEmail("bob@example.com");
            recent.insertRecentEmail("ann@example.com");
            recent.insertRecentEmail("bob@example.com");
            return recent.getRecentEmails();
        }).stream().sorted().collect(Collectors.toList()));
    }
}
