package com.teltevio.commons.items.rest;

public class IntegerResult {
    private int _result;

    public IntegerResult() {
    }

    public IntegerResult(int result) {
        _result = result;
    }

    public int getResult() {
        return _result;
    }
}
