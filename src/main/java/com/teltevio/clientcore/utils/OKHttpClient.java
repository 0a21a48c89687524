/*
 * Sends HTTP requests through one shared OkHttp client that is built once in the constructor with
 * a 100 MiB disk cache, a cookie jar that accepts all cookies, and timeouts set from system
 * properties. Blocking methods return results directly, while the async methods enqueue calls and
 * mostly hand results to callbacks through runOnUIThread. Relative URLs starting with '/' are
 * resolved against the web app server URL by createGetRequest and createPostRequest. Responses
 * with code 403 on the web API paths are reported to the app server session before the result is
 * built. onShutdown stops the client's dispatcher threads.
 */
package com.teltevio.clientcore.utils;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSon;
import com.teltevio.commons.utils.JSonRPCResult;
import com.teltevio.commons.utils.PostResponse;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/** wrapper around OKHttp */
public class OKHttpClient implements IHttpClient {
    /**
     * Built once in the constructor; every request method shares it, so its cache, cookies and
     * connection pool are common to all calls.
     */
    private OkHttpClient _httpClient;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public OKHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);

        // setup cache
        int cacheSize = 100 * 1024 * 1024; // 100 MiB
        // The cache lives in the app's cache directory, so cached responses persist across client
        // instances that use the same directory.
        Cache cache = new Cache(AppConfig.getCacheDir(), cacheSize);
        builder.cache(cache);

        // init CookieManager
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Cookies are held in memory by the CookieManager, so session cookies set by one response
        // are sent on later requests by this client.
        builder.cookieJar(new JavaNetCookieJar(cookieManager));

        // fiddler proxy config
        String fiddlerLaunch = System.getProperty("cdr-fiddler");
        // When the system property cdr-fiddler equals "1", all traffic goes through an HTTP proxy
        // on localhost port 8888; StringUtils.equals treats an unset (null) property as not equal.
        if (StringUtils.equals(fiddlerLaunch, "1"))
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8888)));

        // debug mode has a longer read timeout
        String debugMode = System.getProperty("cdr-debug");
        // With cdr-debug set to "1" the read timeout is 15 minutes, otherwise 2 minutes; the
        // connect timeout is 15 seconds either way.
        if (StringUtils.equals(debugMode, "1"))
            builder.readTimeout(15, TimeUnit.MINUTES);
        else
            builder.readTimeout(2, TimeUnit.MINUTES);

        _httpClient = builder.build();
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return _httpClient;
    }

    @Override
    public byte[] downloadFile(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = _httpClient.newCall(request).execute()) {
            // Any non-2xx status returns null instead of throwing, so callers must check for null;
            // transport errors still throw.
            if (!response.isSuccessful())
                return null;
            return response.body().bytes();
        }
    }

    /**
     * downloads file synchronously into the specified output file;
     * the file is deleted if the download is canceled or fails
     *
     * @throws Exception in case of HTTP, read or write error
     */
    @Override
    public void downloadFileToFile(String url, File outputFile, ICancellableDownloadProgressListener callback)
            throws Exception {
        // Tracks bytes written so far, whether the listener asked to stop, and whether the whole
        // body arrived; the finally block relies on downloadCompleted to decide whether to delete
        // the file.
        long totalBytesRead = 0;
        boolean canceled = false;
        boolean downloadCompleted = false;
        BufferedSink sink = null;

        Request request = new Request.Builder().url(url).build();
        Call call = _httpClient.newCall(request);

        try {
            try (Response response = call.execute()) {
                if (!response.isSuccessful())
                    throw new Exception(response.code() + " " + response.message());

                // contentLength is -1 when the server does not send a length, and the listener
                // receives that value as the total.
                long contentLength = response.body().contentLength();
                BufferedSource bufSource = response.body().source();
                sink = Okio.buffer(Okio.sink(outputFile));

                while (!canceled) {
                    // Reads at most DOWNLOAD_CHUNK_SIZE bytes straight into the sink's buffer; -1
                    // means end of body.
                    long bytesRead = bufSource.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE);
                    if (bytesRead == -1)
                        break;
                    // Writes full buffer segments to the file as they fill, so memory use stays
                    // bounded during large downloads.
                    sink.emitCompleteSegments();
                    totalBytesRead += bytesRead;

                    if (callback != null)
                        canceled = callback.onDownload(totalBytesRead, contentLength);
                }

                downloadCompleted = !canceled;

                sink.close();
                // On cancel the call is cancelled to drop the rest of the response; any exception
                // from that is ignored.
                if (canceled) {
                    try {
                        call.cancel();
                    } catch (Exception ignore) {
                    }
                }
            }
        } finally {
            // if the download is not complete, delete the file
            if (!downloadCompleted) {
                if (sink != null)
                    sink.close();

                Files.deleteIfExists(outputFile.toPath());
            }
        }
    }

    @Override
    public StringResponse getText(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = _httpClient.newCall(request).execute()) {
            // The body is read whatever the status, so callers get the error text and code for
            // non-2xx responses too.
            return new StringResponse(response.body().string(), response.code());
        }
    }

    @Override
    public void getAsynch(String url, ICallback<byte[]> callback) {
        Request request = createGetRequest(url, null);

        _httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(e);
                runOnUIThread(() -> callback.call(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response delivers null to the callback on the UI thread; a successful
                // body is passed to the callback directly on OkHttp's callback thread.
                if (!response.isSuccessful()) {
                    Logger.error("Unexpected response: " + response);
                    runOnUIThread(() -> callback.call(null));
                }
                else
                    callback.call(response.body().bytes());

                // Frees the connection for reuse after the body has been consumed or skipped.
                response.body().close();
            }
        });
    }

    @Override
    public void getTextAsynch(String url, ICallback<StringResponse> callback) {
        Request request = createGetRequest(url, "text/html,application/xhtml+xml,application/xml;");

        _httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(e);
                runOnUIThread(() -> callback.call(new StringResponse(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx is only logged; the body and status code still reach the callback so it
                // can check the code itself.
                if (!response.isSuccessful())
                    Logger.error("Unexpected response: " + response);

                // Built before the runOnUIThread hop, because the body must be read and closed on
                // the network thread.
                StringResponse stringResponse = new StringResponse(response.body().string(), response.code());
                response.body().close();

                runOnUIThread(() -> callback.call(stringResponse));
            }
        });
    }

    @Override
    public void downloadFileToTempFileAsynch(String url, ICallback<File> callback) {
        // Reuses getAsynch, so a null content means the request failed and the callback receives a
        // null file.
        getAsynch(url, content -> {
                    File tempFile = null;

                    if (content != null) {
                        try {
                            // prefix should be at least 3 characters long
                            tempFile = File.createTempFile("cdrtemp", null);
                            FileUtils.writeByteArrayToFile(tempFile, content);
                        }
                        catch (IOException e) {
                            Logger.error(e);
                            // Removes a half-written file so that on a write error the callback
                            // only ever sees null, never a partial file.
                            FileUtils.deleteQuietly(tempFile);
                            tempFile = null;
                        }
                    }

                    final File finalTempFile = tempFile;
                    runOnUIThread(() -> callback.call(finalTempFile));
                });
    }

    /**
     * Builds a URL-encoded form from the map; with null params it sends one field, noarg, with an
     * empty value, so the body always has at least one field.
     */
    public static RequestBody createRequestBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null)
            for (String name : params.keySet()) {
                builder.add(name, params.get(name));
            }
        else
            builder.add("noarg", "");

        return builder.build();
    }

    public static Request createPostRequest(String url, String accept, RequestBody requestBody) {
        String lang = AppConfig.getConfigValues().appLanguage;

        if (accept == null)
            accept = "*/*";

        // A path such as "/api/x" becomes the server URL followed by "/api/x"; an empty url throws
        // StringIndexOutOfBoundsException here.
        if (url.charAt(0) == '/')
            url = AppConfig.getWebAppServerURL() + url;

        return new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", lang)
                .addHeader("Accept", accept)
                .post(requestBody)
                .build();
    }

    /**
     * Same URL and header rules as createPostRequest, but issues a GET.
     */
    public static Request createGetRequest(String url, String accept) {
        String lang = AppConfig.getConfigValues().appLanguage;

        if (accept == null)
            accept = "*/*";

        if (url.charAt(0) == '/')
            url = AppConfig.getWebAppServerURL() + url;

        return new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", lang)
                .addHeader("Accept", accept)
                .get()
                .build();
    }

    /**
     * Marks success true for any HTTP response, including non-2xx; only the onFailure path in
     * postFormAsync sets success false, so callers inspect the response code.
     */
    private PostResponse createPostResponse(Response response, Exception exception) throws IOException {
        PostResponse postResponse = new PostResponse();

        postResponse.setHttpResponseCode(response.code());
        postResponse.setReason(response.message());
        postResponse.setText(response.body().string());
        postResponse.setSuccess(true);
        // Headers are copied as a multimap, keeping repeated header names such as several
        // Set-Cookie values.
        postResponse.setHeaders(response.headers().toMultimap());
        postResponse.setException(exception);

        return postResponse;
    }

    @Override
    public void postFormAsync(String url, Map<String, String> params, ICallback<PostResponse> callback) {
        RequestBody requestBody = createRequestBody(params);
        Request request = createPostRequest(url, "text/html, application/json", requestBody);

        _httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(e);

                // No response exists on transport failure, so only the success flag and exception
                // are set.
                PostResponse postResponse = new PostResponse();
                postResponse.setSuccess(false);
                postResponse.setException(e);

                runOnUIThread(() -> callback.call(postResponse));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PostResponse postResponse = createPostResponse(response, null);
                response.body().close();

                runOnUIThread(() -> callback.call(postResponse));
            }
        });
    }

    @Override
    public Request callWebApiAsync(String url, Map<String, String> params, ICallback<JSonRPCResult> callback) {
        // Defaults to delivering the result on the UI thread.
        return callWebApiAsync(url, true, params, callback);
    }

    /**
     * When runOnUIThread is false the callback runs on OkHttp's callback thread, which suits
     * callers that chain further network work.
     */
    @Override
    public Request callWebApiAsync(String url, boolean runOnUIThread, Map<String, String> params,
            ICallback<JSonRPCResult> callback) {
        RequestBody requestBody = createRequestBody(params);
        Request request = createPostRequest(url, "application/json", requestBody);

        _httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(e);

                // Transport failures are reported as code 500 with success false, so callers
                // cannot tell them apart from a real server 500 by code alone.
                JSonRPCResult rpcResult = new JSonRPCResult(500, false);
                if (runOnUIThread)
                    OKHttpClient.runOnUIThread(() -> callback.call(rpcResult));
                else
                    callback.call(rpcResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handle403Response(response);

                // readJSonRPCResult reads and closes the body; the result holds the JSON text only
                // for 2xx responses.
                JSonRPCResult rpcResult = readJSonRPCResult(response);
                response.body().close();

                if (runOnUIThread)
                    OKHttpClient.runOnUIThread(() -> callback.call(rpcResult));
                else
                    callback.call(rpcResult);
            }
        });

        // Returns the request object, not the call, so the caller gets no handle to cancel it.
        return request;
    }

    @Override
    public Call callBinWebApiAsync(String url, Object param, ICallback<ByteArrayResponse> callback) {
        RequestBody requestBody = RequestBody.create(JSON, JSon.toJson(param));
        Request request = createPostRequest(url, "application/octet-stream", requestBody);
        Call call = _httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(e);
                // Failure is signalled with code -1 and null data and message.
                runOnUIThread(() -> callback.call(new ByteArrayResponse(null, -1, null)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handle403Response(response);

                ByteArrayResponse arrayResponse =
                        new ByteArrayResponse(response.body().bytes(), response.code(), response.message());
                response.body().close();

                runOnUIThread(() -> callback.call(arrayResponse));
            }
        });

        // Returned so the caller can cancel the request while it is in flight.
        return call;
    }

    /**
     * Delegates to the platform services so UI callbacks run on the platform's UI thread.
     */
    private static void runOnUIThread(Runnable runnable) {
        AppComponents.getPlatformServices().runOnUIThread(runnable);
    }

    @Override
    public JSonRPCResult callWebApi(String url, Map<String, String> params) throws Exception {
        RequestBody requestBody = createRequestBody(params);
        Request request = createPostRequest(url, "application/json", requestBody);
        Response response = _httpClient.newCall(request).execute();
        handle403Response(response);
        return readJSonRPCResult(response);
    }

    @Override
    public ByteArrayResponse callBinWebApi(String url, Map<String, String> params) throws Exception {
        RequestBody requestBody = createRequestBody(params);
        return callBinWebApi(url, requestBody);
    }

    @Override
    public ByteArrayResponse callBinWebApi(String url, RequestBody requestBody) throws IOException {
        Request request = createPostRequest(url, "application/octet-stream", requestBody);
        Response response = _httpClient.newCall(request).execute();
        handle403Response(response);
        return new ByteArrayResponse(response.body().bytes(), response.code(), response.message());
    }

    public static RequestBody createJsonRequestBody(Object param) throws Exception {
        return RequestBody.create(JSON, JSon.toJson(param));
    }

    /**
     * The try-with-resources closes the body on every path, including when reading the string
     * throws.
     */
    private static JSonRPCResult readJSonRPCResult(Response response) throws IOException {
        try (ResponseBody rpcBody = response.body()) {

            // The result carries the HTTP code and success flag; a 2xx result stores the JSON
            // text, otherwise the status message is stored and the response is logged.
            JSonRPCResult rpcResult = new JSonRPCResult(response.code(), response.isSuccessful());
            if (response.isSuccessful()) {
                String json = response.body().string();
                rpcResult.setJson(json);
            }
            else {
                rpcResult.setReason(response.message());
                Logger.error(response.toString());
            }

            return rpcResult;
        }
    }

    /**
     * Only notifies the session; the response is still processed and returned to the caller as
     * usual.
     */
    private void handle403Response(Response response) {
        if (response.code() == 403) {
            AppComponents.getAppServerSession().onUnexpected403();
        }
    }

    @Override
    public ByteArrayResponse postBinaryMessage(String url, String strParamName, byte[] data) throws Exception {
        // The server URL is prefixed unconditionally, so url must be a relative path here, unlike
        // createPostRequest.
        url = AppConfig.getWebAppServerURL() + url;

        // Sends one multipart form part whose field name and filename are both strParamName and
        // whose content is the raw bytes.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(strParamName, strParamName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();

        Response response = _httpClient.newCall(request).execute();
        ByteArrayResponse byteArrayResponse;
        // Non-2xx responses return null data with the code and message, so callers check the data
        // for null.
        if (response.isSuccessful())
            byteArrayResponse = new ByteArrayResponse(response.body().bytes(), response.code(), response.message());
        else
            byteArrayResponse = new ByteArrayResponse(null, response.code(), response.message());

        response.body().close();
        return byteArrayResponse;
    }

    @Override
    public void onShutdown() {
        // release thread resources
        if (_httpClient != null) {
            // Shutting down the executor stops the threads that run enqueued async calls; later
            // enqueued calls cannot run.
            _httpClient.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Upper bound in bytes for each read in downloadFileToFile.
     */
    private static final long DOWNLOAD_CHUNK_SIZE = 8192L;
}
