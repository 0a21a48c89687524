package com.teltevio.clientcore;

import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.example.ExampleApp;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

import stubserver.StubServer;

// Starts the library once per test run through the README example, as the desktop application does.
public class TestApp
{
    public static AppEvents.CollectionOpenedEvent firstLaunchEvent;
    public static StubServer server;
    /**
     * Receives every CollectionOpenedEvent. Callers clear it before acting, so the next poll gives
     * the event of that action.
     */
    private static final LinkedBlockingQueue<AppEvents.CollectionOpenedEvent> _opened = new LinkedBlockingQueue<>();

    public static synchronized void start() throws Exception {
        // Only the first call starts the app. A non-null first-launch event marks it as started.
        if (firstLaunchEvent != null)
            return;
        File home = new File(System.getProperty("user.home"));
        // The next line deletes the home folder recursively, so only a folder named home inside
        // target is allowed.
        if (!home.getName().equals("home") || !home.getAbsoluteFile().getParentFile().getName().equals("target"))
            throw new IllegalStateException("Run the tests with -Duser.home=target/home, as the pom does");
        // An empty home makes this launch a first launch, which creates My recipes.
        FileUtils.deleteDirectory(home);
        ExampleApp.start(_opened::add);
        firstLaunchEvent = nextOpened();
        if (!firstLaunchEvent._success)
            throw new IllegalStateException(firstLaunchEvent._errorMessage);
    }

    // The server stand-in on the port config.WEBAPP_SERVER_URL names.
    public static synchronized StubServer startServer() throws Exception {
        start();
        if (server == null)
            server = StubServer.start(new java.net.URL(AppConfig.getWebAppServerURL()).getPort());
        return server;
    }

    public static AppEvents.CollectionOpenedEvent nextOpened() throws InterruptedException {
        // Waits up to 120 s. A timeout throws instead of returning null.
        AppEvents.CollectionOpenedEvent event = _opened.poll(120, TimeUnit.SECONDS);
        if (event == null)
            throw new IllegalStateException("No CollectionOpenedEvent");
        return event;
    }

    public static void clearOpened() { _opened.clear(); }

    // Opens a collection and waits for its event.
    public static AppEvents.CollectionOpenedEvent open(String dir) throws Exception {
        start();
        // Cleared before the call so that an earlier event is not taken for this one.
        _opened.clear();
        AppComponents.getCollectionManager().openExistingCollection(dir);
        return nextOpened();
    }

    // Creates and opens a new collection in a fresh folder under the test home.
    public static AppEvents.CollectionOpenedEvent openNewCollection(String name) throws Exception {
        start();
        File parent = new File(System.getProperty("user.home"), "collections");
        parent.mkdirs();
        _opened.clear();
        // A refused create posts no event, so this throws rather than waiting out the poll.
        if (!AppComponents.getCollectionManager().createNewCollection(name, parent))
            throw new IllegalStateException("Collection exists: " + name);
        AppEvents.CollectionOpenedEvent event = nextOpened();
        if (!event._success)
            throw new IllegalStateException(event._errorMessage);
        return event;
    }

    // Runs the work with a database session open on this thread, as the UI's worker tasks do.
    public static <T> T db(Callable<T> work) throws Exception {
        // The session is closed even when the work throws.
        try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openAutoCommitSession()) {
            return work.call();
        }
    }

    // Calls a library method that answers through an ICallback and waits for its answer.
    public static <T> T await(Consumer<ICallback<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete);
        return f.get(30, TimeUnit.SECONDS);
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        // Runs on the JavaFX thread. A failure is passed to the waiting thread, so get throws
        // instead of timing out.
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    // Waits for the JavaFX event queue to deliver what was posted before.
    public static void flushEvents() throws Exception {
        // runLater tasks run in the order posted, so once this no-op completes, everything posted
        // before it has run.
        onFx(() -> null);
    }
}
