/*
 * An X request error that reports code 1, with zero as its second value.
 */
package com.caltania.xserver.errors;

public class BadRequest extends XRequestError {
    public BadRequest() {
        super(1, 0);
    }
}
