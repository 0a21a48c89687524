/*
 * Carries response bytes with a status code and a message; all three are fixed at construction.
 */
package com.teltevio.commons.utils;

public class ByteArrayResponse {
    public final byte[] _data;
    public final int _statusCode;
    private final String _message;

    public ByteArrayResponse(byte[] data, int statusCode, String message) {
        _data = data;
        _statusCode = statusCode;
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
