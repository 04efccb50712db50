/* Plain stand-in for the engine's X11 protocol error: an error code and its bad value. */
package com.caltania.xserver.errors;

public class XRequestError extends Exception {
    private final int code;
    private final int data;

    public XRequestError(int code, int data) {
        this.code = code;
        this.data = data;
    }
}
