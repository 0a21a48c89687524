/*
 * Syncs two collections through a stub server in a fixed test order, with state carried from one
 * test to the next. Setup logs in and fills collection A with folders, a tag, recipes with
 * pictures, a planned meal, a note, a menu, groceries and a contact. The tests sync A up, open a
 * new collection B and check that everything came down, then edit and delete in B and check that A
 * receives the changes. Later tests cover bad or missing credentials, a switch to another account,
 * a full resend after resetting sync metadata, an offline edit winning over a remote deletion, and
 * streaming a download to disk. Items are matched across collections by entity id, since local ids
 * differ.
 */
package com.teltevio.clientcore.synch;

import static com.teltevio.clientcore.TestApp.await;
import static com.teltevio.clientcore.TestApp.db;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.eventbus.Subscribe;
import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.calendar.CalendarContent;
import com.teltevio.clientcore.calendar.DateRange;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.RecipeManager;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.commons.items.AccountCredentials;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.CalendarNote.NoteType;
import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.utils.ICallback;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest {
    static final String ONE = "tsync-one@example.com", TWO = "tsync-two@example.com";
    static final LocalDate DAY = LocalDate.of(2032, 4, 6);
    /**
     * Filled by the event bus listener: finished syncs, logins, and for each saved recipe title
     * whether that save created it.
     */
    static final LinkedBlockingQueue<SyncEvents.SyncCompletedEvent> completed = new LinkedBlockingQueue<>();
    static final LinkedBlockingQueue<Object> loggedIn = new LinkedBlockingQueue<>();
    static final Map<String, Boolean> savedIsNew = new ConcurrentHashMap<>();
    static final Object listener = new Object() {
        @Subscribe public void onSync(SyncEvents.SyncCompletedEvent e) { completed.add(e); }
        @Subscribe public void onLogin(AppServerSession.LogggedInEvent e) { loggedIn.add(e); }
        @Subscribe public void onSaved(RecipeManager.RecipeSavedEvent e) { savedIsNew.put(e._recipe.getTitle(), e._isNew); }
    };
    static StubServer server;
    static IRecipeManager rm;
    static IFolderManager fm;
    /**
     * Collection directories used with TestApp.open to switch between A and B.
     */
    static String dirA, dirB;
    static Folder breads, spare;
    /**
     * Held as saved in A, so their ids are A's; in other collections they are looked up by entity
     * id through local.
     */
    static Recipe rye, stew, dumplings, toast;
    @TempDir static Path tmp;

    @BeforeAll
    static void collectionA() throws Exception {
        server = TestApp.startServer();
        AppComponents.getAppEventBus().register(listener);
        // Logs in before opening collection A so the sync credentials are in place for it.
        login(ONE);
        dirA = TestApp.openNewCollection("tsync A")._collectionDir;
        rm = AppComponents.getRecipeManager();
        fm = AppComponents.getFolderManager();
        breads = folder("Breads");
        Folder stews = folder("Stews");
        spare = folder("Spare");
        Tag grains = new Tag(AppComponents.getTagManager().getRootTag().getId(), "Grains", UUID.randomUUID(), -1);
        db(() -> { AppComponents.getTagManager().addNewTag(grains); AppComponents.getTagManager().loadTags(true); return null; });

        rye = recipe("Rye loaf", breads, "Knead the caraway dough.");
        // rye is saved once by recipe, then again after the tag and the two pictures are added.
        rye.getRecipeContent().setTags(List.of(grains));
        // The main picture is 64 pixels wide and the step picture 32; the widths tell the files
        // apart after download.
        rye.getMainPictures().addFile(jpg("main", 64, 48));
        rye.getRecipeContent().getInstructionsList().getAllAsFlatList().get(0).setImgLocalFilePath(jpg("step", 32, 32));
        rm.saveRecipe(rye, false);
        stew = recipe("Beef stew", stews, "Simmer three hours.");
        dumplings = recipe("Dumplings", stews, "Steam.");
        toast = recipe("Toast", fm.getRootFolder(), "Grill.");

        var cal = AppComponents.getCalendarManager();
        // All calendar items go on DAY: the stew as lunch main course, a guests note, and a menu
        // saved from that lunch.
        TestApp.<MealRecipe>await(cb -> cal.addMealRecipe(new MealRecipe(stew, DAY, Meal.LUNCH, MealService.MAIN_COURSE, 0), cb));
        TestApp.<CalendarNote>await(cb -> cal.saveCalendarNote(DAY, Meal.LUNCH, NoteType.GUESTS, "Ann and Bob", cb));
        CalendarContent.MealContent lunch = meal(Meal.LUNCH);
        TestApp.<MealMenu>await(cb -> AppComponents.getMealMenuManager().addMenu("Stew day", lunch, cb));
        assertTrue(TestApp.<Boolean>await(cb -> AppComponents.getGroceryListManager()
                .saveGroceryListItems(List.of(grocery("Flour", 0), grocery("Leeks", 1)), cb)));
        EmailContact ann = new EmailContact();
        ann.setName("Ann");
        ann.setEmail("ann@example.com");
        await(cb -> AppComponents.getContactsManager().addContact(ann, () -> cb.call(null)));
    }

    @AfterAll
    static void clearCredentials() {
        AppComponents.getAccountManager().removeCredentials();
        AppComponents.getAppEventBus().unregister(listener);
    }

    static void login(String email) throws Exception {
        IAccountManager am = AppComponents.getAccountManager();
        // Removes old credentials and clears the login queue first, so the poll below sees only
        // this login.
        am.removeCredentials();
        loggedIn.clear();
        assertTrue(TestApp.<BooleanResult>await(cb -> am.register(email, cb)).getResult());
        assertTrue(TestApp.<BooleanResult>await(cb -> am.authenticate(email, server.getAccessCode(email), cb)).getResult());
        assertNotNull(loggedIn.poll(30, TimeUnit.SECONDS));
    }

    /**
     * Returns the sync error, with null meaning success; fails if no completion event arrives
     * within 120 seconds.
     */
    static SyncEvents.SynchError sync() throws Exception {
        completed.clear();
        AppComponents.getSynchService().startSynch();
        SyncEvents.SyncCompletedEvent e = completed.poll(120, TimeUnit.SECONDS);
        assertNotNull(e, "no SyncCompletedEvent");
        return e.getError();
    }

    static String jpg(String name, int w, int h) throws Exception {
        File f = tmp.resolve(name + ".jpg").toFile();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    static Folder folder(String title) throws Exception {
        int root = fm.getRootFolder().getId();
        db(() -> { fm.addFolder(title, root); return null; });
        return fm.getRootFolder().getChilds().stream().filter(f -> f.getTitle().equals(title)).findFirst().get();
    }

    static Recipe recipe(String title, Folder folder, String step) throws Exception {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(folder.getId());
        r.getRecipeContent().getInstructionsList().getAllAsFlatList().add(new RecipeParagraph(step, false));
        rm.saveRecipe(r, false);
        return r;
    }

    static GroceryListItem grocery(String text, int ndx) {
        GroceryListItem i = new GroceryListItem();
        i.setItemText(text);
        i.setNdx(ndx);
        return i;
    }

    /**
     * Loads the calendar range built from DAY and the day after, and returns the content of one
     * meal on DAY.
     */
    static CalendarContent.MealContent meal(Meal meal) throws Exception {
        return await((ICallback<CalendarContent> cb) -> AppComponents.getCalendarManager()
                .loadCalendarContent(new DateRange(DAY, DAY, DAY.plusDays(1)), cb)).getMealContent(DAY, meal);
    }

    /**
     * Finds the recipe with the same entity id in the open collection and loads it, or returns
     * null if there is none.
     */
    static Recipe local(Recipe r) throws Exception {
        return db(() -> {
            Recipe found = AppComponents.getRecipeDAO().getByEntityId(r.getEntityId());
            return found == null ? null : rm.loadRecipe(found.getId());
        });
    }

    /**
     * Same lookup for folders, returning only the title.
     */
    static String folderTitle(Folder f) throws Exception {
        return db(() -> {
            Folder found = AppComponents.getFolderDAO().getByEntityId(f.getEntityId());
            return found == null ? null : found.getTitle();
        });
    }

    static List<String> groceries() throws Exception {
        return await(AppComponents.getGroceryListManager()::loadGroceryListItems).stream()
                .map(GroceryListItem::getItemText).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void collectionSyncsUp() throws Exception {
        assertNull(sync());
        // Nothing may be left for the next sync to send.
        assertEquals(List.of(), db(() -> AppComponents.getRecipeDAO().sync_loadRecipeToSend()));
    }

    @Test
    @Order(2)
    void newCollectionSyncsDownTheSameData() throws Exception {
        // B is a fresh collection under the same account, so this sync only downloads.
        dirB = TestApp.openNewCollection("tsync B")._collectionDir;
        savedIsNew.clear();
        assertNull(sync());
        assertEquals(true, savedIsNew.get("Beef stew"));
        // Every recipe written by the download must count as new.
        assertFalse(savedIsNew.containsValue(false), savedIsNew.toString());

        assertEquals("Breads", folderTitle(breads));
        assertEquals("Spare", folderTitle(spare));
        Recipe r = local(rye);
        assertEquals("Rye loaf", r.getTitle());
        // The recipe's folder in B must be the copy of Breads, matched by entity id.
        assertEquals(breads.getEntityId(), db(() -> AppComponents.getFolderDAO().get(r.getIdFolder())).getEntityId());
        assertEquals(List.of("Grains"), r.getRecipeContent().getTagIds().stream()
                .map(id -> AppComponents.getTagManager().getTag(id).getLabel()).collect(Collectors.toList()));
        // Main pictures come first and the step picture second, so index 0 must be rye's main
        // picture and index 1 its step picture.
        List<RecipePicture> pics = new ArrayList<>(r.getMainPictures().getPictures());
        pics.addAll(r.getEmbeddedPictures().getPictures());
        assertEquals(rye.getMainPictures().getPictures().get(0).getEntityId(), pics.get(0).getEntityId());
        assertEquals(rye.getRecipeContent().getInstructionsList().getAllAsFlatList().get(0).getIdPic(), pics.get(1).getEntityId());
        CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        for (RecipePicture p : pics) {
            // Width 64 marks the main picture and 32 the step picture; each must also have a
            // thumbnail.
            assertEquals(p == pics.get(0) ? 64 : 32, ImageIO.read(new File(dirs.getRecipePicturesDir(), p.getEntityId() + ".jpg")).getWidth());
            assertTrue(new File(dirs.getRecipeThumbsDir(), p.getEntityId() + ".jpg").isFile());
        }

        CalendarContent.MealContent lunch = meal(Meal.LUNCH);
        assertEquals(List.of("Beef stew"), lunch.getMealRecipes().stream().map(MealRecipe::getTitle).collect(Collectors.toList()));
        assertEquals("Ann and Bob", lunch.getGuests().getNote());
        assertEquals(List.of("Stew day"), await(AppComponents.getMealMenuManager()::getMenus).stream().map(MealMenu::getName).collect(Collectors.toList()));
        assertEquals(List.of("Flour", "Leeks"), groceries());
        assertEquals(List.of("ann@example.com"), await(AppComponents.getContactsManager()::getContactList).stream().map(EmailContact::getEmail).collect(Collectors.toList()));

        RecipeQuery q = new RecipeQuery();
        q.setKeywords("caraway");
        // The keyword comes from rye's step text, so this shows downloaded recipes are in the
        // search index.
        assertEquals(List.of(r.getId()), AppComponents.getRecipeSearcher().executeRecipeQuery(q).getRecipes().stream().map(RecipeForList::getId).collect(Collectors.toList()));
        assertEquals("Beef stew", rm.getRecipeForList(local(stew).getId()).getTitle());
        // toast was in A's root folder and must land in B's root folder.
        assertEquals(fm.getRootFolder().getId(), local(toast).getIdFolder());
    }

    @Test
    @Order(3)
    void editsAndDeletionsInBReachA() throws Exception {
        Recipe s = local(stew);
        s.setTitle("Lamb stew");
        rm.saveRecipe(s, false);
        Recipe t = local(toast);
        t.setTitle("Rye toast");
        t.getMainPictures().addFile(jpg("toast", 16, 16));
        rm.saveRecipe(t, false);
        rm.deleteRecipe(local(dumplings), true);
        // Moves the stew planned for lunch to supper.
        UUID planned = meal(Meal.LUNCH).getMealRecipes().get(0).getEntityId();
        TestApp.<MealRecipe>await(cb -> AppComponents.getCalendarManager().updateMealRecipe(planned, DAY, Meal.SUPPER, cb));
        Map<String, GroceryListItem> items = await(AppComponents.getGroceryListManager()::loadGroceryListItems).stream()
                .collect(Collectors.toMap(GroceryListItem::getItemText, i -> i));
        items.get("Flour").setItemText("Rye flour");
        // Emptying the Leeks text is expected to drop the item, as only Rye flour is left in A
        // below.
        items.get("Leeks").setItemText("");
        assertTrue(TestApp.<Boolean>await(cb -> AppComponents.getGroceryListManager().saveGroceryListItems(List.copyOf(items.values()), cb)));
        int breadsB = db(() -> AppComponents.getFolderDAO().getByEntityId(breads.getEntityId())).getId();
        fm.updateFolder(breadsB, "Loaves", fm.getRootFolder().getId());
        fm.deleteFolder(db(() -> AppComponents.getFolderDAO().getByEntityId(spare.getEntityId())).getId());
        assertNull(sync());

        // Switches back to A, which holds the old data until it syncs.
        TestApp.open(dirA);
        savedIsNew.clear();
        assertNull(sync());
        // The edited toast must arrive as an update of the existing recipe, not as a new one.
        assertEquals(false, savedIsNew.get("Rye toast"));
        assertEquals("Lamb stew", local(stew).getTitle());
        // stew.getId() is A's own id, so this checks A's list entry.
        assertEquals("Lamb stew", rm.getRecipeForList(stew.getId()).getTitle());
        assertEquals("Rye toast", local(toast).getTitle());
        assertEquals(fm.getRootFolder().getId(), local(toast).getIdFolder());
        assertNull(local(dumplings));
        assertEquals(List.of(), meal(Meal.LUNCH).getMealRecipes());
        assertEquals(List.of(stew.getId()), meal(Meal.SUPPER).getMealRecipes().stream().map(MealRecipe::getIdRecipe).collect(Collectors.toList()));
        assertEquals(List.of("Rye flour"), groceries());
        assertEquals("Loaves", folderTitle(breads));
        assertNull(folderTitle(spare));
        // A's top-level folders after the sync, sorted: Breads is now Loaves and Spare is gone.
        assertEquals(List.of("Desserts", "Loaves", "Main dishes", "Soups", "Stews"),
                fm.getRootFolder().getChilds().stream().map(Folder::getTitle).sorted().collect(Collectors.toList()));
    }

    @Test
    @Order(4)
    void wrongOrNoCredentials() throws Exception {
        // A wrong access code for the same account must fail authentication and clear the saved
        // credentials; the next sync then asks for credentials.
        AppConfig.getConfigValues().synchCredentials = new AccountCredentials(ONE, "000000");
        assertEquals(SyncEvents.SynchError.AUTHENTICATION_FAILED, sync());
        assertNull(AppConfig.getConfigValues().synchCredentials);
        assertEquals(SyncEvents.SynchError.SYNCH_CREDENTIALS_REQUESTED, sync());
    }

    @Test
    @Order(5)
    void otherAccountNeedsConfirmation() throws Exception {
        // Collection A was synced under ONE, so syncing it as TWO must wait for confirmation.
        login(TWO);
        assertEquals(SyncEvents.SynchError.NEED_ACCOUNT_SWITCH_CONFIRMATION, sync());
    }

    @Test
    @Order(6)
    void resetSendsEverythingAgain() throws Exception {
        login(ONE);
        // Highest recipe revision before the reset; getAsLong needs at least one recipe.
        long before = db(rm::getAllRecipes).stream().mapToLong(Recipe::getRevision).max().getAsLong();
        // After the local sync metadata is cleared, every recipe and picture must be sent again,
        // so each gets a revision above that mark.
        AppComponents.getSynchService().resetLocalSyncMetaData();
        assertNull(sync());
        for (Recipe r : db(rm::getAllRecipes))
            assertTrue(r.getRevision() > before, r.getTitle());
        assertTrue(local(rye).getMainPictures().getPictures().get(0).getRevision() > before);
    }

    @Test
    @Order(7)
    void offlineEditWinsOverRemoteDeletion() throws Exception {
        // A deletes stew and syncs. B has not synced since, so it still has stew and can edit it.
        rm.deleteRecipe(local(stew), true);
        assertNull(sync());
        TestApp.open(dirB);
        Recipe s = local(stew);
        s.setTitle("Veal stew");
        rm.saveRecipe(s, false);
        assertNull(sync());
        // B's edit must be kept despite the deletion on the server.
        assertEquals("Veal stew", local(stew).getTitle());

        TestApp.open(dirA);
        assertNull(sync());
        // A must get stew back with B's title.
        assertEquals("Veal stew", local(stew).getTitle());
    }

    @Test
    @Order(8)
    void pictureDownloadIsWrittenToDiskAsItArrives() throws Exception {
        // A local server on a free port answers any path with 512 KiB of zero bytes.
        byte[] body = new byte[512 * 1024];
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        File out = tmp.resolve("download.jpg").toFile();
        List<Long> unwritten = new ArrayList<>();
        try {
            AppComponents.getHttpClient().downloadFileToFile("http://127.0.0.1:" + site.getAddress().getPort() + "/big.jpg", out,
                    (done, total) -> {
                        // For each progress report, records how many bytes counted as done are not
                        // yet in the file; the callback returns false every time.
                        unwritten.add(done - out.length());
                        return false;
                    });
        }
        finally {
            site.stop(0);
        }
        assertEquals(body.length, out.length());
        // The whole body must be written, and at each report at most 8192 bytes may still be
        // waiting to reach the disk.
        assertTrue(unwritten.stream().allMatch(n -> n <= 8192), unwritten.toString());
    }
}
