/*
 * Mutable holder for the outcome of an HTTP request: success flag, status code, reason, body text,
 * response headers and any exception, filled through setters.
 */
package com.teltevio.commons.utils;

import java.util.List;
import java.util.Map;

public class PostResponse {
    private boolean _success;
    private int _httpResponseCode;
    private String _reason;
    private String _text;
    private Map<String, List<String>> _headers;
    private Exception _exception;

    public boolean isSuccess() {
        return _success;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        _httpResponseCode = httpResponseCode;
    }

    public void setReason(String reason) {
        _reason = reason;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    /**
     * The map is stored by reference, so later changes by the caller show through.
     */
    public void setHeaders(Map<String, List<String>> headers) {
        _headers = headers;
    }

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception exception) {
        _exception = exception;
    }
}
