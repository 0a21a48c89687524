/*
 * Wraps one int result field, which defaults to zero.
 */
package com.teltevio.commons.items.rest;

public class IntegerResult {
    private int _result;
}
