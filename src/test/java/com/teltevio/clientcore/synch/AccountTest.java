/*
 * Tests account registration, authentication and session handling against a stub server, plus a
 * text request and a recipe email. Login and logout events from the app event bus go into a queue
 * that tests poll with a timeout. signOut clears stored credentials and drains that queue, so a
 * test starts logged out with no stale events. signIn reuses a live session or registers and
 * authenticates a fresh account. A test that stops the server starts a new one, which has no
 * record of earlier accounts, and after every test the licence must still be unregistered.
 */
package com.teltevio.clientcore.synch;

import static com.teltevio.clientcore.TestApp.await;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.TestApp;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.commons.items.AccountCredentials;
import com.teltevio.commons.items.AccountInfo;
import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.utils.ICallback;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubserver.StubServer;

public class AccountTest
{
    static StubServer server;
    static IAccountManager accounts;
    static AppServerSession session;
    /**
     * Filled by the event bus listener below with every logged-in and logged-out session event.
     */
    static final BlockingQueue<Object> sessionEvents = new LinkedBlockingQueue<>();
    static final Object listener = new Object() {
        @Subscribe public void onIn(AppServerSession.LogggedInEvent e) { sessionEvents.add(e); }
        @Subscribe public void onOut(AppServerSession.LogggedOutEvent e) { sessionEvents.add(e); }
    };

    @BeforeAll
    static void setUp() throws Exception {
        server = TestApp.startServer();
        accounts = AppComponents.getAccountManager();
        session = AppComponents.getAppServerSession();
        AppComponents.getAppEventBus().register(listener);
        // Starts from a signed-out state, whatever earlier runs left in the shared app config.
        signOut();
    }

    @AfterAll
    static void tearDown() throws Exception {
        signOut();
        AppComponents.getAppEventBus().unregister(listener);
    }

    @AfterEach
    void stillUnregistered() {
        // None of these account actions may register the licence.
        assertFalse(AppComponents.getLicenceManager().isRegistered());
    }

    static void signOut() throws Exception {
        // Removes credentials only when some are saved or a session is live. Events are flushed
        // before the queue is cleared, so the ones raised by the removal never reach the next
        // test.
        if (AppConfig.getConfigValues().synchCredentials != null || session.isLogguedIn())
            accounts.removeCredentials();
        TestApp.flushEvents();
        sessionEvents.clear();
    }

    static Object nextSessionEvent() throws InterruptedException {
        // Returns null after 30 seconds with no event, which makes the assertInstanceOf checks
        // fail.
        return sessionEvents.poll(30, TimeUnit.SECONDS);
    }

    static String newAccount() throws Exception {
        // nanoTime keeps each address unique on the stub server, which must hold an access code
        // for it once registered.
        String email = "taccount-" + System.nanoTime() + "@example.com";
        assertTrue(await((ICallback<BooleanResult> cb) -> accounts.register(email, cb)).getResult());
        assertNotNull(server.getAccessCode(email));
        return email;
    }

    static void signIn() throws Exception {
        if (session.isLogguedIn())
            return;
        String email = newAccount();
        assertTrue(await((ICallback<BooleanResult> cb) ->
                accounts.authenticate(email, server.getAccessCode(email), cb)).getResult());
        // Consumes the login event so it does not reach a later poll.
        assertInstanceOf(AppServerSession.LogggedInEvent.class, nextSessionEvent());
    }

    @Test
    void registerThenAuthenticateLogsIn() throws Exception {
        signOut();
        String email = newAccount();
        String code = server.getAccessCode(email);

        // A wrong code (the right one with a 9 appended) must fail without saving credentials,
        // logging in or raising any session event.
        assertFalse(await((ICallback<BooleanResult> cb) ->
                accounts.authenticate(email, code + "9", cb)).getResult());
        TestApp.flushEvents();
        assertNull(AppConfig.getConfigValues().synchCredentials);
        assertFalse(session.isLogguedIn());
        assertTrue(sessionEvents.isEmpty());

        assertTrue(await((ICallback<BooleanResult> cb) ->
                accounts.authenticate(email, code, cb)).getResult());
        AccountCredentials saved = AppConfig.getConfigValues().synchCredentials;
        assertEquals(email, saved.getEmail());
        assertEquals(code, saved.getAccessCode());
        // The credentials must also be in the persisted config, read back through the platform
        // services.
        assertEquals(email, AppComponents.getPlatformServices().loadAppConfigValues().synchCredentials.getEmail());
        assertInstanceOf(AppServerSession.LogggedInEvent.class, nextSessionEvent());
        assertTrue(session.isLogguedIn());
    }

    @Test
    void authenticateAnswersFalseWhenTheServerIsDown() throws Exception {
        signOut();
        String email = newAccount();
        // With the server stopped, authenticate must answer false. The finally block starts a new
        // server so later tests still have one.
        server.stop();
        try {
            assertFalse(await((ICallback<BooleanResult> cb) -> accounts.authenticate(email, "123456", cb)).getResult());
        } finally {
            restartServer();
        }
    }

    @Test
    void aSessionTheServerForgotLogsOutWhenTheNewLoginFails() throws Exception {
        signOut();
        signIn();
        // The new server has no record of this session, so the account-info request must end in a
        // logout event.
        restartServer();
        accounts.getAccountInfo(info -> {}, e -> {});
        assertInstanceOf(AppServerSession.LogggedOutEvent.class, nextSessionEvent());
        assertFalse(session.isLogguedIn());
        signOut();
    }

    // A new stand-in server, which knows no account or session of the old one.
    static void restartServer() throws Exception {
        server.stop();
        TestApp.server = null;
        server = TestApp.startServer();
    }

    @Test
    void resendAccessCodeForKnownEmail() throws Exception {
        String email = newAccount();
        assertTrue(await((ICallback<BooleanResult> cb) ->
                accounts.resendAccessCode(email, cb)).getResult());
    }

    @Test
    void savedPublicNameComesBackInAccountInfo() throws Exception {
        signIn();
        CompletableFuture<Object> saved = new CompletableFuture<>();
        // Bridges callback-style calls to futures so the test waits at most 30 seconds; the error
        // callback makes get throw.
        accounts.savePublicName("Chef Taccount", () -> saved.complete(true), saved::completeExceptionally);
        assertEquals(true, saved.get(30, TimeUnit.SECONDS));

        CompletableFuture<AccountInfo> info = new CompletableFuture<>();
        accounts.getAccountInfo(info::complete, info::completeExceptionally);
        assertEquals("Chef Taccount", info.get(30, TimeUnit.SECONDS).getPublicName());
    }

    @Test
    void removeCredentialsLogsOut() throws Exception {
        signIn();
        accounts.removeCredentials();
        assertInstanceOf(AppServerSession.LogggedOutEvent.class, nextSessionEvent());
        assertFalse(session.isLogguedIn());
        assertNull(AppConfig.getConfigValues().synchCredentials);
        assertNull(AppComponents.getPlatformServices().loadAppConfigValues().synchCredentials);
        // With the credentials gone, logging in must throw NoCredentialsException.
        assertThrows(AppServerSession.NoCredentialsException.class, () -> session.loginUser(null, null));
    }

    @Test
    void textRequestAnswersOnTheUIThread() throws Exception {
        // The callback reports whether the response arrived on the JavaFX application thread,
        // which must be true.
        assertTrue(await((ICallback<Boolean> cb) ->
                AppComponents.getHttpClient().getTextAsynch("/logout", r -> cb.call(Platform.isFxApplicationThread()))));
    }

    @Test
    void emailRecipeToTwoContacts() throws Exception {
        signIn();
        EmailContact a = new EmailContact(), b = new EmailContact();
        a.setEmail("ann@example.com");
        b.setEmail("bob@example.com");
        // A unique subject picks this message out of the mail the stub server collected in other
        // tests.
        String subject = "Recipe " + System.nanoTime();
        assertTrue(await((ICallback<Boolean> cb) ->
                AppComponents.getEmailSender().emailPlainTextRecipe(List.of(a, b), subject, "Mix and bake.", cb)));

        List<StubServer.SentEmail> sent = server.getSentEmails().stream()
                .filter(m -> m._subject.equals(subject)).collect(Collectors.toList());
        // Both contacts must share one message, in the order given.
        assertEquals(1, sent.size());
        assertEquals(List.of("ann@example.com", "bob@example.com"), sent.get(0)._to);
        assertEquals("Mix and bake.", sent.get(0)._body);
    }
}
