/*
 * A one-method callback that takes a value, usable as a lambda.
 */
package com.teltevio.commons.utils;

@FunctionalInterface
public interface ICallback<T> {
    void call(T value);
}
