/*
 * Exercises the friends module end to end against a stub server: registering accounts, finding
 * users by email, sending, declining, cancelling and accepting invitations, removing friends, and
 * searching a friend's synced recipes. All tests share the static managers taken from
 * AppComponents and one event queue that a listener on the app and friends buses fills. Callback
 * APIs become blocking calls through await and failure, events are waited for with next, and
 * FX-side state is polled with until, each giving up after 30 seconds. Every scenario switches
 * users through login, which clears the queue and waits for the new session to settle before the
 * next server call.
 */
package com.teltevio.clientcore.friends;

import static com.teltevio.clientcore.TestApp.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.clientcore.synch.IAccountManager;
import com.teltevio.clientcore.synch.SyncEvents;
import com.teltevio.commons.friends.FoundFriend;
import com.teltevio.commons.friends.Friend;
import com.teltevio.commons.friends.FriendsInitResponseData;
import com.teltevio.commons.friends.InvitedSelfException;
import com.teltevio.commons.friends.Relationship;
import com.teltevio.commons.friends.RelationshipStatus;
import com.teltevio.commons.items.IngredientList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.utils.ICallback;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubserver.StubServer;

class FriendsTest {
    static StubServer server;
    static IAccountManager accounts;
    static IFriendsModuleRPC rpc;
    static FriendsInvitesManager invites;
    /**
     * Filled by the listener and drained by the test thread; next discards events of other types,
     * so tests clear it right before the action whose event they wait for.
     */
    static final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Each handler only appends its event to the queue; filtering by type happens later in next.
     */
    static final Object listener = new Object() {
        @Subscribe public void onIn(AppServerSession.LogggedInEvent e) { events.add(e); }
        @Subscribe public void onSync(SyncEvents.SyncCompletedEvent e) { events.add(e); }
        @Subscribe public void onFriends(IFriendsEvent e) { events.add(e); }
    };

    @BeforeAll
    static void setUp() throws Exception {
        server = TestApp.startServer();
        accounts = AppComponents.getAccountManager();
        rpc = AppComponents.getFriendsModuleWebClient();
        invites = AppComponents.getFriendsInvitesManager();
        // The same listener goes on both buses, so the queue receives events from either.
        AppComponents.getAppEventBus().register(listener);
        AppComponents.getFriendsEventBus().register(listener);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Leaves the app logged out and flushes pending events before the listener is
        // unregistered.
        AppComponents.getAccountManager().removeCredentials();
        TestApp.flushEvents();
        AppComponents.getAppEventBus().unregister(listener);
        AppComponents.getFriendsEventBus().unregister(listener);
    }

    /**
     * The future's complete and completeExceptionally serve as the success and error callbacks; an
     * error surfaces from get as an ExecutionException, and no answer within 30 seconds as a
     * TimeoutException.
     */
    static <T> T await(BiConsumer<ICallback<T>, ICallback<Exception>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete, f::completeExceptionally);
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The inverse of await: success completes the future with null and the error callback
     * completes it with the exception itself, so the result is null when the call did not fail,
     * which makes assertInstanceOf fail.
     */
    static Exception failure(BiConsumer<ICallback<Object>, ICallback<Exception>> call) throws Exception {
        CompletableFuture<Exception> f = new CompletableFuture<>();
        call.accept(r -> f.complete(null), f::complete);
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls in one-second slices until 30 seconds have passed; an empty second yields null, which
     * isInstance rejects, and any event of another type is consumed and lost.
     */
    @SuppressWarnings("unchecked")
    static <T> T next(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Object e = events.poll(1, TimeUnit.SECONDS);
            if (type.isInstance(e))
                return (T) e;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The condition is evaluated on the FX thread through onFx, first at once and then every 50
     * ms; the assertion inside the loop fails once the 30-second deadline is past.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !onFx(condition); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    /**
     * nanoTime in the address makes each call unique, so repeated runs against the same server
     * never reuse an account; registration must report true.
     */
    static String account(String name) throws Exception {
        String email = "tfriends-" + name + System.nanoTime() + "@example.com";
        assertTrue(await((ICallback<BooleanResult> cb, ICallback<Exception> e) -> accounts.register(email, cb)).getResult());
        return email;
    }

    static void login(String email) throws Exception {
        accounts.removeCredentials();
        TestApp.flushEvents();
        TestApp.flushEvents();
        // Clearing the queue after logging out means the LogggedInEvent awaited below can only
        // come from this authentication.
        events.clear();
        assertTrue(await((ICallback<BooleanResult> cb, ICallback<Exception> e) ->
                accounts.authenticate(email, server.getAccessCode(email), cb)).getResult());
        next(AppServerSession.LogggedInEvent.class);
        // Waits until the OkHttp dispatcher has no running calls, so requests started by the login
        // have finished before the caller sends its own.
        until(() -> AppComponents.getHttpClient().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        TestApp.flushEvents();
    }

    /**
     * Resolves to null when no account has the address, as findByEmail checks.
     */
    static FoundFriend find(String email) throws Exception {
        return await((ICallback<FoundFriend> cb, ICallback<Exception> e) -> rpc.findFriendByEmail(email, cb, e));
    }

    /**
     * Looks the user up first, then invites; the result is false when the invitation is refused,
     * as with a second one to a user already invited.
     */
    static boolean invite(String email) throws Exception {
        FoundFriend friend = find(email);
        return await((ICallback<Boolean> cb, ICallback<Exception> e) -> invites.inviteFriend(friend, cb, e));
    }

    static List<Relationship> received() throws Exception {
        // loadAllInvitations signals success with a Runnable, adapted here to complete the future;
        // the list is then read from the manager after that load.
        await((ICallback<Object> cb, ICallback<Exception> e) -> invites.loadAllInvitations(() -> cb.call(true), e));
        return invites.getInvitationsList().getReceivedInvitations();
    }

    /**
     * Ends logged in as the second user and takes the first received invitation, relying on a
     * fresh account having only this one; returns the friends collection that the accept call
     * gives back.
     */
    static Collection<Friend> befriend(String from, String to) throws Exception {
        login(from);
        assertTrue(invite(to));
        login(to);
        Relationship invitation = received().get(0);
        assertEquals(from, invitation.getFriendEmail());
        return await((ICallback<Collection<Friend>> cb, ICallback<Exception> e) -> invites.acceptReceivedPendingInvitation(invitation, cb, e));
    }

    static List<Integer> friendIds() throws Exception {
        // Reads the friend list from the server's initialization data rather than any local state.
        return await((ICallback<FriendsInitResponseData> cb, ICallback<Exception> e) -> rpc.loadInitializationData(cb, e))
                .getFriends().stream().map(Friend::getId).collect(Collectors.toList());
    }

    @Test
    void findByEmail() throws Exception {
        String a = account("a"), b = account("b");
        login(a);
        FoundFriend found = find(b);
        assertEquals(b, found.getEmail());
        assertTrue(found.getFriendId() > 0);
        assertNull(find("nobody" + System.nanoTime() + "@example.com"));
        // f -> cb.call(f) adapts the FoundFriend callback to the Object one that failure expects;
        // one's own address fails with InvitedSelfException and an address without an at sign with
        // IllegalArgumentException.
        assertInstanceOf(InvitedSelfException.class, failure((cb, e) -> rpc.findFriendByEmail(a, f -> cb.call(f), e)));
        assertInstanceOf(IllegalArgumentException.class, failure((cb, e) -> rpc.findFriendByEmail("no-at-sign", f -> cb.call(f), e)));
    }

    @Test
    void invitationCountedListedDeclinedCancelled() throws Exception {
        String a = account("a"), b = account("b");
        login(a);
        assertTrue(invite(b));
        // A second invitation to a user who already has one pending returns false.
        assertFalse(invite(b));
        // Logging in again reloads the counters, which must show one sent and none received.
        login(a);
        until(() -> invites.getSentInvitationsCount() == 1 && invites.receivedInvitationsCountProperty().get() == 0);

        login(b);
        until(() -> invites.receivedInvitationsCountProperty().get() == 1);
        Relationship invitation = received().get(0);
        assertEquals(a, invitation.getFriendEmail());
        assertEquals(RelationshipStatus.PENDING, invitation.getStatus());
        // Cleared so next only sees the event produced by the decline.
        events.clear();
        invites.declineReceivedPendingInvitation(invitation, e -> fail(e));
        // The declined relation comes back with status REJECTED, after which the received count is
        // zero.
        assertEquals(RelationshipStatus.REJECTED, next(FriendsEvents.PendingInvitationAcceptedOrDeclinedEvent.class).getRelation().getStatus());
        assertEquals(0, invites.receivedInvitationsCountProperty().get());
        assertTrue(received().isEmpty());

        login(a);
        // After a decline the same user can be invited again.
        assertTrue(invite(b));
        assertEquals(1, invites.getSentInvitationsCount());
        // Picks the pending entry among the sent invitations as the one to cancel.
        Relationship sent = invites.getInvitationsList().getSentInvitations().stream()
                .filter(r -> r.getStatus() == RelationshipStatus.PENDING).findFirst().get();
        events.clear();
        invites.cancelSentPendingInvitation(sent, e -> fail(e));
        // The sent count is only checked once the removal event has arrived.
        next(FriendsEvents.PendingInvitationRemovedEvent.class);
        assertEquals(0, invites.getSentInvitationsCount());
        login(b);
        assertTrue(received().isEmpty());
    }

    @Test
    void acceptedFriendsUntilRemoved() throws Exception {
        String a = account("a"), b = account("b");
        Collection<Friend> friendsOfB = befriend(a, b);
        int idA = find(a).getFriendId();
        // The accept call returns b's friends, which hold only a; the server's list and the
        // emptied invitations agree.
        assertEquals(List.of(idA), friendsOfB.stream().map(Friend::getId).collect(Collectors.toList()));
        assertEquals(List.of(idA), friendIds());
        assertTrue(received().isEmpty());

        login(a);
        int idB = find(b).getFriendId();
        assertEquals(List.of(idB), friendIds());
        // removeFriend returns the remaining friends, empty here; b's list is empty as well, so
        // the removal holds on both sides.
        assertTrue(await((ICallback<Collection<Friend>> cb, ICallback<Exception> e) -> rpc.removeFriend(idB, cb, e)).isEmpty());
        assertTrue(friendIds().isEmpty());
        login(b);
        assertTrue(friendIds().isEmpty());
    }

    /**
     * Puts the recipe in the first child folder of the root, so the open collection must have at
     * least one.
     */
    static void addRecipe(String title, String ingredient) throws Exception {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(AppComponents.getFolderManager().getRootFolder().getChilds().get(0).getId());
        // The paragraph goes into an ArrayList so the ingredient list receives a mutable list.
        r.getRecipeContent().setIngredients(new IngredientList(new ArrayList<>(List.of(new RecipeParagraph(ingredient, false)))));
        AppComponents.getRecipeManager().saveRecipe(r, false);
    }

    /**
     * The model is shared, so criteria set by earlier calls stay in force; after selecting friend
     * idB, setting keywords to leeks searches b's recipes for that word.
     */
    static List<String> search(Runnable change) throws Exception {
        FriendsRecipeSearchModel model = AppComponents.getFriendsRecipeSearchModel();
        events.clear();
        change.run();
        FriendsRecipeQuery expected = model.toFriendsRecipeQuery();
        while (true) {
            FriendsRecipesSearchClient.OnSearchResultReceivedEvent e = next(FriendsRecipesSearchClient.OnSearchResultReceivedEvent.class);
            // Results for earlier queries may still arrive, so events are skipped until one
            // carries the selected friend and keywords of the expected query.
            if (e._query.getSelectedFriend() == expected.getSelectedFriend() && Objects.equals(e._query.getKeywords(), expected.getKeywords()))
                return e._queryResult.getRecipes().stream().map(RecipeForList::getTitle).collect(Collectors.toList());
        }
    }

    @Test
    void searchFriendsSyncedRecipes() throws Exception {
        String a = account("a"), b = account("b");
        login(b);
        TestApp.openNewCollection("tfriends-" + System.nanoTime());
        addRecipe("Leek soup", "3 leeks");
        addRecipe("Apple pie", "4 apples");
        events.clear();
        // Syncs b's new recipes to the server so that a friend can search them.
        AppComponents.getSynchService().startSynch();
        assertNull(next(SyncEvents.SyncCompletedEvent.class).getError());
        // a's id is looked up while b is still logged in, before befriend switches to a.
        int idA = find(a).getFriendId();
        Collection<Friend> friendsOfA = befriend(b, a);
        // befriend(b, a) ends logged in as a, whose only friend is b.
        int idB = friendsOfA.iterator().next().getId();

        FriendsRecipeSearchModel model = AppComponents.getFriendsRecipeSearchModel();
        // The local recipe titles, sorted case-insensitively, are what the search of b's recipes
        // must return, in that order.
        List<String> synced = TestApp.db(() -> AppComponents.getRecipeManager().getRecipeList(true)).stream()
                .map(RecipeForList::getTitle).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
        assertTrue(synced.containsAll(List.of("Apple pie", "Leek soup")));
        assertEquals(synced, search(() -> model.setSelectedFriendId(idB)));
        // Only the Leek soup has leeks in its ingredients.
        assertEquals(List.of("Leek soup"), search(() -> model.setKeywords("leeks")));
        // Selecting a's own id, with the keywords still set, yields no recipes.
        assertEquals(List.of(), search(() -> model.setSelectedFriendId(idA)));
        // Clears the shared model back to no keywords and friend id -1 for later use.
        model.setKeywords(null);
        model.setSelectedFriendId(-1);
    }
}
