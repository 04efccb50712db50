/*
 * Plain stand-in for the engine's native epoll listener on the X server's unix socket. It binds
 * nothing in this build, so no client ever connects.
 */
package com.caltania.xconnector;

import com.caltania.xserver.XClientConnectionHandler;
import com.caltania.xserver.XClientRequestHandler;

public class XConnectorEpoll {
    private final UnixSocketConfig socketConfig;
    private final XClientConnectionHandler connectionHandler;
    private final XClientRequestHandler requestHandler;

    public XConnectorEpoll(UnixSocketConfig socketConfig, XClientConnectionHandler connectionHandler, XClientRequestHandler requestHandler) {
        this.socketConfig = socketConfig;
        this.connectionHandler = connectionHandler;
        this.requestHandler = requestHandler;
    }

    public void setInitialInputBufferCapacity(int capacity) {}

    public void setInitialOutputBufferCapacity(int capacity) {}

    public void setCanReceiveAncillaryMessages(boolean canReceiveAncillaryMessages) {}

    public void setMultithreadedClients(boolean multithreadedClients) {}

    public void start() {}

    public void destroy() {}

    public int getClientCount() {
        return 0;
    }
}
