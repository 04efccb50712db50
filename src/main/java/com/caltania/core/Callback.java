/*
 * A one-method callback that receives a single value of type T.
 */
package com.caltania.core;

public interface Callback<T> {
    void call(T value);
}
