/*
 * Holds an RPC reply's status code, success flag, JSON body and reason. Decoder turns the body
 * into a typed object, throwing when the call failed or the body is empty, and handleBooleanResult
 * routes the outcome to one of two callbacks.
 */
package com.teltevio.commons.utils;

import com.teltevio.commons.items.rest.BooleanResult;

public class JSonRPCResult {
    private final int _statusCode;
    private final boolean _success;
    private String _json;
    private String _reason;

    public JSonRPCResult(int statusCode, boolean success) {
        _statusCode = statusCode;
        _success = success;
    }

    public boolean isSuccess() {
        return _success;
    }

    public String getJson() {
        return _json;
    }

    public void setJson(String json) {
        _json = json;
    }

    public void setReason(String reason) {
        _reason = reason;
    }

    public String errorToString() {
        // A null reason gives the status code followed by a trailing space, for example "500 ".
        return _statusCode + " " + (_reason == null ? "" : _reason);
    }

    /**
     * Passes the decoded boolean to callback. Any exception goes to errorCallback, including one
     * thrown by callback itself.
     */
    public static void handleBooleanResult(ICallback<Boolean> callback, ICallback<Exception> errorCallback, JSonRPCResult result) {
        try {
            BooleanResult value = new Decoder().decode(result, BooleanResult.class);
            callback.call(value.getResult());
        } catch (Exception e) {
            errorCallback.call(e);
        }
    }

    public static class Decoder {

        public <T> T decode(JSonRPCResult result, Class<T> type) throws Exception {
            if (!result.isSuccess())
                throw new Exception(result.errorToString());
            // A null or whitespace-only body is an error even when the call succeeded.
            if (result.getJson() == null || result.getJson().isBlank())
                throw new Exception("empty response: " + result.errorToString());
            return JSon.fromJson(result.getJson(), type);
        }
    }
}
