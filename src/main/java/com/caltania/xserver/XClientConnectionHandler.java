/* Plain stand-in for the engine's X client connection handler of one XServer. */
package com.caltania.xserver;

public class XClientConnectionHandler {
    private final XServer xServer;

    public XClientConnectionHandler(XServer xServer) {
        this.xServer = xServer;
    }
}
