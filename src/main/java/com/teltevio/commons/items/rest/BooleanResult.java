/*
 * Wraps one boolean for a JSON reply; the no-argument constructor leaves it false.
 */
package com.teltevio.commons.items.rest;

public class BooleanResult {
    private boolean _result;

    public BooleanResult() {
    }

    public BooleanResult(boolean result) {
        _result = result;
    }

    public boolean getResult() {
        return _result;
    }
}
