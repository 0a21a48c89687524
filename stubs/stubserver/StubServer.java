// Stands in for the maker's web server: HTTP routing, accounts and access codes, the login session and the e-mail relay.
package stubserver;

import com.teltevio.commons.encoding.v2.PBMessagesV2;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.utils.EmailValidator;
import com.teltevio.commons.utils.JSon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static class SentEmail {
        public final String _from;
        public final List<String> _to;
        public final String _subject;
        public final String _body;

        SentEmail(String from, List<String> to, String subject, String body) {
            _from = from;
            _to = to;
            _subject = subject;
            _body = body;
        }
    }

    static class HttpError extends RuntimeException {
        final int _code;

        HttpError(int code, String message) {
            super(message);
            _code = code;
        }
    }

    interface Handler {
        Object handle(Req req) throws Exception;
    }

    static class Account {
        final int _id;
        final String _email;
        String _accessCode;
        String _publicName = "";
        final SyncStore _store;

        Account(int id, String email, String accessCode) {
            _id = id;
            _email = email;
            _accessCode = accessCode;
            _store = new SyncStore(id);
        }
    }

    static class Req {
        final HttpExchange _ex;
        final Map<String, String> _params = new HashMap<>();
        final Map<String, byte[]> _parts = new HashMap<>();
        byte[] _body;
        Account _account;

        Req(HttpExchange ex) throws IOException {
            _ex = ex;
            _body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (ex.getRequestURI().getRawQuery() != null)
                parseForm(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(_body, StandardCharsets.UTF_8));
            else if (type != null && type.startsWith("multipart/form-data"))
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }

        private void parseForm(String form) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    _params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = new byte[_body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(_body, 0, data, 2, _body.length);
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(data, delimiter, headersStart);
                if (headersEnd < 0 || next < 0)
                    break;
                String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0)
                    _parts.put(headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6)),
                            Arrays.copyOfRange(data, headersEnd + 4, next));
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++)
                    if (data[i + j] != pattern[j])
                        continue outer;
                return i;
            }
            return -1;
        }

        String param(String name) {
            String value = _params.get(name);
            if (value == null)
                throw new HttpError(400, "missing parameter " + name);
            return value;
        }

        String param(String name, String defaultValue) {
            return _params.getOrDefault(name, defaultValue);
        }

        byte[] part(String name) {
            byte[] value = _parts.get(name);
            if (value == null)
                throw new HttpError(400, "missing part " + name);
            return value;
        }

        String body() {
            return new String(_body, StandardCharsets.UTF_8);
        }

        String baseUrl() {
            return "http://" + _ex.getRequestHeaders().getFirst("Host");
        }
    }

    private static final String SESSION_COOKIE = "STUBSESSION";
    private final HttpServer _server;
    private final Map<String, Handler> _routes = new HashMap<>();
    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, Account> _sessions = new HashMap<>();
    private final List<SentEmail> _sentEmails = new ArrayList<>();
    private final SecureRandom _random = new SecureRandom();
    private final Friends _friends = new Friends(this);
    private final WebRecipes _webRecipes = new WebRecipes();

    private StubServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        _server.createContext("/", this::dispatch);

        _routes.put("/webapi/register", this::register);
        _routes.put("/webapi/sendAccessCode", req -> new BooleanResult(sendAccessCode(req.param("email"))));
        _routes.put("/webapi/login", req -> new BooleanResult(checkCredentials(req.param("email"), req.param("accessCode")) != null));
        _routes.put("/login", this::login);
        _routes.put("/logout", this::logout);
        _routes.put("/swebapi/get_account_info", req -> PBMessagesV2.AccountInfo.newBuilder()
                .setPublicName(req._account._publicName).build().toByteArray());
        _routes.put("/swebapi/save_public_name", req -> {
            req._account._publicName = req.param("publicName");
            return new BooleanResult(true);
        });
        _routes.put("/swebapi/email_recipe.html", req -> {
            _sentEmails.add(new SentEmail(req._account._email, List.of(req.param("to").split("\\|")),
                    req.param("subject"), req.param("messageBody")));
            return new BooleanResult(true);
        });
        SyncStore.addRoutes(_routes, this);
        _friends.addRoutes(_routes);
        _webRecipes.addRoutes(_routes);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server._server.start();
        return server;
    }

    public void stop() {
        _server.stop(0);
        ((ExecutorService) _server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** the access code made for the account of this e-mail, null for an unknown e-mail */
    public synchronized String getAccessCode(String email) {
        Account account = findAccount(email);
        return account == null ? null : account._accessCode;
    }

    /** the messages the e-mail relay was asked to send, oldest first */
    public synchronized List<SentEmail> getSentEmails() {
        return new ArrayList<>(_sentEmails);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in web server listening on http://localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    Account findAccount(String email) {
        return _accounts.get(email.toLowerCase());
    }

    Account findAccount(int id) {
        for (Account account : _accounts.values())
            if (account._id == id)
                return account;
        return null;
    }

    private Object register(Req req) {
        String email = req.param("email").trim();
        if (!EmailValidator.validateEmail(email))
            return new BooleanResult(false);
        if (findAccount(email) == null) {
            String code = String.valueOf(100000 + _random.nextInt(900000));
            _accounts.put(email.toLowerCase(), new Account(_accounts.size() + 1, email, code));
        }
        return new BooleanResult(sendAccessCode(email));
    }

    private boolean sendAccessCode(String email) {
        Account account = findAccount(email.trim());
        if (account != null)
            System.out.println("[stub server] access code of " + account._email + ": " + account._accessCode);
        return account != null;
    }

    private Account checkCredentials(String email, String accessCode) {
        Account account = findAccount(email.trim());
        return account != null && account._accessCode.equals(accessCode.trim()) ? account : null;
    }

    private Object login(Req req) {
        Account account = checkCredentials(req.param("username"), req.param("password"));
        if (account == null)
            return "error";
        String sessionId = UUID.randomUUID().toString();
        _sessions.put(sessionId, account);
        req._ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        return "ok";
    }

    private Object logout(Req req) {
        String sessionId = sessionId(req._ex);
        if (sessionId != null)
            _sessions.remove(sessionId);
        return "ok";
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE))
                    return nameValue[1];
            }
        return null;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/webapi/"))
                path = path.replaceFirst("_[a-z]{2}$", "");
            Handler handler = _routes.get(path.startsWith(SyncStore.PICTURES_PATH) ? SyncStore.PICTURES_PATH : path);
            if (handler == null)
                throw new HttpError(404, "no such call: " + path);
            Req req = new Req(ex);
            Object result;
            if (path.equals(WebRecipes.AUTO_IMPORT_PATH)) {
                result = handler.handle(req);
            }
            else {
                synchronized (this) {
                    if (path.startsWith("/swebapi/") && (req._account = _sessions.get(sessionId(ex))) == null)
                        throw new HttpError(403, "not logged in");
                    result = handler.handle(req);
                }
            }
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                type = "application/octet-stream";
            }
            else if (result instanceof String) {
                answer = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
            else {
                answer = JSon.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (HttpError e) {
            code = e._code;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }
}
