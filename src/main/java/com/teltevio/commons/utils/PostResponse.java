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

    public int getHttpResponseCode() {
        return _httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        _httpResponseCode = httpResponseCode;
    }

    public String getReason() {
        return _reason;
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

    public Map<String, List<String>> getHeaders() {
        return _headers;
    }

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
